/*
 * Shows a modal dialog where the user picks, edits, adds, reorders or deletes the programs used to
 * open files with a given name, then saves that per-name list back into the shared filter rules.
 * The constructor loads the name's own list into programs. It also builds a de-duplicated,
 * name-sorted catalogue of every program known to the rules, which feeds the editable combo box.
 * Row 0 of the list is always a "[New]" placeholder, so list row n maps to programs index n - 1;
 * the model, the selection handler and the buttons all keep to that offset. Closing with OK puts
 * the chosen entry first in programs, stores the list and sets selectedProgram, which openWith
 * then uses to open the file.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to let the user choose the program to open the file.
 * 
 */
public final class ProgramChooser extends JDialog {
	private ButtonGroup modeGroup;
	private JButton addButton;
	private JButton browseButton;
	private JButton cancelButton;
	private JButton hintButton;
	private JButton moveDownButton;
	private JButton moveUpButton;
	private JButton okButton;
	private JButton deleteButton;
	private JButton updateButton;
	JComboBox programCombo;
	private JLabel pathLabel;
	private JLabel nameLabel;
	private JLabel parametersLabel;
	/**
	 * Its model is a ProgramListModel over programs, with the placeholder at row 0.
	 */
	JList programList;
	private JPanel actionPanel;
	private JPanel confirmPanel;
	private JPanel listButtonPanel;
	private JPanel detailsPanel;
	private JPanel contentPanel;
	/**
	 * Exactly one of these three radios is selected through modeGroup; they encode mode 0 (open
	 * with), 1 (execute) and 2 (open natively).
	 */
	JRadioButton executeRadio;
	JRadioButton openNativelyRadio;
	JRadioButton openWithRadio;
	private JScrollPane listScroll;
	JTextField pathField;
	JTextField parametersField;
	
	/**
	 * The file name whose rules are edited; OK saves programs under this key.
	 */
	String name = "";
	/**
	 * The list for this file name, mutated in place by the list model and the buttons and stored
	 * as the rule for name on OK.
	 */
	Vector programs = null;
	/**
	 * Direction codes understood by ProgramListModel.moveProgram.
	 */
	public final static int MOVE_UP = 1;
	public final static int MOVE_DOWN = 2;
	
	/**
	 * Every distinct program from the shared rules, kept in the same order as programNames so a
	 * combo index can be read back here.
	 */
	private Vector sortedPrograms = new Vector();
	/**
	 * Combo box items, filled before initComponents because the combo is built from this array.
	 */
	private String[] programNames = null;
	
	/** The program selected by user. */
	public ProgramEntry selectedProgram = null;
	
	/** 
	 * The file chooser used by the "Browse" button. 
	 */
	FileChooser fileChooser = null;
	
	/**
	 * Create a dialog to let the user choose a program to
	 * open the given file. 
	 * 
	 * @param ownerFrame the owner of the dialog
	 * @param name the file to be opened
	 */
	public ProgramChooser(JFrame ownerFrame, String name) {
		super(ownerFrame, Messages.translate("Choose Program") + ": " + name, true);
		this.name = name;
		// A null result means no rules exist for this name.
		this.programs = FilterRules.getInstance().lookup(name);
		// When the file name has no rules, the list starts with only a copy of the open-natively entry.
		if(this.programs == null) {
			this.programs = new Vector();
			ProgramEntry natively = ProgramEntry.OPEN_NATIVELY;
			this.programs.add(new ProgramEntry(natively.name, natively.path, natively.parameters, natively.mode));
		}
		
		//initialize the complete program list
		Hashtable programHash = new Hashtable();
		// Walks every rule set and keeps the first entry seen for each path; entries without a
		// path are skipped.
		FilterRules rules = FilterRules.getSharedInstance();
		for(Iterator iter = rules.rulesByName.keySet().iterator(); iter.hasNext(); ) {
			String key = (String)iter.next();
			Vector theRules = FilterRules.getSharedInstance().lookup(key);
			if(theRules != null) {
				for(Iterator iter2 = theRules.iterator(); iter2.hasNext();) {
					ProgramEntry program = (ProgramEntry)iter2.next();
					if(program.path != null && programHash.get(program.path) == null) {
						programHash.put(program.path, program);
						sortedPrograms.add(program);
					}
				}
			}
		}
		// Sorts by name with a locale collator, so the combo lists programs alphabetically and
		// programNames[i] matches sortedPrograms[i].
		Collections.sort(this.sortedPrograms, new ProgramNameComparator());
		this.programNames = new String[this.sortedPrograms.size()];
		int i=0;
		for(Iterator iter = this.sortedPrograms.iterator(); iter.hasNext();) {
			ProgramEntry program = (ProgramEntry)iter.next();			
			programNames[i++] = program.name;
		}
		
		// The combo, list and fields exist only after this call, so the setup below must follow
		// it.
		initComponents();
		// Starts with an empty name so no catalogue program looks preselected.
		this.programCombo.getEditor().setItem("");
		this.programList.setCellRenderer(new ProgramCellRenderer());
		this.programList.addListSelectionListener(new SelectionHandler());
		DialogUtils.positionRelativeTo(ownerFrame, this);
		
		// create the file chooser for "Browse" button
		fileChooser = new FileChooser();
	}
		
