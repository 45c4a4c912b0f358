/*
 * ArrayList whose add() and addAll() refuse an element already present by equals().
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collection;

public class CdSetList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 3511854462123024932L;

    public CdSetList() {
    }

    public CdSetList(CdSetList<T> tree) {
        super(tree);
    }

    public boolean add(T o) {
        // contains() scans the list, so each add costs time in proportion to the current size.
        return !contains(o) && super.add(o);
    }

    public boolean addAll(Collection<? extends T> c) {
        // Returns true if at least one element was added; duplicates, inside c or already stored,
        // are skipped.
        boolean bool = false;
        for (T t : c) {
            bool |= add(t);
        }
        return bool;
    }

}
