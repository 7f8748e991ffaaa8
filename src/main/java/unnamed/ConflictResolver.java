package unnamed;

/**
 * Keeps the answers to "the target already exists" that the user chose to apply to all files: per
 * size comparison (0 smaller, 1 same, 2 larger) and direction, and one answer for duplicated
 * metadata keys. An answer of 0 means none is stored; a file's answer falls back to the side's
 * overwrite rule.
 */
public interface ConflictResolver {
	int resolve(int comparison, short direction);

	void resolve(int comparison, short direction, int action);

	void resolve(int action);

	int getResolution();
}
