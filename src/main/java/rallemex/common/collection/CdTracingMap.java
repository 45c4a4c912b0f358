/*
 * Records which keys were read through get, so wasHit and getMissedKeys can report stored keys
 * that were never used. A get counts only when it returns non-null, so a key mapped to null is
 * never marked as hit, and put marks nothing.
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CdTracingMap<K, V> extends HashMap<K, V> {
    @SuppressWarnings("rawTypes")
    private final HashSet keyHitList = new HashSet();

    @Override
    public @Nullable V get(Object key) {
        V v = super.get(key);
        if (v != null) {
            keyHitList.add(key);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public List<K> getMissedKeys() {
        List<K> missed = new ArrayList<>();
        for (K key : keySet()) {
            if (!keyHitList.contains(key)) {
                missed.add(key);
            }
        }
        return missed;
    }

    public boolean wasHit(K key) {
        return keyHitList.contains(key);
    }
}
