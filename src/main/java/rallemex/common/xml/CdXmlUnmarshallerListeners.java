/*
 * Lets several JAXB unmarshal listeners stand behind one Unmarshaller.Listener, so code that
 * accepts a single listener reaches them all with the same target and parent.
 */
package rallemex.common.xml;

import jakarta.xml.bind.Unmarshaller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards the unmarshalling events to every listener added, in the order they were added.
 */
public class CdXmlUnmarshallerListeners extends Unmarshaller.Listener {

    /**
     * Copy-on-write: each loop walks a snapshot, so a listener added during an event hears only
     * later events.
     */
    private final List<Unmarshaller.Listener> listeners = new CopyOnWriteArrayList<>();

    public void add(Unmarshaller.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void beforeUnmarshal(Object target, Object parent) {
        for (Unmarshaller.Listener listener : listeners) {
            listener.beforeUnmarshal(target, parent);
        }
    }

    @Override
    public void afterUnmarshal(Object target, Object parent) {
        for (Unmarshaller.Listener listener : listeners) {
            listener.afterUnmarshal(target, parent);
        }
    }
}
