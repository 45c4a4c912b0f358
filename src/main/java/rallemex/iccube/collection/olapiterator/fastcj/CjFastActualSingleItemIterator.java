/*
 * Yields at most one tuple. It builds that tuple once at construction by writing one tuple from
 * each list iterator into a shared member array and letting the completers fill it further, then
 * checks the tuple's existence once.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.util.OlapExistHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualSingleItemIterator implements CjFastActualBaseIterator {
  private final OlapTuple theTuple;
  private final boolean isKO;
  private boolean isFinished;

  CjFastActualSingleItemIterator(List<CjFastListBaseIterator> oneIter, OlapTupleDimensionality tupleDimensionality, List<ICjIteratorTupleCompleter> completers) {
    int numberOfMembers = 0;
    for (CjFastListBaseIterator iterator : oneIter) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
    }

    // The array is sized as the sum of every iterator's member count; each iterator writes its
    // tuple at its `currenTuplePos` offset.
    OlapMember[] currCombination = new OlapMember[numberOfMembers];
    for (CjFastListBaseIterator iterator : oneIter) {
      OlapTuple theTuple = iterator.getOneTuple();
      theTuple.addMembersInArray(currCombination, iterator.currenTuplePos);
    }

    completers.forEach(c -> c.complete(currCombination));
    theTuple = OlapTupleFactory.instance(tupleDimensionality, currCombination);
    // Existence is decided once. When the tuple does not exist, `next()` always returns null,
    // while `isEmpty()` still reports false.
    isKO = !OlapExistHelper.exists(theTuple);
  }

  @Override
  public void reset() {
    isFinished = false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  @Nullable
  public OlapTuple next() {
    if (isFinished || isKO) {
      return null;
    }

    // Only `reset()` clears this flag, so each pass yields the tuple once.
    isFinished = true;
    return theTuple;
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
  }
}
