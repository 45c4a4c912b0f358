/*
 * Lazily produces the crossjoin of several tuple sets, trimming the combinations with non-empty
 * bitmaps, auto-exists filters and pairwise reducers. The constructors flatten nested crossjoins
 * into one list of input iterators, and nothing is evaluated until the first safeNext call. That
 * call runs initIfNeeded, which reads each input into a list and stops early on an empty one. It
 * then calls setupFastIterators, which builds a chain of list iterators that may be wrapped in a
 * parallel or async iterator. The state field enforces single iteration when the context is for
 * tidy evaluation.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.collection.olapiterator.OlapFilterIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapAll4FactMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance builds its chained iterator once; reset only rewinds it, while newInstance and
 * head build a fresh, unset-up copy from the same inputs with a new context.
 */
public class OlapFastCrossjoinIterator extends OlapBaseIterator<OlapTuple> {

  public static final Logger LOGGER = OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN;

  /**
   * START holds until the first tuple is requested, NEXT holds while iterating, and NEXT_RESET
   * holds after a reset that follows iteration; these states are only tracked when
   * allowsMultipleIteration is false.
   */
  private static final int STATE_START = 0;
  private static final int STATE_NEXT = 1;
  private static final int STATE_NEXT_RESET = 2;

  /**
   * When non-null, these override the context's async and parallel flags in both constructors.
   */
  public static @Nullable Boolean TEST_CJ_ASYNC_ACTIVATED = null;
  public static @Nullable Boolean TEST_CJ_PARALLEL_ACTIVATED = null;

  private final boolean asyncActivated;
  private final boolean parallelActivated;

  private final OlapFastCrossjoinContext context;
  private final OlapTupleDimensionalityCache cache;
  /**
   * Flattened inputs; their order is the order of the lists in the chain and of the members in
   * each produced tuple.
   */
  private final List<OlapIterator<? extends OlapTuple>> originalIterators;
  /**
   * False for tidy evaluation; re-iterating after a reset is then rejected when there is more than
   * one input.
   */
  private final boolean allowsMultipleIteration;

  private int state;
  /**
   * Set only by doSetupFastIterators; until then getTupleDimensionality recomputes the union from
   * the inputs on each call.
   */
  private OlapTupleDimensionality tupleDimensionality;

  /**
   * Built during initIfNeeded and possibly replaced by a parallel or async wrapper in
   * setupFastIterators.
   */
  private CjFastActualBaseIterator actualIterator;
  /**
   * Set when an input is empty, when the context reports zero non-empty, or when auto-exists or
   * non-empty setup leaves nothing; safeNext then returns null without touching actualIterator.
   */
  private boolean isEmpty;
  /**
   * Tuples returned since the last reset; compared with itemLimit and used to space out
   * cancellation checks.
   */
  private long memberCount;
  private long start;
  private String infoSize;
  /**
   * -1 means unlimited; otherwise safeNext stops after this many tuples.
   */
  private int itemLimit = -1;

  /**
   * Indexes of the inputs whose isLevelMembers is true, filled in initIfNeeded; only lists at
   * these indexes may be replaced by shrinkAttributesToOneList.
   */
  private Set<Integer> isIteratorMembersOfAll;

  /**
   * Inputs marked as neutral elements are dropped, and nested crossjoins are spliced in through
   * addAllIterators, so this instance never wraps another fast crossjoin.
   */
  public OlapFastCrossjoinIterator(OlapFastCrossjoinContext context, List<? extends OlapIterable<? extends OlapTuple>> originalSets, @Nullable OlapTupleFilter filter) {

    this.context = context;
    this.cache = context.getTupleDimensionalityCache();

    this.originalIterators = new ArrayList<>();
    originalSets.forEach(t -> addAllIterators(originalIterators, t, filter));

    this.allowsMultipleIteration = !context.isForTidyEvaluation();

    this.state = STATE_START;

    this.asyncActivated = (TEST_CJ_ASYNC_ACTIVATED == null ? context.isNeCjAsyncActivated() : TEST_CJ_ASYNC_ACTIVATED);
    this.parallelActivated = (TEST_CJ_PARALLEL_ACTIVATED == null ? context.isNeCjParallelActivated() : TEST_CJ_PARALLEL_ACTIVATED);
  }

  /**
   * Inputs are taken as given, without flattening, but each one is copied with newInstance so that
   * this iterator owns its own cursors.
   */
  public OlapFastCrossjoinIterator(OlapFastCrossjoinContext context, List<OlapIterator<? extends OlapTuple>> originalIterators, int itemLimit) {

    this.context = context;
    this.cache = context.getTupleDimensionalityCache();

    this.originalIterators = new ArrayList<>(originalIterators.size());
    this.itemLimit = itemLimit;
    originalIterators.forEach(t -> this.originalIterators.add(t.newInstance()));

    this.allowsMultipleIteration = !context.isForTidyEvaluation();

    this.state = STATE_START;

    this.asyncActivated = (TEST_CJ_ASYNC_ACTIVATED == null ? context.isNeCjAsyncActivated() : TEST_CJ_ASYNC_ACTIVATED);
    this.parallelActivated = (TEST_CJ_PARALLEL_ACTIVATED == null ? context.isNeCjParallelActivated() : TEST_CJ_PARALLEL_ACTIVATED);
  }

