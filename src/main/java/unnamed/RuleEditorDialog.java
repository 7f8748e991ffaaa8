/*
 * Loads a LifecycleRule into text fields and a storage-class combo, and on OK runs check and then
 * writes the fields back. Times are typed either as a day count or as a yyyy-MM-dd date; parseTime
 * turns the text into an Integer or a Date, and set and format convert between that value and the
 * rule's TimeEvent. The combo holds names produced by NameFormat.decode, and confirm encodes the
 * chosen one back with NameFormat.encode. Dates are parsed and printed in UTC.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import unnamed.LifecycleRuleSet.LifecycleRule;

import org.jets3t.service.model.LifecycleConfig.Expiration;
import org.jets3t.service.model.LifecycleConfig.TimeEvent;
import org.jets3t.service.model.LifecycleConfig.Transition;

/**
 * Edits one lifecycle rule: its id, prefix and status, when its objects expire and when they move
 * to another storage class (a number of days after creation, or a date). The rule is changed only
 * when OK passes the checks of check; then confirmed is true.
 */
@SuppressWarnings("serial")
public final class RuleEditorDialog extends JDialog {
  /** Storage classes a transition can move objects to. */
  static final String[] TRANSITION_CLASSES = { "GLACIER", "DEEP_ARCHIVE", "STANDARD_IA", "ONEZONE_IA",
      "INTELLIGENT_TIERING", "GLACIER_IR" };

  /**
   * Stays false after Cancel, a window close or failed checks; the caller reads it once the modal
   * dialog returns.
   */
  boolean confirmed = false;
  /**
   * Edited in place by confirm, and only after the checks pass.
   */
  LifecycleRule rule;

  final JTextField idField = new JTextField(24);
  final JTextField prefixField = new JTextField(24);
  final JCheckBox enabledBox = new JCheckBox(Messages.translate("Enabled"));
  final JTextField expirationField = new JTextField(10);
  final JTextField transitionField = new JTextField(10);
  /**
   * Holds the decoded names of TRANSITION_CLASSES, in the same order.
   */
  final JComboBox classCombo = new JComboBox();
  final JLabel statusLabel = new JLabel(" ");

