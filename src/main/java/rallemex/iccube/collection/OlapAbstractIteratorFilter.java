/*
 * Stateless filter base: reset does nothing and newInstance returns this same object.
 */
package rallemex.iccube.collection;

public interface OlapAbstractIteratorFilter<T> extends IOlapIteratorFilter<T> {
    @Override
    default void reset() {
    }

    @Override
    default IOlapIteratorFilter<T> newInstance() {
        return this;
    }
}
