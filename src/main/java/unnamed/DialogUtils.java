/*
 * Positions windows, runs work on the Swing event dispatch thread, and builds JOptionPane prompts
 * and choices shown as modal dialogs. Each prompt or choice method builds its pane inside a
 * Callable passed to callOnEdt, so the work runs on the dispatch thread while the caller blocks
 * for the result. Inside that work, showModal runs a ModalDisplayTask directly and returns once
 * the dialog is hidden. The result is then read from the pane: selectedIndex maps the pane's value
 * to an option index, and the text prompts return the input as a string or null. Checked
 * exceptions from the work reach callers wrapped in RuntimeException.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utility for positioning, bringing to the front, and managing modal JDialogs.
 */
public final class DialogUtils {

	/**
	 * The clamped size is a copy used only for the position, so a window larger than the screen
	 * lands at 0,0 without being resized. Example: a 1920x1080 screen and an 800x600 window give
	 * 560,240.
	 */
	public static void centerOnScreen(Window window) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		if (size.height > screenSize.height) size.height = screenSize.height;
		if (size.width > screenSize.width) size.width = screenSize.width;
		window.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}

	/**
	 * Starts at the parent's top-left and centers on each axis only where the child is smaller; on
	 * a larger axis the child stays aligned to the parent's edge. Example: a parent at 100,100
	 * sized 800x600 and a 400x300 child give 300,250.
	 */
	public static void positionRelativeTo(Window parent, Window child) {
		if (parent == null) {
			centerOnScreen(child);
			return;
		}
		Point parentLocation = parent.getLocation();
		Dimension parentSize = parent.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension childSize = child.getSize();
		if (childSize.height > screenSize.height) childSize.height = screenSize.height;
		if (childSize.width > screenSize.width) childSize.width = screenSize.width;
		int offsetX = parentLocation.x;
		int offsetY = parentLocation.y;
		if (childSize.width < parentSize.width) {
			offsetX += (parentSize.width - childSize.width) / 2;
		}
		if (childSize.height < parentSize.height) {
			offsetY += (parentSize.height - childSize.height) / 2;
		}
		child.setLocation(new Point(offsetX, offsetY));
	}

	public static void invokeOnEdt(Runnable runnable) {
		// Runs directly on the dispatch thread, because invokeAndWait called from that thread
		// throws an Error.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so code further up can still see the
			// interrupt.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T callOnEdt(final java.util.concurrent.Callable callable) {
		if (SwingUtilities.isEventDispatchThread()) {
			try { return (T) callable.call(); } catch (Exception e) { throw new RuntimeException(e); }
		}
		// One-slot arrays let the anonymous Runnable pass its result and error back. invokeAndWait
		// returns only after run finishes, so both slots are set before they are read below.
		final Object[] results = new Object[1];
		final Exception[] errors = new Exception[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override public final void run() {
					// Catching here keeps checked exceptions out of InvocationTargetException, so
					// they arrive through the errors slot instead.
					try { results[0] = callable.call(); } catch (Exception e) { errors[0] = e; }
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
		if (errors[0] != null) throw new RuntimeException(errors[0]);
		@SuppressWarnings("unchecked")
		T result = (T) results[0];
		return result;
	}

	private static RuntimeException unwrap(InvocationTargetException e) {
		Throwable cause = e.getCause();
		// A RuntimeException cause is returned unchanged for the caller to throw, an Error cause
		// is thrown directly, and anything else is wrapped.
		if (cause instanceof RuntimeException) return (RuntimeException) cause;
		if (cause instanceof Error) throw (Error) cause;
		return new RuntimeException(cause);
	}

	static void bringToFront(JDialog dialog) {
		// Acts only while the dialog is showing, so the listeners that call this never raise a
		// closed dialog.
		if (dialog.isShowing()) {
			dialog.toFront();
			dialog.requestFocus();
		}
	}

	public static void showModal(JDialog dialog, Component relativeTo) {
		// Blocks until the dialog is hidden, because setVisible(true) on a modal dialog does not
		// return before then; off the dispatch thread the caller also waits in invokeAndWait.
		Runnable runner = new ModalDisplayTask(dialog, relativeTo);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runner);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
	}

	static int selectedIndex(JOptionPane optionPane, Object[] options) {
		// A value that is null or never set means the window was closed. An Integer value wins
		// even when options are given. Example: options {"Yes","No"} with value "No" gives 1. A
		// value found in neither way gives CLOSED_OPTION.
		Object value = optionPane.getValue();
		if (value == null || value == JOptionPane.UNINITIALIZED_VALUE) return JOptionPane.CLOSED_OPTION;
		if (value instanceof Integer) return (Integer) value;
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(value)) return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	// === input prompts ===

	public static String promptText(final Component parentComponent, final Object message, final Object initialSelectionValue) {
		return callOnEdt(new java.util.concurrent.Callable<String>() {
			private String prompt() {
				// Uses no title and always passes the initial value, even null, unlike
				// promptTextWithInitial.
				JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				pane.setWantsInput(true);
				pane.setInitialSelectionValue(initialSelectionValue);
				JDialog dialog = pane.createDialog(parentComponent, null);
				showModal(dialog, parentComponent);
				Object value = pane.getInputValue();
				// Cancelling or closing leaves the input value unset, so the result is null;
				// pressing OK on an empty field gives an empty string instead.
				if (value == null || value == JOptionPane.UNINITIALIZED_VALUE) return null;
				return value.toString();
			}
			@Override public final String call() { return prompt(); }
		});
	}

	public static String promptTextTyped(final Component parentComponent, final Object message, final String title, final int messageType) {
		// Same prompt with no initial value.
		return promptTextWithInitial(parentComponent, message, title, messageType, null);
	}

	public static String promptTextWithInitial(final Component parentComponent, final Object message, final String title, final int messageType, final Object initialSelectionValue) {
		return callOnEdt(new java.util.concurrent.Callable<String>() {
			private String prompt() {
				JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION);
				pane.setWantsInput(true);
				// A null value skips the call, leaving the pane's default initial selection.
				if (initialSelectionValue != null) pane.setInitialSelectionValue(initialSelectionValue);
				JDialog dialog = pane.createDialog(parentComponent, title);
				showModal(dialog, parentComponent);
				Object value = pane.getInputValue();
				if (value == null || value == JOptionPane.UNINITIALIZED_VALUE) return null;
				return value.toString();
			}
			@Override public final String call() { return prompt(); }
		});
	}

	// === option dialogs ===

	public static int chooseOption(final Component parentComponent, final Object message, final String title, final int optionType) {
		// Returns the pressed button's option constant, such as OK_OPTION, or CLOSED_OPTION;
		// PLAIN_MESSAGE shows no icon.
		return callOnEdt(new java.util.concurrent.Callable<Integer>() {
			private Integer choose() {
				JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, optionType);
				JDialog dialog = pane.createDialog(parentComponent, title);
				showModal(dialog, parentComponent);
				return selectedIndex(pane, null);
			}
			@Override public final Integer call() { return choose(); }
		});
	}

	public static int chooseOptionByType(final Component parentComponent, final Object message, final String title, final int optionType, final int messageType) {
		// Like chooseOption, but the caller's messageType picks the pane's style and icon.
		return callOnEdt(new java.util.concurrent.Callable<Integer>() {
			private Integer choose() {
				JOptionPane pane = new JOptionPane(message, messageType, optionType);
				JDialog dialog = pane.createDialog(parentComponent, title);
				showModal(dialog, parentComponent);
				return selectedIndex(pane, null);
			}
			@Override public final Integer call() { return choose(); }
		});
	}

	public static int chooseOptionFull(final Component parentComponent, final Object message, final String title, final int optionType, final int messageType, final Icon icon, final Object[] options, final Object initialValue) {
		return callOnEdt(new java.util.concurrent.Callable<Integer>() {
			private Integer choose() {
				// With custom options the pane's value is the chosen option object, which
				// selectedIndex turns into its position in options; with null options the value is
				// the Integer option constant.
				JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
				JDialog dialog = pane.createDialog(parentComponent, title);
				showModal(dialog, parentComponent);
				return selectedIndex(pane, options);
			}
			@Override public final Integer call() { return choose(); }
		});
	}

	// === message dialog ===

	public static void showMessage(final Component parentComponent, final Object message, final String title, final int messageType) {
		// Blocks until the dialog closes; which button was pressed is not reported.
		invokeOnEdt(new Runnable() {
			@Override public final void run() {
				JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
				JDialog dialog = pane.createDialog(parentComponent, title);
				showModal(dialog, parentComponent);
			}
		});
	}


	/** Adds a form row: the label, right-aligned, then the field; an empty label leaves its cell blank. */
	public static void addFormRow(javax.swing.JPanel form, int y, String label, javax.swing.JComponent field) {
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.gridy = y;
		c.anchor = java.awt.GridBagConstraints.EAST;
		c.insets = new java.awt.Insets(3, 3, 3, 3);
		// A null label fails at length(). Any other label goes through Messages.translate, which
		// falls back to the label text when no translation is found.
		form.add(new javax.swing.JLabel(label.length() == 0 ? "" : Messages.translate(label)), c);
		// New constraints, so the label's EAST anchor is not reused; gridx 1 puts the field in the
		// second column.
		c = new java.awt.GridBagConstraints();
		c.gridx = 1;
		c.gridy = y;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(3, 3, 3, 3);
		form.add(field, c);
	}
}
