package unnamed;

/**
 * The "for all" answers of one site or of the local computer, kept while the program runs, and
 * its overwrite rules.
 */
public class ConflictAnswers implements ConflictResolver {
	private final int[][] answers = new int[3][4];
	private int metadataAnswer;

	/** A stored "all" answer, else the overwrite rule (columns 0 download, 1 upload, 2 local, 3 between sites). */
	public synchronized int resolve(int comparison, short direction) {
		int answer = answers[comparison][direction];
		return answer != 0 ? answer : rule(comparison, direction == 2 ? 3 : direction == 3 ? 2 : direction);
	}

	/** The overwrite rule for a size row and direction column; 0 (Ask) leaves the choice to the user. */
	int rule(int row, int column) {
		return Settings.getInstance().getRule(row, column);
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
