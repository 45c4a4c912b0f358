/*
 * Ordered list of names that keeps their original case and any duplicates, while every lookup
 * compares names ignoring case. add never removes duplicates, and contains scans the whole list
 * linearly.
 */
package rallemex.iccube.olap.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OlapCaseInsensitiveNames implements Iterable<String> {

    private List<String> names;


    public OlapCaseInsensitiveNames() {
        this.names = new ArrayList<>();
    }

    public OlapCaseInsensitiveNames(final List<String> names) {
        this.names = new ArrayList<>(names);
    }

    public OlapCaseInsensitiveNames(final Set<String> names) {
        this.names = new ArrayList<>(names);
    }

    /**
     * A null varargs array yields an empty list; null entries inside the array are kept as they
     * are.
     */
    public OlapCaseInsensitiveNames(final String... names) {
        if (names == null) {
            this.names = new ArrayList<>();
        } else {
            this.names = new ArrayList<>();
            for (String name : names) {
                this.names.add(name);
            }
        }
    }

    public OlapCaseInsensitiveNames(final OlapCaseInsensitiveNames other) {
        this.names = new ArrayList<>();
        if (other.names != null) {
            this.names.addAll(other.names);
        }
    }

    /**
     * The extra name is placed first, ahead of the names copied from other.
     */
    public OlapCaseInsensitiveNames(final String extra, final OlapCaseInsensitiveNames other) {
        this.names = new ArrayList<>();
        this.names.add(extra);
        if (other.names != null) {
            this.names.addAll(other.names);
        }
    }

    public boolean isEmpty() {
        return this.names.isEmpty();
    }

    public int size() {
        return this.names.size();
    }

    /**
     * Example: contains("year") is true when the list holds "Year".
     */
    public boolean contains(final String name) {
        for (String n : this.names) {
            if (OlapCaseInsensitiveName.equals(n, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty argument returns true; repeated names in the argument are each checked again.
     */
    public boolean containsAll(final Iterable<String> names) {
        for (String n : names) {
            if (!contains(n)) {
                return false;
            }
        }
        return true;
    }

    public void add(final String name) {
        this.names.add(name);
    }

    public String get(final int index) {
        return this.names.get(index);
    }

    /**
     * Returns the backing list's iterator, so removing through it changes this object.
     */
    @Override
    public Iterator<String> iterator() {
        return this.names.iterator();
    }

}
