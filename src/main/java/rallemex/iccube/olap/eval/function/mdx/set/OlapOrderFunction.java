/*
 * Implements the MDX Order set function. The prepared instruction gets a factory for Callback,
 * which receives each tuple of the set with its evaluated numeric expression and adds it to a
 * sorted collection; onDone returns that collection as a set. init reads the ordering option (ASC
 * by default) and the exclude-empty flag, and picks PARALLEL mode for BASC/BDESC and SEQUENTIAL
 * for ASC/DESC. onBeforeSetBatchEvaluation then builds the comparator and collection once, wrapped
 * for multi-threaded use if initX was called. BASC/BDESC order by value alone, while ASC/DESC use
 * AscDescComparator, which keeps children under their ancestors and orders siblings by value.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.IOlapSortedVTuples;
import rallemex.iccube.collection.OlapSortedVTuplesMT;
import rallemex.iccube.collection.OlapUnboundedSortedVTuples;
import rallemex.iccube.collection.OlapVTuple;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleHierarchizer;
import rallemex.iccube.olap.eval.execinstr.OlapOrderApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOrderApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapOrderFunction extends OlapNonScalarEntityFunction {
  public static final String NAME = "Order";

  /**
   * Takes two to four arguments: position 1 is the expression evaluated for each tuple, and
   * positions 2 and 3 are options such as the ordering keyword.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4) {
    @Override
    public boolean isLambda(int pos) {
      return pos == 1;
    }

    @Override
    public boolean isOption(int pos) {
      return pos == 2 || pos == 3;
    }
  };


  public OlapOrderFunction() {
    super(NAME, ARGS);
  }

  /**
   * Every variant uses the schema's localized string comparator for string values. BASC/BDESC
   * compare the tuple values directly, while ASC/DESC wrap the raw value comparator so it only
   * decides between siblings or between ancestors at a shared level. init limits the option to
   * these four, so the throw is reached only for another option.
   */
  private Comparator<OlapVTuple<OlapScalarEntity>> createSortedTuplesComparator(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator,GFMiniTupleEvaluator miniTupleEvaluator, OlapOption option) {
    Comparator<String> stringComparator = context.getSchema().getLocalizedStringComparator();
    if (OlapOption.BASC == option) {
      return OlapVTuple.ASC_COMPARATOR(stringComparator);
    }
    if (OlapOption.BDESC == option) {
      return OlapVTuple.DESC_COMPARATOR(stringComparator);
    }
    if (OlapOption.ASC == option) {
      return new AscDescComparator(context, lambdaTupleEvaluator, miniTupleEvaluator, OlapVTuple.RAW_ASC_COMPARATOR(stringComparator));
    }
    if (OlapOption.DESC == option) {
      return new AscDescComparator(context,lambdaTupleEvaluator, miniTupleEvaluator, OlapVTuple.RAW_DESC_COMPARATOR(stringComparator));
    }
    throw new CdProgrammingException("unexpected option : " + option);
  }

  @Override
  protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
    // Each call of the factory builds a new Callback with its own option, flag and sorted
    // collection.
    return new OlapOrderApplyLambdaPreparedInstr(callInstr, args, this, pArgs, (functionCallInstr,functionCallArgInstrs, function, internalTupleListCount,limit) -> new Callback(functionCallInstr, functionCallArgInstrs,function, internalTupleListCount,limit));
  }

  /**
   * Hierarchical comparator for ASC/DESC that evaluates ancestor tuples on demand and memoizes
   * their values in a map shared by every compare call on this instance.
   */
  private static class AscDescComparator implements Comparator<OlapVTuple<OlapScalarEntity>> {


    private final GFContext context;
    private final GFLambdaTupleEvaluator lambdaTupleEvaluator;
    private final GFMiniTupleEvaluator miniTupleEvaluator;
    private final Comparator<OlapVTuple<OlapScalarEntity>> siblingsComparator;
    private final Map<OlapTuple, OlapScalarEntity> cache = new HashMap<>();
    private int cacheHit = 0;
    private int cacheMissed = 0;

    AscDescComparator(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator, Comparator<OlapVTuple<OlapScalarEntity>> siblingsComparator) {
      this.context = context;
      this.lambdaTupleEvaluator = lambdaTupleEvaluator;
      this.miniTupleEvaluator = miniTupleEvaluator;
      this.siblingsComparator = siblingsComparator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(OlapVTuple t1, OlapVTuple t2) {
      // The member count of t1 is used to walk both tuples.
      int size = t1.getMemberCount();
      // All members except the last are compared in hierarchy order, so values only reorder tuples
      // that share the same leading members.
      for (int idx = 0; idx < size - 1; idx++) {
        OlapMember m1 = t1.getMember(idx);
        OlapMember m2 = t2.getMember(idx);
        int comp = OlapTupleHierarchizer.compareMembers(context, m1, m2);
        if (comp != 0)
          return comp;
      }
      OlapMember m1 = t1.getMember(size - 1);
      OlapMember m2 = t2.getMember(size - 1);
      // For siblings, a value tie falls through to the ancestor and natural checks, so equal
      // values still get a definite order.
      if (OlapMember.equal(m1.getParent(), m2.getParent())) {
        int comp = siblingsComparator.compare(t1, t2);
        if (comp != 0)
          return comp;
      }
      // If the branching member is one of the two members, the other descends from it. A null
      // result means there is no common ancestor, so the hierarchy's first level is used.
      OlapMember rootBranching = m1.getBranchingMember(m2);
      if (OlapMember.equal(rootBranching, m1) || OlapMember.equal(rootBranching, m2))
        // one member is an ancestor of the other
        return OlapTupleHierarchizer.compareMembers(context, m1, m2);

      OlapLevel sortingLevel;
      if (rootBranching != null) {
        // The level just below the branching member is where the two ancestries are distinct
        // siblings. If that level is absent or not authorized, sortingLevel stays null and the
        // value step is skipped.
        OlapLevel nextLevel = rootBranching.getLevel().getNextLevel();
        if (nextLevel != null) {
          IOlapHierarchyPermission permissions = context.getHierarchyPermissionsWithoutPerspective(rootBranching.getHierarchy());
          if (!permissions.isLevelAuthorized(nextLevel))
            nextLevel = null;
        }
        sortingLevel = nextLevel;
      } else
        sortingLevel = m1.getHierarchy().getFirstLevel();
      if (sortingLevel != null) {
        // Example: for A.X.a against A.Y.b, the branching member is A and the sorting level is
        // that of X and Y. The values of A.X and A.Y then decide the order, so a stays grouped
        // with X's other children.
        OlapVTuple root1 = replaceLastMember(t1, m1, sortingLevel);
        OlapVTuple root2 = replaceLastMember(t2, m2, sortingLevel);
        int comp = siblingsComparator.compare(root1, root2);
        if (comp != 0)
          return comp;
      }
      // Last resort is the natural hierarchical order of the full tuples.
      return naturalCompare(t1, t2);
    }

    private int naturalCompare(OlapVTuple t1, OlapVTuple t2) {
      return OlapTupleHierarchizer.compareTuples(t1.tuple, t2.tuple);
    }

    /**
     * Builds a tuple whose last member is replaced by its ancestor at lookupLevel and attaches
     * that tuple's computed value, keeping the original position. A one-member tuple already at
     * lookupLevel is returned unchanged, with its existing value.
     */
    public OlapVTuple<OlapScalarEntity> replaceLastMember(OlapVTuple<OlapScalarEntity> vTuple, OlapMember member, OlapLevel lookupLevel) {
      int tupleSize = vTuple.tuple.getMemberCount();
      OlapTuple newTuple;
      if (tupleSize == 1) {
        if (lookupLevel == member.getLevel())
          return vTuple;
        newTuple = member.getAncestor(lookupLevel);
      } else
        newTuple = vTuple.tuple.replace(tupleSize - 1, member.getAncestor(lookupLevel));
      OlapScalarEntity newValue = getValue(newTuple);
      return new OlapVTuple<>(newTuple, newValue, vTuple.getPos());
    }

    /**
     * Evaluates the expression for the tuple with an empty set and ordinal -1, then caches the
     * result by tuple.
     */
    private OlapScalarEntity getValue(OlapTuple newTuple) {
      OlapScalarEntity value = cache.get(newTuple);
      if (value == null) {
        value = lambdaTupleEvaluator.evaluateAsScalar(context, miniTupleEvaluator, OlapSetFactory.empty(), newTuple, -1);
        cache.put(newTuple, value);
        cacheMissed++;
      } else
        cacheHit++;
      return value;
    }
  }

  /**
   * Its fields are volatile because in parallel mode the hooks may be called from several threads.
   */
  class Callback extends GFApplyLambdaCallback<GFOrderApplyLambdaNode> {
    /**
     * Guards the one-time creation of stuples in the double-checked block below.
     */
    private final Object LOCK = new Object();
    @Nullable
    private volatile OlapLambdaCallbackMode processingMode;
    private volatile boolean parallelMode=false;
    private volatile IOlapSortedVTuples stuples;
    private volatile OlapOption option;
    private volatile boolean excludeEmpty;

    Callback(OlapFunctionCallInstr functionCallInstr,OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount,int limit) {
      super(functionCallInstr, functionCallArgInstrs,function, "numeric_expression");
    }

    @Override
    public OlapLambdaCallbackMode processingMode() {
      // Before init has set a mode, the callback reports SEQUENTIAL.
      if (processingMode != null)
        return processingMode;
      return OlapLambdaCallbackMode.SEQUENTIAL;
    }

    @Override
    public void init(GFContext context, OlapTupleSet set, GFOrderApplyLambdaNode lambdaArg, GFFunctionArgs args) {
      // Paired with validateCurrentIteratedTupleUsage in onFinally.
      context.invalidateCurrentIteratedTupleUsage();
      // Only the four sort options are accepted, and a missing option falls back to ASC.
      OlapOption option = lambdaArg.getEvaluatedOption(context, args, OlapOption.BASC, OlapOption.BDESC,OlapOption.ASC, OlapOption.DESC);
      if (option == null)
        option = OlapOption.ASC;
      this.excludeEmpty = lambdaArg.excludeEmpty(context, args);
      this.option = option;
      if (this.option == OlapOption.BDESC || this.option == OlapOption.BASC)
        processingMode = OlapLambdaCallbackMode.PARALLEL;
      else
        processingMode = OlapLambdaCallbackMode.SEQUENTIAL;
    }

    @Override
    public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFOrderApplyLambdaNode lambdaArg, GFFunctionArgs args) {
      // Only sets a flag. It takes effect only if called before the first
      // onBeforeSetBatchEvaluation, which wraps the collection in OlapSortedVTuplesMT.
      this.parallelMode=true;
    }

    @Override
    public void onBeforeSetBatchEvaluation(GFContext context,GFLambdaTupleEvaluator lambdaTupleEvaluator,GFMiniTupleEvaluator miniTupleEvaluator) {
      // The collection is built once and reused across batches. init must run first, because a
      // null option makes createSortedTuplesComparator throw.
      if (stuples == null) {
        synchronized (LOCK) {
          if (stuples == null) {
            Comparator<OlapVTuple<OlapScalarEntity>> comparator = createSortedTuplesComparator(context, lambdaTupleEvaluator,miniTupleEvaluator, option);
            stuples = new OlapUnboundedSortedVTuples(context.getErrorLocation(), OlapOrderFunction.this.getName(), context.getInternalTupleListCount(), comparator, excludeEmpty);
            if (parallelMode)
              stuples = new OlapSortedVTuplesMT<>(stuples);
          }
        }
      }
    }

    @Override
    public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
      // Empty values are handed to the collection, which was created with the excludeEmpty flag.
      stuples.addEmpty(iTuple, iTupleOrdinal);
    }

    @Override
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
      stuples.add(iTuple,value,iTupleOrdinal);
    }

    @Override
    public OlapEntity onDone(GFContext context) {
      // If no batch ever ran, for example on an empty input set, stuples was never created and the
      // result is the empty set.
      if (stuples == null)
        return OlapSetFactory.empty();
      return stuples.asSet();
    }

    @Override
    public void onFinally(GFContext context) {
      // Re-enables the current-iterated-tuple check that init invalidated.
      context.validateCurrentIteratedTupleUsage();
    }
  }
}
