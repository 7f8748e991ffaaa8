/*
 * Shows a bookmark tree beside a form that edits the settings of the selected site. Selecting a
 * tree node loads its stored values into a new CacheMeta, and EditPanel.show displays it. The
 * panel's node and site fields are the shared state that every button acts on. EditPanel.save
 * writes the form into that CacheMeta and then into the node, saves the store, updates the
 * application's site map by id and notifies the tree. Connect relies on save returning the edited
 * site before it closes the dialog and opens the site remotely.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The site manager: the bookmark tree, and the settings of the selected site to edit. New Site
 * adds a site to the selected category, Save writes the site into sites.xml, Delete removes it,
 * Connect saves it and opens it in the remote pane.
 */
public class SiteEditDialog extends JDialog {
	private final BookmarkTree tree;
	private final EditPanel editPanel = new EditPanel();
	private final BookmarkStore store = BookmarkStore.getInstance();

	public SiteEditDialog(Component owner) {
		// JDialog needs a Window as its parent, so an owner that is a plain component is replaced
		// by the window that contains it.
		super(owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner),
				Messages.translate("Site Manager"), ModalityType.APPLICATION_MODAL);
		tree = new BookmarkTree(this, store, null, true);
		tree.tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				SiteNode node = tree.getSelectedNode();
				CacheMeta site = null;
				if (node != null) {
					// Each selection loads a fresh CacheMeta from the node. An empty selection
					// passes null, which disables every field of the form.
					site = CacheMeta.create();
					site.loadFrom(node);
				}
				editPanel.show(node, site);
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, editPanel);
		split.setDividerLocation(200);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("New Site", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CacheMeta site = CacheMeta.create();
				site.setName(Messages.translate("Untitled"));
				tree.addSite(site);
				// Focusing the name field and selecting its text lets typing replace the default
				// name.
				editPanel.setNewSite(true);
			}
		}));
		buttons.add(button("Delete", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSite();
			}
		}));
		buttons.add(button("Save", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editPanel.save();
			}
		}));
		buttons.add(button("API Set", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saves only when a site is shown and the settings dialog's edit returns true. The
				// panel's private site field is reachable here because EditPanel is an inner
				// class.
				if (editPanel.site != null && new ApiSettingsDialog(SiteEditDialog.this).edit(editPanel.site)) {
					editPanel.save();
				}
			}
		}));
		buttons.add(button("Connect", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save returns null when nothing is selected, and then Connect does nothing.
				CacheMeta site = editPanel.save();
				BucketSource pane = AppContext.getSession();
				if (site != null && pane != null) {
					dispose();
					// A blank path opens "/" and passes true; for example "/data" opens "/data"
					// with false.
					pane.openRemote(RemoteFile.create(site, site.path.trim().length() == 0 ? "/" : site.path),
							site.path.trim().length() == 0);
				}
			}
		}));
		buttons.add(button("Close", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}));
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(640, 420);
		setLocationRelativeTo(owner);
		// Starts with every field disabled until a node is selected.
		editPanel.show(null, null);
	}

	private static JButton button(String name, ActionListener listener) {
		JButton b = new JButton(Messages.translate(name));
		b.addActionListener(listener);
		return b;
	}

	public BookmarkTree getTree() {
		return tree;
	}

	public EditPanel getEditPanel() {
		return editPanel;
	}

	private void deleteSite() {
		final SiteNode node = tree.getSelectedNode();
		// Only a dialog result of 0 goes on; with no selection or any other answer, the store is
		// left untouched.
		if (node == null || DialogUtils.chooseOption(this, Messages.translate("Delete the site") + " " + node.getName()
				+ "?", Messages.translate("Confirm"), 0) != 0) {
			return;
		}
		store.visit(new SiteVisitor() {
			public boolean visit(SiteFolder folder, SiteNode n) {
				// The node is matched by identity. A true result, given only once the folder
				// actually removed it, ends the walk.
				return n == node && folder.remove(n);
			}
		});
		// The node is gone from its folder before the store is saved. After that its id is dropped
		// from the site map and the trees are told.
		store.save(false);
		AppContext.getInstance().sites.remove(node.getId());
		BookmarkTree.storeChanged();
	}

	/** The settings of one site. */
	public final class EditPanel extends JPanel {
		/**
		 * The node that save writes into through applyTo, paired with site; both are null when
		 * nothing is selected.
		 */
		private SiteNode node;
		private CacheMeta site;
		final JTextField nameField = new JTextField(20);
		final JComboBox protocolChoice = new JComboBox(Protocols.PROTOCOL_CHOICES);
		final JTextField hostField = new JTextField(20);
		final JTextField portField = new JTextField(6);
		final JCheckBox anonymousCheck = new JCheckBox(Messages.translate("Anonymous"));
		final JTextField userField = new JTextField(20);
		final JPasswordField passwordField = new JPasswordField(20);
		final JTextField pathField = new JTextField(20);

		EditPanel() {
			super(new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			portField.setInputVerifier(new NumberVerifier(true));
			protocolChoice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Protocol codes start at 1 while combo indices start at 0. Choosing a
					// protocol replaces whatever port was typed with that protocol's default.
					int protocol = protocolChoice.getSelectedIndex() + 1;
					portField.setText(String.valueOf(Protocols.defaultPort(protocol)));
				}
			});
			anonymousCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					userField.setEnabled(!anonymousCheck.isSelected());
					passwordField.setEnabled(!anonymousCheck.isSelected());
				}
			});
			row(0, "Site Name", nameField);
			row(1, "Protocol", protocolChoice);
			row(2, "Host", hostField);
			row(3, "Port", portField);
			row(4, "", anonymousCheck);
			row(5, "User", userField);
			row(6, "Password", passwordField);
			row(7, "Remote Path", pathField);
			GridBagConstraints c = new GridBagConstraints();
			// An empty label in row 8 with weighty 1 takes all spare height, so the rows stay at
			// the top.
			c.gridy = 8;
			c.weighty = 1;
			add(new JLabel(), c);
		}

		private void row(int y, String label, Component field) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 2, 2, 6);
			// The checkbox row has an empty label, and that label is not translated.
			add(new JLabel(label.length() == 0 ? "" : Messages.translate(label)), c);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = y;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			add(field, c);
		}

		/** Whether the site was just added: its name is then selected for typing. */
		public void setNewSite(boolean newSite) {
			if (newSite) {
				nameField.requestFocusInWindow();
				nameField.selectAll();
			}
		}

		void show(SiteNode node, CacheMeta site) {
			this.node = node;
			this.site = site;
			Component[] fields = { nameField, protocolChoice, hostField, portField, anonymousCheck, userField,
					passwordField, pathField };
			for (Component f : fields) {
				f.setEnabled(site != null);
			}
			if (site == null) {
				return;
			}
			nameField.setText(site.getName());
			// Clamps the protocol into 1..choice count, then converts it to an index. With 4
			// choices, protocol 2 gives index 1, protocol 99 gives 3, and protocol 0 gives max(0,
			// -1) = 0.
			protocolChoice.setSelectedIndex(Math.max(0, Math.min(site.protocol, Protocols.PROTOCOL_CHOICES.length) - 1));
			hostField.setText(site.getHost());
			portField.setText(String.valueOf(site.getPort()));
			anonymousCheck.setSelected(site.anonymous);
			// An anonymous site shows an empty user and password, and both fields are disabled.
			userField.setText(site.anonymous ? "" : site.getUser());
			passwordField.setText(site.anonymous ? "" : site.getPassword());
			userField.setEnabled(!site.anonymous);
			passwordField.setEnabled(!site.anonymous);
			pathField.setText(site.path);
		}

		/** Writes the form into the site and sites.xml; the site, or null when none is selected. */
		CacheMeta save() {
			if (site == null) {
				return null;
			}
			site.setName(nameField.getText().trim());
			site.protocol = protocolChoice.getSelectedIndex() + 1;
			site.setHost(hostField.getText().trim());
			// If the port text does not parse, the default port of the protocol just chosen is
			// used.
			site.setPort(MiscUtil.parseIntOrDefault(portField.getText(), Protocols.defaultPort(site.protocol)));
			site.anonymous = anonymousCheck.isSelected();
			// Anonymous sites store the user "anonymous" and an empty password, whatever the
			// fields hold.
			site.setUser(site.anonymous ? "anonymous" : userField.getText().trim());
			site.setPassword(site.anonymous ? "" : new String(passwordField.getPassword()));
			site.path = pathField.getText().trim();
			// The node must hold the edits before store.save runs, or the saved file would miss
			// them.
			site.applyTo(node, true);
			store.save(false);
			AppContext.getInstance().sites.put(site.getId(), site);
			BookmarkTree.storeChanged();
			return site;
		}
	}
}
