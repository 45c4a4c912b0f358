/*
 * Iterates a non-first level of the chained crossjoin over the set bits of a reducing bitmap
 * rather than over every position. reducingBitmaps holds one slot per upstream level: slot 0
 * covers the whole list, and each upstream iterator stores its narrowed bitmap at its own index
 * plus one. reset reads the last slot, falling back to the nearest lower slot that is set. After a
 * finished pass, a fully evaluated cache filter is folded into the bitmaps and dropped.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

class CjFastListIterator extends CjFastListBaseIterator {

  final CdArrayList<CjTupleListReducer> reducingBitmaps = new CdArrayList<>();

  /**
   * Cursor over the bitmap chosen by reset; next() relies on reset having been called first.
   */
  private CjBitmapHelper.Iterator iter;

  protected int nextPoint;

  /**
   * Set when the cursor runs out and never cleared, so every later reset tries to fold the cache
   * filter.
   */
  private boolean iterationFinished = false;

  CjFastListIterator(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, int index) {
    super(context, currentTupleList, index);
    reducingBitmaps.add(CjBitmapHelper.createBitmapAllOnes(tupleList.size()));
  }

  /**
   * Only slot 0 is carried over, resolved through getReducingBitmap, and the copy starts as
   * unfinished.
   */
  CjFastListIterator(CjFastListIterator other) {
    super(other);
    reducingBitmaps.add(other.getReducingBitmap(0));
  }

  @Override
  public CjFastListBaseIterator toFirstIterator() {
    return new CjFastListFirstIterator(this);
  }

  @Override
  protected void resetTupleList(List<OlapTuple> tupleList) {
    super.resetTupleList(tupleList);
    // Slot 0 is rebuilt to cover the new list size; the other slots are left as they are.
    reducingBitmaps.set(0, CjBitmapHelper.createBitmapAllOnes(tupleList.size()));
  }

  @Override
  @Nullable
  public void reset(boolean reducingDone) {
    if (iterationFinished) {
      if (this.singleOnTheFlyReducer != null) {
        reduceOnSingleOnTheFly();
      }
    }
    this.reducingDone = reducingDone;
    iter = getReducingBitmap(reducingBitmaps.size() - 1).getIterator();
  }

  @Override
  public final boolean next(OlapMember[] currentTuple,
      OlapMember[] currCombination4NonEmpty) {
    while (true) {
      nextPoint = iter.next();
      // -1 marks the end of the bitmap.
      if (nextPoint == -1) {
        iterationFinished = true;
        return false;
      }
      boolean stop = true;
      OlapTuple tuple = tupleList.get(nextPoint);
      if (singleOnTheFlyReducer != null) {
        if (!singleOnTheFlyReducer.exists(tuple, nextPoint)) {
          continue;
        }
      }
      // Add current member
      if ((stop = addMemberToCurrent(currentTuple, currCombination4NonEmpty, tuple))) {
        if (next != null) // not the last element
        {
          // The filtering tuple spans every member written so far, up to and including this level.
          stop = reduceNextIterators(tuple, nextPoint, asNonEmptyFilteringTuple(currCombination4NonEmpty, tuple));
        }
      }
      if (stop) {
        break;
      }
    }
    return true;
  }

  protected boolean addMemberToCurrent(OlapMember[] currentTuple,
      OlapMember[] currTuple4NonEmpty, OlapTuple tuple) {
    tuple.addMembersInArray(currentTuple, currenTuplePos);
    tuple.addMembersInArray(currTuple4NonEmpty, currenTuplePos);
    return true;
  }

  private void reduceOnSingleOnTheFly() {
    // Folding happens only for a CacheReducer that has evaluated every position. Its pass bits are
    // ANDed into each slot and the filter is removed, so later passes skip rejected positions
    // without asking it.
    if (this.singleOnTheFlyReducer instanceof CacheReducer) {
      CacheReducer cache = (CacheReducer) this.singleOnTheFlyReducer;
      if (cache.isFullEvaluated(tupleList.size())) {
        for (int i = 0; i < reducingBitmaps.size(); i++) {
          CjTupleListReducer bitmap = reducingBitmaps.get(i);
          reducingBitmaps.set(i, CjBitmapHelper.and(cache.bitset, bitmap));
        }
        this.singleOnTheFlyReducer = null;
      }
    }
  }

  @Override
  public CjFastListIterator newCopy() {
    return new CjFastListIterator(this);
  }

  protected OlapTuple asNonEmptyFilteringTuple(OlapMember[] currentCrossjoin,
      OlapTuple currentIterTuple) {
    final OlapTuple tuple;
    // For example, two members from earlier levels plus a one-member tuple here copy the first
    // three entries into a new tuple built with partialDimensionality; a single member overall
    // reuses the tuple itself.
    final int numberOfMembers = currenTuplePos + currentIterTuple.getMemberCount();
    if (numberOfMembers == 1) {
      tuple = currentIterTuple;
    } else {
      OlapMember[] members = new OlapMember[numberOfMembers];
      System.arraycopy(currentCrossjoin, 0, members, 0, numberOfMembers);
      tuple = OlapTupleFactory.instance(partialDimensionality, members);
    }
    return tuple;
  }

  CjTupleListReducer getReducingBitmap(int index) {
    // Walks down from the requested slot to the nearest one that holds a bitmap, and throws if
    // none is found.
    for (int i = index; i >= 0; i--) {
      CjTupleListReducer bitmap = reducingBitmaps.getExtra(i);
      if (bitmap != null) {
        return bitmap;
      }
    }
    throw new CdShouldNotBeHereProgrammingException();
  }
}
