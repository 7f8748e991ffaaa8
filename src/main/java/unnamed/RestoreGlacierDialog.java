package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The Glacier restore dialog: the objects found for restoring from one folder to another. Restore
 * queues a restore item (GlacierRestoreOptions) for each selected object, or for all of them when
 * none is selected, with the chosen retrieval tier and the days the restored copy is kept.
 */
public class RestoreGlacierDialog extends JDialog {
	final SearchResultsModel results;
	final FileEntry from;
	final FileEntry to;
	final Callback callback;
	final Callback errorCallback;
	final SyncOptions2 options;
	final JList list;
	/** The tiers by their GlacierRestoreOptions codes: 0 Standard, 1 Expedited, 2 Bulk. */
	final JComboBox tierCombo = new JComboBox(new String[] { "Standard", "Expedited", "Bulk" });
	final JSpinner daysSpinner = new JSpinner(new SpinnerNumberModel(GlacierRestoreOptions.GLACIER_RESTORE_DEFAULT_DAYS, 1, 3650, 1));
	final JCheckBox skipRestoredBox = new JCheckBox(Messages.translate("Skip objects already restored"));
	/** The items Restore queued; empty until then. */
	final List<GlacierRestoreOptions> queued = new ArrayList<GlacierRestoreOptions>();

	public RestoreGlacierDialog(Frame owner, SearchResultsModel results, FileEntry from, FileEntry to, Callback callback,
			Callback errorCallback, SyncOptions2 options) {
		super(owner, Messages.translate("Restore Glacier Objects"), true);
		this.results = results;
		this.from = from;
		this.to = to;
		this.callback = callback;
		this.errorCallback = errorCallback;
		this.options = options;
		list = new JList(results);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel settings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		settings.add(new JLabel(Messages.translate("Tier")));
		settings.add(tierCombo);
		settings.add(new JLabel(Messages.translate("Days")));
		settings.add(daysSpinner);
		settings.add(skipRestoredBox);
		getContentPane().add(settings, BorderLayout.NORTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton restore = new JButton(Messages.translate("Restore"));
		restore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				queueRestores();
				dispose();
			}
		});
		buttons.add(restore);
		JButton close = new JButton(Messages.translate("Close"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(640, 360);
		DialogUtils.positionRelativeTo(owner, this);
	}

	/** Puts a restore item for each selected object (all when none is selected) on the transfer queue. */
	void queueRestores() {
		List entries = list.getSelectedValuesList();
		if (entries.isEmpty()) {
			entries = results.getAllEntries();
		}
		for (Object entry : entries) {
			GlacierRestoreOptions item = new GlacierRestoreOptions();
			item.source = (FileEntry) entry;
			item.primaryCallback = callback;
			item.tier = (short) tierCombo.getSelectedIndex();
			item.setRetentionDays(((Number) daysSpinner.getValue()).intValue());
			item.skipRestored = skipRestoredBox.isSelected();
			queued.add(item);
		}
		if (!queued.isEmpty()) {
			AppContext.getInstance().queueModel.enqueue(queued.toArray());
		}
	}
}
