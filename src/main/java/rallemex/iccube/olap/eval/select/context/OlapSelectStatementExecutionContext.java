/*
 * Holds the per-statement state used while one MDX SELECT is evaluated against a cube: the axes
 * evaluated so far, the named sets and functions declared by the statement, the slicer with its
 * filter, and two flags that record how far evaluation has progressed. Set lookups check the
 * statement's own declarations before the parent context, while function lookups ask the parent
 * first and fall back to the statement's map. The three copy methods build sibling contexts that
 * reuse the same declaration maps by reference, so a set or function added through any copy is
 * visible to all of them. The slicer and both progress flags must be set before
 * assertSlicerAndSubSelectEvaluated passes.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Only the two progress flags are volatile; the axes list and slicer fields are plain, so writes
 * to them are not guaranteed visible to other threads without outside ordering.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapSelectStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {
  /**
   * True for contexts made by copyForSubSelectEvaluation, false for those made by
   * copyForNonEmptyBehaviorSetup; a post-processing copy keeps this value.
   */
  private final boolean subSelect;
  /**
   * Forced to false by copyForPostProcessing; the other copies keep this value.
   */
  private final boolean onAxes;

  /**
   * Axis number equals list index, so axes must be added in axis order, 0 first.
   */
  private final List<OlapTupleSet<OlapTuple>> axes = new ArrayList<>();

  /**
   * Shared by reference with every copy of this context; created as a CdCaseInsensitiveHashMap
   * when a context starts without one.
   */
  private final Map<String, OlapDeclaredFunction> declaredFunctions;
  /**
   * Same sharing rule as declaredFunctions: named sets added by a sub-select or post-processing
   * copy land in this same map.
   */
  private final Map<String, OlapSetDeclaration> setDeclarations;

  /**
   * Set and cleared only through setSlicer, which keeps it consistent with slicerDimensionFilter
   * and isSlicerAsSet.
   */
  @Nullable
  private OlapResSlicer slicer;
  /**
   * Captured from the slicer when setSlicer is called, not re-read later, so it reflects the
   * slicer's filter at that moment.
   */
  @Nullable
  private OlapSlicerFilter slicerDimensionFilter;
  /**
   * True only when the slicer holds more than one tuple: a 1-tuple slicer gives false, a 3-tuple
   * slicer gives true.
   */
  private boolean isSlicerAsSet;

  /**
   * One-way flag: only ever set to true, never reset, and a fresh copy starts at false.
   */
  private volatile boolean hasEvaluatedSlicer;
  /**
   * One-way like hasEvaluatedSlicer; assertSlicerAndSubSelectEvaluated checks only this flag.
   */
  private volatile boolean hasEvaluatedSlicerAndSubSelect;

  /**
   * Entry point for a new statement: starts with empty declaration maps, no calculated-member
   * manager, no filterByInfo, and withEval set to true.
   */
  public OlapSelectStatementExecutionContext(
      OlapEngineRequestContext requestContext,
      OlapProperties requestProperties,
      @Nullable MdxAnnotation[] annotations,
      @Nullable OlapInstrExecListener instrExecListener,
      boolean subSelect,
      boolean onAxes,
      OlapSchema schema,
      OlapCube cube) {
    this(requestContext, requestProperties, annotations, instrExecListener, null, null, null, subSelect, onAxes, schema, cube, null, true);
  }

  /**
   * Used by the public constructor and the copy methods; passing non-null maps makes the new
   * context share them rather than start empty.
   */
  private OlapSelectStatementExecutionContext(
      OlapEngineRequestContext requestContext,
      OlapProperties requestProperties,
      @Nullable MdxAnnotation[] annotations,
      @Nullable OlapInstrExecListener instrExecListener,
      @Nullable Map<String, OlapDeclaredFunction> declaredFunctions,
      @Nullable Map<String, OlapSetDeclaration> setDeclarations,
      @Nullable OlapSelectCalculatedMemberManager calcMemberManager,
      boolean subSelect,
      boolean onAxes,
      OlapSchema schema,
      OlapCube cube,
      @Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo,
      boolean withEval) {
    super(requestContext, requestProperties, annotations, instrExecListener, calcMemberManager, schema, cube, withEval, filterByInfo);
    this.subSelect = subSelect;
    this.onAxes = onAxes;
    // A null map means a brand-new statement, so a fresh map is created; a non-null map is kept by
    // reference so copies see each other's declarations.
    if(declaredFunctions != null) {
      this.declaredFunctions = declaredFunctions;
    }
    else {
      this.declaredFunctions = new CdCaseInsensitiveHashMap<>();
    }
    if(setDeclarations != null) {
      this.setDeclarations = setDeclarations;
    }
    else {
      this.setDeclarations = new CdCaseInsensitiveHashMap<>();
    }
  }

  @Override
  public boolean isDimensionalityCheck() {
    var props = getRequestProperties();
    return props.isDimensionalityCheck();
  }

  @Override
  public boolean isSubSelect() {
    return subSelect;
  }

  @Override
  public boolean isOnAxes() {
    return onAxes;
  }

  @Override
  public String getUsage() {
    return "select [cube:" + ONames.name4Log(getCube()) + "]";
  }

  @Override
  @Nullable
  public OlapSetDeclaration lookupSetDeclaration(OlapEntityIdentifier identifier) {
    OlapSetDeclaration declaration = null;
    // Only a single-part regular name can match a statement set; for any other identifier this
    // returns null without asking the parent.
    String name = identifier.asSingleRegularName();
    if(name != null) {
      // A statement-level declaration shadows one with the same name from the parent context.
      declaration = setDeclarations.get(name);
      if(declaration == null) {
        declaration = super.lookupSetDeclaration(identifier);
      }
    }
    return declaration;
  }

  /**
   * Checks only this statement's map, not the parent context's sets.
   */
  public boolean containsStatementSetDeclaration(String name) {
    return setDeclarations.containsKey(name);
  }

  public void addStatementSetDeclaration(@Nullable String cube,
                                         String name,
                                         boolean dynamicEvaluation,
                                         String mdx,
                                         OlapInstr formula) {
    // Callers must check containsStatementSetDeclaration first; a duplicate name here is treated
    // as a programming error rather than a user error.
    if(containsStatementSetDeclaration(name)) {
      throw new CdProgrammingException("internal error : duplicated named-set [" + name + "]!");
    }
    setDeclarations.put(name, new OlapSetDeclaration(true,
                                                     cube,
                                                     name,
                                                     false,
                                                     dynamicEvaluation,
                                                     mdx,
                                                     formula,
                                                     null,
                                                     null));
  }

  @Override
  public OlapTupleSet<OlapTuple> getAxis(int number) {
    // Valid numbers are 0 to size-1; with two axes added, getAxis(1) returns the second one and
    // getAxis(2) or getAxis(-1) throws MDX_AXIS_FUNCTION_MISSING_AXIS.
    if(number >= 0 && number < axes.size()) {
      return axes.get(number);
    }
    throw new OlapEvaluationException(this, OlapErrorCode.MDX_AXIS_FUNCTION_MISSING_AXIS, number);
  }

  @Nullable
  @Override
  public OlapTupleSet<OlapTuple> getSubSelectAxis(int number) {
    var cube = getCube();
    // Only a sub-select cube carries its own axes; any other cube yields null.
    if(cube instanceof OlapSubSelectCube subSelectCube) {
      return subSelectCube.getAxisForMdxFunction(number);
    }
    return null;
  }

  public void addAxis(OlapTupleSet<OlapTuple> axis) {
    axes.add(axis);
  }

  @Nullable
  @Override
  public OlapFunction lookupFunction(String name) {
    // The parent is asked first, so a function it resolves cannot be shadowed by one the statement
    // declares, the opposite of lookupSetDeclaration.
    OlapFunction function = super.lookupFunction(name);
    if(function == null) {
      function = declaredFunctions.get(name);
    }
    return function;
  }

  @Override
  public OlapDeclaredFunction lookupDeclaredFunction(String name) {
    // Same parent-first order as lookupFunction.
    OlapDeclaredFunction function = super.lookupDeclaredFunction(name);
    if(function == null) {
      function = declaredFunctions.get(name);
    }
    return function;
  }

  /**
   * Declare the given function, if same function found, throw an exception.
   */
  public void addDeclaredFunctionIfNotContained(@Nullable OlapInstrLocationRange range, OlapDeclaredFunction function) {
    // Because lookupDeclaredFunction also consults the parent, a name already declared in a
    // broader scope is rejected too, not only a repeat within this statement.
    if(lookupDeclaredFunction(function.getName()) != null) {
      throw new OlapEvaluationException(range, OlapErrorCode.DUPLICATED_FUNCTION, function.getName());
    }
    declaredFunctions.put(function.getName(), function);
  }

  public boolean isSubSelectOff() {
    // No sub-select tuple filter on the cube means no sub-select restriction applies.
    return getCube().getSubSelectTupleFilter() == null;
  }

  /**
   * Get the max. number of cells that can be evaluated by a MDX query.<br>
   * Extracted from request context or derived from the MDX executors.
   * @return The max. number of cells that can be evaluated by a MDX query.
   */
  public int getMdxCellCountMax() {
    OlapEngineRequestContext context = getRequestContext();
    // The request value is an Integer and may be null; the executors turn it, or its absence, into
    // the final limit.
    Integer requestCellCountMax = context.getMdxCellCountMax();
    OlapMdxExecutors executors = getMdxExecutors();
    int cellCountMax = executors.getCellCountMax(requestCellCountMax);
    return cellCountMax;
  }

  /**
   * Get the max. number of seconds an MDX query may be evaluated.<br>
   * Extracted from request context or derived from the MDX executors.
   * @return The max. number of seconds an MDX query may be evaluated.
   */
  @Override
  public int getMdxTimeoutS() {
    OlapEngineRequestContext context = getRequestContext();
    // Same resolution as the cell-count limit: a possibly-null request value is resolved by the
    // executors into an int.
    Integer requestTimeoutS = context.getMdxTimeoutS();
    OlapMdxExecutors executors = getMdxExecutors();
    int timeoutS = executors.getTimeoutS(requestTimeoutS);
    return timeoutS;
  }

  @Nullable
  @Override
  public OlapResSlicer getSlicer() {
    return slicer;
  }

  public void setSlicer(@Nullable OlapResSlicer slicer) {
    // Clearing the slicer also clears the derived fields, so no stale filter or set flag stays
    // behind.
    if(slicer == null) {
      this.slicer = null;
      this.isSlicerAsSet = false;
      this.slicerDimensionFilter = null;
    }
    else {
      this.slicer = slicer;
      // Tuple count above one marks a multi-tuple slicer; exactly one tuple leaves the flag false.
      this.isSlicerAsSet = slicer.getTupleCount() > 1;
      this.slicerDimensionFilter = slicer.getSlicerDimensionFilter();
    }
  }

  @Nullable
  @Override
  public OlapSlicerFilter getSlicerTupleFilter() {
    return slicerDimensionFilter;
  }

  public void setHasEvaluatedSlicer() {
    this.hasEvaluatedSlicer = true;
  }

  @Nullable
  @Override
  public boolean hasEvaluatedSlicer() {
    return hasEvaluatedSlicer;
  }

  /**
   * Called after <code>SubSelect</code> evaluation is done.
   */
  public void setHasEvaluatedSlicerAndSubSelect() {
    this.hasEvaluatedSlicerAndSubSelect = true;
  }

  @Nullable
  @Override
  public boolean hasEvaluatedSlicerAndSubSelect() {
    return hasEvaluatedSlicerAndSubSelect;
  }

  @Override
  public void assertSlicerAndSubSelectEvaluated() {
    // Fails unless setHasEvaluatedSlicerAndSubSelect was called on this instance; a fresh copy has
    // the flag false and would fail here.
    if(!hasEvaluatedSlicerAndSubSelect()) {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  /**
   * Make a copy of this context for setting-up the non-empty behaviour evaluation.
   */
  public OlapSelectStatementExecutionContext copyForNonEmptyBehaviorSetup() {
    // The copy is not a sub-select, has no filterByInfo and withEval false; it shares the
    // declaration maps, but axes, slicer and progress flags start empty or false.
    OlapSelectStatementExecutionContext copy = new OlapSelectStatementExecutionContext(getRequestContext(),
                                                                                       getRequestProperties(),
                                                                                       getAnnotations(),
                                                                                       getInstrExecListener(),
                                                                                       declaredFunctions,
                                                                                       setDeclarations,
                                                                                       getCalcMemberManager(),
                                                                                       false,
                                                                                       this.onAxes,
                                                                                       getSchema(),
                                                                                       getCube(),
                                                                                       null,
                                                                                       false);
    // Copies the entries of this context's static and dynamic set maps into the copy's maps, so
    // sets already known here are available there.
    copy.staticSets.putAll(this.staticSets);
    copy.dynamicSets.putAll(this.dynamicSets);
    return copy;
  }

  /**
   * Copy this context for SUB-SELECT evaluation.
   */
  public OlapSelectStatementExecutionContext copyForSubSelectEvaluation() {
    // Keeps filterByInfo and withEval but marks the copy as a sub-select; its axes, slicer and
    // flags start empty or false.
    return new OlapSelectStatementExecutionContext(getRequestContext(),
                                                   getRequestProperties(),
                                                   getAnnotations(),
                                                   getInstrExecListener(),
                                                   declaredFunctions,
                                                   setDeclarations,
                                                   getCalcMemberManager(),
                                                   true,
                                                   this.onAxes,
                                                   getSchema(),
                                                   getCube(),
                                                   getFilterByInfo(),
                                                   isWithEval());
  }

  /**
   * Copy this context for post-processing.
   */
  public OlapSelectStatementExecutionContext copyForPostProcessing() {
    // Keeps the sub-select flag, filterByInfo and withEval, but turns onAxes off for the copy.
    return new OlapSelectStatementExecutionContext(getRequestContext(),
                                                   getRequestProperties(),
                                                   getAnnotations(),
                                                   getInstrExecListener(),
                                                   declaredFunctions,
                                                   setDeclarations,
                                                   getCalcMemberManager(),
                                                   this.subSelect,
                                                   false,
                                                   getSchema(),
                                                   getCube(),
                                                   getFilterByInfo(),
                                                   isWithEval());
  }
}
