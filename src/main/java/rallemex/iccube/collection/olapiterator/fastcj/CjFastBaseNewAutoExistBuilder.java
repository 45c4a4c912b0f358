/*
 * Chooses and builds an auto-exist filter for a two-list crossjoin in which one list's hierarchy
 * is the base one. `create` returns null when the filter is disabled, when either hierarchy is
 * null, or when the base list has a level that is neither All nor the last level. Each variant's
 * `performInit` fills a bitmap through `setMegaBitMap`, pairing entries of the non-base list with
 * the base members they exist with, found from each member's base-member bitmap. The two variants
 * differ in how rows are keyed: by a base member's unique index or by a list position.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;

public abstract class CjFastBaseNewAutoExistBuilder extends CjFastBaseTwoAutoExistBaseFilter {
  /**
   * When false, `create` always returns null.
   */
  public static boolean ACTIVE = true;

  CjFastBaseNewAutoExistBuilder(OlapFastCrossjoinContext ctx, int sizeList2) {
    super(ctx, sizeList2);
  }

  public static CjFastBaseTwoAutoExistBaseFilter create(OlapFastCrossjoinContext context, CjFastListBaseIterator list1, CjFastListBaseIterator list2) {
    if (!ACTIVE) {
      return null;
    }

    OlapHierarchy hier1 = list1.getOlapHierarchy();
    OlapHierarchy hier2 = list2.getOlapHierarchy();

    if (hier1 == null || hier2 == null) {
      return null;
    }

    boolean algoBroken;

    // The first list is checked first; the second list is only examined when the first hierarchy
    // is not base.
    if (hier1.isBase()) {
      algoBroken = list1.getOlapLevels()
          .stream()
          .noneMatch(t -> !t.isAll() && !t.isLast());
      if (algoBroken) {
        return new CjFastBaseNoBaseAutoExistBuilder(context, list1, list2);
      }
    } else if (hier2.isBase()) {
      boolean algoWorks = list2.getOlapLevels()
          .stream()
          .noneMatch(t -> !t.isAll() && !t.isLast());
      if (algoWorks) {
        return new CjFastNoBaseBaseAutoExistBuilder(context, list1, list2);
      }
    }

    return null;
  }

  /**
   * Rows are keyed by a base member's unique hierarchy index and columns by a position in `list`,
   * which sizes the bitmap.
   */
  static class CjFastBaseNoBaseAutoExistBuilder extends CjFastBaseTwoAutoExistBaseFilter {
    private final CjFastListBaseIterator baseList;
    private final @NotNull CjFastListBaseIterator list;

    public CjFastBaseNoBaseAutoExistBuilder(OlapFastCrossjoinContext ctx, CjFastListBaseIterator baseList, CjFastListBaseIterator list) {
      super(ctx, list.tupleList.size());
      this.baseList = baseList;
      this.list = list;
    }

    @Override
    public void performInit() {
      // Holds the unique index of the first member of each tuple in the base list.
      IntOpenHashSet map = new IntOpenHashSet();

      List<OlapTuple> tupleList = baseList.tupleList;
      for (int i = 0; i < tupleList.size(); i++) {
        OlapMember baseMember = tupleList.get(i).getMember(0);
        map.add(baseMember.getUniqueHierarchyMemberIndex());
      }

      List<OlapTuple> memberList2 = list.tupleList;
      HashSet<Integer> existAllways = new HashSet<>();
      for (int i2 = 0; i2 < memberList2.size(); i2++) {
        // Cancellation is polled during the loop and aborts with `OlapMdxEvaluationCancelled`.
        if (checkCanceling(i2) && cancellingContext.isCancelling()) {
          throw new OlapMdxEvaluationCancelled();
        }

        OlapMember member = (OlapMember) memberList2.get(i2);
        // Members flagged by `existAllways()` are paired afterwards with every collected base
        // index instead of being read from a bitmap.
        if (member.existAllways()) {
          existAllways.add(i2);
        } else {
          int i2f = i2;
          OlapBitmap bitmap4Exist = member.getBaseMemberBitmap4Exist();
          if (bitmap4Exist != null) {
            // The bitmap reports runs of base member indexes as `[startRowId, endRowId)`; only
            // indexes present in the base list are set.
            bitmap4Exist.apply((OlapBitmapNotStoppableCallback) (startRowId, endRowId) -> {
              for (int baseUniqueMemberIdx = startRowId; baseUniqueMemberIdx < endRowId; baseUniqueMemberIdx++) {
                if (map.contains(baseUniqueMemberIdx)) {
                  setMegaBitMap(baseUniqueMemberIdx, i2f);
                }
              }

              return true;
            });
          }
        }
      }

      existAllways.forEach(list2Idx -> {
        map.forEach(o -> {
          setMegaBitMap(o, list2Idx);
        });
      });
    }

    @Override
    protected CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple1, int index1) {
      // The row is looked up by the unique index of the tuple's first member, matching the keys
      // set in `performInit`; `index1` is not used.
      return super.getBitmap(tuple1.getMember(0).getUniqueHierarchyMemberIndex());
    }
  }

  /**
   * Rows are positions in `list`, and columns are positions in the base list, which sizes the
   * bitmap.
   */
  static class CjFastNoBaseBaseAutoExistBuilder extends CjFastBaseTwoAutoExistBaseFilter {
    private final CjFastListBaseIterator list;
    private final CjFastListBaseIterator baseList;

    public CjFastNoBaseBaseAutoExistBuilder(OlapFastCrossjoinContext ctx, CjFastListBaseIterator list, CjFastListBaseIterator baseList) {
      super(ctx, baseList.tupleList.size());
      this.list = list;
      this.baseList = baseList;
    }

    @Override
    public void performInit() {
      // -1 means the base list has no All member; otherwise this holds that member's unique index.
      MutableInt hasBaseAll = new MutableInt(-1);

      Int2IntOpenHashMap map = new Int2IntOpenHashMap();

      List<OlapTuple> memberBaseList = baseList.tupleList;
      for (int i = 0; i < memberBaseList.size(); i++) {
        OlapMember baseMember = memberBaseList.get(i).getMember(0);
        int memberIndex = baseMember.getUniqueHierarchyMemberIndex();
        if (baseMember.isAll()) {
          hasBaseAll.setValue(memberIndex);
        }
        // Maps a unique index to its position; a repeated index keeps the last position.
        map.put(memberIndex, i);
      }

      List<OlapTuple> memberList = list.tupleList;
      for (int idx = 0; idx < memberList.size(); idx++) {
        if (checkCanceling(idx) && cancellingContext.isCancelling()) {
          throw new OlapMdxEvaluationCancelled();
        }

        // When the base list holds an All member, every list entry is paired with it.
        if (hasBaseAll.intValue() != -1) {
          setMegaBitMap(idx, map.get(hasBaseAll.intValue()));
        }

        OlapMember member = (OlapMember) memberList.get(idx);
        int uIdx = idx;
        OlapBitmap bitmap4Exist = member.getBaseMemberBitmap4Exist();
        // Bitmaps that report `isOne()` are skipped, so such members get only the All pairing.
        if (bitmap4Exist != null && !bitmap4Exist.isOne()) {
          bitmap4Exist.apply((OlapBitmapNotStoppableCallback) (startRowId, endRowId) -> {
            for (int baseUniqueMemberIdx = startRowId; baseUniqueMemberIdx < endRowId; baseUniqueMemberIdx++) {

              if (map.containsKey(baseUniqueMemberIdx)) {
                setMegaBitMap(uIdx, map.get(baseUniqueMemberIdx));
              }
            }

            return true;
          });
        }
      }
    }

    @Override
    protected CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple1, int index1) {
      // The row is looked up by the tuple's position in the list, as set in `performInit`.
      return super.getBitmap(index1);
    }
  }

}
