/*
 * Checked exception thrown when a container needs more pages than its handles can number.
 */
package rallemex.common.utils;

public class CdPaginatedByteArrayContainerOverflow extends Exception {

    public CdPaginatedByteArrayContainerOverflow(String message) {
        super(message);
    }
}
