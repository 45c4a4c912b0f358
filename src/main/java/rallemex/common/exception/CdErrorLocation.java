/*
 * Base for the position an error refers to. Subclasses must render it with asString. Unless
 * overridden, range updates do nothing and from and lineNumber return -1.
 */
package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdLoggingBabylonService;

import java.io.Serializable;

public abstract class CdErrorLocation implements Serializable {

    public void updateLocationRange(int from, int to) {
    }

    public int from() {
        return -1;
    }

    public int lineNumber() {
        return -1;
    }

    abstract public String asString(CdBabylonService babylon);

    @Override
    public String toString() {
        return asString(CdLoggingBabylonService.INSTANCE);
    }

}
