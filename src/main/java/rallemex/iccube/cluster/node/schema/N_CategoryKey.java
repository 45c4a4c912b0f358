/*
 * Key identifying a category by hierarchy scope, schema and cache id; the hierarchy and member
 * indexes are kept only for display. equals compares cacheId, compares scope by identity and
 * compares schema with equals. hIdx and mIdx take no part in equality or hashing and appear only
 * in toString.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;

public class N_CategoryKey {
    private final OlapHierarchyScope scope;
    private final N_Schema schema;
    private final int hIdx;
    private final int mIdx;

    private final long cacheId;

    public N_CategoryKey(OlapHierarchyScope scope, N_Schema schema, int hIdx, int mIdx, long cacheId) {
        this.scope = scope;
        this.schema = schema;
        this.hIdx = hIdx;
        this.mIdx = mIdx;

        this.cacheId = cacheId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final N_CategoryKey that = (N_CategoryKey) o;
        if (this.cacheId != that.cacheId) return false;
        if (this.scope != that.scope) return false;
        return this.schema.equals(that.schema);
    }

    @Override
    public int hashCode() {
        int result = this.scope.hashCode();
        result = 31 * result + this.schema.hashCode();
        // Folds the 64-bit cache id into an int by XORing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (this.cacheId ^ (this.cacheId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return this.scope + "[" + this.schema + "] [h:" + this.hIdx + "] [m:" + this.mIdx + "] [cache-id:" + this.cacheId + "]";
    }
}
