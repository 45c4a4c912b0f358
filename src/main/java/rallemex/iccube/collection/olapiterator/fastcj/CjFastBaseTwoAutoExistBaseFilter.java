/*
 * Base for crossjoin filters that return, for each first-list tuple, a bitmap of second-list
 * positions instead of testing pairs one by one. Subclasses fill megaBitmap through setMegaBitMap
 * in performInit. getBitmap then gives always-existing members the full-range bitmap and sends
 * every other tuple to doGetBitmap, which reads the map through getBitmap(int).
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class CjFastBaseTwoAutoExistBaseFilter implements CjFastTwoFilter {
    /**
     * For each first-list member index, holds either an Integer for a single list2 position or a
     * CjBitmap once a second distinct position arrives. The raw map type lets both kinds share one
     * map.
     */
    final Int2ObjectOpenHashMap megaBitmap = new Int2ObjectOpenHashMap();
    /**
     * Covers the single range from 0 to sizeList2 and is shared by every always-existing member.
     */
    final CjBitmapHelper.CjBitmap allMemberBitmap;

    final IOlapCancellingContext cancellingContext;


    CjFastBaseTwoAutoExistBaseFilter(OlapFastCrossjoinContext context, int sizeList2) {
        this.allMemberBitmap = CjBitmapHelper.createBitmapSingleRange(0, sizeList2);
        this.cancellingContext = context.getStatementContext().getRequestContext();
    }

    @Override
    public final CjBitmapHelper.CjBitmap getBitmap(OlapTuple tuple, int index) {
        if (tuple.getMember(0).existAllways()) {
            return allMemberBitmap;
        }
        return doGetBitmap(tuple, index);
    }

    // true once every 1024 items
    static boolean checkCanceling(int idx) {
        // Masks the low ten bits: idx 0, 1024 and 2048 give true, while 1023 gives false.
        return (idx & 0x3FF) == 0;
    }

    protected abstract CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index);

    @Nullable
    protected CjBitmapHelper.CjBitmap getBitmap(int indexList1) {
        Object value = megaBitmap.get(indexList1);
        if (value instanceof Integer) {
            return CjBitmapHelper.createBitmapOfOne((Integer) value);
        }
        if (value instanceof CjBitmapHelper.CjBitmap) {
            return (CjBitmapHelper.CjBitmap) value;
        }
        return null;
    }

    /**
     * Example: (5, 3) stores Integer 3, and a repeated (5, 3) changes nothing. Then (5, 7)
     * replaces it with a bitmap of 3 and 7, and later positions are set on that bitmap. Always
     * returns true.
     */
    protected boolean setMegaBitMap(int indexList1, int indexList2) {
        Object value = megaBitmap.get(indexList1);
        if (value == null) {
            megaBitmap.put(indexList1, Integer.valueOf(indexList2));
        } else if (value instanceof CjBitmapHelper.CjBitmap) {
            ((CjBitmapHelper.CjBitmap) value).setBit(indexList2);
        } else {
            int existingPoint = (int) value;
            if (existingPoint != indexList2) {
                megaBitmap.put(indexList1, CjBitmapHelper.createBitmapOf(existingPoint, indexList2));
            }
        }
        return true;
    }

    @Override
    public boolean isBitmapBased() {
        return true;
    }

    @Override
    public final boolean isNoEmpty(OlapTuple tuple1, OlapTuple tuple2, int index1, int index2) {
        // This filter works only through getBitmap, so a pairwise query is treated as an internal
        // error.
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Returns this without running performInit, so the map is only filled when performInit is
     * called.
     */
    public CjFastBaseTwoAutoExistBaseFilter init() {
        return this;
    }

    @Override
    public abstract void performInit();

    public static List<OlapLevel> listOfLevels(CjFastListBaseIterator list) {
        return list.getOlapLevels();
    }
}
