package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * The icon shown beside a file: the system's icon for a local file, the folder or archive icon
 * otherwise, cached by file name extension.
 */
public class FileIcons {
	private final Map<String, Icon> cache = new HashMap<String, Icon>();

	public Icon getIcon(FileNode entry) {
		return iconFor((FileEntry) entry);
	}

	public synchronized Icon iconFor(FileEntry entry) {
		if (entry.isDirectory()) {
			return AppContext.directoryIcon;
		}
		String name = entry.getName();
		int dot = name.lastIndexOf('.');
		String key = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
		Icon icon = cache.get(key);
		if (icon == null) {
			icon = !entry.isRemote() ? FileSystemView.getFileSystemView().getSystemIcon(new File(entry.getPath())) : null;
			if (icon == null) {
				icon = key.equals("zip") || key.equals("jar") ? AppContext.archiveIcon : AppContext.directoryIcon;
			}
			cache.put(key, icon);
		}
		return icon;
	}

	public synchronized void clearCache() {
		cache.clear();
	}
}
