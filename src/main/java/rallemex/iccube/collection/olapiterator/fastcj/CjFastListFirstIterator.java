/*
 * Iterates the first level of the chained crossjoin by position, from startItem up to maxItem,
 * skipping tuples rejected by the on-the-fly filter or whose choice would leave a later level
 * empty. Each accepted tuple writes its members into both shared arrays. When a next iterator
 * exists, the tuple then narrows the rest of the chain, acting as the prefix itself. reset must be
 * called before each pass.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CjFastListFirstIterator extends CjFastListBaseIterator {

  /**
   * Position the next call to next() will try; reset sets it back to startItem.
   */
  protected int currentItem;

  /**
   * Exclusive upper bound of the scanned positions: the list size, unless setIterateOnly narrowed
   * it to a single position.
   */
  private int maxItem;

  private int startItem = 0;

  CjFastListFirstIterator(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, int index) {
    super(context, currentTupleList, index);
    maxItem = tupleList.size();
  }

  ;

  protected CjFastListFirstIterator(CjFastListFirstIterator iterator) {
    super(iterator);
    this.maxItem = tupleList.size();
  }

  CjFastListFirstIterator(CjFastListIterator other) {
    super(other);
    this.maxItem = tupleList.size();
  }

  ;

  @Override
  protected void resetTupleList(List<OlapTuple> tupleList) {
    super.resetTupleList(tupleList);
    this.maxItem = tupleList.size();
  }

  /**
   * Restricts the scan to the single position iterateOnly; for example, 3 gives the range [3, 4).
   * A position at or past the list size throws.
   */
  @Override
  public void setIterateOnly(int iterateOnly) {
    this.startItem = iterateOnly;
    this.maxItem = startItem + 1;
    if (iterateOnly >= tupleList.size()) {
      throw new IndexOutOfBoundsException(
          iterateOnly + "(" + tupleList.size() + ")");
    }
  }

  @Override
  public boolean hasItemAtPosition(int iterateOnly) {
    return iterateOnly < tupleList.size();
  }

  @Override
  public CjFastListBaseIterator toFirstIterator() {
    return this;
  }

  //
  // Base iterator
  //
  @Override
  @Nullable
  public void reset(boolean reducingDone) {
    this.reducingDone = reducingDone;
    currentItem = startItem;
  }

  @Override
  public final boolean next(OlapMember[] currentTuple,
      OlapMember[] currCombination4NonEmpty) {
    if (currentItem >= maxItem) {
      return false;
    }
    while (true) {
      int nextPoint = currentItem++;
      if (currentItem > maxItem) {
        return false;
      }
      boolean stop = true;
      OlapTuple tuple = tupleList.get(nextPoint);
      // stop takes the filter result, so a rejected tuple falls through to the next turn of the
      // loop.
      if (singleOnTheFlyReducer == null || (stop = singleOnTheFlyReducer.exists(tuple, nextPoint))) {
        stop = addMemberToCurrent(currentTuple, currCombination4NonEmpty, tuple);
        if (stop) {
          if (next != null) {
            // At the first level the tuple itself is the prefix passed as reducingMembers.
            stop = reduceNextIterators(tuple, nextPoint, tuple);
          }
        }
      }
      if (stop) {
        break;
      }
    }
    return true;
  }

  protected boolean addMemberToCurrent(OlapMember[] currentTuple,
      OlapMember[] currCombination4NonEmpty,
      OlapTuple tuple) {
    tuple.addMembersInArray(currentTuple, currenTuplePos);
    tuple.addMembersInArray(currCombination4NonEmpty, currenTuplePos);
    return true;
  }

  @Override
  public CjFastListFirstIterator newCopy() {
    return new CjFastListFirstIterator(this);
  }
}
