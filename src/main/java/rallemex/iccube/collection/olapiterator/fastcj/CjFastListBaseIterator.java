/*
 * Drives one level of a chained crossjoin: each iterator owns a tuple list, its position in the
 * chain and a link to the next iterator. Once a tuple is chosen, its members are written into
 * shared arrays at currenTuplePos. reduceNextIterators then narrows every later level before the
 * caller descends. The registered two-list reducers run first. Then, when the context asks for
 * non-empty filtering, the downstream bitmaps are reduced together and stored back, and those
 * iterators are reset. Per-tuple filters chain through SingleReducer and can be memoized by
 * CacheReducer or filled in blocks by NoneEmpty.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.common.collection.CdSortedList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.IntConsumer;

/**
 * Holds the state and narrowing logic shared by both iterator kinds; subclasses supply reset,
 * next, copying and conversion to a first-level iterator.
 */
abstract class CjFastListBaseIterator {

  //
  // Before iter
  //
  protected final OlapFastCrossjoinContext context;

  /**
   * Member count of the first tuple at construction; it is not refreshed when the tuple list is
   * later replaced.
   */
  private final int numberOfMembers;

  protected OlapDimensionality dimensionality;

  /**
   * Following iterator in the chain; null on the last level, where next() skips narrowing
   * altogether.
   */
  @Nullable
  protected CjFastListIterator next;

  /**
   * Offset in the shared member arrays where this level writes its tuple's members; in
   * CjFastListIterator it also fixes how many leading members make up the non-empty filtering
   * tuple.
   */
  protected int currenTuplePos;

  protected OlapTupleDimensionality partialDimensionality;

  /**
   * Set by reset; when true, reduceNextIterators skips the context reduction and stores the
   * gathered bitmaps back unchanged.
   */
  protected boolean reducingDone;

  /**
   * Optional conjunction of per-tuple filters consulted before a tuple is accepted; null lets
   * every tuple through.
   */
  @Nullable
  protected SingleReducer singleOnTheFlyReducer;

  /**
   * Position in the chain: create gives index 0 the first-level class, and reduceNextIterators
   * writes into downstream bitmap slot index + 1.
   */
  int index;

  List<OlapTuple> tupleList;

  /**
   * Two-list reducers whose source is this iterator, kept sorted by ascending tuple count of their
   * target, so applyReducers consults the smallest target list first.
   */
  private final CdSortedList<CjFastTwoReducer> reducers =
      new CdSortedList<>((a, b) -> Integer.compare(a.to.getTuplesCount(), b.to.getTuplesCount()));

  /**
   * Lazy caches for getOlapLevel and getOlapLevels; both stay null until the first call computes
   * them together.
   */
  MutableObject<OlapLevel> mutableLevel = null;

  MutableObject<List<OlapLevel>> mutableLevels = null;

  /**
   * True until setInitialBitmap is called; the copy constructor carries it over.
   */
  private boolean initialBitMapWasNull;

  //
  // Statistics
  //
  private long statsCountEmpty;

  /**
   * Number of times reduceNextIterators actually called the context reduction.
   */
  private long statsCountEmptyFunctionCall;

  /**
   * The member count is read from the first tuple, so the list must not be empty.
   */
  CjFastListBaseIterator(
      OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, int index) {
    this.context = context;
    this.tupleList = currentTupleList;
    this.index = index;
    numberOfMembers = tupleList.get(0).getMemberCount();
    initialBitMapWasNull = true;
  }

