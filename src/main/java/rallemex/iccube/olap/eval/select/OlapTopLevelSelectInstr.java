/*
 * Evaluates one top-level MDX SELECT statement and turns it into a result data set. The
 * constructor makes this node the parent of every child instruction. doExecute acquires an
 * execution permit, and doExecuteX_ then runs the WITH declarations in a fixed order: functions,
 * measures, category hierarchies, static category members, calculated members, the slicer and
 * named sets. It optionally narrows the cube through a sub-select, then evaluates axes and cells.
 * Two outputs are possible: a classic axes-and-cells grid, with a post-processing step for
 * one-cell matrix or vector values when isOnAxes() holds, or a tidy table that may go through a
 * chain of tidy post-processors. The instance keeps state across these steps:
 * dynamicCategoryMembers is filled during WITH setup and read during axis evaluation, and
 * initialSelection is set by the caller before execution.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.collection.CdArrayList;
import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapCombinationIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.OlapResAxis;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.result.OlapResCellData;
import rallemex.iccube.olap.entity.result.OlapResEmptyCell;
import rallemex.iccube.olap.entity.result.OlapResErrorCell;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResIntrinsicScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.OlapResRegularCell;
import rallemex.iccube.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.entity.result.OlapResUserDefinedScopedDimensionProperty;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellError;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.catmember.OlapRequestCategoryMemberManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellDataEvaluator;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellDataEvaluatorForNoAxis;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.result.OlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellScalarValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryHierarchyEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapPostProcessedMdxResult;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessorInstr;
import rallemex.iccube.olap.eval.subselect.OlapSubSelectFilterFactory;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Root instruction of a SELECT tree. It owns the WITH-clause instructions, the cube or sub-select
 * instruction, the axes and the slicer, and it drives their evaluation against an
 * OlapSelectStatementExecutionContext. Because dynamicCategoryMembers and initialSelection are
 * instance fields, a second execution reuses them: the array is rewritten, and the selection stays
 * unchanged unless setInitialSelection is called again.
 */
public class OlapTopLevelSelectInstr extends OlapSelectInstr {
    private final MdxSelectQueryInfo queryInfo;
    private final OlapInstr cubeInstr;
    private final String cubeName;
    private final OlapCreateFunctionSelectInstr[] declaredFunctions;
    private final OlapCreateSetSelectInstr[] namedSetInstrs;
    private final OlapCreateCategoryHierarchySelectInstr[] categoryHierarchyInstrs;
    private final OlapCreateCategoryMemberSelectInstr[] categoryMemberInstrs;
    /**
     * Slot idx belongs to categoryMemberInstrs[idx]. It stays null unless that instruction is a
     * dynamic evaluation, in which case setupStaticCategoryMembers stores the member created for
     * it. setupDynamicCategoryMembers later reads these slots to attach and initialise the
     * per-request logic, so WITH setup must run first.
     */
    private final OlapCategoryMember[] dynamicCategoryMembers;
    private final OlapCreateCalcMemberSelectInstr[] calcMemberInstrs;
    private final OlapCreateMeasureSelectInstr[] measureInstrs;
    private final List<OlapCellProperty> cellProperties;
    /**
     * True only when exactly one cell property is requested and that property reports
     * isCellOrdinal(). Both the grid and tidy cell evaluators receive this flag, so it is computed
     * once in the constructor instead of on every execution.
     */
    private final boolean isEvalOrdinalOnly;
    @Nullable
    private final List<OlapTidyPostProcessorInstr> tidyPostProcessors;
    @Nullable
    private String[] initialSelection;

    /**
     * Stores the parsed parts of the statement and derives the cube name straight away. cubeInstr
     * must therefore be either an OlapBaseSubSelectInstr or an OlapIdentifierInstr, otherwise the
     * cast in setupCubeName throws here rather than at execution. Every child instruction, except
     * the axes and slicer handed to the super constructor, then gets this node as its parent.
     */
    public OlapTopLevelSelectInstr(MdxSelectQueryInfo queryInfo, OlapInstrLocationRange range, OlapInstr cubeInstr, MdxAnnotation[] annotations,
                                   OlapCreateFunctionSelectInstr[] declaredFunctions, OlapCreateSetSelectInstr[] namedSetInstrs, OlapCreateCategoryHierarchySelectInstr[] categoryHierarchyInstrs,
                                   OlapCreateCategoryMemberSelectInstr[] categoryMemberInstrs, OlapCreateCalcMemberSelectInstr[] calcMemberInstrs, OlapCreateMeasureSelectInstr[] measureInstrs,
                                   OlapAxisInstr[] axisInstrs, @Nullable OlapSlicerInstr slicerInstr, List<OlapCellProperty> cellProperties, @Nullable List<OlapTidyPostProcessorInstr> tidyPostProcessors) {
        super(annotations, range, axisInstrs, slicerInstr);
        this.queryInfo = queryInfo;
        this.cubeInstr = cubeInstr;
        this.cubeName = setupCubeName(cubeInstr);
        this.declaredFunctions = declaredFunctions;
        this.namedSetInstrs = namedSetInstrs;
        this.categoryHierarchyInstrs = categoryHierarchyInstrs;
        this.categoryMemberInstrs = categoryMemberInstrs;
        // Allocated with the same length as categoryMemberInstrs, so the two arrays can be indexed
        // together. Every slot starts null.
        this.dynamicCategoryMembers = new OlapCategoryMember[categoryMemberInstrs.length];
        this.calcMemberInstrs = calcMemberInstrs;
        this.measureInstrs = measureInstrs;
        this.cellProperties = cellProperties;
        // Computed once from the requested cell properties. It is reused by evaluateCellData,
        // evaluateCellDataT and the tidy table built for the no-axis case.
        this.isEvalOrdinalOnly = isEvalOrdinalOnly(cellProperties);
        this.tidyPostProcessors = tidyPostProcessors;
        // Parent links let each child instruction reach this root, for example to find the
        // statement it belongs to. They are set for the cube instruction and for every WITH
        // declaration in declaration order.
        this.cubeInstr.setParent(this);
        for (OlapCreateFunctionSelectInstr instr : this.declaredFunctions) {
            instr.setParent(this);
        }
        for (OlapCreateSetSelectInstr instr : this.namedSetInstrs) {
            instr.setParent(this);
        }
        for (OlapCreateCategoryHierarchySelectInstr instr : categoryHierarchyInstrs) {
            instr.setParent(this);
        }
        for (OlapCreateCategoryMemberSelectInstr instr : categoryMemberInstrs) {
            instr.setParent(this);
        }
        for (OlapCreateCalcMemberSelectInstr instr : this.calcMemberInstrs) {
            instr.setParent(this);
        }
        for (OlapCreateMeasureSelectInstr instr : this.measureInstrs) {
            instr.setParent(this);
        }
    }

    /**
     * A null list or any size other than one yields false. For example, a single ordinal property
     * gives true, while a value property together with an ordinal property gives false because the
     * size is 2.
     */
    private static boolean isEvalOrdinalOnly(List<OlapCellProperty> cellProperties) {
        if (cellProperties == null || cellProperties.size() != 1) {
            return false;
        }
        OlapCellProperty prop = cellProperties.get(0);
        return prop.isCellOrdinal();
    }

    /**
     * For a sub-select, the cube name comes from the sub-select instruction itself, which may nest
     * further sub-selects. Otherwise the instruction is cast to an identifier, and only its last
     * part is kept as the name, so a qualified identifier still yields a single cube name.
     */
    private static String setupCubeName(OlapInstr cube) {
        if (cube instanceof OlapBaseSubSelectInstr) {
            OlapBaseSubSelectInstr subSelect = (OlapBaseSubSelectInstr) cube;
            return subSelect.getCubeName();
        }
        OlapIdentifierInstr instr = (OlapIdentifierInstr) cube;
        return instr.getId().getLastPartAsName();
    }

    /**
     * Assumes the last part of a DIMENSION PROPERTIES identifier is a plain name part; another
     * kind of part makes the cast throw ClassCastException. For [Product].[Category].[Color] the
     * returned name is Color.
     */
    private static String extractPropertyName(OlapEntityIdentifier propertyId) {
        return ((OlapEntityIdentifierNamePart) propertyId.getLastPart()).getName();
    }

    /**
     * Everything before the last part is the scope, so [Product].[Category].[Color] gives
     * [Product].[Category]. A null prefix means the property was written unqualified, and
     * extractRequestedMemberProperties then treats it as intrinsic.
     */
    @Nullable
    private static OlapEntityIdentifier extractPropertyScope(OlapEntityIdentifier propertyId) {
        return propertyId.prefix();
    }

