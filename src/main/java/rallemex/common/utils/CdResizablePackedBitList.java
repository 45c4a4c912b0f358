/*
 * Holds ints either in a compact, read-only form or in a growable CdIntArrayList. Reads go to list
 * when it is set, and to packed otherwise. The first set switches to list, reusing packed if it is
 * already a CdIntArrayList and copying it otherwise. trimToSize then tries to repack list and
 * drops it.
 */
package rallemex.common.utils;

import rallemex.common.collection.CdIIntArrayList;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.system.CdRamUsageEstimator;

public class CdResizablePackedBitList implements CdIIntArrayList {

    // lazily computed on first sizeOf() call
    private static long SHALLOW_SIZE_OF = -1;

    CdIntArrayList list;
    private CdIIntArrayList packed;

    public CdResizablePackedBitList() {
        this.packed = new CdIntArrayList();
    }

    public CdResizablePackedBitList(int size) {
        this.packed = new CdIntArrayList(size);
    }

    @Override
    public int getInt(int idx) {
        if (list != null) {
            return list.getInt(idx);
        }

        return packed.getInt(idx);
    }

    @Override
    public int set(int idx, int value) {

        if (list == null) {
            if (packed instanceof CdIntArrayList) {
                list = (CdIntArrayList) packed;
            } else {
                // Every entry is copied, zeros included, so the size is kept.
                list = new CdIntArrayList(packed.size());
                for (int i = 0; i < packed.size(); i++) {
                    int val = packed.getInt(i);
                    list.set(i, val);
                }
            }
        }
        return list.set(idx, value);
    }

    @Override
    public int size() {
        return list != null ? list.size() : packed.size();
    }

    @Override
    public long sizeOf() {
        long sizeOf = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        sizeOf += packed.sizeOf();
        sizeOf += list == null ? 0 : list.sizeOf();
        return sizeOf;
    }

    @Override
    public void trimToSize() {
        if (list == null) {
            return;
        }

        this.packed = CdPackedBitList.buildIfCompressing(list);
        if (this.packed == null) {
            // If packing gives no gain, packed keeps the list itself, so later sets reuse it
            // without copying.
            this.packed = this.list;
        }
        this.list = null;

    }
}
