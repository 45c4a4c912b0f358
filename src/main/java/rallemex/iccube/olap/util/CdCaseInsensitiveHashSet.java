/*
 * Copies the given strings into a set that uses the map's case-insensitive strategy, so "Year" and
 * "YEAR" collapse into one entry.
 */
package rallemex.iccube.olap.util;

import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.Set;

public class CdCaseInsensitiveHashSet extends ObjectOpenCustomHashSet<String> {
    public CdCaseInsensitiveHashSet(Set<String> values) {
        super(values, CdCaseInsensitiveHashMap.HASHING_STRATEGY);
    }
}