  public RuleEditorDialog(final JDialog owner, final LifecycleRule rule) {
    super(owner, Messages.translate("Lifecycle Rule"), true);
    this.rule = rule;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    for (String c : TRANSITION_CLASSES) {
      classCombo.addItem(NameFormat.decode(c));
    }
    idField.setText(rule.getId());
    prefixField.setText(rule.getPrefix());
    enabledBox.setSelected(Boolean.TRUE.equals(rule.getEnabled()));
    // An absent expiration shows as an empty field, which parseTime later reads as no expiration.
    expirationField.setText(format(rule.getExpiration()));
    Transition transition = rule.getTransition();
    transitionField.setText(format(transition));
    // On a non-editable combo, setSelectedItem ignores an item that is not in the list, so a
    // stored class outside TRANSITION_CLASSES leaves the first class selected.
    if (transition != null && transition.getStorageClass() != null) {
      classCombo.setSelectedItem(NameFormat.decode(transition.getStorageClass()));
    }

    JPanel form = new JPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    DialogUtils.addFormRow(form, 0, "ID", idField);
    DialogUtils.addFormRow(form, 1, "Prefix", prefixField);
    DialogUtils.addFormRow(form, 2, "", enabledBox);
    DialogUtils.addFormRow(form, 3, "Expire after (days or yyyy-MM-dd)", expirationField);
    JPanel transitionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    transitionPanel.add(transitionField);
    transitionPanel.add(new JLabel(" " + Messages.translate("to") + " "));
    transitionPanel.add(classCombo);
    DialogUtils.addFormRow(form, 4, "Transition after (days or yyyy-MM-dd)", transitionPanel);
    statusLabel.setForeground(Color.red);
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 5;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(6, 3, 3, 3);
    form.add(statusLabel, c);
    getContentPane().add(form, BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton(Messages.translate("ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        confirm();
      }
    });
    JButton cancel = new JButton(Messages.translate("cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        dispose();
      }
    });
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Enter triggers OK, so the checks run before anything is written.
    getRootPane().setDefaultButton(ok);
    pack();
    DialogUtils.positionRelativeTo(owner, this);
  }

  /** Checks the fields; on success writes them into the rule and closes, otherwise shows why. */
  void confirm() {
    String error = check(idField.getText(), expirationField.getText(), transitionField.getText());
    if (error != null) {
      statusLabel.setText(Messages.translate("Error") + ": " + error);
      return;
    }
    rule.setId(idField.getText().trim());
    rule.setPrefix(prefixField.getText().trim());
    rule.setEnabled(Boolean.valueOf(enabledBox.isSelected()));
    // Parsed again because check returns only a message; since the text has passed check, null
    // here means the field was blank.
    Object expires = parseTime(expirationField.getText());
    if (expires == null) {
      // The cast picks the Expiration overload of setAction, which clears the rule's expiration.
      rule.setAction((Expiration) null);
    } else {
      set(rule.newExpiration(), expires);
    }
    Object moves = parseTime(transitionField.getText());
    if (moves == null) {
      rule.setAction((Transition) null);
    } else {
      Transition t = rule.newTransition();
      set(t, moves);
      // Converts the combo's display name back to the storage-class name.
      t.setStorageClass(NameFormat.encode((String) classCombo.getSelectedItem()));
    }
    confirmed = true;
    dispose();
  }

  /**
   * Why a rule with these fields is refused, or null when it is accepted: the id is required (at
   * most 255 characters), a rule needs an expiration or a transition, each is a number of days
   * above 0 or a date as yyyy-MM-dd, and days given for both must expire after the transition.
   */
  static String check(final String id, final String expiration, final String transition) {
    if (id == null || id.trim().length() == 0) {
      return Messages.translate("ID cannot be empty");
    }
    // The limit applies to the trimmed id, which is also what confirm stores.
    if (id.trim().length() > 255) {
      return Messages.translate("ID cannot be longer than 255 characters");
    }
    boolean hasExpiration = expiration != null && expiration.trim().length() > 0;
    boolean hasTransition = transition != null && transition.trim().length() > 0;
    if (!hasExpiration && !hasTransition) {
      return Messages.translate("A rule needs an expiration or a transition");
    }
    Object expires = parseTime(expiration);
    Object moves = parseTime(transition);
    // Text that is given but cannot be read lands here, such as "0", "-5" or "abc".
    if ((hasExpiration && expires == null) || (hasTransition && moves == null)) {
      return Messages.translate("Give a number of days above 0 or a date as yyyy-MM-dd");
    }
    // Only two day counts are compared, so with a date on either side the order is not checked;
    // expire 30 with transition 30 is refused, while 31 with 30 passes.
    if (expires instanceof Integer && moves instanceof Integer
        && ((Integer) expires).intValue() <= ((Integer) moves).intValue()) {
      return Messages.translate("Objects must expire after their transition");
    }
    return null;
  }

  /** Days (Integer above 0) or a date (yyyy-MM-dd); null for blank or unreadable text. */
  static Object parseTime(final String text) {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    String t = text.trim();
    // At most nine digits keeps the value inside int range, so parseInt cannot overflow; "0" and
    // "000" give null.
    if (t.matches("\\d{1,9}")) {
      int days = Integer.parseInt(t);
      return days > 0 ? Integer.valueOf(days) : null;
    }
    SimpleDateFormat f = dateFormat();
    // Strict parsing refuses impossible dates, such as month 13, instead of rolling them over.
    f.setLenient(false);
    try {
      // The pattern check also refuses text that has extra characters, because
      // SimpleDateFormat.parse(String) can succeed after reading only a prefix.
      return t.matches("\\d{4}-\\d{2}-\\d{2}") ? f.parse(t) : null;
    } catch (ParseException e) {
      return null;
    }
  }

  private static void set(final TimeEvent event, final Object time) {
    if (time instanceof Date) {
      event.setDate((Date) time);
    } else {
      // Anything that is not a Date is taken as the Integer day count that parseTime produced.
      event.setDays((Integer) time);
    }
  }

  private static String format(final TimeEvent event) {
    if (event == null) {
      return "";
    }
    // A date takes precedence over days; otherwise the day count is printed.
    return event.getDate() != null ? dateFormat().format(event.getDate()) : String.valueOf(event.getDays());
  }

  /** S3 takes lifecycle dates at midnight UTC. */
  private static SimpleDateFormat dateFormat() {
    // Each call builds its own formatter, so the non-lenient setting in parseTime does not affect
    // the one format uses.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return f;
  }
}
