/*
 * Fans out JAXB marshaller callbacks, so several listeners act where a Marshaller accepts only
 * one.
 */
package rallemex.common.xml;

import jakarta.xml.bind.Marshaller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards the marshalling events to every listener added, in the order they were added.
 */
public class CdXmlMarshallerListeners extends Marshaller.Listener {

    /**
     * Copy-on-write, so add may run during marshalling: a loop already running keeps its snapshot
     * and the new listener gets only later events.
     */
    private final List<Marshaller.Listener> listeners = new CopyOnWriteArrayList<>();

    public void add(Marshaller.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void beforeMarshal(Object source) {
        for (Marshaller.Listener listener : listeners) {
            // An exception thrown by one listener skips the listeners after it for that event.
            listener.beforeMarshal(source);
        }
    }

    @Override
    public void afterMarshal(Object source) {
        for (Marshaller.Listener listener : listeners) {
            listener.afterMarshal(source);
        }
    }
}
