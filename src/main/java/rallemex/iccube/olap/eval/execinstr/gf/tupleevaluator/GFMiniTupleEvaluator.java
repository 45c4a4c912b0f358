/*
 * Evaluates cell values inside one calculated-member evaluation scope, one iterated tuple at a
 * time. Calls must follow a set order: onRootCalcMemberEvalStarted pushes this evaluator onto the
 * context and builds the initial context, onIteratedTupleEvaluation sets the current iterated
 * tuple and clears the local cache, and onRootCalcMemberEvalCompleted pops the evaluator again.
 * For each getValue call, the requested tuple is completed against the top frame of a local frame
 * stack, and the highest-priority calculated member among the candidates is chosen. The result
 * then comes from facts, or from evaluating that member with a new frame pushed. Tuples inside the
 * iterated tuple's dimensionality are handed to the wrapped evaluator `other`.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.cache.GFCacheUtils;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFMiniTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCalcMemberEvalNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class GFMiniTupleEvaluator extends GFAbstractTupleEvaluator<GFTupleEvaluator> {

  /**
   * Shared counter that gives each instance its own debug__ number, which toString returns and
   * each frame built here receives.
   */
  public final static AtomicInteger NEXT_ID = new AtomicInteger(0);
  
  private final int debug__ = NEXT_ID.incrementAndGet();

  @Nullable private final GFNode owner;
  
  /**
   * Resolved from `other` at construction and null when there is none; its stack depth is captured
   * once so miniTupleStackSizeR can add it without recursing into it.
   */
  @Nullable private final GFMiniTupleEvaluator parentMiniTupleEvaluator;
  private final int parentMiniTupleEvaluatorStackSize;
  
  /**
   * Built when the root evaluation starts. Its calc members and their origins are the last
   * candidates in miniCompleteCalcMember, and its eval tuple goes into statement-cache keys and
   * consistency messages.
   */
  private GFMiniTupleEvaluatorInitialContext contextI;
  @Nullable private OlapTuple iTuple;
  /**
   * Calc members of iTuple in member order, or null when it has none, so miniCompleteCalcMember
   * skips that loop.
   */
  @Nullable private OlapCalculatedMember[] iTupleCalcMembers;
  
  /**
   * Scratch state for one miniComplete call: reset at its start, updated by resolveCalcMember,
   * then copied into the returned frame.
   */
  private OlapMemberOrigin mcHighestCalcMemberOrigin; // mini complete

  private OlapCalculatedMember mcHighestCalcMember; // mini complete
  
  private GFMiniTupleEvaluator miniTupleEvaluatorI; // returned by push, passed back on pop
  
  private final GFMiniTupleEvaluatorCache cachedTupleValues = new GFMiniTupleEvaluatorCache();
  
  /**
   * Each calc evaluation pushes its frame here, and the top frame is what a nested getValue
   * completes against.
   */
  private final OlapStack<GFMiniTupleEvaluationFrame> miniTupleEvaluationFrames = new OlapStack<>();
  
  public GFMiniTupleEvaluator(@Nullable GFNode owner, GFTupleEvaluator other) {
    super(other);
    this.owner = owner;
    this.parentMiniTupleEvaluator = other.resolveMiniTupleEvaluator();
    if(parentMiniTupleEvaluator != null) {
      parentMiniTupleEvaluatorStackSize = parentMiniTupleEvaluator.miniTupleStackSizeR();
    } else {
      parentMiniTupleEvaluatorStackSize = 0;
    }
  }

  @Override
  public boolean isAcceptingParallelLambdaProcessing() {
    // The evaluator keeps a frame stack, scratch fields and a HashMap cache, all mutated with no
    // synchronization.
    return false;
  }
  
  @Override
  protected GFMiniTupleEvaluator resolveMiniTupleEvaluator() {
    return this;
  }
  
  @SuppressWarnings("resource")
  public void onRootCalcMemberEvalStarted(GFContext context) {
    // The push returns the evaluator that was current before this one; it is kept for the matching
    // pop and for the recursive stack-size and cycle walks.
    miniTupleEvaluatorI = context.pushMiniTupleEvaluator(this);
    
    GFEvalTuple evalTupleI = context.setupEvalTuple(false, false, OlapBlankTuple.INSTANCE);
    contextI = new GFMiniTupleEvaluatorInitialContext(evalTupleI);
  }
  
  public void onIteratedTupleEvaluation(GFContext context, OlapTuple iTuple) {
    // Cached values are keyed by mini tuple only, but completion also uses the iterated tuple's
    // calc members, so cached values must not carry over to the next iterated tuple.
    cachedTupleValues.clear();
    
    // Two passes: the first counts, the second fills an array of exact size. Example: iTuple (Jan,
    // cmA, Sales, cmB) gives a count of 2 and the array [cmA, cmB].
    int cmCount = 0;
    int iTupleSize = iTuple.getMemberCount();
    for(int ii = 0; ii < iTupleSize; ii++) {
      OlapMember member = iTuple.getMember(ii);
      if(member.isCalculated()) {
        cmCount++;
      }
    }
    
    if(cmCount > 0) {
      iTupleCalcMembers = new OlapCalculatedMember[cmCount];
      
      cmCount = 0;
      for(int ii = 0; ii < iTupleSize; ii++) {
        OlapMember member = iTuple.getMember(ii);
        if(member.isCalculated()) {
          iTupleCalcMembers[cmCount] = (OlapCalculatedMember)member;
          cmCount++;
        }
      }
      
    } else {
      iTupleCalcMembers = null;
    }
    
    this.iTuple = iTuple;
  }
  
  public void onRootCalcMemberEvalCompleted(GFContext context) {
    context.popMiniTupleEvaluator(miniTupleEvaluatorI);
  }

  @Override
  public OlapScalarEntity getValue(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation) {
    // A KO tuple short-circuits to empty, with no completion and no caching.
    if (tuple.isKO()) {
      return OlapEmptyEntity.INSTANCE;
    }
    
    GFMiniTupleEvaluationFrame miniTupleF = miniComplete(context, tuple, noEmptyEvaluation);
    // No calculated member was found among the candidates, so the completed mini tuple is read
    // from facts.
    if(!miniTupleF.isCalcMember()) {
      OlapScalarEntity value = getFactsValue(context, miniTupleF);
      return value;
    }
    
    OlapScalarEntity value = getCalcValue(context, miniTupleF);
    return value;
  }
  
  private OlapScalarEntity getFactsValue(GFContext context, GFMiniTupleEvaluationFrame miniTupleF) {
    boolean noEmptyEvaluation = miniTupleF.noEmptyEvaluation();
    OlapTuple miniTuple = miniTupleF.miniTuple();
    
    OlapScalarEntity value = getFactsValue(context, miniTuple, noEmptyEvaluation);
    return value;
  }
  
  private OlapScalarEntity getCalcValue(GFContext context, GFMiniTupleEvaluationFrame miniTupleF) {
    OlapTuple miniTuple = miniTupleF.miniTuple();
    // Goes through getCalcValue so a mini tuple inside the iterated tuple's dimensionality reaches
    // the parent first; the supplier holds the local path that runs otherwise.
    OlapScalarEntity value = getCalcValue(context, miniTuple, () -> getCalcValue_(context, miniTupleF));
    return value;
  }
  
  @Override
  public OlapScalarEntity getCalcValue(GFContext context, OlapTuple miniTuple, Supplier<OlapScalarEntity> supplier) {
    if(isForParent(miniTuple)) {
      OlapScalarEntity value = other.getCalcValueFromParent(context, miniTuple, supplier);
      return value;
    }
    
    OlapScalarEntity value = supplier.get();
    return value;
  }

  private OlapScalarEntity getCalcValue_(GFContext context, GFMiniTupleEvaluationFrame miniTupleF) {
    // After the lookups, computed tells whether computeCalcValue actually ran in this call; a
    // local hit or a statement-cache hit leaves it false.
    miniTupleF.computed = false;
    
    OlapTuple miniTuple = miniTupleF.miniTuple();

    OlapScalarEntity value = cachedTupleValues.getCalcValue(miniTuple);
    if (value == null) {
      
      // The statement cache is used only when cells exists, the frame has a calc member and cells
      // reports a global cache for it. Its key also covers contextI and iTuple.
      if(isWithGlobalCache(context, miniTupleF)) {
        value = getCalcValueFromStatementCache(context, miniTupleF, () -> computeCalcValue(context, miniTupleF));
      } else {
        value = computeCalcValue(context, miniTupleF);
      }
      
      // Stored locally whether the value was computed or came from the statement cache; the store
      // is skipped once the cache is full.
      cachedTupleValues.putCalcValue(miniTuple, value);
    }

    // Re-evaluates only when this call computed the value. Stats are frozen so the second
    // evaluation is not counted, and the finally block unfreezes them even if the assertion
    // throws.
    if (miniTupleF.computed && GFCacheUtils.ASSERT_CONSISTENCY) {
      context.freezeStats();
      try {
        
        OlapScalarEntity computedValue = computeCalcValue(context, miniTupleF);
        
        GFCacheUtils.assertCachedValue(miniTupleF + " [iT] " + iTuple + " [iC] " + contextI.getEvalTuple(), value, computedValue);
      } finally {
        context.unfreezeStats();
      }
    }

    return value;
  }
  
  private boolean isWithGlobalCache(GFContext context, GFMiniTupleEvaluationFrame miniTupleF) {
    OlapCalculatedMember calcMember = miniTupleF.calcMember();
    if(cells != null && calcMember != null) {
      boolean withGlobalCache = cells.isWithGlobalCache(context, calcMember);
      return withGlobalCache;
    }
    return false;
  }
  
  private OlapScalarEntity getCalcValueFromStatementCache(GFContext context, GFMiniTupleEvaluationFrame miniTupleF, Supplier<OlapScalarEntity> supplier) {
    GFCalcTupleCacheKey cacheKey = miniTupleF.createCalcTupleCacheKey(context, contextI, iTuple);
    OlapScalarEntity value = computeCalcTupleFromStatementCache(context, cacheKey, supplier);
    return value;
  }
  
  private OlapScalarEntity computeCalcValue(GFContext context, GFMiniTupleEvaluationFrame miniTupleF) {
    miniTupleF.computed = true;
    
    // The frame is pushed before evaluation so nested getValue calls complete against it and the
    // cycle check in pushMiniTupleFrame sees its calc member.
    pushMiniTupleFrame(context, miniTupleF);
    OlapScalarEntity res = GFCalcMemberEvalNode.evaluate(context, this, miniTupleF);
    popMiniTupleFrame();

    return res;
  }
  
  @Override
  public OlapScalarEntity getFactsValue(GFContext context, OlapTuple miniTuple, boolean noEmptyEvaluation) {
    // Parent delegation comes before the local cache, so values for tuples inside the iterated
    // tuple are never stored here.
    if(isForParent(miniTuple)) {
      OlapScalarEntity value = other.getFactsValueFromParent(context, miniTuple, noEmptyEvaluation);
      return value;
    }
    
    // The noEmptyEvaluation flag selects a separate map, so the same tuple can hold different
    // values under each mode.
    OlapScalarEntity value = cachedTupleValues.getFactsValue(noEmptyEvaluation, miniTuple);
    if (value == null) {
      value = other.getFactsValue(context, miniTuple, noEmptyEvaluation);
          
      cachedTupleValues.putFactsValue(noEmptyEvaluation, miniTuple, value);
      
    } else {
      // On a hit, and only with the flag set, the value is fetched again from `other` and
      // compared.
      if (GFCacheUtils.ASSERT_CONSISTENCY) {
        context.freezeStats();
        try {
          
          OlapScalarEntity computedValue = other.getFactsValue(context, miniTuple, noEmptyEvaluation);
          
          GFCacheUtils.assertCachedValue(miniTuple + " [iT] " + iTuple + " [iC] " + contextI.getEvalTuple(), value, computedValue);
        } finally {
          context.unfreezeStats();
        }
      }
    }

    return value;
  }
  
  /**
   * True when the mini-tuple lies within the dimensionality of the iterated tuple.
   */
  private boolean isForParent(OlapTuple miniTuple) {
    return iTuple != null && iTuple.isInTupleDim(miniTuple);
  }

  private GFMiniTupleEvaluationFrame miniComplete(GFContext context, OlapTuple rawTuple, boolean noEmptyEvaluation) {
    // Clears the previous call's choice so candidates from that call cannot leak into this frame.
    mcHighestCalcMember = null;
    mcHighestCalcMemberOrigin = null;
    
    // miniTupleStack
    GFMiniTupleEvaluationFrame miniTupleF = peekMiniTupleFrame();
    
    OlapTuple miniTuple = miniTupleF != null ? miniTupleF.miniTuple() : null;
    
    OlapTupleDimensionality miniTupleD = miniTuple != null ? miniTuple.getTupleDimensionality() : null;
    // With no frame on the stack, or when isIn holds between the frame's and the raw tuple's
    // dimensionality, the raw tuple is used alone.
    if(miniTupleD == null || miniTupleD.isIn(rawTuple.getTupleDimensionality())) {
      GFMiniTupleEvaluationFrame frame = miniCompleteWithoutCurrentMiniTuple(context, rawTuple, noEmptyEvaluation);
      return frame;
    }
    
    GFMiniTupleEvaluationFrame frame = miniCompleteWithCurrentMiniTuple(context, rawTuple, noEmptyEvaluation, miniTupleF, miniTuple, miniTupleD);
    return frame;
  }

  private GFMiniTupleEvaluationFrame miniCompleteWithoutCurrentMiniTuple(GFContext context, OlapTuple rawTuple, boolean noEmptyEvaluation) {
    OlapTupleDimensionality rawTupleD = rawTuple.getTupleDimensionality();
    
    // Members of the raw tuple are tagged CALC_MEMBER when the context is already in a calc member
    // evaluation, otherwise OTHER.
    OlapMemberOrigin rawTupleOrigin = rawTupleOrigin(context);
    
    List<OlapMemberOrigin> memberOrigins = new ArrayList<>();
    
    // rawTuple
    int rawTupleS = rawTuple.getMemberCount();
    for(int ii = 0; ii < rawTupleS; ii++) {
      memberOrigins.add(rawTupleOrigin);
      
      OlapMember member = rawTuple.getMember(ii);
      if(member.isCalculated()) {
        resolveCalcMember(context, (OlapCalculatedMember)member, rawTupleOrigin);
      }
    }
    
    // calc member
    miniCompleteCalcMember(context, rawTupleD, null);

    return new GFMiniTupleEvaluationFrame(debug__, noEmptyEvaluation, memberOrigins, rawTuple, mcHighestCalcMemberOrigin, mcHighestCalcMember); 
  }

  private GFMiniTupleEvaluationFrame miniCompleteWithCurrentMiniTuple(GFContext context, OlapTuple rawTuple, boolean noEmptyEvaluation, GFMiniTupleEvaluationFrame miniTupleF, OlapTuple miniTuple, OlapTupleDimensionality miniTupleD) {
    OlapTupleDimensionality rawTupleD = rawTuple.getTupleDimensionality();
    
    OlapMemberOrigin rawTupleOrigin = rawTupleOrigin(context);
    
    List<OlapMemberOrigin> memberOrigins = new ArrayList<>();
    List<OlapMember> members = new ArrayList<>();
    
    // rawTuple
    int rawTupleS = rawTuple.getMemberCount();
    // Raw members come first, so the raw tuple's member wins on any hierarchy it shares with the
    // frame.
    for(int ii = 0; ii < rawTupleS; ii++) {
      memberOrigins.add(rawTupleOrigin);

      OlapMember member = rawTuple.getMember(ii);
      members.add(member);
      
      if(member.isCalculated()) {
        resolveCalcMember(context, (OlapCalculatedMember)member, rawTupleOrigin);
      }
    }
    
    // miniTuple
    int miniTupleS = miniTupleF.getMemberCount_();
    // Frame members fill only hierarchies the raw tuple lacks and keep their recorded origin.
    // Example: frame (2020, cmP) and raw (Sales) give the completed tuple (Sales, 2020, cmP), with
    // origins [raw origin, origin of 2020, origin of cmP].
    for(int ii = 0; ii < miniTupleS; ii++) {
      OlapMember member = miniTupleF.getMember_(ii);

      OlapHierarchy hierarchy = member.getHierarchy();
      if(!rawTupleD.isIn(hierarchy)) {
        OlapMemberOrigin origin =  miniTupleF.getMemberOrigin_(ii);
        memberOrigins.add(origin);
        members.add(member);
        
        if(member.isCalculated()) {
          resolveCalcMember(context, (OlapCalculatedMember)member, origin);
        }
      }
    }
    
    // calc member
    miniCompleteCalcMember(context, rawTupleD, miniTupleD);

    OlapTuple miniTupleC;
    // The blank tuple is used when no member was collected; a KO result from the factory is
    // treated as an internal error.
    if(members.isEmpty()) {
      miniTupleC = OlapBlankTuple.INSTANCE;
    } else {
      miniTupleC = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, members);
      if(miniTupleC.isKO()) {
        throw new RuntimeException("internal error: invalid completed tuple >> " + rawTuple);
      }
    }

    return new GFMiniTupleEvaluationFrame(debug__, noEmptyEvaluation, memberOrigins, miniTupleC, mcHighestCalcMemberOrigin, mcHighestCalcMember);
  }

  private static OlapMemberOrigin rawTupleOrigin(GFContext context) {
    boolean inCalcMemberEvaluation = context.isInCalcMemberEvaluation();
    OlapMemberOrigin origin = inCalcMemberEvaluation ? OlapMemberOrigin.CALC_MEMBER : OlapMemberOrigin.OTHER;
    return origin;
  }

  private void miniCompleteCalcMember(GFContext context, OlapTupleDimensionality rawTupleD, @Nullable OlapTupleDimensionality miniTupleD) {
    // An iTuple calc member is a candidate only where neither the raw tuple nor the frame already
    // fixes its hierarchy.
    if(iTupleCalcMembers != null) {
      for(int ii = 0; ii < iTupleCalcMembers.length; ii++) {
        OlapCalculatedMember member = iTupleCalcMembers[ii];
        
        OlapHierarchy hierarchy = member.getHierarchy();
        
        if(!rawTupleD.isIn(hierarchy) && (miniTupleD == null || !miniTupleD.isIn(hierarchy))) {
          resolveCalcMember(context, member, OlapMemberOrigin.I_TUPLE);
        }
      }
    }
    
    OlapTupleDimensionality iTupleD = this.iTuple != null ? this.iTuple.getTupleDimensionality() : null;

    // Calc members from contextI are also dropped when the iterated tuple covers their hierarchy.
    int calcMemberCount = contextI.getCalcMemberCount();
    for(int ii = 0; ii < calcMemberCount; ii++) {
      OlapCalculatedMember member = contextI.getCalcMember(ii);
      
      OlapHierarchy hierarchy = member.getHierarchy();
      
      if(!rawTupleD.isIn(hierarchy) && (miniTupleD == null || !miniTupleD.isIn(hierarchy)) && (iTupleD == null || !iTupleD.isIn(hierarchy))) {
        resolveCalcMember(context, member, contextI.getCalcMemberOrigin(ii));
      }
    }
  }
  
  /**
   * Keeps the highest-priority member seen so far. The origin changes only when the winner equals
   * the newly offered member. Example: with cmA held, a higher-priority cmB takes over along with
   * its origin, while a lower one leaves cmA and its origin unchanged.
   */
  private void resolveCalcMember(GFContext context, OlapCalculatedMember member, OlapMemberOrigin memberOrigin) {
    if(mcHighestCalcMember != null) {
      mcHighestCalcMember = OlapCalculatedMember.highestPriorityMember(context.getEvalContext(), mcHighestCalcMember, member);
      if(OlapMember.equal(mcHighestCalcMember, member)) {
        mcHighestCalcMemberOrigin = memberOrigin;
      }
    } else {
      mcHighestCalcMember = member;
      mcHighestCalcMemberOrigin = memberOrigin;
    }
  }
  
  public boolean processMiniTupleEvaluationFrames(OlapStack.Processor<GFMiniTupleEvaluationFrame> processor) {
    return miniTupleEvaluationFrames.process(processor);
  }

  public void pushMiniTupleFrame(GFContext context, GFMiniTupleEvaluationFrame frame) {
    OlapTuple miniTuple = frame.miniTuple();
    // An invalid mini tuple is rejected before the push, so the stack never holds one.
    if(miniTuple.isInvalid()) {
      throw new RuntimeException("internal error: inconsistent tuple evaluation (invalid mini-tuple)");
    }
    
    miniTupleEvaluationFrames.push(frame);
    
    // The cycle check runs only for frames that carry a calc member.
    OlapCalculatedMember calcMember = frame.calcMember();
    if(calcMember != null) {
      context.assertNoCalcMemberCycleX(calcMember);
    }
  }

  public void popMiniTupleFrame() {
    miniTupleEvaluationFrames.pop();
  }

  @Nullable
  public GFMiniTupleEvaluationFrame peekMiniTupleFrame() {
    if (miniTupleEvaluationFrames.isEmpty()) {
      return null;
    }
    
    return miniTupleEvaluationFrames.peek();
  }

  @Nullable
  public OlapTuple peekMiniTuple() {
    GFMiniTupleEvaluationFrame frame = peekMiniTupleFrame();
    OlapTuple tuple = frame != null ? frame.miniTuple() : null;
    return tuple;
  }

  /**
   * Counts frames down the chain of evaluators pushed before this one. When the previous evaluator
   * is the parent, its depth captured at construction is used. Example: 2 local frames plus a
   * captured parent depth of 3 gives 5.
   */
  public int miniTupleStackSizeR() {
    int size = miniTupleEvaluationFrames.size();
    if(parentMiniTupleEvaluator == miniTupleEvaluatorI) {
      return size + parentMiniTupleEvaluatorStackSize;
    }
    if(miniTupleEvaluatorI != null) {
      return size + miniTupleEvaluatorI.miniTupleStackSizeR();
    }
    return size;
  }
  
  /**
   * Appends each frame's calc member in processing order. At the first member already in the list,
   * it appends that member again and stops, so [cmA, cmB] followed by cmA ends as [cmA, cmB, cmA].
   * Otherwise it continues into the previous evaluator.
   */
  public void computeCalcMemberCycleR(List<OlapCalculatedMember> cycle) {
    CdMutableBoolean hasCycle = new CdMutableBoolean();
    miniTupleEvaluationFrames.process(frame -> {
      OlapCalculatedMember calcMember = frame.calcMember();
      if(calcMember != null) {
        if(cycle.contains(calcMember)) {
          cycle.add(calcMember);
          hasCycle.value = true;
          return false;
        } else {
          cycle.add(calcMember);
        }
      }
      return true;
    });
    
    if(hasCycle.value) {
      return;
    }
    
    if(miniTupleEvaluatorI != null) {
      miniTupleEvaluatorI.computeCalcMemberCycleR(cycle);
    }
  }
  
  @Nullable
  public GFMiniTupleEvaluationFrame mark() {
    return miniTupleEvaluationFrames.mark();
  }
  
  public void resetToMark(@Nullable GFMiniTupleEvaluationFrame mark) {
    miniTupleEvaluationFrames.resetToMark(mark);
  }
  
  public boolean isInCalcMemberEvaluation() {
    // Looks only at this evaluator's own frames; previous evaluators in the chain are not
    // consulted.
    boolean inCalcMember = miniTupleEvaluationFrames.processB(frame -> frame.calcMember() != null);
    return inCalcMember;
  }

  @Override
  public String toString() {
    return "" + debug__;
  }
}
