package unnamed;

/**
 * The "for all" answers of one site or of the local computer, kept while the program runs.
 */
public class ConflictAnswers implements ConflictResolver {
	private final int[][] answers = new int[3][4];
	private int metadataAnswer;

	public synchronized int resolve(int comparison, short direction) {
		return answers[comparison][direction];
	}

	public synchronized void resolve(int comparison, short direction, int action) {
		answers[comparison][direction] = action;
	}

	public synchronized void resolve(int action) {
		metadataAnswer = action;
	}

	public synchronized int getResolution() {
		return metadataAnswer;
	}
}