  @Override
  public boolean isCrossjoin() {
    return true;
  }

  @Override
  public @Nullable OlapFastCrossjoinIterator fastCrossjoinForNonEmptyProcessing(OlapFastCrossjoinContext crossjoinContext) {

    // Each input is replaced by its own non-empty variant when it offers one and is kept
    // otherwise; the item limit carries over.
    List<OlapIterator<? extends OlapTuple>> iterators = originalIterators.stream().map(iter -> {
      OlapIterator<? extends OlapTuple> iter2 = iter.fastCrossjoinForNonEmptyProcessing(crossjoinContext);
      return (iter2 == null ? iter : iter2);
    }).toList();

    return new OlapFastCrossjoinIterator(crossjoinContext, iterators, this.itemLimit);
  }

  /**
   * @return true when no two iterators share a dimensionality
   */
  public boolean isDimensionalityOk() {

    // Compares each pair once (j < i); inputs with an unknown (null) dimensionality are skipped,
    // so they never cause a false result.
    for (int i = 0; i < originalIterators.size(); i++) {
      OlapIterator<? extends OlapTuple> it1 = originalIterators.get(i);
      OlapTupleDimensionality dim1 = it1.getTupleDimensionality();
      if (dim1 != null) {
        for (int j = 0; j < i; j++) {
          OlapIterator<? extends OlapTuple> it2 = originalIterators.get(j);
          OlapTupleDimensionality dim2 = it2.getTupleDimensionality();
          if (dim2 != null && dim1.intersects(dim2)) {
            return false;
          }
        }
      }
    }

    return true;
  }

  @Override
  public OlapIterator<OlapTuple> head(int count) {

    // The copy gets count as its limit, replacing this instance's limit rather than combining with
    // it: a copy limited to 10 asked for head(50) yields up to 50.
    OlapFastCrossjoinIterator another = newInstance();
    another.itemLimit = count;

    return another;
  }

  @Override
  public OlapFastCrossjoinIterator newInstance() {
    // A fresh context copy keeps per-iteration state apart from this instance.
    OlapFastCrossjoinContext cContext = context.newInstanceForCrossjoinIterator();
    return new OlapFastCrossjoinIterator(cContext, originalIterators, itemLimit);
  }

  @Override
  public boolean mightHaveCalcMember() {

    for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
      if (iterator.mightHaveCalcMember()) return true;
    }

