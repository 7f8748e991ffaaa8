/*
 * Builds a modal dialog with a ListPanel in the center and a row of OK, Cancel and, when a help
 * topic is given, Help buttons along the bottom. The Cancel button, closing the window and the
 * cancel action installed on the item panel all go through cancel(), which sets cancelled before
 * hiding and disposing. OK goes through confirm(), which only hides and disposes. So once the
 * modal dialog has returned, cancelled is true only if one of the cancel paths ran.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** Base class for modal dialogs with OK, Cancel and an optional Help button */
public class ConfirmDialog extends JDialog {

	/**
	 * Set only by cancel() and never reset here, so it stays true for the rest of this dialog's
	 * life.
	 */
	public boolean cancelled = false;
	
    private JButton okButton;
    
    public JButton cancelButton;
    
    private JButton helpButton;
	
	public ListPanel itemPanel;
	
    protected Frame parentFrame; 
    
    protected JPanel buttonPanel;

	public ConfirmDialog(final Frame frame, String title, String helpTopic) {
		super(frame);
        this.parentFrame = frame; 
        setModal(true);
        setTitle(title);
		itemPanel = new ListPanel();
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		buttonPanel = new JPanel();		
        okButton = new JButton(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
		buttonPanel.add(okButton);
		cancelButton = new JButton(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
		buttonPanel.add(cancelButton);
		// A null helpTopic leaves helpButton null; the topic text itself is not stored or used
		// here.
		if (helpTopic != null) {
			helpButton = new JButton(ResourceBundle.getBundle("resources/bundle/strings").getString("Help"));
			buttonPanel.add(helpButton);            
		}
		contentPane.add(itemPanel);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		// Registered with WHEN_IN_FOCUSED_WINDOW, so the cancel action fires wherever focus sits
		// inside this dialog, not only on the item panel.
		NamedAction.install(itemPanel, new CancelAction(), JComponent.WHEN_IN_FOCUSED_WINDOW);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		okButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) { 
				cancel(); 
			}
		});
	}
	
	/**
	 * Routes added components into the item panel. Otherwise they would go into the content pane's
	 * BorderLayout center and replace the item panel there.
	 */
	@Override
	public Component add(Component comp) {
		itemPanel.add(comp);
		return comp;
	}
	
	public final void addItem(Component item) {		
		itemPanel.addItem(item);
	}

	public void cancel() {
        cancelled = true;
        hideAndDispose();
	}
	
	/**
	 * Leaves cancelled as it was, so a confirmed dialog reports false.
	 */
	public void confirm() {
        hideAndDispose();
	}

	private void hideAndDispose() {
        setVisible(false);
        dispose();
	}
	
    protected final class CancelAction extends NamedAction {
    	
        protected CancelAction() {
            super(Messages.translate("cancel"), null, null, null, "cancel");
        }
        
        @Override
        public final void actionPerformed(ActionEvent e) {
            ConfirmDialog.this.cancel();
        }
      
    }
    
}
