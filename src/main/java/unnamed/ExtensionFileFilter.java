/*
 * A file chooser filter that shows folders and files ending in one extension. The extension and
 * the description are set through setters.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Shows folders and the files with one extension in a file chooser. */
public class ExtensionFileFilter extends FileFilter {
	private String extension;
	private String description;

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass so the user can still navigate, and an unset extension lets
		// every file through.
		if (f.isDirectory() || extension == null || extension.length() == 0) {
			return true;
		}
		// The extension may be given with or without a dot: both "txt" and ".txt" match "A.TXT".
		// Locale.ROOT keeps lowercasing independent of the user's locale.
		String ext = extension.startsWith(".") ? extension : "." + extension;
		return f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(ext.toLowerCase(java.util.Locale.ROOT));
	}

	@Override
	public String getDescription() {
		return description != null ? description : (extension != null ? "*." + extension : "");
	}
}
