/*
 * An unchecked exception with message and cause constructors, which callers need not declare.
 */
package common;

/**
 * The application's unchecked exception: an operation called in a state that does not allow it.
 */
public class PopupException extends RuntimeException {
    public PopupException() {
        super();
    }

    public PopupException(String message) {
        super(message);
    }

    public PopupException(Throwable cause) {
        super(cause);
    }
}
