/*
 * Hash map whose String keys match regardless of letter case, through a fastutil custom hash
 * strategy; the same strategy is shared with the case-insensitive set. The second constructor
 * accepts any other strategy.
 */
package rallemex.iccube.olap.util;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import org.jetbrains.annotations.Nullable;

public class CdCaseInsensitiveHashMap<V> extends Object2ObjectOpenCustomHashMap<String, V> {
    /**
     * Hashes the lower-cased name, so "Year" and "YEAR" land in the same bucket. Two nulls count
     * as equal, and a null never equals a non-null key.
     */
    static final Hash.Strategy<String> HASHING_STRATEGY = new Hash.Strategy<String>() {
        @Override
        public int hashCode(String name) {
            return OlapCaseInsensitiveName.hashCode(name);
        }

        @Override
        public boolean equals(@Nullable String name1, @Nullable String name2) {
            if (name1 == name2) {
                return true;
            }
            if (name1 == null || name2 == null) {
                return false;
            }
            return OlapCaseInsensitiveName.equals(name1, name2);
        }
    };

    public CdCaseInsensitiveHashMap() {
        super(HASHING_STRATEGY);
    }

    public CdCaseInsensitiveHashMap(Hash.Strategy<String> strategy) {
        super(strategy);
    }
}
