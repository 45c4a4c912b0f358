/*
 * Enumerates every combination of the tuples produced by an ordered list of list iterators,
 * odometer style, with each iterator writing its members into a shared member array at its own
 * slot. Iterators that yield a single tuple are written into the array once, at construction, and
 * are never advanced. The last iterator moves fastest; when it runs out it is reset and the one
 * before it advances, backtracking further as needed. Each full combination is copied, checked by
 * the completers and turned into a tuple. reset must be called before the first next, because it
 * sets the first-call flag and the iterator that next advances.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualIterator implements CjFastActualBaseIterator {

  private final List<CjFastListBaseIterator> iterators;
  /**
   * This is the actual result of iteration
   */
  private final OlapMember[] currCombination;
  /**
   * Filled alongside currCombination; passed to the list iterators so that
   * non-empty functions can evaluate non-emptiness.
   */
  private final OlapMember[] currCombination4NonEmpty;
  private final OlapTupleDimensionality tupleDimensionality;
  private final List<ICjIteratorTupleCompleter> completers;
  /**
   * Product of the tuple counts of the advancing iterators, held as a double because the product
   * can exceed int range (1000 × 2000 × 5000 = 1e10); it is used only for logging.
   */
  private double statsCountTotalComb;
  private double statsCountComb;

  private boolean isFinished;
  private boolean first;
  private CjFastListBaseIterator currentIterator;

  CjFastActualIterator(
          List<CjFastListBaseIterator> iterators,
          List<CjFastListBaseIterator> oneIter,
          OlapTupleDimensionality tupleDimensionality,
          List<ICjIteratorTupleCompleter> completers
  ) {
    this.iterators = iterators;
    this.tupleDimensionality = tupleDimensionality;
    this.completers = completers;

    // The array holds the members of every iterator, advancing and single-tuple alike, because
    // each one writes at its own currenTuplePos offset.
    int numberOfMembers = 0;
    statsCountTotalComb = 1;
    for (CjFastListBaseIterator iterator : iterators) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
      statsCountTotalComb *= iterator.getTuplesCount();
    }
    for (CjFastListBaseIterator iterator : oneIter) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
    }
    currCombination = new OlapMember[numberOfMembers];
    currCombination4NonEmpty = new OlapMember[numberOfMembers];
    // Fixed members go in once here, so later calls to next only rewrite the slots of the
    // advancing iterators.
    if (!oneIter.isEmpty()) {
      for (CjFastListBaseIterator iterator : oneIter) {
        OlapTuple theTuple = iterator.getOneTuple();
        theTuple.addMembersInArray(currCombination, iterator.currenTuplePos);
        theTuple.addMembersInArray(currCombination4NonEmpty, iterator.currenTuplePos);
      }
    }

    isFinished = false;
  }

  /**
   * Builds an independent copy: each list iterator is copied, the fixed members already in the
   * arrays are kept, the copies are chained in order, and their reducers are re-pointed at the new
   * list. first and currentIterator are left unset, so the copy needs reset before next.
   */
  private CjFastActualIterator(CjFastActualIterator other) {
    this.tupleDimensionality = other.tupleDimensionality;
    this.statsCountTotalComb = other.statsCountTotalComb;
    this.completers = other.completers;
    this.currCombination = new OlapMember[other.currCombination.length];
    this.currCombination4NonEmpty = new OlapMember[other.currCombination.length];
    this.isFinished = false;

    // First common iterators
    this.iterators = new ArrayList<>(other.iterators.size());
    other.iterators.forEach(iter -> iterators.add(iter.newCopy()));

    System.arraycopy(other.currCombination, 0, currCombination, 0, currCombination.length);
    System.arraycopy(other.currCombination4NonEmpty, 0, currCombination4NonEmpty, 0, currCombination4NonEmpty.length);

    for (int i = 0; i < iterators.size() - 1; i++) {
      CjFastListBaseIterator first = iterators.get(i);
      CjFastListBaseIterator next = iterators.get(i + 1);
      first.setNext((CjFastListIterator) next);
    }

    for (int i = 0; i < iterators.size(); i++) {
      CjFastListBaseIterator oIter = other.iterators.get(i);
      CjFastListBaseIterator iter = iterators.get(i);
      iter.cloneReducers(oIter, iterators);
    }
  }

  CjFastActualIterator newCopy() {
    return new CjFastActualIterator(this);
  }

  @Override
  public void reset() {
    iterators.forEach(iterator -> iterator.reset(false));
    // With no advancing iterators there is nothing to enumerate, so next returns null at once.
    isFinished = iterators.isEmpty();
    first = true;
    currentIterator = iterators.isEmpty() ? null : iterators.getLast();
    statsCountComb = 0;
  }

  @Override
  @Nullable
  public OlapTuple next() {

    if (isFinished) {
      return null;
    }

    if (first) {
      first = false;
      // Passing -1 skips backtracking, so every iterator, starting at index 0, takes its first
      // tuple.
      if (!advanceMiddleIterators(-1)) {
        isFinished = true;
        return null;
      }
    } else {
      // With A = {a1, a2} and B = {b1, b2}: the first call gives (a1, b1) and this step gives (a1,
      // b2). On the third call B is exhausted, so it is reset, A moves to a2 and B restarts,
      // giving (a2, b1).
      if (!currentIterator.next(currCombination, currCombination4NonEmpty)) {
        currentIterator.reset(false);
        if (!advanceMiddleIterators(iterators.size() - 1)) {
          isFinished = true;
          return null;
        }
      }
    }
    OlapTuple tuple = combinationToTuple();
    // A completer rejected this combination, so next recurses to try the following one;
    // statsCountComb counts only accepted tuples.
    if (tuple == null) {
      return next();
    }
    this.statsCountComb++;

    return tuple;
  }

  /**
   * Convert the current combination of members to a tuple, also calling completers.
   * If completers fail their conditions, return null to recall next(), meaning that
   * another combination must be found.
   */
  @Nullable
  private OlapTuple combinationToTuple() {
    // Need full copy here, because otherwise the next accessor will fill the array with new value.
    OlapMember[] members = new OlapMember[currCombination.length];
    System.arraycopy(currCombination, 0, members, 0, currCombination.length);
    // The first completer that refuses discards the combination, and the remaining completers are
    // not run.
    for (ICjIteratorTupleCompleter completer : completers) {
      if (!completer.complete(members)) {
        return null;
      }
    }
    return OlapTupleFactory.instance(tupleDimensionality, members);
  }

  @Override
  public boolean isEmpty() {
    return iterators.isEmpty();
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
    logger.info("[fast-crossjoin] (actual) Combinations         : " + CdStringUtils.formatForLogs(getStatsCountComb()) );
    logger.info("[fast-crossjoin] (actual) Total Members        : " + CdStringUtils.formatForLogs(getStatsCountTotalComb()) + infoSize);
    logger.info("[fast-crossjoin] (actual) Empty Function Calls : " + CdStringUtils.formatForLogs(getStatsCountEmptyFunctionCall()));
    logger.info("[fast-crossjoin] (actual) Empty Calls          : " + CdStringUtils.formatForLogs(getStatsCountEmpty()));
  }

  @Nullable
  private boolean advanceMiddleIterators(int current) {
    while (true) {
      if (current != -1) {
        while (true) {
          if (current == 0) {
            return false;
          }
          --current;
          CjFastListBaseIterator iterator = this.iterators.get(current);
          if (iterator.next(currCombination, currCombination4NonEmpty)) {
            break;
          }

          iterator.reset(false);
        }
      }

      int p = current + 1;
      while (p < iterators.size()) {
        CjFastListBaseIterator iterator = iterators.get(p);
        if (!iterator.next(currCombination, currCombination4NonEmpty)) {
          iterator.reset(false);
          current = p;
          break;
        }

        if (p == iterators.size() - 1) {
          return true;
        }

        p++;
      }
    }
  }

  protected double getStatsCountTotalComb() {
    return statsCountTotalComb;
  }

  protected double getStatsCountComb() {
    return statsCountComb;
  }

  /**
   * Only the advancing iterators are summed; single-tuple iterators are not counted.
   */
  protected double getStatsCountEmpty() {
    MutableDouble stats = new MutableDouble();
    iterators.forEach(t -> stats.add(t.getStatsCountEmpty()));
    return stats.doubleValue();
  }

  protected double getStatsCountEmptyFunctionCall() {
    MutableDouble stats = new MutableDouble();
    iterators.forEach(t -> stats.add(t.getStatsCountEmptyFunctionCall()));
    return stats.doubleValue();
  }

  int getNumberOfTuplesFirstIterator() {
    return iterators.get(0).getTuplesCount();
  }

  /**
   * Restricts the first iterator to one item position, so this copy covers only the combinations
   * that start with that item.
   */
  void setIterateOnly(int itemNumber) {
    iterators.get(0).setIterateOnly(itemNumber);
  }

  boolean hasFirstItemAtPosition(int itemNumber) {
    return iterators.getFirst().hasItemAtPosition(itemNumber);
  }
}
