/*
 * Holds the evaluated slicer axis of an MDX statement as a list of tuples and exposes its current
 * members, measure, dimensionality and a filter built over it. The static create method turns any
 * tuple set into a list, returns null when the list is empty, and picks a one-tuple or a
 * multi-tuple subclass. Those subclasses decide how members, measures, consistency checks and
 * member iteration behave. The dimensionality and the default member and measure lookups are taken
 * from the first tuple only.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSetHelper;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResSlicer {
  public static final String XMLA_NAME = "SlicerAxis";

  private final OlapEvaluationContext context;

  private final OlapSlicerInstr slicerInstr;

  private final List<OlapTuple> tupleList;

  /**
   * Taken from the first tuple only; other tuples are not compared against it.
   */
  private final OlapTupleDimensionality slicerDimensionality;

  private final boolean isMembersCrossjoin;

  /**
   * Shared with subclasses, which test hierarchy membership against it.
   */
  protected final OlapTuple firstTuple;

  private final OlapSlicerFilter slicerDimensionFilter;

  /**
   * @param context          the evaluation context.
   * @param slicerInstr      the slicer instruction that was evaluated.
   * @param tupleList        the tuples of the slicer axis; must not be empty.
   * @param membersCrossjoin whether the tuples are known to be a crossjoin of members.
   */
  protected OlapResSlicer(OlapEvaluationContext context
                        , OlapSlicerInstr slicerInstr
                        , List<OlapTuple> tupleList
                        , boolean membersCrossjoin) {
    this.context = context;
    this.slicerInstr = slicerInstr;
    this.tupleList = tupleList;
    // An empty list fails here; create never passes one because it returns null first.
    this.firstTuple = tupleList.get(0);
    this.slicerDimensionality = firstTuple.getTupleDimensionality();

    // A caller's true flag is kept as it is; otherwise the list itself is tested, so the flag can
    // only be widened to true, never cleared.
    this.isMembersCrossjoin = membersCrossjoin || OlapTupleSetHelper.isCrossjoin(tupleList);

    OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
    OlapTupleDimensionalityCache cache = sContext.getTupleDimensionalityCache();

    // Built last and given this, so every field of this class is already set when the filter
    // receives it; the cache comes from the statement-level context.
    this.slicerDimensionFilter = new OlapSlicerFilter(cache, this);
  }


  @Nullable
  public static OlapResSlicer create(OlapEvaluationContext context
                                   , OlapSlicerInstr slicerInstr
                                   , OlapTupleSet<OlapTuple> tupleSet) {
    OlapResSlicer slicer;

    List<OlapTuple> tupleList;

    // A list-backed set hands over its own list; any other set is copied by resetting its iterator
    // and reading until next returns null.
    if (tupleSet instanceof OlapListTupleSet<OlapTuple> listTupleSet) {
      tupleList = listTupleSet.getTuples();
    } else {
      tupleList = new ArrayList<>();
      OlapIterator<OlapTuple> tuples = tupleSet.getIterator(false);
      tuples.reset();
      OlapTuple tuple;
      while ((tuple = tuples.next()) != null) {
        tupleList.add(tuple);
      }
    }

    if (tupleList.isEmpty()) {
      return null;
    }

    // One tuple gives a tuple slicer and two or more give a set slicer; for example, a set of
    // three tuples yields OlapResSetSlicer, and isSet returns true.
    if (tupleList.size() == 1) {
      slicer = new OlapResTupleSlicer(context, slicerInstr, tupleList, tupleSet.isMembersCrossjoin());
    } else {
      slicer = new OlapResSetSlicer(context, slicerInstr, tupleList, tupleSet.isMembersCrossjoin());
    }

    return slicer;
  }

  public OlapSlicerFilter getSlicerDimensionFilter() {
    return slicerDimensionFilter;
  }

  public OlapSlicerInstr getSlicerInstr() {
    return slicerInstr;
  }

  public String getXmlaName() {
    return XMLA_NAME;
  }

  public boolean isSet() {
    // True for more than one tuple, the same case in which create builds a set slicer.
    return tupleList.size() > 1;
  }

  public @Nullable OlapMember getMember(OlapInstrExecutionContext context, OlapHierarchy hierarchy) {
    // Default for one tuple: the member of that hierarchy in the first tuple, possibly null; the
    // set slicer overrides it to require agreement across all tuples.
    return firstTuple.getMember(hierarchy);
  }

  /**
   * Returns the first measure member of the first tuple, or null if there is none.
   */
  public @Nullable OlapMeasureMember getMeasure(IOlapEvaluationExceptionContext context) {
    for (int ii = 0; ii < firstTuple.getMemberCount(); ii++) {
      OlapMember member = firstTuple.getMember(ii);
      if (member instanceof OlapMeasureMember) {
        return (OlapMeasureMember) member;
      }
    }
    return null;
  }

  public abstract void assertConsistency(OlapInstrExecutionContext context);

  public int getTupleCount() {
    return tupleList.size();
  }

  public OlapTupleDimensionality getTupleDimensionality() {
    return slicerDimensionality;
  }

  public boolean isMembersCrossjoin() {
    return isMembersCrossjoin;
  }

  /**
   * @return the first tuple of the slicer.
   */
  public OlapTuple getAnyTuple() {
    return firstTuple;
  }

  public List<OlapTuple> getTupleList() {
    return tupleList;
  }

  public OlapEvaluationContext getContext() {
    return context;
  }

  public OlapTupleSet<OlapTuple> getForSlicerFunction() {
    // Builds a tuple set from the slicer's tuples on each call.
    return OlapSetFactory.instance(tupleList);
  }

  /**
   * Touches the categories of the members of every slicer tuple.
   */
  public void touchCategories() {
    int tupleCount = tupleList.size();
    OlapTuple tuple;
    for (int ii = 0; ii < tupleCount; ii++) {
      tuple = tupleList.get(ii);
      IOlapMembers.touchCategories(tuple);
    }
  }

  @SuppressWarnings("ForLoopReplaceableByForEach")
  public abstract void forEachMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter);
}