  /**
   * Copies the list, position, offset and dimensionalities, and gives the copy its own copy of the
   * on-the-fly filter. Reducers, the next link, reducingDone, statistics and level caches are not
   * carried over; cloneReducers rebuilds the reducers separately.
   */
  CjFastListBaseIterator(CjFastListBaseIterator other) {
    this.context = other.context;
    this.index = other.index;
    this.tupleList = other.tupleList;
    this.numberOfMembers = other.numberOfMembers;
    this.currenTuplePos = other.currenTuplePos;
    this.partialDimensionality = other.partialDimensionality;
    this.dimensionality = other.dimensionality;
    this.singleOnTheFlyReducer = other.singleOnTheFlyReducer == null ? null
        : other.singleOnTheFlyReducer.copy();
    this.initialBitMapWasNull = other.initialBitMapWasNull;
  }

  protected void resetTupleList(List<OlapTuple> tupleList) {
    this.tupleList = tupleList;
  }

  void setInitialBitmap() {
    initialBitMapWasNull = false;
  }

  /**
   * Keeps only the tuples at positions set in the bitmap, going through resetTupleList so
   * subclasses refresh their size-dependent state.
   */
  final void resetInitialBitmap(CjBitmapHelper.CjBitmap bitmap) {
    resetTupleList(reduceList(tupleList, bitmap));
  }

  /**
   * Index 0 gets the positional first-level iterator; any other index gets the bitmap-driven one.
   */
  static CjFastListBaseIterator create(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, int index) {
    if (index == 0) {
      return new CjFastListFirstIterator(context, currentTupleList, index);
    }
    return new CjFastListIterator(context, currentTupleList, index);
  }

  //
  // Before iter
  //

  private static List<OlapTuple> reduceList(List<OlapTuple> tupleList, @Nullable CjBitmapHelper.CjBitmap filter) {
    // A null filter, or one whose cardinality equals the list size, leaves the list untouched.
    // Otherwise the tuples at the set positions are copied in bitmap order. For example, five
    // tuples filtered by {0, 3} become [t0, t3], and later positions refer to this reduced list.
    if (filter != null && (filter.cardinality() != tupleList.size())) {
      List<OlapTuple> tuples = new ArrayList<>((int) filter.cardinality());
      filter.forEach((IntConsumer) i -> tuples.add(tupleList.get(i)));
      return tuples;
    }
    return tupleList;
  }

  final void setNext(@Nullable CjFastListIterator next) {
    this.next = next;
  }

  final void setPartialDimensionality(OlapTupleDimensionality partialDimensionality) {
    this.partialDimensionality = partialDimensionality;
  }

  /**
   * Reset before start of iteration.
   *
   * @param reducingDone True if this iteration was previously reduced
   */
  public abstract void reset(boolean reducingDone);

  /**
   * Fill {@code currentTuple} with next tuple and go to next element. When false reset
   * on this iterator is mandatory
   *
   * @param currentTuple       Current tuple, where all element are appended.
   * @param currCombination4NonEmpty Current combination used for non-empty filtering.
   * @return True if tuple information was set else false
   */
  public abstract boolean next(OlapMember[] currentTuple, OlapMember[] currCombination4NonEmpty);

