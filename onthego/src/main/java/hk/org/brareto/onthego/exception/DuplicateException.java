/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package hk.org.brareto.onthego.exception;

public class DuplicateException
    extends RuntimeException {


    public DuplicateException(String message) {
        super(message);
    }
}