	/**
	 * Lets the user choose a program for file, then opens file with it. A program that fails
	 * to start is reported.
	 */
	public static void openWith(JFrame ownerFrame, File file) {
		ProgramChooser chooser = new ProgramChooser(ownerFrame, file.getName());
		// The dialog is modal, so this blocks until it is disposed; selectedProgram is only read
		// afterwards.
		chooser.setVisible(true);
		if(chooser.selectedProgram != null) {
			try {
				chooser.selectedProgram.open(file);
			} catch(java.io.IOException e) {
				AppContext.getErrorReporter().showError(e.getMessage());
			}
		}
	}

	// switches the application to tab 1
	static void showHint() {
		AppContext.get().showTab(1);
	}
		
	/**
	 * Notify that user has selected a program on the combo box.
	 * Use the default path and parameters of that program.
	 */
	void onProgramSelected() {
		// Typed text that matches no item can leave the index at -1, which the range check
		// ignores.
		int index = this.programCombo.getSelectedIndex();
		// Indices line up with sortedPrograms because the combo was built from programNames in the
		// same order.
		if(index >= 0 && index < this.sortedPrograms.size()) { 
			ProgramEntry program = (ProgramEntry)this.sortedPrograms.get(index);
			this.applyProgramMode(program);
			this.programCombo.getEditor().setItem(program.name);
			this.pathField.setText(program.path);
			this.parametersField.setText(program.parameters);
		}
	}
	
	

	/**
	 * The user is going to add a new program via the path field. 
	 */
	void addProgram() {
		
		// Only a path that FileEntry accepts creates an entry; otherwise nothing changes.
		if(this.pathField.getText() != null) {
			FileEntry file = FileEntry.fromPath(this.pathField.getText());
			if(file != null) {
				// A blank name falls back to the file's own name, so a path such as
				// /usr/bin/editor would be named after that file.
				if(this.programCombo.getEditor().getItem().toString().trim().equals("")) {
					this.programCombo.getEditor().setItem(file.getName());
				}
				// Same radio-to-mode mapping as the OK handler and applyProgramMode: open with 0,
				// execute 1, open natively 2.
				int mode = 0;
				if(this.executeRadio.isSelected()) {
					mode = 1;
				} else if(this.openNativelyRadio.isSelected()) {
					mode = 2;
				}	
				ProgramEntry newProgram = new ProgramEntry(this.programCombo.getEditor().getItem().toString().trim(), this.pathField.getText().trim(), this.parametersField.getText().trim(), mode);
				((ProgramListModel)this.programList.getModel()).insertProgram(1, newProgram);
				// The model always puts the new entry at programs index 0, which is list row 1;
				// selecting it also runs SelectionHandler, which reloads the fields from the new
				// entry.
				this.programList.setSelectedIndex(1);
				this.selectedProgram = newProgram;
			}
		} else {
			this.selectedProgram = null;
		}
	}
	
	
	
