package unnamed;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * An action with a name, an icon, a tool tip, a key and a command name. Without a key given, the
 * command's usual key is taken (Esc for cancel and close).
 */
public abstract class NamedAction extends AbstractAction {
	private static final Map<String, KeyStroke> KEYS = new HashMap<String, KeyStroke>();
	static {
		KEYS.put("cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		KEYS.put("close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		KEYS.put("view", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		KEYS.put("edit", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
	}

	public NamedAction(String name, Icon icon, String toolTip, KeyStroke key, String command) {
		super(name, icon);
		putValue(SHORT_DESCRIPTION, toolTip);
		putValue(ACCELERATOR_KEY, key != null ? key : KEYS.get(command));
		putValue(ACTION_COMMAND_KEY, command);
	}

	/** Makes the action's key run it in component under the given JComponent.WHEN_* condition. */
	public static void install(JComponent component, Action action, int condition) {
		KeyStroke key = (KeyStroke) action.getValue(ACCELERATOR_KEY);
		if (key != null) {
			component.getInputMap(condition).put(key, action.getValue(ACTION_COMMAND_KEY));
			component.getActionMap().put(action.getValue(ACTION_COMMAND_KEY), action);
		}
	}
}
