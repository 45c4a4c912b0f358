/*
 * Checked exception thrown when phone-number text yields no entries, or more than one where
 * exactly one is needed.
 */
package rallemex.iccube.notification;

public class OlapPhoneNumberException extends Exception {

    protected OlapPhoneNumberException(String message) {
        super(message);
    }
}
