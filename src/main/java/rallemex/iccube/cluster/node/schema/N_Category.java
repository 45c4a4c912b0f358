/*
 * Caches, for each fact bitmap container, the bitmap of facts that belong to a category's
 * sub-cube. getOrCreateCategoryBitmap first rejects containers that do not index the category's
 * base hierarchy. It then serves cached bitmaps without locking and computes missing ones under a
 * lock. sizeOf reports the memory used by the cached roaring bitmaps.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapZero;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.mutable.MutableLong;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

public class N_Category {
    private final S_CategoryDef def;
    private final Map<N_FactBitmapContainer, OlapFactsBitmap> bitmaps = new ConcurrentHashMap<>();

    public N_Category(S_CategoryDef def) {
        this.def = def;
    }

    /**
     * Only roaring buffer bitmaps are counted; the zero singleton and other bitmap types add
     * nothing.
     */
    public long sizeOf() {
        final MutableLong sizeOf = new MutableLong();
        this.bitmaps.forEach((facts, bitmap) -> {
            if (bitmap instanceof OlapFactsBitmapRoaringBuffer) {
                final OlapFactsBitmapRoaringBuffer buffer = (OlapFactsBitmapRoaringBuffer) bitmap;
                final ImmutableRoaringBitmap bits = buffer.asRoaring();
                sizeOf.add(bits.getLongSizeInBytes());
            }
        });
        return sizeOf.longValue();
    }

    @Override
    public String toString() {
        return this.def.toString();
    }

    public OlapFactsBitmap getOrCreateCategoryBitmap(N_MdxRequestContext context, N_FactBitmapContainer bitmapContainer) {
        final int baseHierarchyIndex = this.def.getBaseHierarchyIndex();
        // A base hierarchy index of -1 means there is no base hierarchy, so any container
        // qualifies. Otherwise a container that does not index that hierarchy gets null instead of
        // a bitmap.
        if (baseHierarchyIndex != -1 && !bitmapContainer.isIndexingHierarchy(baseHierarchyIndex)) {
            return null;
        }

        OlapFactsBitmap bitmap = this.bitmaps.get(bitmapContainer);
        if (bitmap == null) {
            bitmap = getOrCreateBitmap(context, bitmapContainer);
        }
        return bitmap;
    }

    private OlapFactsBitmap getOrCreateBitmap(N_MdxRequestContext context, N_FactBitmapContainer bitmapContainer) {
        // The whole computation runs under the map's monitor, so bitmap creation for this category
        // is serialised.
        synchronized (this.bitmaps) {
            final S_FactSubCube subCube = this.def.getSubCube();
            // The sub-cube is evaluated with the empty filter dimensionality ZERO.
            final S_TupleDimensionality filterTupleDim = S_BitSetTupleDimensionality.ZERO;
            final OlapBitmapTor tor = subCube.createBitmapTor(context, bitmapContainer, filterTupleDim);
            final OlapFactsBitmap bitmap;
            // An empty tor is stored as the zero singleton, so later calls hit the cache instead
            // of rebuilding it.
            if (!tor.isEmpty()) {
                bitmap = tor.solve();
            } else {
                bitmap = OlapFactsBitmapZero.INSTANCE;
            }
            this.bitmaps.put(bitmapContainer, bitmap);
            return bitmap;
        }
    }
}
