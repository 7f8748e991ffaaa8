package unnamed;

import java.io.Serializable;

/**
 * Checked exception for a failed ASN.1 encoding or object creation, with an optional message.
 */
public final class PasswordChangeException extends Exception implements
        Serializable {

    public PasswordChangeException() {
    }

    public PasswordChangeException(String message) {
        super(message);
    }
}
