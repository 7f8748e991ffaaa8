package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * A program a file can be opened with. Mode 0 runs path with parameters ("%file" stands for the
 * file), mode 1 runs the file itself, mode 2 hands the file to the desktop's own program (xdg-open
 * where Java cannot).
 */
public class ProgramEntry {
	public static final ProgramEntry OPEN_NATIVELY = new ProgramEntry(Messages.translate("Open Natively"), "", "", 2);

	public String name;
	public String path;
	public String parameters;
	public int mode;

	public ProgramEntry(String name, String path, String parameters, int mode) {
		this.name = name;
		this.path = path;
		this.parameters = parameters;
		this.mode = mode;
	}

	/** Opens file the way this entry's mode says. */
	public void open(File file) throws IOException {
		switch (mode) {
			case 0:
				Browser.execute("\"" + path + "\" " + (parameters == null ? "%file" : parameters), null, null, new File[] { file });
				break;
			case 1:
				Browser.execute("%file " + (parameters == null ? "" : parameters), file.getParent(), null, new File[] { file });
				break;
			default:
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
					Desktop.getDesktop().open(file);
				} else {
					Browser.execute("xdg-open %file", null, null, new File[] { file });
				}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
