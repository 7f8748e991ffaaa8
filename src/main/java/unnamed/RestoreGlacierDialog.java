package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Glacier restore dialog: the objects found for restoring from one folder to another.
 */
public class RestoreGlacierDialog extends JDialog {
	final SearchResultsModel results;
	final FileEntry from;
	final FileEntry to;
	final Callback callback;
	final Callback errorCallback;
	final SyncOptions2 options;

	public RestoreGlacierDialog(Frame owner, SearchResultsModel results, FileEntry from, FileEntry to, Callback callback,
			Callback errorCallback, SyncOptions2 options) {
		super(owner, Messages.translate("Restore Glacier Objects"), true);
		this.results = results;
		this.from = from;
		this.to = to;
		this.callback = callback;
		this.errorCallback = errorCallback;
		this.options = options;
		getContentPane().add(new JScrollPane(new JList(results)), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(Messages.translate("Close"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(480, 320);
	}
}
