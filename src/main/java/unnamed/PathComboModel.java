package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The folder combo of the local pane: the file system roots, and under the root of the folder
 * shown its chain of parent folders, each indented by its depth. Choosing an entry, or typing a
 * folder's path (or an archive's) and pressing Enter, shows that folder.
 */
public class PathComboModel extends AbstractListModel implements ComboBoxModel {
	private final FileBrowserPanel panel;
	/** The folder shown. */
	FileEntry current;
	Object[] items = new Object[0];
	int[] depths = new int[0];
	/** Set while the editor holds a path typed by the user. */
	boolean typed = false;

	public PathComboModel(FileBrowserPanel panel) {
		this.panel = panel;
		select(panel.currentDir);
	}

	/** Shows entry as the selected folder and rebuilds the list around it. */
	public void select(FileEntry entry) {
		current = entry;
		List<FileEntry> chain = new ArrayList<FileEntry>();
		for (FileEntry e = entry; e != null; e = e.getParent()) {
			chain.add(0, e);
		}
		List<Object> list = new ArrayList<Object>();
		List<Integer> depth = new ArrayList<Integer>();
		boolean placed = false;
		FileEntry[] roots = panel.roots != null ? panel.roots : new FileEntry[0];
		for (int i = 0; i < roots.length; i++) {
			list.add(roots[i]);
			depth.add(0);
			if (!placed && !chain.isEmpty() && roots[i].equals(chain.get(0))) {
				for (int k = 1; k < chain.size(); k++) {
					list.add(chain.get(k));
					depth.add(k);
				}
				placed = true;
			}
		}
		if (!placed) {
			for (int k = 0; k < chain.size(); k++) {
				list.add(chain.get(k));
				depth.add(k);
			}
		}
		items = list.toArray();
		depths = new int[depth.size()];
		for (int i = 0; i < depths.length; i++) {
			depths[i] = depth.get(i);
		}
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem() {
		return current;
	}

	/** An entry chosen from the list, or a path typed into the editor, is shown in the pane. */
	public void setSelectedItem(Object item) {
		FileEntry target = null;
		if (item instanceof FileEntry) {
			target = (FileEntry) item;
		} else if (item != null && item.toString().trim().length() > 0) {
			String path = item.toString().trim();
			if (ArchiveFiles.isArchive(path)) {
				target = ArchiveFiles.open(path);
			} else if (new File(path).isDirectory()) {
				target = FileEntry.ofPath(path);
			}
		}
		typed = false;
		if (target != null && !target.equals(current)) {
			panel.setCurrentDirectory(target);
		}
	}

	public int getSize() {
		return items.length;
	}

	public Object getElementAt(int index) {
		return items[index];
	}
}
