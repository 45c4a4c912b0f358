/*
 * Stores category definitions for one hierarchy scope in a concurrent map keyed by scope, schema,
 * hierarchy index, member index and cache id. Definitions arrive as a parent plus its children,
 * each checked against the manager's scope before it is stored. Lookups rebuild the same key from
 * the caller's indexes and the manager's own scope. A stats snapshot reports the category count
 * and the sum of each category's size.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.schema.stats.OlapCategoryStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;

public abstract class N_CategoryManager {
    private final OlapHierarchyScope scope;
    /**
     * A concurrent map lets adds and lookups run from different threads; put replaces any category
     * already stored under an equal key.
     */
    private final Map<N_CategoryKey, N_Category> categories = new ConcurrentHashMap<>();

    //-------------------------------------------------------------------------
    //
    //		Create / insert categories
    //
    //--------------------------------------------------------------------------
    public N_CategoryManager(OlapHierarchyScope scope) {
        this.scope = scope;
    }

    public OlapCategoryStats createCategoryStats() {
        // A MutableLong is used because the lambda cannot reassign a captured local, which must be
        // effectively final.
        MutableLong sizeOf = new MutableLong();
        categories.forEach((key, category) -> sizeOf.add(category.sizeOf()));
        return new OlapCategoryStats(categories.size(), sizeOf.longValue());
    }

    //-------------------------------------------------------------------------
    //
    //		Main actions
    //
    //--------------------------------------------------------------------------
    public void addCategory(N_Schema schema, S_CategoryDef category, List<S_CategoryDef> children) {
        // The parent is stored first, then each child in list order; a child with the wrong scope
        // throws after the earlier entries are already in the map.
        addCategory(schema, category);
        for (S_CategoryDef child : children)
            addCategory(schema, child);
    }

    private void addCategory(N_Schema schema, S_CategoryDef categoryDef) {
        OlapHierarchyScope categoryScope = categoryDef.getScope();
        // A category of another scope belongs to a different manager, so a mismatch is reported as
        // an internal error rather than stored.
        if (!categoryScope.equals(scope))
            throw new RuntimeException("internal error: unexpected scope [" + categoryScope + "] [" + scope + "] for category [" + categoryDef + "]");

        N_CategoryKey key = new N_CategoryKey(
                categoryScope,
                schema,
                categoryDef.getHierarchyIndex(),
                categoryDef.getMemberIndex(),
                categoryDef.getCacheId());
        categories.put(key, new N_Category(categoryDef));
    }

    //-------------------------------------------------------------------------
    //
    //		Navigation
    //
    //--------------------------------------------------------------------------
    @Nullable
    public N_Category getCategory(N_Schema schema, int hierarchyIndex, int memberIndex, long cacheId) {
        // The key uses this manager's scope, so a lookup can only hit entries stored through
        // addCategory here; it returns null when nothing matches.
        N_CategoryKey key = new N_CategoryKey(scope, schema, hierarchyIndex, memberIndex, cacheId);
        N_Category category = categories.get(key);
        return category;
    }
}
