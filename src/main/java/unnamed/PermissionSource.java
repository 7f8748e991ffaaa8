package unnamed;

/**
 * Where a chmod row's permissions come from. The plain kind names the permissions themselves
 * ("rwxr-xr-x" or "755").
 */
public class PermissionSource {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
