/*
 * Mutable box holding one value in a public field, null initially.
 */
package rallemex.common.collection;

public class CdHolder<T> {
    public T item;
}