    /**
     * Each distinct member is evaluated only once, however many tuples contain it. With tuples
     * (A,X) and (B,X), X is evaluated on the first tuple and skipped on the second, giving three
     * map entries. The map is keyed by member, so it depends on the members' equals and hashCode.
     * An empty property list still adds an entry for every member.
     */
    private static Map<OlapMember, OlapMemberPropertyValues> evaluateRequestedMemberProperties(OlapMemberPropertyEvalContext context, List<OlapResScopedDimensionProperty> requestedProperties, List<OlapTuple> tuples) {
        Map<OlapMember, OlapMemberPropertyValues> values = new HashMap<>();
        for (OlapTuple tuple : tuples) {
            for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
                OlapMember member = tuple.getMember(idx);
                if (!values.containsKey(member)) {
                    OlapMemberPropertyValues memberPropertyValues = OlapMemberPropertyValues.evaluate(context,
                        requestedProperties, member);
                    values.put(member, memberPropertyValues);
                }
            }
        }
        return values;
    }

    /**
     * Lazy iterable over the indexes 0 to len-1, used by generateCellData to enumerate every
     * coordinate of one axis. It reports no tuple dimensionality, an estimated size equal to len
     * and no calculated members, and it ignores forceCache because OlapIteratorFactory.integers
     * builds the iterator.
     */
    private static OlapIterable<Integer> integers(int len) {
        return new OlapIterable<Integer>() {
            @Override
            public OlapIterator<Integer> getIterator(boolean forceCache) {
                return OlapIteratorFactory.integers(len);
            }

            @Override
            @Nullable
            public OlapTupleDimensionality getTupleDimensionality() {
                return null;
            }

            @Override
            public long fastEstimatedSize() {
                return len;
            }

            @Override
            public boolean mightHaveCalcMember() {
                return false;
            }
        };
    }

    /**
     * Adds the hierarchy of every member of the given sample tuple to the set. Only that one tuple
     * is inspected, so callers pass an axis's or slicer's any-tuple to stand for the whole axis. A
     * null tuple, such as an empty axis, adds nothing.
     */
    private static void getHierarchies(Set<OlapHierarchy> hierarchies, OlapTuple anyTuple) {
        if (anyTuple != null) {
            for (int midx = 0; midx < anyTuple.getMemberCount(); midx++) {
                OlapMember member = anyTuple.getMember(midx);
                hierarchies.add(member.getHierarchy());
            }
        }
    }

    /**
     * Results of this statement are always eligible for the result cache; this override returns a
     * constant.
     */
    @Override
    public boolean isResultCacheEnabled() {
        return true;
    }

    @Override
    public String typeForError() {
        return "SELECT";
    }

    public MdxSelectQueryInfo getQueryInfo() {
        return queryInfo;
    }

    public List<OlapCellProperty> getCellProperties() {
        return cellProperties;
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }

    public OlapCreateSetSelectInstr[] getNamedSetInstrs() {
        return namedSetInstrs;
    }

    public OlapCreateCalcMemberSelectInstr[] getCalcMemberInstrs() {
        return calcMemberInstrs;
    }

    /**
     * A visitor that returns false for this node skips the whole subtree. Otherwise the children
     * are visited in this order: cube or sub-select, declared functions, named sets, category
     * hierarchies, category members, calculated members, measures, axes and finally the slicer, if
     * present.
     */
    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            cubeInstr.accept(v);
            for (OlapCreateFunctionSelectInstr instr : declaredFunctions) {
                instr.accept(v);
            }
            for (OlapCreateSetSelectInstr instr : this.namedSetInstrs) {
                instr.accept(v);
            }
            for (OlapCreateCategoryHierarchySelectInstr instr : categoryHierarchyInstrs) {
                instr.accept(v);
            }
            for (OlapCreateCategoryMemberSelectInstr instr : categoryMemberInstrs) {
                instr.accept(v);
            }
            for (OlapCreateCalcMemberSelectInstr instr : this.calcMemberInstrs) {
                instr.accept(v);
            }
            for (OlapCreateMeasureSelectInstr instr : measureInstrs) {
                instr.accept(v);
            }
            for (OlapAxisInstr instr : axisInstrs) {
                instr.accept(v);
            }
            if (slicerInstr != null) {
                slicerInstr.accept(v);
            }
        }
    }

    /**
     * Must be called before execution to take effect. Null or an empty array turns off
     * initial-selection resolution for both the grid and tidy results.
     */
    public void setInitialSelection(@Nullable String[] initialSelection) {
        this.initialSelection = initialSelection;
    }

    /**
     * Resolves the target cube by name before anything is evaluated. It layers the statement-level
     * properties over the engine properties through override, so a property given on the statement
     * wins over the engine default. The context is built with the flag false and with this
     * statement's isOnAxes().
     */
    @Override
    protected OlapSelectStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                          @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        OlapCube cube = getExistingCube(requestContext, schema);
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapSelectStatementExecutionContext(requestContext, props, getAnnotations(), instrExecutionListener, false,
            isOnAxes(), schema, cube);
    }

    /**
     * Shared by context setup and by executeSubSelect. Both look up the underlying cube by
     * cubeName, and the cube instruction's location range is passed so that lookup errors can
     * point at the cube clause.
     */
    public OlapCube getExistingCube(OlapEngineRequestContext requestContext, OlapSchema schema) {
        return requestContext.getExistingCubeByName(requestContext.getNameContext(), cubeInstr.getLocationRange(), schema, cubeName);
    }

    /**
     * A permit that is already cancelled yields an empty statement result without evaluation. In
     * that case the method returns before the try blocks, so releaseMdxExecutionPermit is not
     * called for it. Otherwise the nested finally blocks run housekeeping first and then release
     * the permit, and both happen even if evaluation throws.
     */
    @Override
    protected OlapResStatementDataSet doExecute(OlapSelectStatementExecutionContext context) {
        OlapMdxExecutionPermit permit = context.acquireMdxExecutionPermit();
        if (permit.isCancelled()) {
            return OlapResMdxTidyUtils.emptyStatementResult(context);
        }
        try {
            try {
                OlapResStatementDataSet res = doExecuteWithPermit(context, permit);
                return res;
            } finally {
                context.performHousekeeping();
            }
        } finally {
            context.releaseMdxExecutionPermit(permit);
        }
    }

    /**
     * Wraps the whole evaluation in listener beginQuery/endQuery calls, then applies postProcess
     * to the raw result. endQuery is reached only on success. Whatever happens, the finally block
     * deletes every request-scoped category member, so nothing built for this request survives it.
     */
    private OlapResStatementDataSet doExecuteWithPermit(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit) {
        try {
            OlapInstrExecListener instrExecListener = context.getInstrExecListener();
            if (instrExecListener != null) {
                instrExecListener.beginQuery();
            }
            // Logs the aggregation algorithm and the evaluation-mode properties, which are read
            // from the merged request properties, only when debug logging is enabled.
            if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
                OlapProperties requestProperties = context.getRequestProperties();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] mdxSumAlgo                  : " + OlapFactColumnSumDoubleAggregator.sumAlgo());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] mdxEvalFastNonEmptyAxis     : " + requestProperties.isMdxEvalFastNonEmptyAxis());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] mdxEvalMeasureVector        : " + requestProperties.isMdxEvalMeasureVector());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] mdxEvalLambdaProcessingMode : " + requestProperties.getMdxEvalLambdaProcessingMode());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] mdxEvalFilterProcessingMode : " + requestProperties.getMdxEvalFilterProcessingMode());
            }
            OlapResStatementDataSet res = doExecuteX(context, permit);
            res = postProcess(context, res);
            if (instrExecListener != null) {
                OlapMdxStatementEvalStatistics stats = context.getEvalStatistics();
                instrExecListener.endQuery(stats);
            }
            // Per-cache lines are followed by totals summed over all calculated-member caches. For
            // example, caches with sizes 10 and 5, 40 and 7 gets, and 3 and 2 misses log totals of
            // 15, 47 and 5. The sums are kept in long variables.
            if (OlapLoggers.MDX_EVALUATION_STATS.isDebugEnabled()) {
                OlapMdxStatementEvalStatistics stats = context.getEvalStatistics();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] tuple-aggregate         : " + stats.tupleAggregateCount());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] tuple-aggregate-set     : " + stats.tupleAggregateSetCount());
                OlapLoggers.MDX_EVALUATION.debug("[mdx] set-evaluator           : " + stats.setEvaluatorCount());
                for (OlapMdxStatementEvalStatistics.CellCache cellCache : stats.cellCaches()) {
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] cell cache size         : " + cellCache.size);
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] cell cache get          : " + cellCache.get);
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] cell cache miss         : " + cellCache.miss);
                }
                long sizeT = 0;
                long getT = 0;
                long missT = 0;
                for (OlapMdxStatementEvalStatistics.CalcMemberCache cache : stats.calcMemberCaches().values()) {
                    sizeT += cache.size;
                    getT += cache.get;
                    missT += cache.miss;
                    OlapLoggers.MDX_EVALUATION.debug("[mdx] calc. member cache      : " + cache.name +
                        " [size:" + cache.size + "] [get:" + cache.get + "] [miss:" + cache.miss + "]");
                }
                OlapLoggers.MDX_EVALUATION.debug("[mdx] calc. member cache size : " + sizeT);
                OlapLoggers.MDX_EVALUATION.debug("[mdx] calc. member cache get  : " + getT);
                OlapLoggers.MDX_EVALUATION.debug("[mdx] calc. member cache miss : " + missT);
            }
            return res;
        } finally {
            // Runs on success and on failure alike, including after an error result or a thrown
            // exception.
            OlapRequestCategoryMemberManager categoryManager = context.getRequestCategoryMemberManager();
            categoryManager.deleteAll();
        }
    }

    /**
     * Applies only to grid results of a statement for which isOnAxes() holds. Such a result must
     * contain exactly one cell whose VALUE is a matrix or a vector, and that cell is re-expanded
     * into a two-axis grid. A single cell on error is returned unchanged. Any other shape, for
     * example two cells or a plain number, raises SELECT_EVAL_AXES_ERROR. Results of other
     * statements, including error data sets, pass through untouched.
     */
    private OlapResStatementDataSet postProcess(OlapSelectStatementExecutionContext scontext, OlapResStatementDataSet res) {
        if (res instanceof OlapResSelectStatementDataSet) {
            OlapResSelectStatementDataSet dataSet = (OlapResSelectStatementDataSet) res;
            if (isOnAxes()) {
                if (dataSet.getCells().getCellCount() == 1) {
                    OlapResCell cell = dataSet.getCells().getCell(0);
                    if (cell.isOnError()) {
                        return res;
                    }
                    OlapScalarEntity value = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
                    if (value instanceof OlapDoubleMatrixAEntity) {
                        // Post-processing uses a copy of the context taken for this purpose, and
                        // the cells and axes it rebuilds are attached to that copy.
                        return postProcessMatrixA(scontext.copyForPostProcessing(), dataSet, (OlapDoubleMatrixAEntity) value);
                    }
                    if (value instanceof OlapDoubleVectorAEntity) {
                        return postProcessVectorA(scontext.copyForPostProcessing(), dataSet, (OlapDoubleVectorAEntity) value);
                    }
                }
                throw new OlapEvaluationException(scontext, OlapErrorCode.SELECT_EVAL_AXES_ERROR);
            }
        }
        return res;
    }

    /**
     * Rebuilds a grid from a matrix value. Axis 0 takes the matrix's first axis list and axis 1
     * its second, and the cell at axis-0 index i and axis-1 index j reads matrix.value(i, j). No
     * dimension properties are requested, so each member gets an entry evaluated against an empty
     * property list. The member that produced the matrix is passed on to the cell data.
     */
    private OlapResSelectStatementDataSet postProcessMatrixA(OlapSelectStatementExecutionContext scontext, OlapResSelectStatementDataSet original, OlapDoubleMatrixAEntity matrix) {
        OlapMember calculatingMember = OlapTopLevelSelectInstrHelper.getCalculatingMember(original);
        // axis[0]
        List<OlapTuple> axisAsList_0 = matrix.getAxisList(0);
        List<OlapResScopedDimensionProperty> axisRequestedProperties_0 = Collections.emptyList();
        Map<OlapMember, OlapMemberPropertyValues> axisProperties_0 = evaluateRequestedMemberProperties(scontext.getMemberPropertyEvalContext(),
            axisRequestedProperties_0, axisAsList_0);
        OlapResAxis axis_0 = new OlapResAxis(new OlapResAxisName(0), false, axisAsList_0, axisRequestedProperties_0, axisProperties_0);
        // axis[1]
        List<OlapTuple> axisAsList_1 = matrix.getAxisList(1);
        List<OlapResScopedDimensionProperty> axisRequestedProperties_1 = Collections.emptyList();
        Map<OlapMember, OlapMemberPropertyValues> axisProperties_1 = evaluateRequestedMemberProperties(scontext.getMemberPropertyEvalContext(),
            axisRequestedProperties_1, axisAsList_1);
        OlapResAxis axis_1 = new OlapResAxis(new OlapResAxisName(1), false, axisAsList_1, axisRequestedProperties_1, axisProperties_1);
        OlapResAxis[] ppAxes = new OlapResAxis[]{axis_0, axis_1};
        OlapResCellData ppCellData = OlapTopLevelSelectInstrHelper.computePostProcessedCellData(scontext, this.cellProperties,
            calculatingMember, axisAsList_0, axisAsList_1, new OlapTopLevelSelectInstrHelper.Value() {
                @Override
                public double value(int axis0, int axis1) {
                    return matrix.value(axis0, axis1);
                }
            });
        return setupPostProcessedResult(scontext, ppAxes, ppCellData);
    }

    /**
     * Rebuilds a grid from a vector value. Axis 0 holds a single tuple, the calculating member
     * itself, and axis 1 holds the vector's only axis list, so a vector of 5 values becomes a grid
     * of 1 by 5. The callback ignores axis0, since that axis has only one position, and reads
     * vector.value(axis1).
     */
    private OlapResSelectStatementDataSet postProcessVectorA(OlapSelectStatementExecutionContext scontext, OlapResSelectStatementDataSet original, OlapDoubleVectorAEntity vector) {
        OlapMember calculatingMember = OlapTopLevelSelectInstrHelper.getCalculatingMember(original);
        // axis[0]
        List<OlapTuple> axisAsList_0 = new ArrayList<>(Collections.singletonList(calculatingMember));
        List<OlapResScopedDimensionProperty> axisRequestedProperties_0 = Collections.emptyList();
        Map<OlapMember, OlapMemberPropertyValues> axisProperties_0 = evaluateRequestedMemberProperties(scontext.getMemberPropertyEvalContext(),
            axisRequestedProperties_0, axisAsList_0);
        OlapResAxis axis_0 = new OlapResAxis(new OlapResAxisName(0), false, axisAsList_0, axisRequestedProperties_0, axisProperties_0);
        // axis[1]
        List<OlapTuple> axisAsList_1 = vector.getAxisList(0);
        List<OlapResScopedDimensionProperty> axisRequestedProperties_1 = Collections.emptyList();
        Map<OlapMember, OlapMemberPropertyValues> axisProperties_1 = evaluateRequestedMemberProperties(scontext.getMemberPropertyEvalContext(),
            axisRequestedProperties_1, axisAsList_1);
        OlapResAxis axis_1 = new OlapResAxis(new OlapResAxisName(1), false, axisAsList_1, axisRequestedProperties_1, axisProperties_1);
        OlapResAxis[] ppAxes = new OlapResAxis[]{axis_0, axis_1};
        OlapResCellData ppCellData = OlapTopLevelSelectInstrHelper.computePostProcessedCellData(scontext, this.cellProperties,
            calculatingMember, axisAsList_0, axisAsList_1, new OlapTopLevelSelectInstrHelper.Value() {
                @Override
                public double value(int axis0, int axis1) {
                    return vector.value(axis1);
                }
            });
        return setupPostProcessedResult(scontext, ppAxes, ppCellData);
    }

    /**
     * The rebuilt result reuses this statement's MDX text, cube name, cube last-update time and
     * current slicer. Its query info is sized to the number of rebuilt axes, which is 2. Default
     * members are recomputed for hierarchies not on the new axes, initial members are left null,
     * and drilldown is disabled on the result.
     */
    private OlapResSelectStatementDataSet setupPostProcessedResult(OlapSelectStatementExecutionContext scontext, OlapResAxis[] ppAxes, OlapResCellData ppCellData) {
        String ppMdx = this.getLocationRange().mdx();
        MdxSelectQueryInfo ppQueryInfo = new MdxSelectQueryInfo(ppAxes.length);
        String ppCubeName = cubeName;
        Date ppCubeLastUpdate = scontext.getCube().getLastDataUpdatedTime();
        OlapResSlicer ppSlicer = scontext.getSlicer();
        @Nullable List<OlapMember> ppDefaultMembers = setupXmlaDefaultMembers(scontext, ppAxes);
        @Nullable List<OlapMember> ppInitialMembers = null;
        OlapResSelectStatementDataSet ppRes = new OlapResSelectStatementDataSet(scontext, ppMdx, ppQueryInfo, ppCubeName, ppCubeLastUpdate, ppAxes,
            ppSlicer, ppDefaultMembers, ppInitialMembers, ppCellData);
        ppRes.disableDrilldown();
        return ppRes;
    }

    /**
     * Measures wall-clock milliseconds around doExecuteX_. The elapsed time is stored only when
     * the result is a grid data set, and it goes on the context that result carries. Error results
     * and other data-set types do not record it.
     */
    protected OlapResStatementDataSet doExecuteX(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit) {
        long startMS = System.currentTimeMillis();
        OlapResStatementDataSet res = doExecuteX_(context, permit);
        if (res instanceof OlapResSelectStatementDataSet) {
            OlapResSelectStatementDataSet res_ = (OlapResSelectStatementDataSet) res;
            OlapMdxStatementExecutionContext context_ = res_.getContext();
            context_.setTotalElapsedMS(System.currentTimeMillis() - startMS);
        }
        return res;
    }

    /**
     * Setup order matters. Functions, measures, category hierarchies, static category members and
     * calculated members are created before the slicer is evaluated, and the slicer is stored on
     * the context before named sets run. Tidy evaluation of a statement for which isOnAxes() holds
     * is rejected with TIDY_ON_AXES_NOT_SUPPORTED. Any OlapEvaluationException from setup or
     * evaluation becomes an error data set instead of propagating. The cluster context is deleted
     * in finally, even when clusterContextRef is still null because creation failed.
     */
    protected OlapResStatementDataSet doExecuteX_(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit) {
        S_MdxStatementRequestContextRef clusterContextRef = null;
        try {
            // Marks this instruction as the one currently being evaluated on the context.
            context.pushCurrentInstruction(this);
            clusterContextRef = context.createClusterContext();
            context.createClusterStaticContext();
            OlapInstrExecListener instrExecListener = context.getInstrExecListener();
            // isWithEmpty() returns false, so the WITH begin, end and error callbacks fire
            // whenever a listener is present.
            if (instrExecListener != null && !isWithEmpty()) {
                instrExecListener.beginWith();
            }
            try {
                if (context.isForTidyEvaluation() && isOnAxes()) {
                    throw new OlapEvaluationException(context, OlapErrorCode.TIDY_ON_AXES_NOT_SUPPORTED);
                }
                setupDeclaredFunctions(context);
                setupMeasures(context);
                setupCategoryHierarchies(context);
                setupStaticCategoryMembers(context);
                setupCalculatedMembers(context);
                OlapResSlicer slicer = evaluateSlicer(context, false);
                context.setHasEvaluatedSlicer();
                context.setSlicer(slicer);
                setupSetDeclarations(context);
                if (instrExecListener != null && !isWithEmpty()) {
                    instrExecListener.endWith();
                }
            } catch (RuntimeException ex) {
                if (instrExecListener != null && !isWithEmpty()) {
                    instrExecListener.endWithOnError(ex);
                }
                throw ex;
            }
            OlapResStatementDataSet result = null;
            // A sub-select that selects nothing yields null. result then stays null, and the next
            // statement evaluates against the original, unfiltered cube.
            if (cubeInstr instanceof OlapBaseSubSelectInstr) {
                OlapSubSelectCube subSelectCube = executeSubSelect(context);
                if (subSelectCube != null) {
                    context.resetCubeForSubSelect(subSelectCube);
                    result = evaluateAxesAndCells(context, permit);
                }
            }
            result = result != null ? result : evaluateAxesAndCells(context, permit);
            return result;
        } catch (OlapEvaluationException ex) {
            return new OlapResErrorMdxStatementDataSet(context.getSchema().getName(), this.getLocationRange().mdx(), ex);
        } finally {
            context.deleteClusterContext(clusterContextRef);
        }
    }

    @Nullable
    private OlapSubSelectCube executeSubSelect(OlapSelectStatementExecutionContext context) {
        // The sub-select runs in a copied context that adopts the parent's extra execution lock
        // and reuses its already evaluated slicer. Both evaluation flags are marked done, and the
        // dynamic cluster context is created before execution. The copy's cluster context is
        // deleted in finally, so the parent context keeps only the OlapSubSelectCube built from
        // the selection.
        OlapSelectStatementExecutionContext xContext = context.copyForSubSelectEvaluation();
        xContext.adoptMdxExtraExecutionLOCK(context);
        xContext.setHasEvaluatedSlicer();
        xContext.setSlicer(context.getSlicer());
        S_MdxStatementRequestContextRef xClusterContextRef = xContext.createClusterContext();
        xContext.createClusterStaticContext();
        xContext.setHasEvaluatedSlicerAndSubSelect();
        xContext.createClusterDynamicContext();
        try {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] sub-select processing started");
            OlapBaseSubSelectInstr instr = (OlapBaseSubSelectInstr) cubeInstr;
            OlapResSubSelect selection = (OlapResSubSelect) instr.execute(xContext);
            List<OlapSubCubeEntity> subCubes = selection.getSubCubes();
            // A void axis with no sub-cubes means the sub-select restricts nothing. Returning null
            // makes the caller skip resetCubeForSubSelect. Sub-cubes alone, even on a void axis,
            // still build a filtered cube.
            if (selection.isVoidAxis() && subCubes == null) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] sub-select ignored (no selection)");
                return null;
            }
            OlapCube underlyingCube = getExistingCube(context.getRequestContext(), context.getSchema());
            OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
            OlapSubSelectTupleFilter subSelectDimensionFilter = OlapSubSelectFilterFactory.createDimensionFilter(cache, selection);
            OlapSubSelectCube subSelectCube = new OlapSubSelectCube(instr, subSelectDimensionFilter, subCubes, underlyingCube);
            OlapLoggers.MDX_EVALUATION.debug("[mdx] sub-select processing completed");
            return subSelectCube;
        } finally {
            xContext.deleteClusterContext(xClusterContextRef);
        }
    }

    /**
     * Normalises every failure into an OlapEvaluationException, which doExecuteX_ turns into an
     * error data set. Both cancellation types map to EVAL_CANCELLED, an existing
     * OlapEvaluationException is rethrown as is, and any other unchecked exception is logged and
     * wrapped. For example, a NullPointerException with message x is reported as "( class
     * :NullPointerException - message : x )" under SELECT_EVAL_UNEXPECTED_ERROR.
     */
    private OlapResStatementDataSet evaluateAxesAndCells(OlapSelectStatementExecutionContext scontext, OlapMdxExecutionPermit permit) throws OlapEvaluationException {
        try {
            List<OlapTupleSet<OlapTuple>> axesAsSets = unsafeEvaluateAxes(scontext);
            OlapResStatementDataSet res;
            if (!scontext.isForTidyEvaluation()) {
                res = unsafeEvaluateCells(scontext, permit, axesAsSets);
            } else {
                res = unsafeEvaluateCellsT(scontext, permit, axesAsSets);
            }
            return res;
        } catch (OlapMdxEvaluationCancelled ex) {
            throw new OlapEvaluationException(ex, scontext, OlapErrorCode.EVAL_CANCELLED);
        } catch (RuntimeException ex) {
            if (ex instanceof OlapEvaluationException) {
                throw ex;
            }
            if (ex instanceof OlapServerCancelledRequestException) {
                throw new OlapEvaluationException(ex, scontext, OlapErrorCode.EVAL_CANCELLED);
            }
            OlapLoggers.MDX_EVALUATION.error("MDX evaluation unexpected (unchecked) error", ex);
            throw new OlapEvaluationException(ex, scontext, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
                "( class :" + ex.getClass().getSimpleName() + " - message : " + ex.getMessage() + " )");
        }
    }

    /**
     * Evaluates the axis expressions into tuple sets. The flag check creates the dynamic cluster
     * context at most once per context. Dynamic category members get their request logic before
     * any axis is evaluated, so that axis expressions can use them. Axes may not produce
     * sub-cubes; if they do, an internal RuntimeException is thrown, which evaluateAxesAndCells
     * wraps as an unexpected error.
     */
    private List<OlapTupleSet<OlapTuple>> unsafeEvaluateAxes(OlapSelectStatementExecutionContext scontext) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis/cells started");
        if (!scontext.hasEvaluatedSlicerAndSubSelect()) {
            scontext.setHasEvaluatedSlicerAndSubSelect();
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis/cells: setup dynamic context");
            scontext.createClusterDynamicContext();
        }
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis/cells: setup dynamic category members");
        setupDynamicCategoryMembers(scontext);
        OlapInstrExecListener instrExecListener = scontext.getInstrExecListener();
        if (instrExecListener != null) {
            instrExecListener.beginAxes();
        }
        List<OlapTupleSet<OlapTuple>> axesAsSets = null;
        try {
            scontext.onAxisStart();
            OlapSelectAxisExprResult res = evaluateAxisExpressions(scontext, scontext.getSlicer(), false);
            if (res.subCubes() != null) {
                throw new RuntimeException("internal error: unexpected sub-cube function in axis");
            }
            axesAsSets = res.axes();
            if (instrExecListener != null) {
                instrExecListener.endAxes();
            }
            return axesAsSets;
        } catch (RuntimeException ex) {
            if (instrExecListener != null) {
                instrExecListener.endAxesOnError(ex);
            }
            throw ex;
        }
    }

    /**
     * Builds the classic grid result. The axes array has one slot per axis instruction, and
     * evaluateCellData fills it through setupResAxes. In the no-axis branch the slots stay null,
     * and setupXmlaDefaultMembers skips null axes. Default members and initial members are
     * computed only after the cells, because both depend on the filled axes.
     */
    private OlapResSelectStatementDataSet unsafeEvaluateCells(OlapSelectStatementExecutionContext scontext, OlapMdxExecutionPermit permit, List<OlapTupleSet<OlapTuple>> axesAsSets) {
        // Axes
        OlapResAxis[] axes = new OlapResAxis[axisInstrs.length];
        OlapInstrExecListener instrExecListener = scontext.getInstrExecListener();
        if (instrExecListener != null) {
            instrExecListener.beginCellsEval();
        }
        // Cells
        OlapResCellData cells;
        if (axesAsSets.size() == 0) {
            // no axis or only slicer
            cells = evaluateCellDataForNoAxis(scontext, permit);
        } else {
            // Converts the list into an array of the raw generic type, which the cell evaluator
            // takes as a parameter.
            OlapTupleSet<OlapTuple>[] _axesAsSets = axesAsSets.toArray(new OlapTupleSet[axesAsSets.size()]);
            cells = evaluateCellData(scontext, permit, _axesAsSets, axes);
        }
        if (instrExecListener != null) {
            instrExecListener.endCellsEval();
        }
        // Default members
        List<OlapMember> defaultMembers = setupXmlaDefaultMembers(scontext, axes);
        // Res
        Date cubeLastUpdate = scontext.getCube().getLastDataUpdatedTime();
        List<OlapMember> initialMembers = evaluateInitialSelection(scontext, axes);
        OlapResSelectStatementDataSet selection = new OlapResSelectStatementDataSet(scontext, this.getLocationRange().mdx(), queryInfo, cubeName, cubeLastUpdate, axes,
            scontext.getSlicer(), defaultMembers, initialMembers, cells);
        return selection;
    }

    /**
     * Evaluates the single cell of a statement with no axes, always at ordinal 0 with Si {0}. The
     * ordinal helper gets a zero-length axis-size array. A null or empty value produces an empty
     * cell, and the evaluated value, which may be null, is attached as well, so that
     * evaluateCellDataForNoAxisT can read its cell measure back through getAttachedCellMeasure.
     */
    private OlapResCellData evaluateCellDataForNoAxis(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit) throws OlapMdxEvaluationCancelled {
        OlapFactsCellDataEvaluatorForNoAxis evaluator = new OlapFactsCellDataEvaluatorForNoAxis(permit, this, this.cellProperties);
        int[] Si = new int[]{0};
        int ordinal = 0;
        OlapEvalResultCellValue cellValue = evaluator.evaluateCellValue(context, new OlapEvalResultSi(Si));
        OlapResCell cell = null;
        if (cellValue == null || cellValue.isEmpty()) {
            cell = createEmptyCell(context, ordinal, Si, new OlapEvalResultSi(Si));
            // cell calculating member
            cell.attachCellMeasure(cellValue);
        } else {
            cell = createCell(context, ordinal, Si, new OlapEvalResultSi(Si), cellValue);
        }
        OlapResCell[] cells = new OlapResCell[]{cell};
        CdXmlaCellOrdinalHelper ordinals = new CdXmlaCellOrdinalHelper(new int[0]);
        return new OlapResCellData(this.cellProperties, ordinals, cells);
    }

    /**
     * Evaluates all cell values for the axis tuple sets, taking each axis's NON EMPTY keyword into
     * account, and then derives the final axis contents from those values. setupResAxes fills the
     * caller's axes array before the emptiness check, so the axes exist even when
     * OlapResCellData.EMPTY is returned.
     */
    private OlapResCellData evaluateCellData(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit,
                                             OlapTupleSet<OlapTuple>[] axesAsSets, OlapResAxis[] axes) throws OlapMdxEvaluationCancelled {
        OlapFactsCellDataEvaluator evaluator = new OlapFactsCellDataEvaluator(permit, this, hasNonEmpties(axisInstrs),
            this.cellProperties, this.isEvalOrdinalOnly);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values");
        OlapEvalResult cellValues = evaluator.evaluateCellValues(context, axesAsSets);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] compute axes-content [" + cellValues.tupleCount() + "][" + cellValues.cellCount() + "]");
        OlapEvalResult.Axes axesContent = cellValues.computeAxesContent();
        // Local RES Axes
        OlapLoggers.MDX_EVALUATION.debug("[mdx] setup res-axes");
        setupResAxes(context, axes, axesContent);
        // Empty selection ?
        if (cellValues.isEmpty()) {
            return OlapResCellData.EMPTY;
        }
        // Cells
        OlapLoggers.MDX_EVALUATION.debug("[mdx] generate cell-data");
        return generateCellData(context, cellValues, axesContent);
    }

    /**
     * Resolves initialSelection only in a narrow case: exactly one axis with at least one tuple,
     * one hierarchy, and a sample tuple of exactly one member. Every string is parsed as an
     * identifier and looked up in that hierarchy under the current permissions. It is kept only if
     * it is an unfiltered member accepted by the sub-select, when one exists. The set drops
     * duplicates, so ["[Geo].[France]", "[Geo].[France]"] yields one member, and the returned
     * order is not the input order. Any RuntimeException is logged as a warning and gives null.
     */
    @Nullable
    private List<OlapMember> evaluateInitialSelection(OlapSelectStatementExecutionContext context, OlapResAxis[] axes) {
        try {
            if (initialSelection == null || initialSelection.length == 0 || axes.length != 1) {
                return null;
            }
            OlapResAxis axis = axes[0];
            if (axis.getTupleCount() == 0 || axis.getHierarchyCount() != 1) {
                return null;
            }
            OlapTuple aTuple = axis.getAnyTuple();
            if (aTuple == null || aTuple.getMemberCount() != 1) {
                return null;
            }
            OlapHierarchy hierarchy = aTuple.getMember(0).getHierarchy();
            Set<OlapMember> members = new HashSet<>();
            OlapNameContext nameContext = context.getNameContext();
            IOlapDimensionsPermission permissions = context.getDimensionsPermissions();
            OlapSubSelectCube subSelect = context.getSubSelectCube();
            for (String selection : initialSelection) {
                OlapEntityIdentifier id = new OlapEntityIdentifier(selection);
                OlapNonScalarEntity entity = hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, id);
                if (!entity.isFilteredOut() && entity instanceof OlapMember) {
                    OlapMember member = (OlapMember) entity;
                    if (subSelect == null || subSelect.isAcceptingMember(member)) {
                        members.add(member);
                    }
                }
            }
            return new ArrayList<>(members);
        } catch (RuntimeException ignored) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] initial-selection error", ignored);
        }
        return null;
    }

    /**
     * Tidy counterpart of unsafeEvaluateCells. A debugger listener additionally receives the whole
     * tidy table before endCellsEval. Initial selection is resolved by the table itself. When
     * post-processors run, the result wraps their output together with the context of the original
     * table; otherwise the raw table is wrapped.
     */
    private OlapResStatementDataSet unsafeEvaluateCellsT(OlapSelectStatementExecutionContext sContext, OlapMdxExecutionPermit permit, List<OlapTupleSet<OlapTuple>> axesAsSets) {
        // Cells
        OlapInstrExecListener instrExecListener = sContext.getInstrExecListener();
        if (instrExecListener != null) {
            instrExecListener.beginCellsEval();
        }
        OlapResMdxTidyTable tidy;
        if (axesAsSets.size() == 0) {
            // no axis or only slicer
            tidy = evaluateCellDataForNoAxisT(sContext, permit);
        } else {
            tidy = evaluateCellDataT(sContext, permit, axesAsSets.toArray(new OlapTupleSet[axesAsSets.size()]));
        }
        if (instrExecListener != null) {
            if (instrExecListener instanceof OlapMdxDebugNodeCollector) {
                OlapMdxDebugNodeCollector debugger = (OlapMdxDebugNodeCollector) instrExecListener;
                debugger.createCells(tidy);
            }
            instrExecListener.endCellsEval();
        }
        // Initial Selection
        tidy.evaluateInitialSelection(initialSelection);
        // Tidy post-processing
        OlapPostProcessedMdxResult postProcessedTidy = performTidyPostProcessing(sContext, tidy);
        if (postProcessedTidy != null) {
            return new OlapResSelectStatementDataSetTpp(tidy.getContext(), postProcessedTidy, this.getLocationRange().mdx());
        }
        return new OlapResSelectStatementDataSetT(tidy, this.getLocationRange().mdx());
    }

    /**
     * Runs the post-processors in list order. prev starts as the MDX table. A step flagged
     * isMdxResult always reads the original MDX table, not prev, and skips the checks. Any other
     * step reads prev and is rejected if prev has a cell on error, hit the row limit or is paged,
     * unless the step declares it can handle that case. With steps A (MDX result), B and C, A
     * reads the tidy table, B reads A's output and C reads B's. C's output is always added to the
     * result because it is last, and A and B are added only if flagged.
     */
    @Nullable
    private OlapPostProcessedMdxResult performTidyPostProcessing(OlapSelectStatementExecutionContext sContext, OlapResMdxTidyTable tidy) {
        if (tidyPostProcessors != null && !tidyPostProcessors.isEmpty()) {
            OlapPostProcessedMdxResult postProcessed = new OlapPostProcessedMdxResult(tidy);
            OlapResTidyTable mdxResult = tidy;
            OlapResTidyTable prev = mdxResult;
            for (int pp = 0; pp < tidyPostProcessors.size(); pp++) {
                OlapTidyPostProcessorInstr tidyPostProcessor = tidyPostProcessors.get(pp);
                if (tidyPostProcessor.isMdxResult()) {
                    prev = tidyPostProcessor.postProcess(sContext, mdxResult);
                } else {
                    OlapResMdxTidyMaterializedTableCellError cellOnError = prev.getErrorInCells();
                    if (!tidyPostProcessor.canHandleCellOnError() && cellOnError != null) {
                        String code = cellOnError.getErrorCode();
                        String description = cellOnError.getErrorDescription();
                        throw tidyPostProcessor.createError(OlapErrorCode.TIDY_POST_PROCESSOR_NO_CELL_ON_ERROR,
                            tidyPostProcessor.getStep(), tidyPostProcessor.getName(), code, description);
                    }
                    if (!tidyPostProcessor.canHandleTruncatedResult() && prev.isTidyMaxRowCountReached()) {
                        throw tidyPostProcessor.createError(OlapErrorCode.TIDY_POST_PROCESSOR_NO_MAX_ROW_COUNT_REACHED,
                            tidyPostProcessor.getStep(), tidyPostProcessor.getName());
                    }
                    if (!tidyPostProcessor.canHandlePaging() && prev.isWithPaging()) {
                        throw tidyPostProcessor.createError(OlapErrorCode.TIDY_POST_PROCESSOR_NO_PAGING,
                            tidyPostProcessor.getStep(), tidyPostProcessor.getName());
                    }
                    prev = tidyPostProcessor.postProcess(sContext, prev);
                }
                if (tidyPostProcessor.isAddToResult() || pp == tidyPostProcessors.size() - 1) {
                    postProcessed.addToResult(tidyPostProcessor.getStep(), prev);
                }
            }
            return postProcessed;
        }
        return null;
    }

    /**
     * Builds a tidy table for a statement with no axes. It is populated only when VALUE or
     * FORMATTED_VALUE is requested and the single evaluated cell carries a cell measure. That
     * measure then forms a one-tuple axis 0 with one cell at index 0. Otherwise the table is
     * returned with its limits and configuration but without init or any cell.
     */
    private OlapResMdxTidyTable evaluateCellDataForNoAxisT(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit) throws OlapMdxEvaluationCancelled {
        boolean withCellValue = false;
        boolean withFormattedValue = false;
        for (OlapCellProperty cellProperty : cellProperties) {
            if (cellProperty.isValue()) {
                withCellValue = true;
            } else if (cellProperty.isFormattedValue()) {
                withFormattedValue = true;
            }
        }
        // The four limits come from the context and are handed to the table, which enforces them
        // while cells are added.
        int tidyMaxRowCount = context.getTidyMaxRowCount();
        int tidyMaxColumnCount = context.getTidyMaxColumnCount();
        int tidyMaxCellCount = context.getTidyMaxCellCount();
        int tidyMaxCellCountNE = context.getTidyMaxCellCountNE();
        OlapResMdxTidyTable result = new OlapResMdxTidyTable(context, tidyMaxRowCount, tidyMaxColumnCount, tidyMaxCellCount, tidyMaxCellCountNE,
            this, this.axisInstrs, this.cubeName, this.cellProperties, this.isEvalOrdinalOnly);
        // CELL-MEASURE
        if (withCellValue || withFormattedValue) {
            OlapResCellData cells = evaluateCellDataForNoAxis(context, permit);
            OlapResCell cell = cells.getCell(0);
            OlapEvalResultCellValue cellMeasureV = cell.getAttachedCellMeasure();
            OlapMember cellMeasure = cellMeasureV != null ? cellMeasureV.getAttachedCellMeasure() : null;
            if (cellMeasure != null) {
                List<OlapTuple> axis0 = Collections.singletonList(cellMeasure);
                result.init(axis0, null);
                OlapTuple[] cellTuple = new OlapTuple[]{cellMeasure};
                result.addCellValue(context, 0, cellTuple, cellMeasureV);
                result.onEvaluateCellValuesDone(false, 0);
            }
        }
        return result;
    }

    /**
     * Delegates the whole tidy evaluation, including axis contents, to the cell evaluator. The NON
     * EMPTY flags and the ordinal-only flag are the same as in the grid path.
     */
    private OlapResMdxTidyTable evaluateCellDataT(OlapSelectStatementExecutionContext context, OlapMdxExecutionPermit permit,
                                                  OlapTupleSet<OlapTuple>[] axesAsSets) throws OlapMdxEvaluationCancelled {
        OlapFactsCellDataEvaluator evaluator = new OlapFactsCellDataEvaluator(permit, this, hasNonEmpties(axisInstrs),
            this.cellProperties, this.isEvalOrdinalOnly);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-data [tidy]");
        OlapResMdxTidyTable cellValues = evaluator.evaluateCellValuesT(context, axisInstrs, axesAsSets, cubeName);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-data [tidy] done");
        return cellValues;
    }

    /**
     * One flag per axis, in axis order. For SELECT NON EMPTY {..} ON 0, {..} ON 1 the result is
     * [true, false].
     */
    private boolean[] hasNonEmpties(OlapAxisInstr[] axisInstrs) {
        boolean[] isNonEmpty = new boolean[axisInstrs.length];
        for (int idx = 0; idx < axisInstrs.length; idx++) {
            isNonEmpty[idx] = axisInstrs[idx].hasNonEmptyKeyword();
        }
        return isNonEmpty;
    }

    /**
     * Relies on axes having exactly one slot per axis instruction. Index idx pairs axis
     * instruction idx with axis content idx.
     */
    private void setupResAxes(OlapMdxStatementExecutionContext context, OlapResAxis[] axes, OlapEvalResult.Axes axesContent) {
        for (int idx = 0; idx < axes.length; idx++) {
            OlapAxisInstr axisInstr = axisInstrs[idx];
            List<OlapTuple> axis = axesContent.getAxis(idx);
            axes[idx] = setupResAxis(context, axisInstr, axis);
        }
    }

    /**
     * Resolves the DIMENSION PROPERTIES of the axis. When the context is in reporting mode, it
     * also adds every auto-exported user-defined property of each distinct level seen in the
     * tuples. Requested properties and properties already walked are skipped, so none is added
     * twice. Finally every member's property values are evaluated once against the combined list.
     */
    private OlapResAxis setupResAxis(OlapMdxStatementExecutionContext context, OlapAxisInstr axisInstr, List<OlapTuple> tuples) {
        OlapAxisEvaluationContext axisEvalContext = new OlapTopLevelAxisEvaluationContext(context, axisInstr);
        List<OlapResScopedDimensionProperty> properties = extractRequestedMemberProperties(axisEvalContext, axisInstr);
        if (context.isReportingMF()) {
            OlapMemberFilter memberFilter = context.getSchemaPermissionsDimensionFilter();
            // Seeded with the properties the query already requested, so that an auto-exported
            // property also listed explicitly is not added a second time.
            Set<OlapUserDefinedMemberProperty> walkedProperties = new HashSet<OlapUserDefinedMemberProperty>();
            for (OlapResScopedDimensionProperty property : properties) {
                walkedProperties.addAll(property.getUserDefinedProperties());
            }
            Set<OlapLevel> walkedLevels = new HashSet<OlapLevel>();
            for (OlapTuple tuple : tuples) {
                int mc = tuple.getMemberCount();
                for (int mm = 0; mm < mc; mm++) {
                    OlapMember member = tuple.getMember(mm);
                    OlapLevel level = member.getLevel();
                    if (!walkedLevels.contains(level)) {
                        walkedLevels.add(level);
                        // Level properties are read through the schema permission filter, so
                        // properties hidden from the user are never auto-exported.
                        List<OlapUserDefinedMemberProperty> props = level.getMemberProperties(memberFilter);
                        for (OlapUserDefinedMemberProperty prop : props) {
                            if (walkedProperties.contains(prop)) {
                                continue;
                            }
                            walkedProperties.add(prop);
                            if (prop.isUserDefined() && prop.isAutoExportedToReportingMF()) {
                                properties.add(new OlapResUserDefinedScopedDimensionProperty(prop, level));
                            }
                        }
                    }
                }
            }
        }
        Map<OlapMember, OlapMemberPropertyValues> propertyValues =
            evaluateRequestedMemberProperties(context.getMemberPropertyEvalContext(), properties, tuples);
        return new OlapResAxis(axisInstr.getName(), axisInstr.hasNonEmptyKeyword(), tuples, properties, propertyValues);
    }

    /**
     * Turns each DIMENSION PROPERTIES identifier into a scoped property. Unqualified names must be
     * intrinsic, and context-sensitive ones other than KEYx raise an error. Qualified names first
     * resolve their scope. An unknown scope raises an error, while one filtered out by
     * authorisation is skipped silently. An intrinsic name then applies to a member, level,
     * hierarchy or dimension scope. Any other name must be a user-defined property of a level or
     * hierarchy scope, otherwise MEMBER_PROPERTY_UNKNOWN_X is raised.
     */
    public static List<OlapResScopedDimensionProperty> extractRequestedMemberProperties(OlapAxisEvaluationContext context, OlapAxisInstr axisInstr) {
        List<OlapResScopedDimensionProperty> dimensionProperties = new ArrayList<>();
        List<OlapEntityIdentifier> propertyIds = axisInstr.getDimProperties();
        for (OlapEntityIdentifier propertyId : propertyIds) {
            String propertyName = extractPropertyName(propertyId);
            OlapEntityIdentifier propertyScope = extractPropertyScope(propertyId);
            // Scope null means an unqualified name such as NAME: it is looked up only among
            // intrinsic properties and carries no scope entity.
            if (propertyScope == null) { // -- INTRINSIC (default) --
                OlapMemberPropertyManager propertyManager = context.getMemberPropertyManager();
                OlapIntrinsicMemberProperty property = propertyManager.getIntrinsicProperty(propertyName);
                if (property == null) {
                    throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_UNKNOWN, propertyName);
                }
                if (property.isContextSensitive() && !property.isKEYx()) {
                    throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_CONTEXT_SENSITIVE, propertyName);
                }
                dimensionProperties.add(new OlapResIntrinsicScopedDimensionProperty(property, null));
                continue;
            }
            // -- LOOKUP SCOPE --
            OlapNonScalarEntity entity = context.lookupEntityByMdxIdentifier(
                context.getNameContext(), OlapMdxEntityLookupKinds.ALL_BUT_SET, propertyScope);
            if (entity.isMdxNull()) {
                throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_UNKNOWN_CONTEXT, propertyName, propertyScope.asString());
            }
            if (entity.isFilteredOut()) { // auth filter
                continue;
            }
            OlapMemberPropertyManager propertyManager = context.getMemberPropertyManager();
            OlapIntrinsicMemberProperty intrinsicProperty = propertyManager.getIntrinsicProperty(propertyName);
            // An intrinsic name wins over a user-defined property with the same name, even when
            // the scope is a level.
            if (intrinsicProperty != null) {
                if (
                    !(entity instanceof OlapMember) &&
                        !(entity instanceof OlapLevel) &&
                        !(entity instanceof OlapHierarchy) &&
                        !(entity instanceof OlapDimension)) {
                    throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_CONTEXT_TYPE_MISMATCH, propertyName, propertyScope.asString());
                }
                if (!intrinsicProperty.isContextSensitive()) {
                }
                dimensionProperties.add(new OlapResIntrinsicScopedDimensionProperty(intrinsicProperty, (OlapNameIdentifiableEntity) entity));
                continue;
            }
            // On a level scope, exactly one user-defined property is looked up by name, and a miss
            // is an error instead of a skip.
            if (entity instanceof OlapLevel) {
                OlapLevel level = (OlapLevel) entity;
                OlapUserDefinedMemberProperty property = propertyManager.getUserDefinedProperty(level, propertyName);
                if (property != null) {
                    dimensionProperties.add(new OlapResUserDefinedScopedDimensionProperty(property, level));
                    continue;
                }
                throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_UNKNOWN_X, propertyName, propertyScope.asString());
            }
            if (entity instanceof OlapHierarchy) {
                OlapHierarchy hierarchy = (OlapHierarchy) entity;
                // On a hierarchy scope the property may exist on several levels. Every match
                // visible under the hierarchy permissions is bundled into one scoped property, and
                // no visible match is an error.
                IOlapHierarchyPermission permissions = context.getHierarchyPermissions(hierarchy);
                List<OlapUserDefinedMemberProperty> properties = propertyManager.getUserDefinedProperties(permissions, hierarchy, propertyName);
                if (properties != null && !properties.isEmpty()) {
                    dimensionProperties.add(new OlapResUserDefinedScopedDimensionProperty(properties, hierarchy));
                    continue;
                }
                throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_UNKNOWN_X, propertyName, propertyScope.asString());
            }
            throw new OlapEvaluationException(context, OlapErrorCode.MEMBER_PROPERTY_UNKNOWN_X, propertyName, propertyScope.asString());
        }
        return dimensionProperties;
    }

    /**
     * Places every evaluated value at the ordinal of its converted coordinates, then walks every
     * coordinate combination and fills the gaps with empty cells. Each array slot therefore ends
     * up holding a cell. For axis sizes [2, 3] the array holds 6 cells, and all 6 combinations are
     * visited. When some axis is empty the cell count is 0 and the walk is skipped.
     */
    private OlapResCellData generateCellData(OlapSelectStatementExecutionContext context, OlapEvalResult cellValues, OlapEvalResult.Axes axesContent) {
        CdXmlaCellOrdinalHelper ordinals = axesContent.getOrdinals();
        OlapResCell[] cells = new OlapResCell[ordinals.getCellCount()];
        cellValues.processValues(context, (resultSi, value) -> {
            // The evaluator's coordinates are converted to positions on the final axes before the
            // ordinal is computed.
            int[] newSi = axesContent.convert(resultSi.getSi());
            int newOrdinal = ordinals.computeCellOrdinal(newSi);
            cells[newOrdinal] = createCell(context, newOrdinal, newSi, resultSi, value);
        });
        if (cells.length > 0) {
            // setup empty cells
            OlapIterable<Integer>[] tupleSets = new OlapIterable[ordinals.getUk().length];
            for (int idx = 0; idx < tupleSets.length; idx++) {
                tupleSets[idx] = integers(ordinals.getUk()[idx]);
            }
            int[] Si = new int[tupleSets.length];
            // The loop reads Si after each next(), so it relies on the iterator writing the
            // current combination into the Si array passed here.
            OlapCombinationIterator<Integer> tupleCombinations = new OlapCombinationIterator<>(Integer.class, tupleSets, Si);
            tupleCombinations.reset();
            while (tupleCombinations.next() != null) {
                int ordinal = ordinals.computeCellOrdinal(Si);
                if (cells[ordinal] == null) {
                    OlapInstrExecListener instrExecListener = context.getInstrExecListener();
                    OlapEvalResultSi reverseSi;
                    // The reverse coordinates are computed only when a listener exists, because
                    // only the listener receives them. Without one, null is passed.
                    if (instrExecListener != null) {
                        reverseSi = new OlapEvalResultSi(axesContent.reverseConvert(Si));
                    } else {
                        reverseSi = null;
                    }
                    cells[ordinal] = createEmptyCell(context, ordinal, Si, reverseSi);
                }
            }
        }
        return new OlapResCellData(this.cellProperties, ordinals, cells);
    }

    /**
     * Builds a synthetic value for a missing cell. Slots for VALUE properties hold the shared
     * empty entity, and every other requested property stays null. The value then goes through
     * createCell like any evaluated one, so the listener and the cell-measure attachment see it
     * too.
     */
    private OlapResCell createEmptyCell(OlapSelectStatementExecutionContext context, int ordinal, int[] Si, @Nullable OlapEvalResultSi reverseSi) {
        OlapEmptyEntity scalarCellValue = OlapEmptyEntity.INSTANCE;
        OlapScalarEntity[] propertyValues = new OlapScalarEntity[cellProperties.size()];
        for (int idx = 0; idx < cellProperties.size(); idx++) {
            OlapCellProperty property = cellProperties.get(idx);
            if (property.isValue()) {
                propertyValues[idx] = scalarCellValue;
            }
        }
        OlapEvalResultCellValue cellValue = new OlapEvalResultCellScalarValue(new OlapEvalResultSi(Si), scalarCellValue);
        cellValue.setCellPropertyValues(propertyValues);
        return createCell(context, ordinal, Si, reverseSi, cellValue);
    }

    /**
     * Picks the cell type from the evaluated value: an error gives an error cell, a null or
     * MDX-null scalar gives an empty cell, and anything else gives a regular cell. All three keep
     * the requested cell properties and their values. The listener, if any, is told about every
     * cell, and the value is attached so the cell's calculating measure can be read back later.
     */
    protected OlapResCell createCell(OlapSelectStatementExecutionContext context, int ordinal, int[] Si, @Nullable OlapEvalResultSi reverseSi, OlapEvalResultCellValue cellValue) {
        OlapException error = cellValue.getError();
        OlapResCell cell;
        if (error == null) {
            OlapScalarEntity scalar = cellValue.getScalarValue();
            if (scalar == null || scalar.isMdxNull()) {
                cell = new OlapResEmptyCell(ordinal, cellProperties, cellValue.getCellPropertyValues());
            } else {
                cell = new OlapResRegularCell(ordinal, cellProperties, cellValue.getCellPropertyValues());
            }
        } else {
            cell = new OlapResErrorCell(ordinal, error, cellProperties, cellValue.getCellPropertyValues());
        }
        OlapInstrExecListener instrExecListener = context.getInstrExecListener();
        if (instrExecListener != null) {
            instrExecListener.createCell(Si, ordinal, cell, reverseSi, cellValue);
        }
        // cell calculating member
        cell.attachCellMeasure(cellValue);
        return cell;
    }

    /**
     * Constant false, so the WITH listener callbacks in doExecuteX_ are never suppressed.
     */
    private boolean isWithEmpty() {
        return false;
    }

    /**
     * Named sets run in declaration order after the slicer is stored, so a later set can rely on
     * an earlier one and on the slicer.
     */
    private void setupSetDeclarations(OlapSelectStatementExecutionContext scontext) {
        for (OlapCreateSetSelectInstr instr : namedSetInstrs) {
            instr.execute(scontext);
        }
    }

    /**
     * Declared functions run first in doExecuteX_, before any other WITH declaration.
     */
    private void setupDeclaredFunctions(OlapSelectStatementExecutionContext context) {
        for (OlapCreateFunctionSelectInstr instr : declaredFunctions) {
            instr.execute(context);
        }
    }

    /**
     * Calculated members share one creation context built with the flag false and are created in
     * declaration order, after measures and category members.
     */
    private void setupCalculatedMembers(OlapSelectStatementExecutionContext context) {
        OlapCreateCalcMemberEvaluationContext ccontext = new OlapCreateCalcMemberEvaluationContext(context, false);
        for (OlapCreateCalcMemberSelectInstr instr : calcMemberInstrs) {
            instr.execute(ccontext);
        }
    }

    /**
     * Measures share one creation context and are created in declaration order, before category
     * hierarchies and members.
     */
    private void setupMeasures(OlapSelectStatementExecutionContext context) {
        OlapCreateMeasureEvaluationContext ccontext = new OlapCreateMeasureEvaluationContext(context);
        for (OlapCreateMeasureSelectInstr instr : measureInstrs) {
            instr.execute(ccontext);
        }
    }

    /**
     * Category hierarchies are created before category members, so the members can be placed in
     * them.
     */
    private void setupCategoryHierarchies(OlapSelectStatementExecutionContext context) {
        OlapCreateCategoryHierarchyEvaluationContext ccontext = new OlapCreateCategoryHierarchyEvaluationContext(context);
        for (OlapCreateCategoryHierarchySelectInstr instr : categoryHierarchyInstrs) {
            instr.execute(ccontext);
        }
    }

    /**
     * Executes every category-member instruction in order. For a dynamic instruction, the returned
     * member must not have logic yet; one that does triggers an internal error. It is stored at
     * the same index so that its logic can be set up after the slicer and sub-select are known.
     * Static members leave their slot null.
     */
    private void setupStaticCategoryMembers(OlapSelectStatementExecutionContext context) {
        OlapCreateCategoryMemberEvaluationContext ccontext = new OlapCreateCategoryMemberEvaluationContext(context);
        for (int idx = 0; idx < categoryMemberInstrs.length; idx++) {
            OlapCreateCategoryMemberSelectInstr instr = categoryMemberInstrs[idx];
            OlapCategoryMember member = (OlapCategoryMember) instr.execute(ccontext);
            if (instr.isDynamicEvaluation()) {
                if (member.hasLogic()) {
                    throw new RuntimeException("internal error : inconsistent DYNAMIC category member");
                }
                dynamicCategoryMembers[idx] = member;
            }
        }
    }

    /**
     * Collects the distinct hierarchies of the dynamic members in the order they first appear. It
     * then runs one setup pass for members whose hierarchy is null, followed by one pass per
     * collected hierarchy. This groups the setup by hierarchy, and it needs
     * setupStaticCategoryMembers to have run first.
     */
    private void setupDynamicCategoryMembers(OlapSelectStatementExecutionContext context) {
        CdArrayList<OlapHierarchy> list = new CdArrayList<>();
        for (int idx = 0; idx < categoryMemberInstrs.length; idx++) {
            OlapCategoryMember member = dynamicCategoryMembers[idx];
            if (member != null) {
                list.addIfNotPresent(member.getHierarchy());
            }
        }
        setupDynamicCategoryMembers(context, null);
        list.forEach(hierarchy -> setupDynamicCategoryMembers(context, hierarchy));
    }

    /**
     * Sets up the dynamic logic of every dynamic member on the given hierarchy, where null matches
     * members whose hierarchy is null. The member for a dynamic instruction is non-null because
     * static setup stored it. An OlapException passes through, and any other RuntimeException is
     * logged and wrapped as CAT_EVAL_ERROR with the member's unique name. Request logic is then
     * initialised.
     */
    private void setupDynamicCategoryMembers(OlapSelectStatementExecutionContext context, @Nullable OlapHierarchy hierarchy) {
        OlapCreateCategoryMemberEvaluationContext ccontext = new OlapCreateCategoryMemberEvaluationContext(context);
        for (int idx = 0; idx < categoryMemberInstrs.length; idx++) {
            OlapCreateCategoryMemberSelectInstr instr = categoryMemberInstrs[idx];
            OlapCategoryMember member = dynamicCategoryMembers[idx];
            if (instr.isDynamicEvaluation() && member.getHierarchy() == hierarchy) {
                try {
                    instr.setupDynamicLogic(ccontext, member);
                } catch (RuntimeException ex) {
                    if (ex instanceof OlapException) {
                        throw ex;
                    }
                    String mess = "Error on setup dynamic category " +
                        member.getUniqueName(OlapNameContext.DEFAULT_VALUES) +
                        " : " + ex.getMessage();
                    OlapLoggers.MDX_EVALUATION.error(mess, ex);
                    throw new OlapEvaluationException(context, OlapErrorCode.CAT_EVAL_ERROR, mess);
                }
            }
        }
        // OTHER categories are initialized last
        Arrays.stream(dynamicCategoryMembers)
            .filter(member -> member != null && member.getHierarchy() == hierarchy)
            .sorted((m1, m2) -> {
                int comp = Integer.compare(m1.getHierarchy().getTupleDimensionalityIndex(), m2.getHierarchy().getTupleDimensionalityIndex());
                if (comp != 0) {
                    return comp;
                }
                return m1.isOtherCategory() ? m2.isOtherCategory() ? 0 : 1 : m2.isOtherCategory() ? -1 : 1;
            }).forEach(member -> member.initRequestDynamicLogic(context));
    }

    /**
     * Lists the default member of each visible cube hierarchy that appears on no axis and not in
     * the slicer. For example, with [Time] on the axes and [Geo] in the slicer, hierarchies such
     * as [Product] contribute their default member. Hierarchies with no default member under the
     * permission filter are skipped. Null axes from the no-axis path are ignored.
     */
    private List<OlapMember> setupXmlaDefaultMembers(OlapSelectStatementExecutionContext scontext, OlapResAxis[] axes) {
        List<OlapMember> dmembers = new ArrayList<>();
        Set<OlapHierarchy> hierarchies = new HashSet<>();
        if (axes != null) {
            for (int idx = 0; idx < axes.length; idx++) {
                OlapResAxis axis = axes[idx];
                if (axis != null) {
                    // Only each axis's sample tuple is inspected, so the hierarchies of that tuple
                    // stand for the whole axis.
                    getHierarchies(hierarchies, axis.getAnyTuple());
                }
            }
        }
        @Nullable
        OlapResSlicer slicer = scontext.getSlicer();
        if (slicer != null) {
            getHierarchies(hierarchies, slicer.getAnyTuple());
        }
        List<OlapDimension> cubeDimensions = scontext.getCubeDimensions();
        for (OlapDimension dimension : cubeDimensions) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies(scontext.getDimensionsPermissions())) {
                if (!hierarchies.contains(hierarchy)) {
                    OlapMemberFilter perms = scontext.getSchemaPermissionsDimensionFilter();
                    OlapMember defaultMember = hierarchy.getNullableDefaultMember(perms);
                    if (defaultMember != null) {
                        dmembers.add(defaultMember);
                    }
                }
            }
        }
        return dmembers;
    }

    @Override
    public boolean isWorthProfiling() {
        return true;
    }

    @Override
    public String toStringForDebugger() {
        return "Root";
    }
}