    return false;
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {

    // isEmpty is only known after setup, so before the first safeNext a non-null union may be
    // returned even for an empty result.
    if (isEmpty) return null;

    // Before setup the union of the input dimensionalities is rebuilt on every call and is not
    // stored.
    if (tupleDimensionality == null) {
      OlapTupleDimensionality dim = null;
      for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
        OlapTupleDimensionality dim2 = iterator.getTupleDimensionality();
        dim = OlapTupleDimensionalityFactory.createUnionEx(cache, dim, dim2);
      }
      return dim;
    }
    else {
      return tupleDimensionality;
    }
  }

  @Override
  public long fastEstimatedSize() {

    if (isEmpty) return 0;

    // A limit wins over the product, even when the product is smaller.
    if (itemLimit != -1) {
      return itemLimit;
    }
    
    // Product of the input estimates, e.g. 3 x 4 x 5 = 60; any unknown (-1) estimate makes the
    // whole estimate unknown.
    long size = 1;
    for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
      long iSize = iterator.fastEstimatedSize();
      if (iSize == -1) return -1;
      size = size * iSize;
    }

    return size;
  }

  @Override
  public @Nullable List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
    // Only the first input whose dimensionality overlaps the measures hierarchy is asked; its
    // answer is returned even when it is null.
    for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
      OlapTupleDimensionality dimensionality = iterator.getTupleDimensionality();
      if (dimensionality != null && dimensionality.intersects(measureHierarchy.getTupleDimensionality())) {
        List<OlapMember> measures = iterator.tryExtractMeasures(measureHierarchy);
        return measures;
      }
    }

    return null;
  }

  @Override
  public boolean isMembersCrossjoin() {
    // True when every input has a dimensionality of at most one hierarchy or an unknown one; a
    // single multi-hierarchy input makes it false.
    for (OlapIterator<? extends OlapTuple> iterator : originalIterators) {
      OlapTupleDimensionality tupleDimensionality = iterator.getTupleDimensionality();
      if (tupleDimensionality != null && tupleDimensionality.cardinality() > 1) {
        return false;
      }
    }

    return true;
  }

  @Override
  public OlapBaseIterator<OlapTuple> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> t) {
    // Casts each input to a member iterator before applying the decorator; the result is a new
    // crossjoin with the same context and limit.
    List<OlapIterator<? extends OlapTuple>> iterators = originalIterators.stream().map(i -> t.apply((OlapIterator<OlapMember>) i)).collect(Collectors.toUnmodifiableList());
    return new OlapFastCrossjoinIterator(context, iterators, this.itemLimit);
  }

  @Override
  public void reset() {
    // Restarts the timing used by log and the count compared with itemLimit.
    this.start = System.currentTimeMillis();
    this.memberCount = 0;

    if (actualIterator != null) {
      actualIterator.reset();
    }

    // Only a reset after tuples were produced moves to NEXT_RESET; resets before the first tuple
    // keep the state.
    if (!allowsMultipleIteration) {
      switch (state) {
        case STATE_START, STATE_NEXT_RESET -> {

        }
        case STATE_NEXT -> {
          state = STATE_NEXT_RESET;
        }
        default -> throw new IllegalStateException("internal error: unexpected state [" + state + "]");
      }
    }
  }

  /**
   * @return null when no more iteration
   */
  @Override
  protected @Nullable OlapTuple safeNext() {

    // Runs before setup so that the first call moves START to NEXT even when setup then finds the
    // result empty; after a reset an empty crossjoin returns null at the next check without
    // reaching a state assertion, so it can be re-iterated.
    if (!allowsMultipleIteration && isInitIfNeededCondition()) {
      assertNoMultipleIteration();
    }

    initIfNeeded();

    // With itemLimit 10, once memberCount reaches 10 every further call returns null until a
    // reset.
    if (isEmpty || actualIterator.isEmpty() || (itemLimit != -1 && memberCount >= itemLimit)) {
      return null;
    }

    if (!allowsMultipleIteration) {
      // On a set-up, non-empty crossjoin, this is where a NEXT_RESET state throws for multiple
      // inputs.
      assertNoMultipleIteration();
    }

    final OlapTuple next = actualIterator.next();

    // A null tuple marks exhaustion, and only then are timings logged.
    if (next == null) {
      log();
    }
    else {
      memberCount++;
      // Cancellation is checked every 1000th tuple; returning null ends iteration as if exhausted.
      if (memberCount % 1000 == 0 && context.isCancelling()) return null;
    }

    return next;
  }

  private boolean isInitIfNeededCondition() {
    // True until setup has built actualIterator or has found the result empty.
    return actualIterator == null && !isEmpty;
  }

  /**
   * materializes the sets and sets up the actual iterator on first use
   */
  private void initIfNeeded() {
    if (isInitIfNeededCondition()) {
      LOGGER.debug("[fast-crossjoin] started");

      List<List<OlapTuple>> setAsList = new ArrayList<>();
      // Per-input ceiling on the number of tuples read into a list.
      int limit = context.getInternalTupleListCountCJ();

      for (OlapIterator<? extends OlapTuple> iter : originalIterators) {
        // Nested crossjoins are not expected here, since the first constructor splices their
        // inputs in.
        if (iter instanceof OlapFastCrossjoinIterator) {
          throw new CdShouldNotBeHereProgrammingException();
        }

        // The estimate is capped at 262144 slots; an unknown (-1) or zero estimate falls back to a
        // default list.
        int initialCapacity = (int) Math.min(256 * 1024, iter.fastEstimatedSize());
        List<OlapTuple> tupleList = (initialCapacity <= 0 ? new ArrayList<>() : new ArrayList<>(initialCapacity));

        int count = 0;
        iter.reset();
        OlapTuple tuple;
        while ((tuple = iter.next()) != null) {
          // The count before incrementing is tested, so cancellation is checked on the 1st, 1025th
          // and every further 1024th tuple, and throws instead of returning null.
          if (((count++) & 1023) == 0 && context.isCancelling()) throw new OlapMdxEvaluationCancelled();
          tupleList.add(tuple);

          // count equals the list size after the add, so with limit 1000 the 1000th tuple already
          // throws.
          if (count >= limit) {
            throw new OlapEvaluationException(context.getErrorContext(), OlapErrorCode.TUPLE_LIST_COUNT, "fast-crossjoin", limit);
          }
        }

        // The first empty input ends materialization with an empty result; the inputs after it are
        // never read.
        if (!tupleList.isEmpty()) {
          setAsList.add(tupleList);
        }
        else {
          isEmpty = true;
          LOGGER.debug("[fast-crossjoin] got empty set");
          return;
        }
      }

      // Indexes match positions in setAsList, because reaching this line means that every input
      // produced a list.
      isIteratorMembersOfAll = IntStream.range(0, originalIterators.size()).boxed().filter((i -> originalIterators.get(i).isLevelMembers())).collect(Collectors.toSet());

      // For lists of 3 and 4 tuples this gives " (3 x 4) : tuples count = 7", a sum rather than
      // the product; doSetupFastIterators later rewrites it with the optimized sizes.
      infoSize = setAsList.stream().map(tuples -> String.valueOf(tuples.size())).collect(Collectors.joining(" x ", " (", ")"));
      infoSize = infoSize + " : tuples count = " + CdStringUtils.formatNice(setAsList.stream().map(List::size).reduce(0, Integer::sum));

      LOGGER.debug("[fast-crossjoin] sets materialized" + infoSize);

      setupFastIterators(setAsList);

      // The listener is notified only after setup, so it sees the non-empty behavior that was
      // actually chosen.
      OlapInstrExecListener listener = context.getInstrExecListener();
      if (listener != null) {
        listener.onFastCrossjoinNonEmptyBehavior(context.logNonEmptyBehavior());
      }

      LOGGER.debug("[fast-crossjoin] non-empty behavior : " + context.logNonEmptyBehavior());

      LOGGER.debug("[fast-crossjoin] setup finished ");
    }
  }

  private void assertNoMultipleIteration() {
    switch (state) {
      case STATE_START -> {
        state = STATE_NEXT;
      }
      case STATE_NEXT -> {

      }
      case STATE_NEXT_RESET -> {
        // A single-input crossjoin may be iterated again after a reset; with more inputs this
        // throws.
        if (originalIterators.size() > 1) {
          throw new RuntimeException("internal error: unexpected fast-crossjoin multiple iterations");
        }
      }
      default -> {
        throw new IllegalStateException("internal error: unexpected state [" + state + "]");
      }
    }
  }

  private void log() {
    long duration = System.currentTimeMillis() - start;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[fast-crossjoin] completed in " + CdTimeUtils.formatMillis(duration));
      // infoSize and actualIterator are set by the time exhaustion is reached, because setup
      // precedes any non-null path.
      actualIterator.logInfo(LOGGER, infoSize);
      context.logOnCompleted(LOGGER);
    }
  }

  /**
   * Called from the first constructor with the field itself as iterators, so the nested inputs
   * added to the field and the plain ones added to the parameter end up in the same list and keep
   * their order.
   */
  private void addAllIterators(List<OlapIterator<? extends OlapTuple>> iterators, OlapIterable<? extends OlapTuple> t, @Nullable OlapTupleFilter filter) {
    if (t.isNeutralElement()) return;

    OlapIterator<? extends OlapTuple> iter = t.getIterator(false);
    if (iter instanceof OlapFastCrossjoinIterator iterator) {
      originalIterators.addAll(iterator.originalIterators);
    }
    else {
      if (filter != null && iter instanceof OlapFilterIterator filterIterator) {
        // A filter wrapper is unwrapped only when its filter is the same as the one passed in and
        // it wraps a fast crossjoin; otherwise the wrapper is kept as a single input.
        if (filterIterator.getFilter().sameFilter(filter) && filterIterator.getUnderlyingIterator() instanceof OlapFastCrossjoinIterator crossjoinIterator) {
          originalIterators.addAll(crossjoinIterator.originalIterators);
        }
        else {
          iterators.add(iter);
        }
      }
      else {
        iterators.add(iter);
      }
    }
  }

  @Override
  public void doneForLog() {

    if (actualIterator != null) {
      actualIterator.doneForLog();
    }
  }

  /**
   * Reducers are only returned when a full chained iterator was built; they are initialised before
   * any wrapper is created.
   */
  private void setupFastIterators(List<List<OlapTuple>> setAsList) {

    LOGGER.debug("[fast-crossjoin] create reducers");
    List<CjFastTwoReducer> reducers = doSetupFastIterators(setAsList);

    if (reducers != null) {
      reducers.forEach(CjFastTwoReducer::performInit);
      // Parallel is tried first, and only when the context has non-empty processing and an
      // executor can be acquired; the executor is released in the finally once the wrapper is
      // built.
      if (parallelActivated && context.hasNonEmpty() && context.acquireParallelExecutor()) {
        try {
          LOGGER.debug("[fast-crossjoin] create parallel iterator for non-empty processing");
          if (CjFastActualParallelIteratorNew.useIt) {
            actualIterator = new CjFastActualParallelIteratorNew(context, (CjFastActualIterator) actualIterator, this.itemLimit);
          }
          else {
            actualIterator = new CjFastActualParallelIteratorNG(context, (CjFastActualIterator) actualIterator, this.itemLimit);
          }
        } finally {
          context.releaseParallelExecutor();
        }
      }
      else if (asyncActivated && context.hasNonEmpty()) {
        LOGGER.debug("[fast-crossjoin] create async. iterator for non-empty processing");
        actualIterator = new CjFastActualAsyncIterator(context, (CjFastActualIterator) actualIterator, this.itemLimit);
      }
    }

    // The iterator is rewound here so that the first next call starts at the first combination;
    // when setup found the result empty there may be no iterator at all.
    if (!isEmpty) {
      actualIterator.reset();
    }
  }

  private @Nullable List<CjFastTwoReducer> doSetupFastIterators(List<List<OlapTuple>> setAsList) {
    LOGGER.debug("[fast-crossjoin] setup started");

    // The context has already established that nothing is non-empty, so the lists are not
    // examined.
    if (context.isNonEmptyZero()) {
      isEmpty = true;
      return null;
    }

    // Only possible when there were no inputs, for example when every set was a neutral element.
    if (setAsList.isEmpty()) {
      isEmpty = true;
      return null;
    }

    OlapTupleDimensionality partialDimensionality = null;

    for (int i = 0; i < setAsList.size(); i++) {
      // Each list's dimensionality is taken from its first tuple, which relies on all tuples of a
      // list sharing one dimensionality.
      partialDimensionality = OlapTupleDimensionalityFactory.createUnionEx(cache, partialDimensionality, setAsList.get(i).get(0).getTupleDimensionality());
    }

    tupleDimensionality = partialDimensionality;

    ArrayList<CjFastListBaseIterator> iteratorList = new CdArrayList<>(setAsList.size());
    // Each list iterator keeps its original position as its index, which completers and bitmaps
    // refer to.
    IntStream.range(0, setAsList.size()).forEach(i -> iteratorList.add(CjFastListBaseIterator.create(context, setAsList.get(i), i)));

    LOGGER.debug("[fast-crossjoin] iterators created");
    List<ICjIteratorTupleCompleter> completers = shrinkAttributesToOneList(iteratorList);

    if (!completers.isEmpty()) {
      LOGGER.debug("[fast-crossjoin] shrink to one : " + completers.stream().map(ICjIteratorTupleCompleter::log).collect(Collectors.joining(", ")));
    }

    // Offsets of each list's members within the produced tuple: lists with 1, 2 and 1 members per
    // tuple get positions 0, 1 and 3.
    int posIntTuple = 0;
    for (int i = 0; i < iteratorList.size(); i++) {
      CjFastListBaseIterator iter = iteratorList.get(i);
      OlapDimensionality iterDimensionality = context.toDimensionality(iter.getTupleDimensionality());
      iter.setDimensionality(iterDimensionality);
      iter.setCurrenTuplePos(posIntTuple);
      posIntTuple += iter.getTupleNumberOfMembers();
    }

    // Auto-exists runs before the non-empty setup, so bitmaps it narrows are later replaced by the
    // non-empty bitmaps when the context has non-empty processing.
    if (applyAutoExistsForOneTupleList(iteratorList)) {
      isEmpty = true;
      return null;
    }

    if (setupNonEmpty(iteratorList)) {
      isEmpty = true;
      return null;
    }

    // Lists holding exactly one tuple are held fixed outside the nested iteration; when every list
    // is single, a single-item iterator is used and no reducers are created.
    List<CjFastListBaseIterator> oneIter = iteratorList.stream().filter(OlapFastCrossjoinIterator::canBeFilterOutOfCrossjoin).collect(Collectors.toList());
    List<CjFastListBaseIterator> actualIter = iteratorList.stream().filter(t -> !canBeFilterOutOfCrossjoin(t)).collect(Collectors.toList());

    if (actualIter.isEmpty()) {
      actualIterator = new CjFastActualSingleItemIterator(oneIter, tupleDimensionality, completers);
      return null;
    }

    for (int i = 0; i < actualIter.size(); i++) {
      CjFastListBaseIterator iter = actualIter.get(i);

      if (iter.isInitialBitMapWasNull() && context.hasNonEmpty()) {
        iter.addOnTheFlyReducer(new CjFastListBaseIterator.NoneEmpty(context, iter.index));
        throw new RuntimeException("ouch!");
      }

      // Only the head of the chain is converted to a first iterator; the others get a cache for
      // their on-the-fly reducers.
      if (i == 0) {
        iter = iter.toFirstIterator();
        actualIter.set(0, iter);
      }
      else {
        iter.addCacheForOnTheFlyReducer();
      }
      CjFastListBaseIterator nextIter = (i == actualIter.size() - 1 ? null : actualIter.get(i + 1));

      partialDimensionality = OlapTupleDimensionalityFactory.createUnionEx(cache, partialDimensionality, iter.getTupleDimensionality());

      // Indexes are renumbered to chain positions: with lists of 5, 1 and 7 tuples, the original
      // lists 0 and 2 become 0 and 1.
      iter.setIndex(i);
      iter.setPartialDimensionality(partialDimensionality);
      // The last list gets a null next, which ends the chain.
      iter.setNext((CjFastListIterator) nextIter);
    }

    LOGGER.debug("[fast-crossjoin] adding reducers");

    // Reducers are created only after the chain is linked, because they attach to the earlier list
    // of each pair.
    List<CjFastTwoReducer> reducers = addReducers(actualIter);

    LOGGER.debug("[fast-crossjoin] reducers count : " + reducers.size());

    // Recomputed over the chained lists only, so the single-tuple lists no longer appear in the
    // log.
    infoSize = actualIter.stream().map(tuples -> String.valueOf(tuples.getTuplesCount())).collect(Collectors.joining(" x ", " (", ")"));
    infoSize = infoSize + " : tuples count = " + CdStringUtils.formatNice(actualIter.stream().map(CjFastListBaseIterator::getTuplesCount).reduce(0, Integer::sum));

    LOGGER.debug("[fast-crossjoin] sets optimized " + infoSize);

    actualIterator = new CjFastActualIterator(actualIter, oneIter, tupleDimensionality, completers);

    return reducers;
  }

  /**
   * Replaces lists of attribute members by a single all-member and returns completers that fill
   * those slots back in from the base member of each combination; it returns no completers unless
   * the request enables crossjoin with attributes.
   */
  private List<ICjIteratorTupleCompleter> shrinkAttributesToOneList(ArrayList<CjFastListBaseIterator> iteratorList) {
    List<ICjIteratorTupleCompleter> completers = new ArrayList<>();
    if (!context.getRequestProperties().isMdxCrossjoinWithAttributes()) {
      return completers;
    }

    IntOpenHashSet simplified = new IntOpenHashSet();
    Map<Integer, ArrayList<Integer>> attributesBeforBase = new HashMap<>();

    for (int i = 0; i < iteratorList.size(); i++) {
      if (simplified.contains(i)) {
        continue;
      }
      CjFastListBaseIterator itI = iteratorList.get(i);
      OlapHierarchy hierI = itI.getOlapHierarchy();
      for (int j = i + 1; j < iteratorList.size() && hierI != null; j++) {
        // Only later lists of level members can be folded into list i, and a list already folded
        // is never considered again.
        if (simplified.contains(j) || !(isIteratorMembersOfAll.contains(j))) {
          continue;
        }
        CjFastListBaseIterator itJ = iteratorList.get(j);
        OlapHierarchy hierJ = itJ.getOlapHierarchy();

        OlapLevel levelI = itI.getOlapLevel();
        OlapLevel levelJ = itJ.getOlapLevel();

        if (levelJ == null || levelI == null) {
          continue;
        }
        // An attribute list after its base is folded only when its level is the last one and the
        // list holds every member of that level, so no combination is lost.
        if (levelJ.isAttributeLevelOf(levelI)) {
          if (levelJ.isLast() && levelJ.getMemberCount() == itJ.getTuplesCount()) {
            completers.add(new CjIteratorTupleCompleter(i, j, hierI, hierJ));
            iteratorList.set(j, CjFastListBaseIterator.create(context, Collections.singletonList(new OlapAll4FactMember(levelJ)), j));
            simplified.add(j);
          }
        }
        else if (hierI.getAttributeOfHierarchy() == hierJ && levelI.isLast() && levelI.isAttributeLevelOf(levelJ)) {
          // attribute list placed before its base list
          attributesBeforBase.computeIfAbsent(j, l -> new ArrayList<>()).add(i);
          simplified.add(i);
        }

      }
    }

    // Completers for attribute lists placed before their base are placed ahead of those built in
    // the loop above.
    attributesBeforBase.forEach((baseList, attributesBeforeBase) -> {
      ICjIteratorTupleCompleter completer = solveAttributesBeforeMain(iteratorList, baseList, attributesBeforeBase);
      if (completer != null) {
        completers.addFirst(completer);
      }
    });

    return completers;
  }

  /**
   * Returns null and leaves the lists untouched unless the base list directly follows the last
   * attribute list.
   */
  private ICjIteratorTupleCompleter solveAttributesBeforeMain(ArrayList<CjFastListBaseIterator> iteratorList, int baseMemberListIdx, List<Integer> attributesBeforeBase) {
    attributesBeforeBase.sort(Integer::compare);
    if (baseMemberListIdx != (attributesBeforeBase.getLast() + 1)) {
      return null; // the last attribute list must come right before the base list
    }
    // keep only the last run of consecutive attribute lists
    int slice = -1;
    // With attributes at indexes 1, 3 and 4 and the base at 5, slice becomes 1 and only 3 and 4
    // are kept.
    for (int i = 1; i < attributesBeforeBase.size(); i++) {
      if (attributesBeforeBase.get(i - 1) + 1 != attributesBeforeBase.get(i)) {
        slice = i;
      }
    }
    if (slice != -1) {
      attributesBeforeBase = attributesBeforeBase.subList(slice, attributesBeforeBase.size());
    }

    // Per attribute list, each member's position in that list, used both to test membership and to
    // order the base members.
    List<Map<OlapMember, Integer>> attributesPos = attributesBeforeBase.stream().map(attrListIdx -> {
      Map<OlapMember, Integer> members = new HashMap<>();
      List<OlapTuple> attrTupleList = iteratorList.get(attrListIdx).tupleList;
      for (int i = 0; i < attrTupleList.size(); i++) {
        members.put((OlapMember) attrTupleList.get(i), i);
      }
      return members;
    }).toList();

    List<OlapHierarchy> hierarchies = attributesBeforeBase.stream().map(idx -> iteratorList.get(idx).getOlapHierarchy()).toList();

    OlapMember[] baseExistingMembers = iteratorList.get(baseMemberListIdx).tupleList.toArray(new OlapMember[0]);

    // remove from the base the members whose attribute members are missing in one of the attribute lists
    ConcurrentHashMap.KeySetView<OlapMember, Boolean> noMatching = ConcurrentHashMap.<OlapMember>newKeySet();
    // Runs in parallel, so the concurrent set collects the base members that are missing any
    // attribute value.
    iteratorList.get(baseMemberListIdx).tupleList.parallelStream().forEach(baseTuple -> {
      for (int i = 0; i < attributesPos.size(); i++) {
        Map<OlapMember, Integer> fPos = attributesPos.get(i);
        OlapMember baseMember = (OlapMember) baseTuple;
        OlapMember attrMember = baseMember.getAttributeMember(hierarchies.get(i));
        if (!fPos.containsKey(attrMember)) {
          noMatching.add(baseMember);
          return;
        }
      }
    });

    if (!noMatching.isEmpty()) {
      baseExistingMembers = Arrays.stream(baseExistingMembers).filter(m -> !noMatching.contains(m)).toArray(OlapMember[]::new);
    }

    // If no base member survives, null is returned and the lists are left unchanged.
    if (baseExistingMembers.length == 0) {
      return null;
    }

    // sort the base members in the order of the attribute lists
    Arrays.parallelSort(baseExistingMembers, (o1, o2) -> {
      for (int i = 0; i < attributesPos.size(); i++) {
        Map<OlapMember, Integer> fPos = attributesPos.get(i);
        OlapMember attrMember1 = o1.getAttributeMember(hierarchies.get(i));
        OlapMember attrMember2 = o2.getAttributeMember(hierarchies.get(i));
        int posAttr1 = fPos.get(attrMember1);
        int posAttr2 = fPos.get(attrMember2);
        int comp = Integer.compare(posAttr1, posAttr2);
        if (comp != 0) {
          return comp;
        }
      }
      return 0;
    });

    // the first attribute list gets the sorted base members, the other lists a single all-member
    for (int i = 0; i < attributesBeforeBase.size(); i++) {
      int idx = attributesBeforeBase.get(i);
      if (i == 0) {
        List<OlapTuple> members = Arrays.stream(baseExistingMembers).collect(Collectors.toUnmodifiableList());
        iteratorList.set(idx, CjFastListBaseIterator.create(context, members, idx));
      }
      else {
        iteratorList.set(idx, CjFastListBaseIterator.create(context, Collections.singletonList(new OlapAll4FactMember(iteratorList.get(idx).getOlapLevel())), idx));

      }
    }
    iteratorList.set(baseMemberListIdx, CjFastListBaseIterator.create(context, Collections.singletonList(new OlapAll4FactMember(iteratorList.get(baseMemberListIdx).getOlapLevel())), baseMemberListIdx));

    int firstAttribute = attributesBeforeBase.getFirst();
    List<Integer> fattributesBeforeBase = attributesBeforeBase;
    return new ICjIteratorTupleCompleter() {
      @Override
      public boolean complete(OlapMember[] currCombination) {
        // The first attribute slot carries the base member: it is copied to the base slot, and
        // each attribute slot, the first included, is overwritten with that member's attribute
        // member. The result is always true.
        OlapMember baseMember = currCombination[firstAttribute];
        currCombination[baseMemberListIdx] = baseMember;
        for (int attributeIdx = 0; attributeIdx < fattributesBeforeBase.size(); attributeIdx++) {
          currCombination[fattributesBeforeBase.get(attributeIdx)] = baseMember.getAttributeMember(hierarchies.get(attributeIdx));
        }
        return true;
      }

      @Override
      public String log() {
        return "(" + fattributesBeforeBase.stream().map(Object::toString).collect(Collectors.joining(",")) + ") on base (" + baseMemberListIdx + ")";
      }
    };
  }

  /**
   * A list with exactly one tuple contributes the same member to every combination.
   */
  private static boolean canBeFilterOutOfCrossjoin(CjFastListBaseIterator iter) {
    return iter.getTuplesCount() == 1;
  }

  /**
   * Returns true when the result is empty. Each list holding one tuple, unless that tuple always
   * exists or is all-for-facts, narrows every other list that is not all-for-facts to the tuples
   * that exist with it.
   */
  private boolean applyAutoExistsForOneTupleList(ArrayList<CjFastListBaseIterator> iteratorList) {

    Set<Integer> intSet = new HashSet<>();

    for (int i = 0; i < iteratorList.size(); i++) {
      CjFastListBaseIterator iterI = iteratorList.get(i);
      OlapTuple iterISingleTuple = iterI.getOneTuple();

      if (iterI.getTuplesCount() != 1 || iterISingleTuple.existAllways() || iterISingleTuple.isAllForFacts()) {
        // not applicable
        continue;
      }

      for (int j = 0; j < iteratorList.size(); j++) {
        if (j == i) {
          continue;
        }
        CjFastListBaseIterator iterJ = iteratorList.get(j);

        if (iterJ.getOneTuple().isAllForFacts()) {
          continue;
        }

        CjFastTwoFilter autoExist = CjFastTwoAutoExistBuilder.create(context, iterI, iterJ);
        if (autoExist != null) {
          autoExist.performInit();
          if (autoExist.isBitmapBased()) {
            CjBitmapHelper.CjBitmap bitmap2 = autoExist.getBitmap(iterISingleTuple, 0);

            // No tuple of list j exists with the single tuple, so the whole crossjoin is empty.
            if (bitmap2 == null || bitmap2.isEmpty()) {
              return true; // empty
            }
            // Every tuple of list j matches, so there is nothing to narrow.
            if (bitmap2.cardinality() == iterJ.getTuplesCount()) {
              continue;
            }

            if (bitmap2.cardinality() == 1 && iterJ.getTuplesCount() != 1) {
              // Once list j is narrowed to one tuple, i is set to j; the inner skip test uses this
              // new value, and the outer loop resumes after it.
              i = j;
            }

            iterJ.resetInitialBitmap(bitmap2);
            intSet.add(j);
          }
          else {
            // Filters that are not bitmap-based are checked per tuple during iteration instead.
            iterJ.addOnTheFlyReducer((tuple2, index2) -> autoExist.isNoEmpty(iterISingleTuple, tuple2, 0, index2));
          }
        }
      }

    }

    if (!intSet.isEmpty() && context.hasNonEmpty()) {
    }

    return false;
  }

  /**
   * Returns true when no combination is non-empty. The context builds one bitmap per list from the
   * current tuple lists, and each bitmap is matched to its list by position.
   */
  private boolean setupNonEmpty(ArrayList<CjFastListBaseIterator> iteratorList) {
    if (context.hasNonEmpty()) {
      List<List<OlapTuple>> setAsList = iteratorList.stream().map(iter -> iter.tupleList).collect(Collectors.toList());

      // When an item limit is set, 1000 is passed to the context; otherwise -1.
      List<CjBitmapHelper.CjBitmap> bitmaps = context.fastcrossjoin_init(setAsList, tupleDimensionality, (this.itemLimit != -1 ? 1000 : -1));

      if (bitmaps.isEmpty()) {
        return true; // empty
      }

      for (int i = 0; i < iteratorList.size(); i++) {
        CjFastListBaseIterator cjFastListBaseIterator = iteratorList.get(i);
        cjFastListBaseIterator.setInitialBitmap();
        cjFastListBaseIterator.resetInitialBitmap(bitmaps.get(i));
      }
    }

    return false;
  }

  /**
   * Creates at most one reducer per pair with i < j, attached to the earlier list, so 4 lists get
   * at most 6. The cast relies on every list after the head being a CjFastListIterator.
   */
  private List<CjFastTwoReducer> addReducers(List<CjFastListBaseIterator> iteratorList) {

    List<CjFastTwoReducer> reducers = new ArrayList<>();

    for (int i = 0; i < iteratorList.size(); i++) {
      CjFastListBaseIterator iterI = iteratorList.get(i);

      for (int j = i + 1; j < iteratorList.size(); j++) {
        CjFastListIterator iterJ = (CjFastListIterator) iteratorList.get(j);

        long start = System.currentTimeMillis();
        CjFastTwoReducer reducer = CjFastTwoReducer.create(context, iterI, iterJ);
        if (reducer != null) {
          reducers.add(reducer);
          iterI.addReducer(reducer);
          LOGGER.debug("[fast-crossjoin] add reducer for (" + i + ", " + j + ") - " + reducer.logName() + " - " + CdTimeUtils.formatMillisEx(start));

        }
      }
    }

    return reducers;
  }

  @Override
  public List<List<OlapTuple>> asCrossjoinMaterializedTuples() {
    List<List<OlapTuple>> converted = new ArrayList<>();
    for (int ii = 0; ii < originalIterators.size(); ii++) {
      List<OlapTuple> tuples = new ArrayList<>();

      OlapIterator<? extends OlapTuple> axisTuples = originalIterators.get(ii);

      axisTuples.reset();
      OlapTuple tuple;
      while ((tuple = axisTuples.next()) != null) {
        tuples.add(tuple);
      }
      converted.add(tuples);
    }

    return converted;
  }

  @Override
  public void hackForNonEmptyX() {
    context.hackForNonEmptyX();
  }
}