  /**
   * Returns false when the chosen tuple leaves some downstream level with nothing to iterate,
   * which makes next() try another tuple. currentTuple and currentTupleIndex feed the two-list
   * reducers; reducingMembers is the prefix tuple handed to the context reduction.
   */
  final boolean reduceNextIterators(
      OlapTuple currentTuple, int currentTupleIndex, OlapTuple reducingMembers) {
    // Slot in each downstream reducingBitmaps list that this level writes.
    int reducingIndex = index + 1;

    /*
     * Apply on the fly reducer
     */
    if (!reducers.isEmpty()) {
      // Any reducer that rejects the tuple ends the narrowing before the context is consulted.
      if (!applyReducers(currentTuple, currentTupleIndex)) {
        return false;
      }
    }

    /*
     * If this member set has no given filtering, return
     */
    if (!context.hasNonEmpty()) {
      // Without non-empty filtering only the immediate next iterator is reset, and the stored
      // bitmaps are left as they are.
      this.next.reset(false);
      return true;
    }

    List<CjTupleListReducer> reducedList = new ArrayList<>();
    // Gathers one bitmap per downstream iterator by following the next links to the end of the
    // chain.
    for (CjFastListIterator next = this.next; next != null; next = next.next) {
      // An iterator matched by one of the registered reducers is read at this level's slot; any
      // other is read one slot lower.
      int index = reducingIndex - (reducers.containsSlow(next) ? 0 : 1);
      CjTupleListReducer bitmap = next.reducingBitmaps.get(index);
      statsCountEmpty += bitmap.cardinality();
      reducedList.add(bitmap);
    }

    List<CjTupleListReducer> newReducingBitmap;
    int reducingDoneCount;
    // The context reduction runs only when the bitmaps were not marked as already reduced and this
    // list holds more than one tuple. Otherwise the gathered bitmaps are stored back as they are,
    // and a reducingDoneCount of 0 makes every downstream reset pass false.
    if (!reducingDone && tupleList.size() != 1) {
      CdPair<List<CjTupleListReducer>, Integer> reducing =
          context.fastcrossjoin_reduce(
              reducingIndex, reducedList, reducingMembers);
      newReducingBitmap = reducing.fst;
      reducingDoneCount = reducing.snd;
      statsCountEmptyFunctionCall++;
    } else {
      newReducingBitmap = reducedList;
      reducingDoneCount = 0;
    }

    // An empty result means no downstream combination survives this tuple.
    if (newReducingBitmap.isEmpty()) {
      return false;
    }

    CjFastListIterator next = this.next;
    // Results are assigned in chain order, one per downstream iterator, and the first
    // reducingDoneCount of them are reset as already reduced. For example, a count of 2 resets the
    // first two with true and the rest with false. An empty bitmap aborts with false, leaving the
    // earlier iterators already reset.
    for (int i = 0; i < newReducingBitmap.size(); i++) {
      CjTupleListReducer olapBitmap = newReducingBitmap.get(i);
      if (olapBitmap.isEmpty()) {
        return false;
      }
      next.reducingBitmaps.set(reducingIndex, olapBitmap);
      next.reset(reducingDoneCount > i);
      next = next.next;
    }
    return true;
  }

  /**
   * Stops at the first reducer that rejects the tuple, in the ascending order of the sorted list.
   */
  private boolean applyReducers(OlapTuple currentTuple, int currentTupleIndex) {
    for (int i = 0; i < reducers.size(); i++) {
      if (!reducers.get(i).onNewCurrentTuple(currentTuple, currentTupleIndex)) {
        return false;
      }
    }
    return true;
  }

  final int index() {
    return index;
  }

  final int getTupleNumberOfMembers() {
    return numberOfMembers;
  }

  final void setCurrenTuplePos(int currenTuplePos) {
    this.currenTuplePos = currenTuplePos;
  }

  /**
   * Taken from the first tuple, so the list must not be empty.
   */
  final OlapTupleDimensionality getTupleDimensionality() {
    return tupleList.get(0).getTupleDimensionality();
  }

  OlapDimensionality getDimensionality() {
    return dimensionality;
  }

  final void setDimensionality(OlapDimensionality iterDimensionality) {
    this.dimensionality = iterDimensionality;
  }

  /**
   * Only reducers whose source is this iterator are accepted; any other reducer throws.
   */
  void addReducer(CjFastTwoReducer reducer) {
    if (reducer.from != this) {
      throw new CdShouldNotBeHereProgrammingException();
    }
    this.reducers.add(reducer);
  }

  final OlapTuple getOneTuple() {
    return tupleList.get(0);
  }

  final long getStatsCountEmpty() {
    return statsCountEmpty;
  }

  final long getStatsCountEmptyFunctionCall() {
    return statsCountEmptyFunctionCall;
  }

  int getTuplesCount() {
    return tupleList.size();
  }

