/*
 * Holds one public mutable int that a callee can change and its caller then see.
 */
package rallemex.common.utils;

public class CdMutableInt {
    public int value;

    public CdMutableInt(int value) {
        this.value = value;
    }
}
