/*
 * A Collection in which each overridden method throws CdDoNotCallMeProgrammingException. It can
 * fill a Collection-typed parameter but fails at once on any size check, lookup, iteration or
 * change. Only methods inherited from Object, such as equals, hashCode and toString, run normally.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;

import java.util.Collection;
import java.util.Iterator;

public class CdOnErrorCollection<T> implements Collection<T> {
    @Override
    public int size() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean isEmpty() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean contains(Object o) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public Iterator<T> iterator() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public Object[] toArray() {
        throw new CdDoNotCallMeProgrammingException();
    }

    /**
     * This T is the method's own type parameter, as in the Collection signature, and hides the
     * class's T.
     */
    @Override
    public <T> T[] toArray(T[] a) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean add(T t) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean remove(Object o) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void clear() {
        throw new CdDoNotCallMeProgrammingException();
    }
}
