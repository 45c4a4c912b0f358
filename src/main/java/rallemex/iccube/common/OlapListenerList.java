package rallemex.iccube.common;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe list of listeners of several types. The listeners are kept as a flat array of
 * (type, listener) pairs that is replaced on each change, so the array returned by
 * getListenerList() can be walked without locking while listeners are added or removed.
 */
public class OlapListenerList {

    private static final Object[] EMPTY = new Object[0];

    /**
     * Volatile, so getListenerList sees the latest array without taking the lock.
     */
    private volatile Object[] listenerList = EMPTY;

    /**
     * The (type, listener) pairs, in the order the listeners were added; the array must not be
     * changed.
     */
    public Object[] getListenerList() {
        return listenerList;
    }

    /**
     * Adds the listeners of the given list (if any) to this one.
     */
    public synchronized void initFrom(@Nullable OlapListenerList listeners) {
        if (listeners != null) {
            final Object[] from = listeners.getListenerList();
            // Always builds a new array, so an array a reader already holds never changes.
            // Listeners present in both lists end up twice.
            final Object[] list = Arrays.copyOf(listenerList, listenerList.length + from.length);
            System.arraycopy(from, 0, list, listenerList.length, from.length);
            listenerList = list;
        }
    }

    public synchronized <T extends OlapListener> void add(Class<T> type, T listener) {
        final Object[] list = Arrays.copyOf(listenerList, listenerList.length + 2);
        list[list.length - 2] = type;
        list[list.length - 1] = listener;
        listenerList = list;
    }

    /**
     * Removes the last added occurrence of the listener for the given type, if any.
     */
    public synchronized <T extends OlapListener> void remove(Class<T> type, T listener) {
        final Object[] list = listenerList;
        for (int ii = list.length - 2; ii >= 0; ii -= 2) {
            // The type is matched by identity, the listener by equals.
            if (list[ii] == type && list[ii + 1].equals(listener)) {
                final Object[] newList = new Object[list.length - 2];
                // Example: removing the pair at ii = 2 of a 6-slot array keeps slots 0-1 and 4-5
                // in a 4-slot array.
                System.arraycopy(list, 0, newList, 0, ii);
                System.arraycopy(list, ii + 2, newList, ii, list.length - ii - 2);
                listenerList = newList;
                return;
            }
        }
    }
}