	/**
	 * Initialize all user interface components.
	 * It also initializes the program list model.
	 */
	private void initComponents()
	{
		// Create the button group
		modeGroup = new ButtonGroup();

		contentPanel = new JPanel();
		detailsPanel = new JPanel();
		nameLabel = new JLabel();
		programCombo = new JComboBox(this.programNames);
		pathLabel = new JLabel();
		pathField = new JTextField();
		browseButton = new JButton();
		parametersLabel = new JLabel();
		parametersField = new JTextField();
		hintButton = new JButton();
		openWithRadio = new JRadioButton();
		executeRadio = new JRadioButton();
		openNativelyRadio = new JRadioButton();
		listScroll = new JScrollPane();
		programList = new JList();
		actionPanel = new JPanel();
		listButtonPanel = new JPanel();
		addButton = new JButton();
		deleteButton = new JButton();
		updateButton = new JButton();
		moveUpButton = new JButton();
		moveDownButton = new JButton();
		confirmPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing with the window control disposes without saving, as Cancel does.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Lets the anonymous listeners below reach this dialog's members.
		final ProgramChooser self = this;
		contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		contentPanel.setLayout(new BorderLayout());

		// Labels come from this bundle, except the dialog title and placeholder, which use
		// Messages.translate.
		ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
		detailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Program_Details")));
		detailsPanel.setLayout(new GridBagLayout());

		// Details grid: row 0 holds the mode radios in columns 1 to 3; rows 1 to 3 hold name, path
		// and parameters across columns 1 to 3, with Browse and Hint in column 4.
		GridBagConstraints gridBagConstraints1;
		nameLabel.setText(bundle.getString("Name"));
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(nameLabel, gridBagConstraints1);

		// Editable so the user can type a name for a new program instead of picking one from the
		// catalogue.
		programCombo.setEditable(true);
		programCombo.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				self.onProgramSelected();
			}
		});

		GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.gridwidth = 3;		
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(programCombo, gridBagConstraints2);

		pathLabel.setText(bundle.getString("Path"));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.EAST;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(pathLabel, gridBagConstraints2);

		pathField.setPreferredSize(new Dimension(250, 22));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.gridwidth = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(pathField, gridBagConstraints2);

		browseButton.setText("...");
		browseButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				// On macOS the chooser opens on a fixed application path; elsewhere it keeps its
				// previous state.
				if(Browser.isMacOs()) {					
					File f = new File("/Applications/iTunes.app");
					fileChooser.setSelectedFile(f);
				}
				// Only an approved choice overwrites the path field, as an absolute path.
				if(fileChooser.showOpenDialog(self) == JFileChooser.APPROVE_OPTION) {
					pathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 4;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(browseButton, gridBagConstraints2);

		parametersLabel.setText(bundle.getString("Parameters"));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 3;
		gridBagConstraints2.anchor = GridBagConstraints.EAST;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(parametersLabel, gridBagConstraints2);

		// Same default that SelectionHandler restores when the placeholder row is selected.
		parametersField.setText("%file");
		parametersField.setPreferredSize(new Dimension(250, 22));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 3;
		gridBagConstraints2.gridwidth = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(parametersField, gridBagConstraints2);

		hintButton.setText(bundle.getString("Hint"));
		hintButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				ProgramChooser.showHint();
			}
		});

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 4;
		gridBagConstraints2.gridy = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(hintButton, gridBagConstraints2);

		
		// Open-with is the initial mode, matching what the placeholder row selects.
		modeGroup.add(openWithRadio);
		openWithRadio.setSelected(true);
		openWithRadio.setText(bundle.getString("Edit_Open_with"));
		openWithRadio.setMargin(new Insets( 0, 0, 0, 0));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(openWithRadio, gridBagConstraints2);

		modeGroup.add(executeRadio);
		executeRadio.setText(bundle.getString("Execute"));
		executeRadio.setMargin(new Insets( 0, 0, 0, 0));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(executeRadio, gridBagConstraints2);

		modeGroup.add(openNativelyRadio);
		openNativelyRadio.setText(bundle.getString("Open_Natively"));
		openNativelyRadio.setMargin(new Insets( 0, 0, 0, 0));
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		gridBagConstraints2.insets = new Insets( 3, 3, 3, 3);
		detailsPanel.add(openNativelyRadio, gridBagConstraints2);

		// The list sits in the centre above the details, so resizing grows the list.
		contentPanel.add(detailsPanel, BorderLayout.SOUTH);

		// SINGLE_SELECTION keeps getSelectedIndex meaningful for the buttons below.
		programList.setModel(new ProgramListModel());
		programList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listScroll.setViewportView(programList);

		contentPanel.add(listScroll, BorderLayout.CENTER);

		getContentPane().add(contentPanel, BorderLayout.CENTER);

		actionPanel.setLayout(new BorderLayout());

		addButton.setText(bundle.getString("Add"));
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				self.addProgram();
			}
		});

		listButtonPanel.add(addButton);

		deleteButton.setText(bundle.getString("Delete"));
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				int index = self.programList.getSelectedIndex();
				// Rows 0 and -1 (placeholder or no selection) are ignored, so the placeholder can
				// never be removed.
				if(index > 0) {
					((ProgramListModel)self.programList.getModel()).removeProgram(index);
				}
			}
		});

		listButtonPanel.add(deleteButton);

		updateButton.setText(bundle.getString("Update"));
		updateButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				int index = self.programList.getSelectedIndex();
				if(index > 0) {
					// Writes name, path and parameters into the selected entry in place; unlike
					// OK, it leaves the mode unchanged and does not reorder.
					ProgramEntry program = (ProgramEntry)self.programs.get(self.programList.getSelectedIndex() - 1);
					program.name = self.programCombo.getEditor().getItem().toString();
					program.path = self.pathField.getText();
					program.parameters = self.parametersField.getText(); 
					((ProgramListModel)self.programList.getModel()).refreshProgram(self.programList.getSelectedIndex());
				}					
			}
		});

		listButtonPanel.add(updateButton);

		moveUpButton.setText(bundle.getString("Move_Up"));
		moveUpButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				int index = self.programList.getSelectedIndex();
				// The model also checks bounds, so moving the top entry up does nothing.
				if(index > 0) {
					ProgramListModel model = (ProgramListModel)self.programList.getModel();					
					model.moveProgram(index, ProgramChooser.MOVE_UP);
				}
			}
		});

		listButtonPanel.add(moveUpButton);

		moveDownButton.setText(bundle.getString("Move_Down"));
		moveDownButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				int index = self.programList.getSelectedIndex();
				// The last entry cannot move down; the model's bound check stops it.
				if(index > 0) {
					ProgramListModel model = (ProgramListModel)self.programList.getModel();					
					model.moveProgram(index, ProgramChooser.MOVE_DOWN);
				}
			}
		});

		listButtonPanel.add(moveDownButton);

		actionPanel.add(listButtonPanel, BorderLayout.NORTH);

		okButton.setText(bundle.getString("ok"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				// OK saves and closes; Cancel only disposes, so any edits already made to programs
				// stay in memory but are not saved.
				self.okButton_actionPerformed(event);
			}
		});

		confirmPanel.add(okButton);

		cancelButton.setText(bundle.getString("cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public final void actionPerformed(java.awt.event.ActionEvent event) {
				self.dispose();
			}
		});

		confirmPanel.add(cancelButton);

		actionPanel.add(confirmPanel, BorderLayout.SOUTH);

		getContentPane().add(actionPanel, BorderLayout.SOUTH);

		pack();
	}
	
	/** A list model to manage a list of programs. */
	final class ProgramListModel extends AbstractListModel {
		private ProgramChooser owner;
		
		ProgramListModel() {
			this.owner = ProgramChooser.this;
		}
		
		
		
		public final Object getElementAt(int index) {
			// Row 0 is the placeholder, drawn by ProgramCellRenderer with the new-tab icon.
			if(index == 0) {
				return "[" + Messages.translate("New") + "]";
			} else if(index > 0) {
				// Shifts by one to skip the placeholder.
				return (ProgramEntry)this.owner.programs.get(index - 1);
			} else {
				return null;
			}
		}
		
		public final void insertProgram(int index, ProgramEntry program) {
			// The index argument is not used: the entry always goes to programs index 0, and the
			// event reports list row 1.
			this.owner.programs.add(0, program);
			this.fireIntervalAdded(this, 1, 1);
		}
		
		
		public final void removeProgram(int index) {
			// Row n removes programs index n - 1; a row past the end is ignored.
			if(index - 1 < this.owner.programs.size()) {
				this.owner.programs.remove(index - 1);
				this.fireIntervalRemoved(this, index, index);
			}
		}
		
		public final void refreshProgram(int index) {
			this.fireContentsChanged(this, index, index);
		}
		
		public final int getSize() {
			// One extra row for the placeholder; an empty programs list still shows one row.
			return (this.owner.programs.size()+1);
		}
		
		public final void moveProgram(int index, int direction) {
			// Converts the list row to a programs index.
			index--;
			switch(direction) {
				case MOVE_UP:
					// Example: row 3 gives index 2; the entry moves to index 1, shown as row 2,
					// which setSelectedIndex(2) selects. Index 0, the top entry, is rejected.
					if(index > 0 && index < this.owner.programs.size()) {
						Object program = this.owner.programs.remove(index);
						this.owner.programs.add(index - 1, program);
						this.fireContentsChanged(this, index + 1, index);
						this.owner.programList.setSelectedIndex(index);
					}
					break;
				case MOVE_DOWN:
					// Example: row 1 gives index 0; the entry moves to index 1, row 2, which index
					// + 2 selects. The last index is rejected.
					if(index >= 0 && index < this.owner.programs.size() - 1) {
						Object program = this.owner.programs.remove(index);
						this.owner.programs.add(index + 1, program);
						this.fireContentsChanged(this, index + 1, index + 2);
						this.owner.programList.setSelectedIndex(index+2);
					}
					break;
			}
		}
	};
	
	/** 
	 * Whenever the user has selected a new program, 
	 * this method can handle the selection.
	 * 
	 * @see #programs
	 */ 
	public final class SelectionHandler implements ListSelectionListener {
		private ProgramChooser owner;
		
		public SelectionHandler() {
			this.owner = ProgramChooser.this;
		}
		/** Notify the selection event. */
		public final void valueChanged(ListSelectionEvent event) {
			// Skips intermediate events while a selection is still being dragged, so the fields
			// reload once.
			if(!event.getValueIsAdjusting()) {
				int index = this.owner.programList.getSelectedIndex();				
				// Covers both the placeholder row and no selection, resetting the form for
				// entering a new program.
				if(index <= 0) {					
					this.owner.pathField.setEditable(true);
					this.owner.openWithRadio.setSelected(true);					
					this.owner.programCombo.getEditor().setItem("");
					this.owner.pathField.setText("");
					this.owner.parametersField.setText("%file");					
				} else if(index > 0) {
					// Loads the entry's mode first, which also sets whether the path can be
					// edited, then fills the text fields.
					ProgramEntry program = (ProgramEntry)this.owner.programs.get(index-1);
					this.owner.applyProgramMode(program);
					this.owner.programCombo.getEditor().setItem(program.name);
					this.owner.pathField.setText(program.path);
					this.owner.parametersField.setText(program.parameters);					
				}
			}
		}
	};
	
	/**
	 * The "Ok" button is pressed.
	 * Assign the selected program;
	 * add a new program or update the selected one, then save the rules.
	 *
	 * @param event the action performed.
	 */
	private void okButton_actionPerformed(java.awt.event.ActionEvent event)
	{
		try {
			// The placeholder or no selection means the form describes a new program.
			if(this.programList.getSelectedIndex() <= 0) {
				// An empty path in open-with mode asks for confirmation; Yes continues to save the
				// list unchanged and close, No keeps the dialog open.
				if(this.pathField.getText().trim().equals("") && this.openWithRadio.isSelected()) {
					int result = DialogUtils.chooseOption(this, 
						Messages.translate("No program is selected, are you sure to close?"), 
						Messages.translate("Confirm"), JOptionPane.YES_NO_OPTION);
					if(result == JOptionPane.NO_OPTION) {
						return;
					}				
				} else {
					// Any other form creates the entry and sets selectedProgram; a path that
					// FileEntry rejects leaves it unset.
					this.addProgram();
				}
			} else {
				// Overwrites the selected entry with the form, mode included, and makes it the
				// chosen program.
				ProgramEntry program = (ProgramEntry)this.programs.get(this.programList.getSelectedIndex() - 1);
				program.name = this.programCombo.getEditor().getItem().toString();
				program.path = this.pathField.getText();
				program.parameters = this.parametersField.getText();
				
				int mode = 0;
				if(this.executeRadio.isSelected()) {
					mode = 1;
				} else if(this.openNativelyRadio.isSelected()) {
					mode = 2;
				}	
				program.mode = mode;
								
				this.selectedProgram = program;
			}
			// move the selected program to the top of the list
			if(this.selectedProgram != null) {
				// Reinserting at index 0 makes the chosen program first in the saved rule; a new
				// entry is already at index 0 and stays there.
				if(this.programs.remove(this.selectedProgram)) {
					this.programs.add(0, this.selectedProgram);
				} else {
					Logger.warn("Failed to find the program in list");
				}
			}
		} catch(Exception e) {
			// Errors are reported, but saving and closing still go ahead.
			AppContext.get().withListener((MessageListener) null).error(e.getMessage());			
		}
		
		// Stores programs as the rule for this file name in the shared rules, replacing any
		// earlier list, before saving.
		FilterRules.getSharedInstance().rulesByName.put(this.name, this.programs);
		FilterRules.getSharedInstance().save();
		this.dispose();
	}
	
	protected final void applyProgramMode(ProgramEntry program) {
		// Selects the radio that matches the stored mode.
		switch(program.mode) {
			case 0:
			this.openWithRadio.setSelected(true);
			break;
			case 1:
			this.executeRadio.setSelected(true);
			break;
			case 2:
			this.openNativelyRadio.setSelected(true);
			break;
			// Any unknown mode is shown as open natively.
			default:
			this.openNativelyRadio.setSelected(true);
			break;		
		}
		// Only open-with (mode 0) lets the user edit the path; the other modes lock it.
		if(program.mode == 0) {		
			this.pathField.setEditable(true);
		} else {
			this.pathField.setEditable(false);
		}
	}
	
	
	/** A renderer for the program list. */
	protected final class ProgramCellRenderer extends DefaultListCellRenderer {
		private ProgramChooser owner;
		
		protected ProgramCellRenderer() {
			this.owner = ProgramChooser.this;
		}
		
		public final Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Only the placeholder row has a String value; every other value is a ProgramEntry.
			if(value instanceof String) {
				this.setIcon(AppContext.newTabIcon);
				this.setText((String)value);
			} else {
				ProgramEntry program = (ProgramEntry)value;
				// The icon is looked up from the program's path, so entries with different paths
				// can show different icons.
				this.setIcon(AppContext.get().getIcons().iconFor(FileEntry.fromPath(program.path)));
				this.setText(program.name);
			}
			return this;
		}
	}
	
	/** A comparator to compare two program objects by name. */
	public final class ProgramNameComparator implements Comparator {
		private Collator collator;
		private ProgramChooser owner;
		
		/** Create a comparator. */
		public ProgramNameComparator() {
			this.owner = ProgramChooser.this;
			this.collator = Collator.getInstance();
		}
		
		/** Compare two ProgramEntry objects. */
		public final int compare(Object obj1, Object obj2) {
			// Nulls sort after every entry, and two nulls count as equal.
			if(obj1 == null) {
				if(obj2 == null) {
					return 0;
				} else {
					return 1;
				}
			}
			if(obj2 == null) {
				return -1;
			}
			ProgramEntry program1 = (ProgramEntry)obj1;
			ProgramEntry program2 = (ProgramEntry)obj2;
			// Compares by display name with the default-locale collator; the path has no effect on
			// the order.
			int result = this.collator.compare(program1.name, program2.name);
			return result;
		}
	};
}
