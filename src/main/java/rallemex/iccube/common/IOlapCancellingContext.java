/*
 * Lets long work poll for or assert cancellation; NOP never cancels and never throws.
 */
package rallemex.iccube.common;

public interface IOlapCancellingContext {
    IOlapCancellingContext NOP = new IOlapCancellingContext() {
        @Override
        public boolean isCancelling() {
            return false;
        }

        @Override
        public void assertNotCancelling(String message) {

        }
    };

    boolean isCancelling();

    void assertNotCancelling(String message);
}
