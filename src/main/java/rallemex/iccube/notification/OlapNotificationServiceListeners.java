package rallemex.iccube.notification;

/**
 * Copy-on-write listener registry: readers get an array that is never changed in place.
 */
public class OlapNotificationServiceListeners {

    private static final OlapNotificationServiceListener[] NULL_ARRAY =
            new OlapNotificationServiceListener[0];
//-------------------------------------------------------------------------
// Data
//-------------------------------------------------------------------------

    protected OlapNotificationServiceListener[] listenerList = NULL_ARRAY;

    /**
     * Returns an array of all the registered listeners.
     *
     * @return all of the registered <code>OlapNotificationServiceListener</code>s
     * or an empty array if no listeners
     * are currently registered
     */
    public OlapNotificationServiceListener[] getListenerList() {
        // Not synchronized; because add always swaps in a new array, a caller may iterate the
        // returned array while others add listeners.
        return listenerList;
    }

    /**
     * Adds the listener.
     *
     * @param listener the listener to add
     */
    public synchronized void add(OlapNotificationServiceListener listener) {
        // The identity test against the shared empty array chooses the one-element path; either
        // path gives the same result.
        if (listenerList == NULL_ARRAY) {
            // if this is the first listener added,
            // initialize the lists
            listenerList = new OlapNotificationServiceListener[]{listener};
        } else {
            int len = listenerList.length;
            // A new array each time keeps arrays already handed out unchanged, at the cost of a
            // copy per add.
            OlapNotificationServiceListener[] tmp = new OlapNotificationServiceListener[len + 1];
            System.arraycopy(listenerList, 0, tmp, 0, len);
            tmp[len] = listener;
            listenerList = tmp;
        }
    }
}
