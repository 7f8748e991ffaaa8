package unnamed;

/** Two names that belong together, such as an owner and its group. */
public class NamePair {
	public String first;
	public String second;

	public NamePair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
