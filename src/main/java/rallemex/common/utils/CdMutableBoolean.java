/*
 * Holds one public mutable boolean, false by default, for callers to share and update.
 */
package rallemex.common.utils;

public class CdMutableBoolean {
    public boolean value;

    public CdMutableBoolean() {
    }

    public CdMutableBoolean(boolean value) {
        this.value = value;
    }
}
