/*
 * Builds and caches, for one MDX request and one fact bitmap container, the fact bitmaps that
 * filter a tuple's aggregation by the request's slicer, sub-select, default members and permission
 * bitmap. The constructor keeps only the defaults the container indexes and records their
 * hierarchies in defaultDim. Each addToTor call turns a tuple dimensionality into a Key, and
 * createFilterBitmap ANDs the slicer, sub-select, permission and remaining default-member bitmaps
 * for that key. Slicer and sub-select bitmaps are cached by dimensionality, whole filters by Key
 * and request sub-cubes by reference, all in concurrent maps that live as long as this object.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_DefaultsDef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapOne;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapZero;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class N_MdxRequestBitmapCache {

    private final N_FactBitmapContainer bitmapContainer;
    /**
     * Whole filter bitmaps per Key; computeIfAbsent applies the builder at most once per absent
     * key, even when threads race.
     */
    private final Map<Key, OlapFactsBitmap> filterBitmap = new ConcurrentHashMap<>();
    /**
     * Slicer and sub-select bitmaps per dimensionality, shared by every Key with the same slicer
     * or sub-select part.
     */
    private final Map<S_TupleDimensionality, OlapFactsBitmap> slicerBitmaps = new ConcurrentHashMap<>();
    private final Map<S_TupleDimensionality, OlapFactsBitmap> subSelectBitmaps = new ConcurrentHashMap<>();
    /**
     * Request sub-cube bitmaps keyed by their reference, filled by the list-based addToTor.
     */
    private final Map<S_RequestSubCubeRef, OlapFactsBitmap> clusterCache = new ConcurrentHashMap<>();

    @Nullable
    private final S_FactSubCube slicer;
    @Nullable
    private final S_FactSubCube subSelect;
    /**
     * True when there is no slicer, no sub-select and no indexed default; addToTor then adds only
     * the permission bitmap.
     */
    private final boolean isEmpty;
    private final OlapFactsBitmap permBitmap;
    @Nullable
    private final S_DefaultsDef defaults;

    /**
     * Hierarchies set by slicer or sub-select, read only by defaultDim; left ZERO when there are
     * no indexed defaults because defaultDim then returns before reading it.
     */
    private final S_TupleDimensionality slicerAndSubDim;
    /**
     * Not final because forContainer assigns it during construction; it stays null whenever
     * defaults is null.
     */
    private S_BitSetTupleDimensionality defaultDim;

    public N_MdxRequestBitmapCache(N_MdxRequestContext mdxRequestContext, N_FactBitmapContainer bitmapContainer) {
        this.bitmapContainer = bitmapContainer;
        defaultDim = null;
        // forContainer must run before isEmpty and slicerAndSubDim are computed, since both test
        // the filtered defaults.
        defaults = forContainer(mdxRequestContext.getDefaults(), bitmapContainer);
        slicer = mdxRequestContext.getSlicer();
        subSelect = mdxRequestContext.getSubSelect();
        permBitmap = mdxRequestContext.getOrCreatePermissionBitmap(bitmapContainer);
        isEmpty = slicer == null && subSelect == null && defaults == null;
        slicerAndSubDim = defaults == null ? S_BitSetTupleDimensionality.ZERO : union(slicer == null ? null : slicer.getTupleDimensionality(), subSelect == null ? null : subSelect.getTupleDimensionality());
    }

    public S_TupleDimensionality getSlicerAndSubDim() {
        return slicerAndSubDim;
    }

    /**
     * A null side yields the other side; two nulls yield the shared ZERO instance.
     */
    private S_TupleDimensionality union(@Nullable S_TupleDimensionality dim1, @Nullable S_TupleDimensionality dim2) {
        if (dim1 == null) {
            return dim2 == null ? S_BitSetTupleDimensionality.ZERO : dim2;
        }
        if (dim2 == null) {
            return dim1;
        }
        return dim1.union(dim2);
    }

    /**
     * Returns null when the container indexes none of the default members. If all are indexed,
     * defaultDim is the defaults' own dimensionality; otherwise it is a new bitset of the indexed
     * members' hierarchy indexes, e.g. members on hierarchies 2, 5 and 7 with only 2 and 7 indexed
     * give {2, 7}.
     */
    @Nullable
    private S_DefaultsDef forContainer(@Nullable S_DefaultsDef defaults, N_FactBitmapContainer bitmapContainer) {
        if (defaults == null) {
            return null;
        }

        List<S_MemberDef> members = defaults.getMembers();
        int indexingMembers = 0;
        for (int i = 0; i < members.size(); i++) {
            S_MemberDef s_memberDef = members.get(i);
            if (bitmapContainer.isIndexing(s_memberDef)) {
                indexingMembers++;
            }
        }
        if (indexingMembers == 0) {
            return null;
        }
        if (indexingMembers == members.size()) {
            defaultDim = defaults.getTupleDimensionality();
        } else {
            defaultDim = new S_BitSetTupleDimensionality();
            for (int i = 0; i < members.size(); i++) {
                S_MemberDef s_memberDef = members.get(i);
                if (bitmapContainer.isIndexing(s_memberDef)) {
                    defaultDim.set(s_memberDef.getHierIdx());
                }
            }
        }
        return defaults;
    }

    /**
     * The slicer part is the tuple's hierarchies that the slicer also sets, and the sub-select
     * part is the overwritten hierarchies that the sub-select also sets. The bitmap for the
     * resulting Key is built once and reused for later tuples with an equal Key.
     */
    public void addToTor(N_MdxRequestContext context, IFactsBitmapAndTor andtor, S_TupleDimensionality tupleDimensionality, @Nullable S_TupleDimensionalityDef overwrittenTupleDimensionality) {
        if (isEmpty) {
            andtor.add(permBitmap);
            return;
        }

        // No overwritten hierarchies means an empty sub-select part, which intersect turns into
        // ZERO.
        S_TupleDimensionality subSelectTupleDim = overwrittenTupleDimensionality == null ? S_BitSetTupleDimensionality.ZERO : overwrittenTupleDimensionality.getTupleDimensionality();

        S_TupleDimensionality slicerDimensionality = intersect(tupleDimensionality, slicer);
        subSelectTupleDim = intersect(subSelectTupleDim, subSelect);

        S_TupleDimensionality defaultDimensionality = defaultDim(tupleDimensionality);

        Key key = Key.createKey(slicerDimensionality, subSelectTupleDim, defaultDimensionality);

        OlapFactsBitmap bitmap = filterBitmap.computeIfAbsent(key, k -> createFilterBitmap(context, k));

        andtor.add(bitmap);
    }

    /**
     * Returns null when no default needs filtering: no indexed defaults, a null tuple
     * dimensionality, or every default hierarchy already covered by slicer, sub-select or tuple.
     * Example: defaultDim {1, 3} with the tuple covering {3} gives intersect {3}, cardinality 1
     * rather than 2, so {3} is returned; if the tuple covered {1, 3} the result would be null.
     */
    @Nullable
    private S_TupleDimensionality defaultDim(S_TupleDimensionality tupleDimensionality) {
        if (defaults == null || tupleDimensionality == null) {
            return null;
        }

        S_TupleDimensionality intersect = defaultDim.and(slicerAndSubDim.union(tupleDimensionality));
        return intersect.cardinality() == defaultDim.cardinality() ? null : intersect;
    }

    /**
     * ANDs every part that applies: cached slicer and sub-select bitmaps, the permission bitmap,
     * and the readable bitmap of each default member not in key.defaults. When nothing was added
     * it returns the shared OlapFactsBitmapOne instance instead of solving an empty andtor.
     */
    private OlapFactsBitmap createFilterBitmap(N_MdxRequestContext context, Key key) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] create-filter-bitmap started");

        IFactsBitmapAndTor andtor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();

        // Local flag shadowing the field; it turns false as soon as any bitmap enters andtor.
        boolean isEmpty = true;
        S_TupleDimensionality slicerTupleDim = key.slicer;
        S_TupleDimensionality subSelectTupleDim = key.subselect;
        S_TupleDimensionality defaultsTupleDim = key.defaults;

        OlapFactsBitmap slicerbitmap = addFilter(context, slicerBitmaps, slicerTupleDim, slicer);
        OlapFactsBitmap ssbitmap = addFilter(context, subSelectBitmaps, subSelectTupleDim, subSelect);

        if (slicerbitmap != null) {
            isEmpty = false;
            andtor.add(slicerbitmap);
        }
        if (ssbitmap != null) {
            isEmpty = false;
            andtor.add(ssbitmap);
        }
        if (permBitmap != null) {
            isEmpty = false;
            andtor.add(permBitmap);
        }

        if (defaultsTupleDim != null) {
            List<S_MemberDef> defaultMembers = defaults.getMembers();
            for (int i = 0; i < defaultMembers.size(); i++) {
                S_MemberDef s_memberDef = defaultMembers.get(i);
                if (!defaultsTupleDim.isIn(s_memberDef)) {
                    OlapFactsBitmap olapBitmap = bitmapContainer.getForRead(s_memberDef);
                    // A default member without a readable bitmap in the container adds no filter.
                    if (olapBitmap != null) {
                        andtor.add(olapBitmap);
                        isEmpty = false;
                    }
                }
            }
        }
        OlapFactsBitmap bitmap = isEmpty ? OlapFactsBitmapOne.INSTANCE : andtor.facts_asBitmap();
        OlapLoggers.MDX_EVALUATION.debug("[mdx] create-filter-bitmap completed");
        return bitmap;
    }

    /**
     * Returns ZERO when there is no sub-cube or tupleDim is empty, otherwise the hierarchies
     * present in both.
     */
    private S_TupleDimensionality intersect(S_TupleDimensionality tupleDim, @Nullable S_FactSubCube subcube) {
        return subcube == null || tupleDim.isEmpty() ? S_BitSetTupleDimensionality.ZERO : tupleDim.and(subcube.getTupleDimensionality());
    }

    /**
     * Returns null only when subCube is null; otherwise the bitmap cached for this dimensionality,
     * solved from the sub-cube's tor on first use, with an empty tor cached as OlapFactsBitmapOne.
     */
    private @Nullable("if the filter does not apply") OlapFactsBitmap addFilter(N_MdxRequestContext requestContext, Map<S_TupleDimensionality, OlapFactsBitmap> bitmapCache, S_TupleDimensionality tupleDimensionality, @Nullable S_FactSubCube subCube) {
        if (subCube == null) {
            return null;
        }

        OlapFactsBitmap bitmap = bitmapCache.computeIfAbsent(tupleDimensionality, dim -> {
            OlapBitmapTor tor = subCube.createBitmapTor(requestContext, bitmapContainer, tupleDimensionality);
            return tor.isEmpty() ? OlapFactsBitmapOne.INSTANCE : tor.solve();
        });
        return bitmap;
    }

    /**
     * A null list adds nothing. Each sub-cube bitmap is built with a null dimensionality and
     * cached by reference; here an empty tor caches OlapFactsBitmapZero, not OlapFactsBitmapOne as
     * in addFilter.
     */
    void addToTor(N_MdxRequestContext context, IFactsBitmapAndTor andtor, @Nullable List<S_RequestSubCubeDef> subCubes) {
        if (subCubes == null) {
            return;
        }
        for (int i = 0; i < subCubes.size(); i++) {
            S_RequestSubCubeDef factSubCubeDef = subCubes.get(i);
            S_RequestSubCubeRef factSubCubeRef = factSubCubeDef.getRef();
            OlapFactsBitmap bitmap = clusterCache.computeIfAbsent(factSubCubeRef, key -> {
                S_FactSubCube factSubCube = factSubCubeDef.getSubCube();
                OlapBitmapTor tor = factSubCube.createBitmapTor(context, bitmapContainer, null);
                return tor.isEmpty() ? OlapFactsBitmapZero.INSTANCE : tor.solve();
            });

            andtor.add(bitmap);
        }
    }

    /**
     * Also true when defaults exist but none of their members is indexed by this container.
     */
    boolean emptyDefaults() {
        return defaults == null;
    }

    private static class Key {
        static Key createKey(S_TupleDimensionality slicer, S_TupleDimensionality subselect, @Nullable S_TupleDimensionality defaults) {
            // The shared ZERO key is reused only when both parts are the ZERO instance itself (an
            // identity test) and there is no defaults part; other empty parts get a new but equal
            // Key.
            if (defaults == null && slicer == subselect && subselect == S_BitSetTupleDimensionality.ZERO) {
                return ZERO;
            }
            return new Key(slicer, subselect, defaults);
        }

        private static Key ZERO = new Key(S_BitSetTupleDimensionality.ZERO, S_BitSetTupleDimensionality.ZERO, null);
        private final S_TupleDimensionality slicer;
        private final S_TupleDimensionality subselect;
        @Nullable
        private final S_TupleDimensionality defaults;

        private Key(S_TupleDimensionality slicer, S_TupleDimensionality subselect, @Nullable S_TupleDimensionality defaults) {
            this.slicer = slicer;
            this.subselect = subselect;
            this.defaults = defaults;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Key key = (Key) o;

            return slicer.equals(key.slicer) &&
                    subselect.equals(key.subselect) &&
                    (defaults != null ? defaults.equals(key.defaults) : key.defaults == null);
        }

        @Override
        public int hashCode() {
            int result = slicer.hashCode();
            result = 31 * result + subselect.hashCode();
            result = 31 * result + (defaults != null ? defaults.hashCode() : 0);
            return result;
        }
    }
}
