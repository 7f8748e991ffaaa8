/*
 * Declares a JLabel subclass that adds nothing to JLabel.
 */
package unnamed;

import javax.swing.JLabel;

public final class StyledLabel extends JLabel {

}