  /**
   * Equal by identity, or to a CjFastTwoReducer whose target is this iterator; any other non-null
   * object throws, so instances must not be compared with arbitrary types.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }

    if (o instanceof CjFastTwoReducer that) {
      return this == that.to;
    }
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * True when the bitmap selects as many positions as the list holds, meaning it removes nothing.
   */
  boolean isNotFiltering(CjTupleListReducer nextBitmap) {
    return tupleList.size() == nextBitmap.cardinality();
  }

  public abstract CjFastListBaseIterator newCopy();

  /**
   * Only the first-level iterator supports restricting iteration, so this default throws.
   */
  public void setIterateOnly(int iterateOnly) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Like setIterateOnly, supported only by the first-level iterator; this default throws.
   */
  public boolean hasItemAtPosition(int iterateOnly) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Each reducer of oldIter is cloned through newClone with the new iterator list and added to
   * this iterator's sorted list.
   */
  void cloneReducers(
      CjFastListBaseIterator oldIter,
      List<CjFastListBaseIterator> newIterators) {
    oldIter.reducers.forEach(reducer -> this.reducers.add(reducer.newClone(newIterators)));
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public abstract CjFastListBaseIterator toFirstIterator();

  /**
   * The new filter goes in front: it is evaluated first, and the previous chain runs only if it
   * passes.
   */
  void addOnTheFlyReducer(SingleReducer red) {
    singleOnTheFlyReducer = red.join(singleOnTheFlyReducer);
  }

  /**
   * Wraps the current chain so each position is evaluated at most once; CjFastListIterator.reset
   * can later fold a fully evaluated cache into its bitmaps.
   */
  void addCacheForOnTheFlyReducer() {
    if (singleOnTheFlyReducer != null) {
      singleOnTheFlyReducer = new CacheReducer(singleOnTheFlyReducer);
    }
  }

  //
  // Get Olap entity
  //

  public boolean isInitialBitMapWasNull() {
    return initialBitMapWasNull;
  }

  /**
   * Only single-member tuples map to one dimension; multi-member tuples give null.
   */
  @Nullable
  public OlapDimension getOlapDimension() {
    OlapTuple oneTuple = getOneTuple();
    return oneTuple.getMemberCount() == 1 ? oneTuple.getMember(0).getDimension() : null;
  }

  /**
   * Same rule as getOlapDimension: single-member tuples give their hierarchy, others null.
   */
  public OlapHierarchy getOlapHierarchy() {
    OlapTuple oneTuple = getOneTuple();
    return oneTuple.getMemberCount() == 1 ? oneTuple.getMember(0).getHierarchy() : null;
  }

  /**
   * Computes both caches on the first call; multi-member tuples leave both values null. Otherwise
   * each tuple's level is placed at its depth in an array sized by the hierarchy's deepest level,
   * which merges duplicates and orders the levels by depth. For example, depths 2, 1, 2 yield [L1,
   * L2] and no single level, while all tuples at depth 2 yield L2.
   */
  public OlapLevel getOlapLevel() {
    if (mutableLevel == null) {
      mutableLevel = new MutableObject<>();
      mutableLevels = new MutableObject<>();
      OlapTuple tuple = tupleList.getFirst();
      if (tuple.getMemberCount() != 1) {
        return null;
      }
      OlapLevel[] levels =
          new OlapLevel[tuple.getMember(0).getHierarchy().getLastLevel().getDepth() + 1];
      for (OlapTuple member : tupleList) {
        OlapLevel level = member.getMember(0).getLevel();
        levels[level.getDepth()] = level;
      }
      List<OlapLevel> listLevels = Stream.of(levels).filter(Objects::nonNull).toList();
      if (listLevels.size() == 1) {
        mutableLevel.setValue(listLevels.stream().findFirst().get());
      }
      mutableLevels.setValue(listLevels);
    }
    return mutableLevel.get();
  }

  /**
   * Triggers the lazy computation if needed; returns null when the tuples have more than one
   * member.
   */
  public List<OlapLevel> getOlapLevels() {
    if (mutableLevel == null) {
      getOlapLevel();
    }
    return mutableLevels.get();
  }

  //
  // Reducer class
  //

  @FunctionalInterface
  interface SingleReducer {

    /**
     * Returns whether the tuple at this position of the iterator's list passes the filter.
     */
    boolean exists(OlapTuple tuple, int index);

    /**
     * Builds a short-circuit conjunction that evaluates this filter first; a null chain returns
     * this filter itself.
     */
    default SingleReducer join(SingleReducer chained) {
      if (chained == null) {
        return this;
      }
      SingleReducer self = this;
      return new SingleReducer() {
        @Override
        public boolean exists(OlapTuple tuple1, int index1) {
          return self.exists(tuple1, index1) && chained.exists(tuple1, index1);
        }

        @Override
        public SingleReducer copy() {
          // Copies both sides, so every part that overrides copy gets a fresh instance.
          return self.copy().join(chained.copy());
        }
      };
    }

    /**
     * The default copy returns the same instance; filters holding state override it.
     */
    default SingleReducer copy() {
      return this;
    }
  }

  /**
   * Memoizes another filter per position: evaluated marks the positions already asked, and bitset
   * marks those that passed.
   */
  static class CacheReducer implements SingleReducer {

    final CjBitmapHelper.CjBitmap bitset = CjBitmapHelper.createBitmap();

    final CjBitmapHelper.CjBitmap evaluated = CjBitmapHelper.createBitmap();

    final SingleReducer other;

    public CacheReducer(SingleReducer red) {
      this.other = red;
    }

    @Override
    public CacheReducer copy() {
      return new CacheReducer(other.copy());
    }

    @Override
    public boolean exists(OlapTuple tuple1, int index1) {
      // A cached answer is returned without calling the wrapped filter again.
      if (evaluated.getBit(index1)) {
        return bitset.getBit(index1);
      }
      evaluated.setBit(index1);
      if (other.exists(tuple1, index1)) {
        bitset.setBit(index1);
        return true;
      }
      return false;
    }

    /**
     * True once as many positions have been evaluated as the given size, which covers the whole
     * list when positions stay below that size.
     */
    boolean isFullEvaluated(int size) {
      return evaluated.cardinality() == size;
    }
  }

  /**
   * A reducer to check non-empty tuples.
   *
   */
  static class NoneEmpty implements SingleReducer {

    /**
     * Positions are resolved in blocks of this many; for example, position 2500 lies in bucket 2,
     * which covers 2048 to 3071.
     */
    static final int bucketSize = 1024;

    final CjBitmapHelper.CjBitmap isNotEmpty = CjBitmapHelper.createBitmap();

    /**
     * One bit per bucket that has already been filled into isNotEmpty.
     */
    final BitSet visited;

    private final int listIndex;

    private final OlapFastCrossjoinContext context;

    public NoneEmpty(OlapFastCrossjoinContext context, int listIndex) {
      this.listIndex = listIndex;
      this.context = context;
      visited = new BitSet();
    }

    /**
     * A copy starts with empty caches and fills buckets again on demand.
     */
    @Override
    public NoneEmpty copy() {
      return new NoneEmpty(context, listIndex);
    }

    @Override
    public boolean exists(OlapTuple tuple1, int index1) {
      // On the first request for a bucket, the context fills isNotEmpty for the whole range
      // [start, start + 1024). The bucket is then marked, so later positions in it are plain bit
      // lookups.
      int bucket = index1 / bucketSize;
      if (visited.get(bucket)) {
        return isNotEmpty.getBit(index1);
      } else {
        int startBucket = bucket * bucketSize;
        context.fastcrossjoin_initReduce(
            isNotEmpty, listIndex, startBucket, startBucket + bucketSize);

        visited.set(bucket);
        return isNotEmpty.getBit(index1);
      }
    }
  }
}
