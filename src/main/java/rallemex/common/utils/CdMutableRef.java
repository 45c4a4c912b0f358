/*
 * Wraps a single public, mutable value that holders can share and reassign.
 */
package rallemex.common.utils;

public class CdMutableRef<T> {
    public T value;

    public CdMutableRef() {
    }

    public CdMutableRef(T value) {
        this.value = value;
    }
}
