package unnamed;

import java.awt.Component;

import javax.swing.JFileChooser;

/** The program's file chooser: a JFileChooser under the short names its callers use. */
public class FileChooser extends JFileChooser {

	public FileChooser() {
	}

	/** A chooser of the given kind (0 open). */
	public FileChooser(byte kind) {
	}

	public void setInitialPath(java.io.File dir) {
		setCurrentDirectory(dir);
	}

	public java.io.File getSelected() {
		return getSelectedFile();
	}

	/** 0 files only, 1 directories only, 2 both (the JFileChooser selection modes). */
	public void setMode(int mode) {
		setFileSelectionMode(mode);
	}

	public void setSelectionMode(int mode) {
		setFileSelectionMode(mode);
	}

	/** Shows the chooser with an approve button; 0 when a file was approved. */
	public int showDialog(Component parent) {
		return showOpenDialog(parent);
	}

	public int showOpen(Component parent) {
		return showOpenDialog(parent);
	}

	public int showSave(Component parent) {
		return showSaveDialog(parent);
	}
}
