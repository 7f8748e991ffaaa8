package unnamed;

import java.io.File;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a file with a handler's program; without a handler the desktop's own program opens it.
 * The files are the file itself and the others given.
 */
public class ReportOpener implements Runnable {
	private static final Log log = LogFactory.getLog(ReportOpener.class);

	private final ReportHandler handler;
	private final FileEntry file;
	private final Vector others;

	public ReportOpener(ReportHandler handler, FileEntry file, Vector others) {
		this.handler = handler;
		this.file = file;
		this.others = others;
	}

	public void run() {
		ProgramEntry program = handler != null ? handler.program : ProgramEntry.OPEN_NATIVELY;
		open(program, file.getFile());
		for (Object other : others) {
			open(program, ((FileEntry) other).getFile());
		}
	}

	private static void open(ProgramEntry program, File file) {
		try {
			program.open(file);
		} catch (Exception e) {
			log.error("Cannot open " + file + " with " + program + ": " + e.getMessage());
			AppContext.getErrorReporter().show(Messages.translate("Failed to open") + " " + file + ": " + e.getMessage());
		}
	}
}
