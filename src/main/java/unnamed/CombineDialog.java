/*
 * Lets the user pick the first piece of a numbered file set and an output path, then joins the
 * pieces into that output on a background thread. The input browse handler and combine() both pass
 * the source to validateSourceFile. It accepts only a name whose digit run after the last dot is
 * exactly 001 or 1. baseName and postfixType split that name, and generateFiles finds consecutive
 * existing pieces from a start number. FileSplitter writes each batch while a ProgressDialog is
 * shown. After the first batch the user is asked again and again for more folders, and a running
 * number makes the piece numbering continue where the last batch stopped.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public final class CombineDialog extends JDialog {
	/**
	 * Builds the modal dialog and wires its buttons. When source is given, its path fills the
	 * input field. Only a path ending in 1 also prefills the output, e.g. /d/a.zip.001 gives
	 * /d/a.zip. DISPOSE_ON_CLOSE makes closing the window free it rather than hide it.
	 */
	@SuppressWarnings("Convert2Lambda")
	public CombineDialog(JFrame frame, FileNode source) {
		super(frame, Messages.translate("Combine"), true);

		// region UI Initialization
		this.contentPanel = new JPanel();
		{
			this.northPanel = new JPanel();

			this.titleLabel = new JLabel();
			this.descriptionArea = new DescriptionArea();
			this.separator = new JSeparator();
		}
		{
			this.inputPanel = new JPanel();
			this.inputLabel = new JLabel();
			this.inputField = new JTextField();
			this.inputBrowseButton = new JButton();
			this.outputLabel = new JLabel();
			this.outputField = new JTextField();
			this.outputBrowseButton = new JButton();
		}
		this.buttonPanel = new JPanel();
		{
			this.combineButton = new JButton();
			this.closeButton = new JButton();
		}
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// endregion

		this.contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.contentPanel.setLayout(new BorderLayout());

		this.northPanel.setLayout(new BorderLayout());

		this.titleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));

		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
		this.titleLabel.setText(bundle.getString("Combine"));
		this.northPanel.add(this.titleLabel, BorderLayout.NORTH);

		this.descriptionArea.setColumns(20);
		this.descriptionArea.setRows(4);
		this.descriptionArea.setText(bundle.getString("To_combine_a_set_of_files"));
		this.northPanel.add(this.descriptionArea, BorderLayout.CENTER);

		this.northPanel.add(this.separator, BorderLayout.SOUTH);

		this.contentPanel.add(this.northPanel, BorderLayout.NORTH);
		{
			this.inputPanel.setLayout(new GridBagLayout());

			this.inputLabel.setText(bundle.getString("Input_File"));
			{
				// Default constraints place each first-row component to the right of the one added
				// before it.
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.anchor = GridBagConstraints.EAST;
				this.inputPanel.add(this.inputLabel, constraints);
			}

			this.inputField.setPreferredSize(new Dimension(200, 28));
			{
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.fill = GridBagConstraints.HORIZONTAL;
				this.inputPanel.add(this.inputField, constraints);
			}

			this.inputBrowseButton.setText("...");
			this.inputBrowseButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					CombineDialog dialog = CombineDialog.this;

					FileChooser fc = new FileChooser();
					fc.setMode(FileChooser.FILES_ONLY);
					// An empty field leaves the chooser at its default location; otherwise it
					// opens at the typed path.
					if (!(dialog.inputField.getText()).trim().equals("")) {
						fc.setSelectedFile(new File(dialog.inputField.getText().trim()));
					}
					if (fc.showOpen(dialog) == FileChooser.APPROVE_OPTION) {
						String filename = fc.getSelectedFile().getAbsolutePath();
						dialog.inputField.setText(filename);
						// The output guess drops only the last extension, so a.zip.001 suggests
						// a.zip. A name with no usable dot leaves the output field unchanged.
						String outputName = CombineDialog.stripExtension(filename);
						if (outputName != null) {
							dialog.outputField.setText(outputName);
						}

						// Validation here only warns: the field keeps the chosen path, and
						// combine() checks it again.
						dialog.validateSourceFile(FileNode.fromPath(filename));
					}
				}
			});
			this.inputPanel.add(this.inputBrowseButton, new GridBagConstraints());

			this.outputLabel.setText(bundle.getString("Output_File"));
			{
				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.anchor = GridBagConstraints.EAST;
				this.inputPanel.add(this.outputLabel, gridBagConstraints);
			}

			this.outputField.setPreferredSize(new Dimension(200, 28));
			{
				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				this.inputPanel.add(this.outputField, gridBagConstraints);
			}

			this.outputBrowseButton.setText("...");
			this.outputBrowseButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					CombineDialog dialog = CombineDialog.this;

					FileChooser fc = new FileChooser();
					fc.setMode(FileChooser.FILES_ONLY);
					if (!dialog.outputField.getText().trim().equals("")) {
						fc.setSelectedFile(new File(dialog.outputField.getText().trim()));
					}
					// Overwriting an existing output is confirmed later in combine(), not here.
					if (fc.showSave(dialog) == FileChooser.APPROVE_OPTION) {
						String filename = fc.getSelectedFile().getAbsolutePath();
						dialog.outputField.setText(filename);
					}
				}
			});
			// Explicit cell (2, 1) puts this button on the second row beside the output field.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			this.inputPanel.add(this.outputBrowseButton, gridBagConstraints);

			this.contentPanel.add(this.inputPanel, BorderLayout.CENTER);
		}
		this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);

		this.combineButton.setText(bundle.getString("Combine"));
		this.combineButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				combine();
			}
		});
		this.buttonPanel.add(this.combineButton);

		this.closeButton.setText(bundle.getString("Close"));
		this.closeButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				CombineDialog.this.dispose();
			}
		});
		this.buttonPanel.add(this.closeButton);

		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

		this.pack();

		if (source != null) {
			String filePath = source.getPath();
			this.inputField.setText(filePath);
			if (filePath.endsWith("1")) {
				this.outputField.setText(CombineDialog.stripExtension(filePath));
			}
		}

		DialogUtils.positionRelativeTo(frame, this);
	}

	/**
	 * Returns the name up to the first digit after its last dot, keeping the dot. For example,
	 * movie.avi.001 gives movie.avi. and part7.1 gives part7. It returns null when there is no
	 * dot, the only dot is at index 0, or no digit follows the dot. Piece names are rebuilt by
	 * appending a number to this prefix.
	 */
	private static String baseName(FileNode source) {
		String sourceName = source.getName();
		int baseDot;
		if ((baseDot = sourceName.lastIndexOf(".")) > 0) {
			for (int i = baseDot; i < sourceName.length(); i++) {
				if (Character.isDigit(sourceName.charAt(i))) {
					String baseName = sourceName.substring(0, i);
					return baseName;
				}
			}
		}

		return null;
	}

	/**
	 * Classifies the text from the first digit after the last dot to the end. Exactly 001 gives 1
	 * and exactly 1 gives 2. Anything else gives 3, including 002, 01, 1a or no digit at all, and
	 * callers treat 3 as not a first piece.
	 */
	private static int postfixType(FileNode source) {
		String sourceName = source.getName();
		int baseDot;
		if ((baseDot = sourceName.lastIndexOf(".")) > 0) {
			for (int i = baseDot; i < sourceName.length(); i++) {
				if (Character.isDigit(sourceName.charAt(i))) {
					String ending = sourceName.substring(i, sourceName.length());
					if ("001".equals(ending)) {
						// Found the extension suffix of 001
						return 1;
					} else if ("1".equals(ending)) {
						// Found the extension suffix of 1
						return 2;
					}
					// Only the first digit run is considered
					break;
				}
			}
		}

		return 3;
	}

	/**
	 * Collects consecutive existing pieces in sourceDir, starting at number startNth, and stops at
	 * the first missing one. A gap therefore ends the run, and the result may be empty. Type 1
	 * builds the suffix with NumberParser.padNumber(i, 3) and type 2 with the plain number. For
	 * example, base a.zip. from 3 with type 2 checks a.zip.3, a.zip.4 and so on. Any other type
	 * throws before any file is checked.
	 */
	static List<FileNode> generateFiles(FileNode sourceDir, String baseName, int ending, int startNth) {
		List<FileNode> generated = new ArrayList<>();
		for (int i = startNth; ; i++) {
			String postfix;
			switch (ending) {
				case 1:
					postfix = NumberParser.padNumber(i, 3);
					break;
				case 2:
					postfix = String.valueOf(i);
					break;
				default:
					throw new UnsupportedOperationException("Unknown postfix generation method");
			}

			FileNode file = FileNode.child(sourceDir, baseName + postfix);
			if (file.exists()) {
				generated.add(file);
			} else {
				break;
			}
		}

		return generated;
	}

	/**
	 * Cuts at the last dot of the whole string, directories included, so /d/a.zip.001 gives
	 * /d/a.zip. A null input, no dot, or a dot only at index 0 all give null.
	 */
	public static String stripExtension(String filename) {
		if (filename == null) {
			return null;
		}
		// Get the last index of "."
		int baseDot;
		// There must be a "." not as the first character
		if ((baseDot = filename.lastIndexOf(".")) > 0) {
			return filename.substring(0, baseDot);
		}

		return null;
	}

	/**
	 * Warns and returns false when the file is missing or its name is not a first piece (no base
	 * prefix, or postfix type 3). The checks run in that order, so only one warning shows.
	 */
	boolean validateSourceFile(FileNode source) {
		if (!source.exists()) {
			DialogUtils.showMessage(this, Messages.translate("Input file is not found") + "!", Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		String baseName = CombineDialog.baseName(source);
		if (baseName == null) {
			this.showFirstFileError();
			return false;
		}
		int postfixType = CombineDialog.postfixType(source);
		if (postfixType == 3) {
			this.showFirstFileError();
			return false;
		}

		return true;
	}

	/**
	 * Checks both fields, validates the source and asks before overwriting, all on the calling
	 * thread; the joining then runs on a new thread. Any choice other than the first option, Yes,
	 * aborts before anything is written.
	 */
	@SuppressWarnings("Convert2Lambda")
	void combine() {
		if (this.inputField.getText().trim().equals("")) {
			DialogUtils.showMessage(this, Messages.translate("Input file is not found") + "!", Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (this.outputField.getText().trim().equals("")) {
			DialogUtils.showMessage(this, Messages.translate("Output file is not found") + "!", Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		final FileNode source = FileNode.fromPath(this.inputField.getText().trim());
		// Test input file
		if (!this.validateSourceFile(source)) {
			return;
		}
		final FileNode outputFile = FileNode.fromFile(new File(this.outputField.getText().trim()));
		if (outputFile.exists()) {
			// Output file exists, ask user to confirm overwriting
			int choice = DialogUtils.chooseOption(this, Messages.translate("Do you want to overwrite the existing file?"), Messages.translate("Warning"), JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice != 0) {
				return;
			}
		}
		// Pieces are looked up next to the source, so a path with no parent cannot be combined.
		final FileNode sourceDir = source.getParent();
		if (sourceDir != null) {
			// Both values are computed once here and captured by the thread, so every later batch
			// uses the same prefix and numbering style.
			final String baseName = CombineDialog.baseName(source);
			// Postfix type:
			//	1 = 001
			//	2 = 1
			final int postfixType = CombineDialog.postfixType(source);
			new Thread(new Runnable() {
				@Override
				public final void run() {
					FileSplitter splitter = new FileSplitter();
					ProgressDialog progress = new ProgressDialog(CombineDialog.this, Messages.translate("Combine"), Messages.translate("Combine"));
					progress.setDetailsVisible(false, true);
					progress.setCursor(AppContext.hourglassCursor);
					splitter.progress = progress;
					// nth is the next piece number to search for. After a first batch of three
					// pieces it becomes 4, so the next folder is searched from piece 4 on.
					int nth = 1;
					try {
						progress.setVisible(true);
						// Searching starts at 1, so the selected first piece itself is included.
						List<FileNode> files = CombineDialog.generateFiles(sourceDir, baseName, postfixType, 1);
						if (files.size() > 0) {
							// The third argument is false for this first batch and true for each
							// later batch below.
							splitter.split(files, outputFile, false, false);
							nth += files.size();
						}

						while (true) {
							progress.setVisible(false);
							// The prompt repeats until the user cancels. A path that does not
							// exist is ignored and the prompt simply appears again.
							NextFileDialog dialog = new NextFileDialog(CombineDialog.this, sourceDir.getPath());
							dialog.setVisible(true);
							if (!dialog.cancelled) {
								String filePath = dialog.pathField.getText().trim();
								FileNode inputFile;
								if ((inputFile = FileNode.fromFile(new File(filePath))).exists()) {
									List<FileNode> moreFiles;
									// A directory is searched directly; for a file, its parent
									// directory is searched, so picking any file in that folder
									// works the same.
									if (inputFile.isDirectory()) {
										moreFiles = CombineDialog.generateFiles(inputFile, baseName, postfixType, nth);
									} else {
										moreFiles = CombineDialog.generateFiles(inputFile.getParent(), baseName, postfixType, nth);
									}
									progress.setVisible(true);
									if (moreFiles.size() > 0) {
										splitter.split(moreFiles, outputFile, true, false);
										nth += moreFiles.size();
									}
									progress.setVisible(false);
								}
							} else {
								break;
							}
						}

						// Reached only after a cancel in the prompt, which ends the run normally;
						// both dialogs close.
						CombineDialog.this.dispose();

						// Close the progress dialog too
						progress.dispose();
					} catch (IOException e) {
						// The progress dialog goes; the combine dialog stays open to try again.
						progress.dispose();
						AppContext.getErrorReporter().setCallback(null).showError(e.getMessage());
					} catch (CancelException e) {
						// Unlike the IOException case, the progress dialog is not disposed here;
						// it is told the run did not finish.
						progress.finished(false);
					} finally {
						// The cursor is restored whatever the outcome.
						progress.setCursor(AppContext.normalCursor);
					}
				}
			}).start();
		} else {
			DialogUtils.showMessage(CombineDialog.this, Messages.translate("Cannot find the parent directory"), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void showFirstFileError() {
		DialogUtils.showMessage(this, Messages.translate("The first file selected is not correct"), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
	}

	//region Swing Declaration
	private JButton closeButton;
	private JButton combineButton;
	private JButton inputBrowseButton;
	private JButton outputBrowseButton;
	private JLabel inputLabel;
	private JLabel outputLabel;
	private JLabel titleLabel;
	private DescriptionArea descriptionArea;
	private JPanel buttonPanel;
	private JPanel inputPanel;
	private JPanel contentPanel;
	private JPanel northPanel;
	private JSeparator separator;
	/**
	 * Unlike the other components, the two path fields are package-private, so code in the package
	 * can read or set the paths directly.
	 */
	JTextField inputField;
	JTextField outputField;
	//endregion
}
