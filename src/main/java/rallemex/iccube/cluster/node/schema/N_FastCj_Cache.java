/*
 * Caches, per fact page, one bitmap built by combining the page's global bitmap from the crossjoin
 * context, the bitmap for the filter members and one bitmap per tuple of each extra filter. get
 * computes a page's bitmap on first request and reuses it afterwards. addToFilter narrows every
 * bitmap already cached with the new filter's tuples and then records the filter, so pages
 * computed later include it as well. The map and the filter list are the state these methods
 * share.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the and tor bitmap of facts (corresponding to members filtering) inside a fact page.
 * If the same page is queried on the same crossjoin request, we can reuse the bitmap
 */
public class N_FastCj_Cache {
    /**
     * One combined bitmap per fact page; entries stay for the life of this instance and are only
     * replaced by addToFilter.
     */
    private final HashMap<N_FactPage, OlapFactsBitmap> cache = new HashMap<>();
    private final S_FactTupleDef filterMembers;
    /**
     * Extra filters in the order they were added; null until the first addToFilter call.
     */
    private List<S_FactTuplesDef> filters;

    N_FastCj_Cache(S_FactTupleDef filterMembers) {
        this.filterMembers = filterMembers;
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Public methods
    //
    //------------------------------------------------------------------------------------------------------------------
    public OlapFactsBitmap get(N_FastCrossjoinContext context, N_FactPage factPage) {
        // Only the first call for a page runs calc; later calls return the stored bitmap, so the
        // context passed on those calls is not consulted for that page.
        return cache.computeIfAbsent(factPage, fPage -> calc(context, fPage));
    }

    void addToFilter(S_FactTuplesDef newFilter) {
        //update existing filters
        for (Map.Entry<N_FactPage, OlapFactsBitmap> entry : cache.entrySet()) {
            // The cached bitmap is loaded into a fresh and-tor, the new filter's tuples are added,
            // and the result replaces the value; only values of existing keys change during the
            // loop.
            IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
            andTor.add(entry.getValue());
            add(entry.getKey(), andTor, newFilter);
            cache.put(entry.getKey(), andTor.facts_asBitmap());
        }

        //add new filter
        if (filters == null)
            filters = new ArrayList<>();
        // The filter is recorded after the cached pages are updated, so pages calculated later
        // pick it up in calc while pages already cached get it exactly once.
        filters.add(newFilter);
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Internal methods
    //
    //------------------------------------------------------------------------------------------------------------------
    private OlapFactsBitmap calc(N_FastCrossjoinContext context, N_FactPage factPage) {
        // Order of combination: the page's global bitmap, then the filter members, then every
        // recorded filter.
        IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();

        //global bitmap of the page
        andTor.add(context.getGlobalBitmap(factPage));

        //crossjoin membersets
        factPage.addForCj(andTor, filterMembers);

        //add filters
        add(factPage, andTor);

        return andTor.facts_asBitmap();
    }

    private void add(N_FactPage factPage, IFactsBitmapAndTor andTor) {
        // With no filters recorded yet, the result holds only the global bitmap and the filter
        // members.
        if (filters != null)
            for (int i = 0; i < filters.size(); i++) {
                S_FactTuplesDef filter = filters.get(i);

                add(factPage, andTor, filter);
            }
    }

    private void add(N_FactPage factPage, IFactsBitmapAndTor andTor, S_FactTuplesDef filter) {
        // Each tuple of the filter is passed to the page separately; a filter with zero tuples
        // adds nothing.
        int size = filter.size();
        for (int i = 0; i < size; i++) {
            S_FactTupleDef tupleDef = filter.get(i);

            factPage.addForCj(andTor, tupleDef);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Getters / setters
    //
    //------------------------------------------------------------------------------------------------------------------
    public S_FactTupleDef getFilterMembers() {
        return filterMembers;
    }
}
