/*
 * Collects the cell values of an MDX statement evaluation into column builders and writes them out
 * as a tidy, column-oriented JSON table. The evaluator first calls init or initForNE with the
 * axis-0 tuples and optional paging tuples. It then pushes each cell through addCellValue and
 * finishes with onEvaluateCellValuesDone. While a NON EMPTY axis is present and that pass is not
 * yet done, cells go to a non-empty builder; otherwise they go to the main builder, and both
 * builders are created lazily from the first cell under one shared lock. Row, axis and column
 * queries read the main builder, so before a cell arrives many of them throw or fall back to empty
 * answers, which serializeTable guards with hasNoData.
 */
package rallemex.iccube.olap.entity.result.tidy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilder;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsPage;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderMembersColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.nonempty.OlapResMdxTidyBuilderNonEmpty;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResFlatTidyMaterializedTableColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableBuilder;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellError;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMemberInfo;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMembersColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMembersInfo;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableNameCaption;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapDimensionPropertiesTidyPostProcessorArg;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

/**
 * Implements the evaluator's result interface over OlapTuple so cells can be fed in directly; the
 * debug materialization and the column list are produced by OlapResMdxTidyMaterializedTableBuilder
 * from this table's state.
 */
public class OlapResMdxTidyTable extends OlapResTidyTable<OlapResMdxTidyTableColumn<?>> implements IOlapEvalResult<OlapTuple> {

    /**
     * Supplies schema name, naming, locale, permission filter and calculated members; init reads
     * its column limit from here rather than from tidyMaxColumnCount.
     */
    private final OlapMdxStatementExecutionContext                    context;
    /**
     * Limits handed over by the caller and exposed through getters; this class itself only writes
     * tidyMaxRowCount into the serialized header.
     */
    private final int                                                 tidyMaxRowCount;
    private final int                                                 tidyMaxColumnCount;
    private final int                                                 tidyMaxCellCount;
    private final int                                                 tidyMaxCellCountNE;
    /**
     * Null only in the minimal constructor; assertHierarchyUsage does nothing then.
     */
    private final @Nullable OlapSelectInstr                           selectInstr;
    /**
     * Empty in the minimal constructor, so getAxisCount is 0 and getAxisName answers axis 0
     * without an instruction.
     */
    private final OlapAxisInstr[]                                     axisInstrs;
    /**
     * True when at least one axis carries NON EMPTY; fixed for the table's lifetime, unlike
     * isNonEmptyDone.
     */
    private final boolean                                             isNonEmptyActive;
    private final String                                              cubeName;
    private final List<OlapCellProperty>                              cellProperties;
    private final boolean                                             evalOrdinalOnly;
    /**
     * Whether axis-0 tuples become cells columns instead of member columns; false only for a
     * single axis with no requested cell values.
     */
    private final boolean                                             axis0asColumns;
    /**
     * True when the last axis is named as the tidy paging axis; that axis is then answered from
     * the cells columns' paging count rather than from member columns.
     */
    private final boolean                                             withPaging;
    /**
     * Positions of the matching properties inside cellProperties, or -1 when the property was not
     * requested.
     */
    private final int                                                 cellPropertyValueIndex;
    private final int                                                 cellPropertyFormattedValueExIndex;
    private final int                                                 cellPropertyFormatStringIndex;
    private final int                                                 cellPropertyBackColorIndex;
    private final int                                                 cellPropertyForeColorIndex;

    /**
     * Guards creation of both builder and builderNE so concurrent first cells create only one
     * instance of each.
     */
    private final Object                                              createBuilderLOCK = new Object();

    /**
     * Set by init or initForNE; null until then, and the getters throw if read earlier.
     */
    private volatile @Nullable List<OlapTuple>                        axis0;
    private volatile @Nullable List<OlapTuple>                        axisPaging;

    /**
     * Created from the first cell routed to it; init and initForNE reset it so a new run starts
     * from scratch.
     */
    private volatile @Nullable OlapResMdxTidyBuilder                  builder;

    /**
     * Set by initForNE: once true, addCellValue bypasses the non-empty builder even though
     * isNonEmptyActive still holds.
     */
    private volatile boolean                                          isNonEmptyDone;
    private volatile @Nullable OlapResMdxTidyBuilderNonEmpty          builderNE;

    /**
     * True when the execution listener is the MDX debug node collector.
     */
    private final boolean                                             withDebugger;

    /**
     * Builds a table with no select, axes or cell properties; with zero axes isAxis0asColumns
     * yields true and withPaging is false. A null context is accepted here for the debugger flag,
     * but the context getters need a non-null one.
     */
    public OlapResMdxTidyTable(
        OlapMdxStatementExecutionContext context,
        int tidyMaxRowCount,
        int tidyMaxColumnCount,
        int tidyMaxCellCount,
        int tidyMaxCellCountNE) {
        this.context = context;
        this.tidyMaxRowCount = tidyMaxRowCount;
        this.tidyMaxColumnCount = tidyMaxColumnCount;
        this.tidyMaxCellCount = tidyMaxCellCount;
        this.tidyMaxCellCountNE = tidyMaxCellCountNE;
        this.selectInstr = null;
        this.axisInstrs = new OlapAxisInstr[0];
        this.isNonEmptyActive = false;
        this.cubeName = "";
        this.cellProperties = Collections.emptyList();
        this.evalOrdinalOnly = false;
        this.axis0asColumns = isAxis0asColumns(axisInstrs, cellProperties);
        this.withPaging = false;
        this.cellPropertyValueIndex = -1;
        this.cellPropertyFormattedValueExIndex = -1;
        this.cellPropertyFormatStringIndex = -1;
        this.cellPropertyBackColorIndex = -1;
        this.cellPropertyForeColorIndex = -1;
        this.axis0 = null;
        this.axisPaging = null;
        this.builder = null;
        this.builderNE = null;
        this.isNonEmptyDone = false;
        this.withDebugger = context != null
                ? context.getInstrExecListener() instanceof OlapMdxDebugNodeCollector
                : false;
    }

    /**
     * Derives isNonEmptyActive, axis0asColumns and withPaging from the axis instructions, then
     * records where each intrinsic cell property sits in cellProperties so it can be looked up by
     * index.
     */
    public OlapResMdxTidyTable(
        OlapMdxStatementExecutionContext context,
        int tidyMaxRowCount,
        int tidyMaxColumnCount,
        int tidyMaxCellCount,
        int tidyMaxCellCountNE,
        OlapSelectInstr selectInstr,
        OlapAxisInstr[] axisInstrs,
        String cubeName,
        List<OlapCellProperty> cellProperties,
        boolean evalOrdinalOnly) {
        this.context = context;
        this.tidyMaxRowCount = tidyMaxRowCount;
        this.tidyMaxColumnCount = tidyMaxColumnCount;
        this.tidyMaxCellCount = tidyMaxCellCount;
        this.tidyMaxCellCountNE = tidyMaxCellCountNE;
        this.selectInstr = selectInstr;
        this.axisInstrs = axisInstrs;
        this.isNonEmptyActive = hasNonEmpty(axisInstrs);
        this.cubeName = cubeName;
        this.cellProperties = cellProperties;
        this.evalOrdinalOnly = evalOrdinalOnly;
        this.axis0asColumns = isAxis0asColumns(axisInstrs, cellProperties);
        this.withPaging = isWithPaging(axisInstrs);

        int cpValueIndex = -1;
        int cpFormattedValueExIndex = -1;
        int cpFormatStringIndex = -1;
        int cpBackColorIndex = -1;
        int cpForeColorIndex = -1;
        // First pass: each match overwrites its index, so with duplicates the last position wins;
        // the chain tests value, then formatted-value-ex, then format string, back color and fore
        // color by equality.
        for (int pp = 0; pp < cellProperties.size(); pp++) {
            OlapCellProperty property = cellProperties.get(pp);
            if (property.isValue()) {
                cpValueIndex = pp;
            } else if (property.isFormattedValueEx()) {
                cpFormattedValueExIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.FORMAT_STRING)) {
                cpFormatStringIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.BACK_COLOR)) {
                cpBackColorIndex = pp;
            } else if (property.equals(OlapIntrinsicCellProperties.FORE_COLOR)) {
                cpForeColorIndex = pp;
            }
        }
        // Second pass: when no formatted-value-ex property was found, the first property answering
        // isFormattedValue fills that slot. For example, a list whose only formatted property sits
        // at index 2 yields cellPropertyFormattedValueExIndex 2, while an ex index already found
        // is kept.
        for (int pp = 0; pp < cellProperties.size(); pp++) {
            OlapCellProperty property = cellProperties.get(pp);
            if (property.isFormattedValue()) {
                if (cpFormattedValueExIndex == -1) {
                    cpFormattedValueExIndex = pp;
                    break;
                }
            }
        }
        this.cellPropertyValueIndex = cpValueIndex;
        this.cellPropertyFormattedValueExIndex = cpFormattedValueExIndex;
        this.cellPropertyFormatStringIndex = cpFormatStringIndex;
        this.cellPropertyBackColorIndex = cpBackColorIndex;
        this.cellPropertyForeColorIndex = cpForeColorIndex;

        this.axis0 = null;
        this.axisPaging = null;
        this.builder = null;
        this.builderNE = null;
        this.isNonEmptyDone = false;
        // Unlike the minimal constructor, the context is dereferenced directly and must be
        // non-null.
        this.withDebugger = context.getInstrExecListener() instanceof OlapMdxDebugNodeCollector;
    }

    public boolean isWithDebugger() {
        return withDebugger;
    }

    /**
     * Delegates to the materialized-table builder, which reads the builder columns through this
     * table's getters.
     */
    @Override
    public OlapResTidyMaterializedTable<?> materialize(boolean json) {
        return OlapResMdxTidyMaterializedTableBuilder.create(json, this);
    }

    /**
     * Prepares the table for an evaluation by checking tuple counts against the context's column
     * limit, storing the axes and dropping any previous builders. For example, with a limit of
     * 100, an axis0 of 60 and a paging list of 50 each pass alone, but their sum of 110 raises
     * TIDY_AXIS_0_MEASURES_SIZE_ERROR.
     */
    public void init(List<OlapTuple> axis0, @Nullable List<OlapTuple> axisPaging) {

        int columnCountMax = context.getTidyMaxColumnCount();
        // Checked only when axis-0 tuples become columns, and before any field is assigned; as a
        // non-column axis its size is not bounded here.
        if (axis0asColumns && axis0.size() > columnCountMax) {
            throw new OlapEvaluationException(
                context,
                OlapErrorCode.TIDY_AXIS_0_SIZE_ERROR,
                axis0.size(),
                columnCountMax);
        }

        // 初始化
        this.axis0 = axis0;
        this.axisPaging = axisPaging;
        // The paging tuples must fit the limit on their own and again when added to axis0; the sum
        // counts axis0 even when axis 0 is not used as columns.
        if (axisPaging != null) {
            if (axisPaging.size() > columnCountMax) {
                throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.TIDY_AXIS_MEASURES_SIZE_ERROR,
                    axisPaging.size(),
                    columnCountMax);
            }

            if (axis0.size() + axisPaging.size() > columnCountMax) {
                throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.TIDY_AXIS_0_MEASURES_SIZE_ERROR,
                    axis0.size() + axisPaging.size(),
                    columnCountMax);
            }
        }

        // The reset makes the next addCellValue build against the new axes; clearing
        // isNonEmptyDone sends cells to the non-empty builder again when NON EMPTY is active.
        this.builder = null;
        this.builderNE = null;
        this.isNonEmptyDone = false;
    }

    /**
     * Stores the given axes without any limit check, drops both builders and marks the non-empty
     * pass done, so the following cells go to a new main builder.
     */
    public void initForNE(List<OlapTuple> axis0, @Nullable List<OlapTuple> axisPaging) {
        this.axis0 = axis0;
        this.axisPaging = axisPaging;
        this.builder = null;
        this.builderNE = null;
        this.isNonEmptyDone = true;
    }

    @Override
    public boolean isForTidyEvaluation() {
        return true;
    }

    @Override
    public OlapMdxStatementExecutionContext getContext() {
        return context;
    }

    @Override
    public String getSchemaName() {
        return context.getSchemaName();
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }

    /**
     * These pass-throughs reach the execution context and need the non-null context set by the
     * full constructor.
     */
    public @Nullable OlapMemberFilter getSchemaPermissionsDimensionFilter() {
        return context.getSchemaPermissionsDimensionFilter();
    }

    public OlapCalculatedMemberManager getCalcMemberManager() {
        return context.getCalcMemberManager();
    }

    public OlapNameContext getNameContext() {
        return context.getNameContext();
    }

    public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
        return context.getMemberPropertyEvalContext();
    }

    public Locale getLocale() {
        return context.getBabylonService().getLocale();
    }

    public int getTidyMaxRowCount() {
        return tidyMaxRowCount;
    }

    public int getTidyMaxColumnCount() {
        return tidyMaxColumnCount;
    }

    public int getTidyMaxCellCount() {
        return tidyMaxCellCount;
    }

    public int getTidyMaxCellCountNE() {
        return tidyMaxCellCountNE;
    }

    public int getAxisCount() {
        return axisInstrs.length;
    }

    /**
     * Counts the axes carrying NON EMPTY; for example, a two-axis statement with NON EMPTY on one
     * axis gives 1.
     */
    public int getAxisCountNE() {
        int count = 0;
        for (OlapAxisInstr axisInstr : axisInstrs) {
            if (axisInstr.hasNonEmptyKeyword()) {
                count += 1;
            }
        }
        return count;
    }

    public OlapAxisInstr getAxisInstr(int axis) {
        return axisInstrs[axis];
    }

    /**
     * True exactly when axis 0 is not turned into cells columns.
     */
    public boolean isFilter() {
        return !axis0asColumns;
    }

    @Override
    public boolean isAxis0asColumns() {
        return axis0asColumns;
    }

    /**
     * Reads the volatile field once so the null check and the return see the same list.
     */
    public List<OlapTuple> getAxis0() {
        List<OlapTuple> thisAxis0 = axis0;
        if (thisAxis0 == null) {
            throw new RuntimeException("internal error: unexpected tidy table not initialized");
        }

        return thisAxis0;
    }

    /**
     * With no axis instructions, only a single axis-0 tuple is accepted and the axis is named with
     * index 0. Any other index goes to axisInstrs and throws ArrayIndexOutOfBoundsException when
     * it is out of range.
     */
    public OlapResAxisName getAxisName(int axis) {
        if (axis == 0 && axisInstrs.length == 0) {
            List<OlapTuple> thisAxis0 = axis0;
            if (thisAxis0 == null || thisAxis0.size() != 1) {
                throw new RuntimeException("internal error: inconsistent getAxisName usage");
            }

            return new OlapResAxisName(0L);
        }

        return axisInstrs[axis].getName();
    }

    public String getAxisRole(int axis) {
        return axisInstrs[axis].getName().getRole();
    }

    public boolean isNonEmptyActive() {
        return isNonEmptyActive;
    }

    public boolean isNonEmptyDone() {
        return isNonEmptyDone;
    }

    public boolean hasNonEmpty(int axis) {
        return axisInstrs[axis].hasNonEmptyKeyword();
    }

    @Override
    public boolean isWithPaging() {
        return withPaging;
    }

    /**
     * Throws unless init or initForNE received a paging list; a table initialized with null paging
     * tuples must not call this.
     */
    public List<OlapTuple> getAxisPaging() {
        List<OlapTuple> thisAxisPaging = axisPaging;
        if (thisAxisPaging == null) {
            throw new RuntimeException("internal error: unexpected tidy table not initialized");
        }

        return axisPaging;
    }

    public int cellPropertyValueIndex() {
        return cellPropertyValueIndex;
    }

    public int cellPropertyFormattedValueExIndex() {
        return cellPropertyFormattedValueExIndex;
    }

    public int cellPropertyFormatStringIndex() {
        return cellPropertyFormatStringIndex;
    }

    public int cellPropertyBackColorIndex() {
        return cellPropertyBackColorIndex;
    }

    public int cellPropertyForeColorIndex() {
        return cellPropertyForeColorIndex;
    }

    /**
     * Reports only the error kept by the main builder; the non-empty builder is not consulted.
     */
    public @Nullable OlapException getCellError() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getCellError();
        }

        return null;
    }

    @Override
    public @Nullable OlapResMdxTidyMaterializedTableCellError getErrorInCells() {
        OlapException error = getCellError();
        if (error != null) {
            return new OlapResMdxTidyMaterializedTableCellError(error);
        }

        return null;
    }

    /**
     * True both before the main builder exists and when it holds no rows; the serializers use it
     * to skip parts that need the builder.
     */
    public boolean hasNoData() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getRowCount() == 0;
        }

        return true;
    }

    /**
     * The log helpers return "-" instead of a number while no builder exists.
     */
    public String logAxesTupleCount() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.logAxesTupleCount();
        }

        return "-";
    }

    public String logCellCount() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return String.valueOf(thisBuilder.getCellCount());
        }

        return "-";
    }

    public String logRowCount() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return String.valueOf(thisBuilder.getRowCount());
        }

        return "-";
    }

    /**
     * Returns 0 when there is no data, so a table that never received a cell still serializes
     * rowCount 0.
     */
    public int getRowCount() {
        if (hasNoData()) {
            return 0;
        }

        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getRowCount();
        }

        throw new RuntimeException("internal error: inconsistent getRowCount usage");
    }

    /**
     * Row count of the non-empty pass, or 0 if that builder was never created.
     */
    public int getRowCountNE() {
        OlapResMdxTidyBuilderNonEmpty thisBuilderNE = builderNE;
        if (thisBuilderNE != null) {
            return thisBuilderNE.getRowCountNE();
        }

        return 0;
    }

    /**
     * An empty table never reports the row limit as reached.
     */
    @Override
    public boolean isTidyMaxRowCountReached() {
        if (hasNoData()) {
            return false;
        }

        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.isTidyMaxRowCountReached();
        }

        throw new RuntimeException("internal error: inconsistent getRowCount usage");
    }

    /**
     * For axis 0 as columns and for the paging axis, the count is the member count of the first
     * tuple, so those tuple lists must be non-empty or get(0) throws. Other axes count the
     * builder's columns for that axis.
     */
    public int getAxisHierarchyCount(int axis) {
        if (axis0asColumns && axis == 0) {
            List<OlapTuple> thisAxis0 = axis0;
            if (thisAxis0 == null) {
                throw new RuntimeException("internal error: inconsistent getAxisHierarchyCount usage");
            }
            OlapTuple aTuple = thisAxis0.get(0);
            return aTuple.getMemberCount();
        }

        if (withPaging && axis == axisInstrs.length - 1) {
            List<OlapTuple> thisAxisPaging = axisPaging;
            if (thisAxisPaging == null) {
                throw new RuntimeException("internal error: inconsistent getAxisHierarchyCount usage");
            }
            OlapTuple aTuple = thisAxisPaging.get(0);
            return aTuple.getMemberCount();
        }

        List<OlapResMdxTidyBuilderColumn> columns = getBuilderColumns(axis);

        return columns.size();
    }

    /**
     * Axis 0 as columns reports the number of cells columns and the paging axis reports the paging
     * count of the first cells column. Other axes report the length held by the members column of
     * hierarchy 0, or 0 when no such column exists.
     */
    public int getAxisLength(int axis) {
        // Checked before the paging case, so a single axis that is both axis 0 as columns and the
        // paging axis reports the cells column count.
        if (axis == 0 && isAxis0asColumns()) {
            return getCellsColumnCount();
        }

        if (axis == axisInstrs.length - 1 && withPaging) {
            return getCellsColumnPagingCount();
        }

        List<OlapResMdxTidyBuilderColumn> columns = getBuilderColumns(axis);

        for (OlapResMdxTidyBuilderColumn column : columns) {
            if (column instanceof OlapResMdxTidyBuilderMembersColumn members && members.getHierarchyIdx() == 0) {
                return members.getAxisLength();
            }
        }

        return 0;
    }

    /**
     * Column and paging axes return the identity 0..length-1; for example, length 3 gives [0, 1,
     * 2]. Other axes return the hierarchy-0 members column's mapping from row index to tuple
     * index, or an empty list.
     */
    public List<Integer> getAxisContent(int axis) {
        if (axis == 0 && isAxis0asColumns()) {
            return Arrays.stream(IntStream.range(0, getAxisLength(axis)).toArray()).boxed().collect(Collectors.toList());
        }

        if (axis == axisInstrs.length - 1 && withPaging) {
            return Arrays.stream(IntStream.range(0, getAxisLength(axis)).toArray()).boxed().collect(Collectors.toList());
        }

        List<OlapResMdxTidyBuilderColumn> columns = getBuilderColumns(axis);

        for (OlapResMdxTidyBuilderColumn column : columns) {
            if (column instanceof OlapResMdxTidyBuilderMembersColumn members && members.getHierarchyIdx() == 0) {
                return members.getRowIndexToTupleIndex();
            }
        }

        return Collections.emptyList();
    }

    @Override
    public List<OlapResMdxTidyTableColumn<?>> getColumns() {
        return OlapResMdxTidyMaterializedTableBuilder.createResColumns(this);
    }

    /**
     * Returns the columns in the builder's order, which serializeColumns writes as is; throws
     * before the first cell arrives.
     */
    public List<OlapResMdxTidyBuilderColumn> getBuilderColumns() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getColumns();
        }

        throw new RuntimeException("internal error: inconsistent getBuilderColumns usage");
    }

    public List<OlapResMdxTidyBuilderColumn> getBuilderColumns(int axis) {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getColumns(axis);
        }

        throw new RuntimeException("internal error: inconsistent getBuilderColumns usage");
    }

    public OlapResMdxTidyBuilderMembersColumn getBuilderMembersColumn(int axis, int hierarchyIdx) {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getMemberColumn(axis, hierarchyIdx);
        }

        throw new RuntimeException("internal error: inconsistent getBuilderMembersColumn usage");
    }

    /**
     * Gives a cells column count before any builder exists. It is 1 when the table is not
     * initialized or axis 0 is not used as columns; otherwise it is the axis-0 size floored at 1,
     * so an empty axis0 gives 1 and 12 tuples give 12.
     */
    public int getCellsColumnCountFromInit() {
        List<OlapTuple> thisAxis0 = axis0;
        if (thisAxis0 == null) {
            return 1;
        }

        if (!axis0asColumns) {
            return 1;
        }

        return Math.max(1, thisAxis0.size());
    }

    /**
     * post builder processing only
     */
    public int getCellsColumnCount() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            List<OlapResMdxTidyBuilderCellsColumn> columns = thisBuilder.getCellsColumns();
            return columns.size();
        }

        throw new RuntimeException("internal error: inconsistent getCellsColumnCount usage");
    }

    /**
     * post builder processing only
     */
    public int getCellsColumnPagingCount() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            List<OlapResMdxTidyBuilderCellsColumn> columns = thisBuilder.getCellsColumns();
            // Only the first cells column is asked for the paging count; with no cells column the
            // count is 0.
            if (!columns.isEmpty()) {
                OlapResMdxTidyBuilderCellsColumn column = columns.get(0);
                return column.getPagingCount();
            }

            return 0;
        }

        throw new RuntimeException("internal error: inconsistent getCellsColumnPagingCount usage");
    }

    /**
     * Takes the first cells column that has pages and builds the name from the tuple of its page
     * 0; returns an empty string when no cells column has a page. It needs the builder, so the
     * caller checks rowCount first.
     */
    public String getNameForPage0() {
        for (OlapResMdxTidyBuilderColumn column : getBuilderColumns()) {
            if (column instanceof OlapResMdxTidyBuilderCellsColumn columnC) {
                if (columnC.getPageCount() > 0) {
                    OlapResMdxTidyBuilderCellsPage page = columnC.getPage(0);

                    OlapResMdxTidyMaterializedTableNameCaption name =
                            OlapResMdxTidyMaterializedTableBuilder.createCellsColumnNameCaption(this, page.getTuple());
                    return name.name;
                }
            }
        }

        return "";
    }

    /**
     * Same search as getNameForPage0, returning the caption instead of the name.
     */
    public String getCaptionForPage0() {
        for (OlapResMdxTidyBuilderColumn column : getBuilderColumns()) {
            if (column instanceof OlapResMdxTidyBuilderCellsColumn columnC) {
                if (columnC.getPageCount() > 0) {
                    OlapResMdxTidyBuilderCellsPage page = columnC.getPage(0);

                    OlapResMdxTidyMaterializedTableNameCaption name =
                            OlapResMdxTidyMaterializedTableBuilder.createCellsColumnNameCaption(this, page.getTuple());
                    return name.caption;
                }
            }
        }

        return "";
    }

    /**
     * Throws without a builder; the builder's answer itself may still be null.
     */
    public @Nullable List<OlapMember> getInitialSelection() {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            return thisBuilder.getInitialSelection();
        }

        throw new RuntimeException("internal error: inconsistent getInitialSelection usage");
    }

    public void assertHierarchyUsage(OlapTuple[] cellTuple) {
        if (selectInstr != null) {
            selectInstr.assertHierarchyUsage(context, cellTuple);
        }
    }

    /**
     * Sends each cell to the non-empty builder while a NON EMPTY pass is active and unfinished,
     * and to the main builder otherwise.
     */
    @Override
    public void addCellValue(
        IOlapEvaluationExceptionContext context, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        if (isNonEmptyActive && !isNonEmptyDone) {
            addCellValueWithNE(context, rowIndex, cellTuple, cellValue);
        } else {
            addCellValueWithoutNE(context, rowIndex, cellTuple, cellValue);
        }
    }

    private void addCellValueWithoutNE(
        IOlapEvaluationExceptionContext context, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        // The volatile field is read once; only when it is still null does createBuilder take the
        // lock and recheck, so even concurrent first cells produce a single builder.
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder == null) {
            thisBuilder = createBuilder(cellTuple, cellValue);
        }

        thisBuilder.addCellValue(context, rowIndex, cellTuple, cellValue);
    }

    private void addCellValueWithNE(
        IOlapEvaluationExceptionContext context, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        // Same lazy creation as the main path; the first cell only triggers creation, because the
        // non-empty builder is built from the table alone.
        OlapResMdxTidyBuilderNonEmpty thisBuilderNE = builderNE;
        if (thisBuilderNE == null) {
            thisBuilderNE = createBuilderNE(cellTuple, cellValue);
        }

        thisBuilderNE.addCellValue(context, rowIndex, cellTuple, cellValue);
    }

    /**
     * Uses the same routing test as addCellValue, so the builder that received the cells is the
     * one told they are done; if no cell was ever added, there is no builder and the call does
     * nothing.
     */
    @Override
    public void onEvaluateCellValuesDone(boolean tidyMaxRowCountReached, int rowIndex) {
        if (isNonEmptyActive && !isNonEmptyDone) {
            OlapResMdxTidyBuilderNonEmpty thisBuilderNE = builderNE;
            if (thisBuilderNE != null) {
                thisBuilderNE.onEvaluateCellValuesDone(tidyMaxRowCountReached, rowIndex);
            }
        } else {
            OlapResMdxTidyBuilder thisBuilder = builder;
            if (thisBuilder != null) {
                thisBuilder.onEvaluateCellValuesDone(tidyMaxRowCountReached, rowIndex);
            }
        }
    }

    /**
     * Has no effect before the main builder exists.
     */
    public void evaluateInitialSelection(@Nullable String[] initialSelection) {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            thisBuilder.evaluatedInitialSelection(initialSelection);
        }
    }

    /**
     * Double-checked creation under createBuilderLOCK; the first cell's tuple and value go to the
     * builder constructor, and every caller receives the same instance.
     */
    private OlapResMdxTidyBuilder createBuilder(OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        synchronized (createBuilderLOCK) {
            if (this.builder == null) {
                this.builder = new OlapResMdxTidyBuilder(this, cellTuple, cellValue);
            }
            return this.builder;
        }
    }

    /**
     * Shares its lock with createBuilder; the tuple and value parameters are not passed on.
     */
    private OlapResMdxTidyBuilderNonEmpty createBuilderNE(OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        synchronized (createBuilderLOCK) {
            if (this.builderNE == null) {
                this.builderNE = new OlapResMdxTidyBuilderNonEmpty(this);
            }

            return this.builderNE;
        }
    }

    /**
     * Axis 0 becomes cells columns unless the statement has exactly one axis and asks for no
     * values. For example, one axis with only the cell ordinal gives false, one axis with the
     * value property gives true, and zero or two axes always give true.
     */
    private static boolean isAxis0asColumns(OlapAxisInstr[] axisInstrs, List<OlapCellProperty> cellProperties) {
        if (axisInstrs.length == 1) {
            if (isWithNoRequestedValues(cellProperties)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True for an empty list or a list holding just the cell ordinal; the ordinal together with
     * any other property counts as requesting values.
     */
    private static boolean isWithNoRequestedValues(List<OlapCellProperty> cellProperties) {
        return cellProperties.isEmpty() || cellProperties.size() == 1 && cellProperties.get(0).isCellOrdinal();
    }

    /**
     * Only the last axis can be the paging axis; with no axes there is no paging.
     */
    private static boolean isWithPaging(OlapAxisInstr[] axisInstrs) {
        if (axisInstrs.length > 0) {
            return axisInstrs[axisInstrs.length - 1].getName().isTidyPaging();
        }

        return false;
    }

    /**
     * True as soon as one axis has the NON EMPTY keyword.
     */
    private boolean hasNonEmpty(OlapAxisInstr[] axisInstrs) {
        for (int idx = 0; idx < axisInstrs.length; idx++) {
            if (axisInstrs[idx].hasNonEmptyKeyword()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Streams the full non-flat JSON form, with no steps and an execution time of 0, into a
     * resource made by the factory. Output is UTF-8 through a buffered writer, with lenient
     * strictness and Gson special floating-point values enabled so NaN and infinities can be
     * written. Closing the writer at the end flushes the buffer into the stream.
     */
    public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info)
            throws IOException {
        return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.mdx, context, out -> {
            JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
            GsonBuilder gsonB = new GsonBuilder();
            w.setStrictness(Strictness.LENIENT);
            gsonB.serializeSpecialFloatingPointValues();
            Gson gson = gsonB.create();
            serializeTable(w, gson, context, true, false, info, null, 0L);
            w.close();
        });
    }

    /**
     * Writes one JSON object with keys in this order: classID, executionTimeMS, the row counters,
     * withPaging and the query. The non-flat form then adds initialMembers, axes and infos, and
     * both forms end with columns and steps. The flat form labels itself as a generic tidy table
     * and omits the axis metadata.
     */
    @Override
    public void serializeTable(
        JsonWriter w,
        Gson g,
        OlapEngineRequestContext context,
        boolean json,
        boolean flat,
        @Nullable OlapResultStoreInformation info,
        @Nullable Map<Integer, OlapResTidyTable<?>> steps,
        long executionTimeMS) throws IOException {
        w.beginObject();
        serialize(w, "classID", !flat ? TidyTableClassID.MDX_TABLE.name() : TidyTableClassID.TIDY_TABLE.name());
        serialize(w, "executionTimeMS", executionTimeMS);
        int rowCount = getRowCount();
        serialize(w, "rowCount", rowCount);
        serialize(w, "tidyMaxRowCount", getTidyMaxRowCount());
        serialize(w, "tidyMaxRowCountReached", isTidyMaxRowCountReached());
        serialize(w, "withPaging", isWithPaging());
        // extra stays null without paging; with paging it carries the page-0 name and caption only
        // when rows exist, because those lookups need the builder and throw otherwise.
        Map<String, Object> extra = null;
        if (isWithPaging()) {
            extra = new HashMap<>();
            extra.put("withPaging", true);
            if (rowCount > 0) {
                extra.put("page0name", getNameForPage0());
                extra.put("page0caption", getCaptionForPage0());
            }
        }
        serializeQuery(w, g, info, extra);
        if (!flat) {
            serializeInitialMembers(w, g);
            serializeAxes(w, context);
            serializeInfos(w, g, context, json);
        }
        serializeColumns(w, g, context, json, flat);
        serializeSteps(w, g, context, json, flat, steps);
        w.endObject();
    }

    /**
     * Writes initialMembers only when there is data and a non-empty initial selection. The
     * hasNoData test comes first because getInitialSelection throws without a builder. Gson
     * converts the member list and jsonValue splices it in.
     */
    private void serializeInitialMembers(JsonWriter w, Gson g) throws IOException {
        if (hasNoData()) {
            return;
        }

        List<OlapMember> selection = getInitialSelection();
        if (selection == null || selection.isEmpty()) {
            return;
        }

        List<OlapResMdxTidyMaterializedTableMemberInfo> members = OlapResMdxTidyMaterializedTableBuilder.createInitialSelection(this);
        String membersJ = g.toJson(members);
        w.name("initialMembers");
        w.jsonValue(membersJ);
    }

    /**
     * Always writes the axes key; without data the array stays empty. Cancellation is checked
     * before each axis.
     */
    private void serializeAxes(JsonWriter w, OlapEngineRequestContext context) throws IOException {
        w.name("axes");
        w.beginArray();
        boolean hasData = !hasNoData();
        if (hasData) {
            int axisCount = getAxisCount();
            for (int axis = 0; axis < axisCount; axis++) {
                context.assertNotCancelling("materialized-tidy:create-axes");
                serializeAxis(w, axis);
            }
        }
        w.endArray();
    }

    /**
     * asColumns can be true only for axis 0; the content indices are written one integer at a
     * time.
     */
    private void serializeAxis(JsonWriter w, int axis) throws IOException {
        w.beginObject();
        serialize(w, "asColumns", axis == 0 && isAxis0asColumns());
        serialize(w, "axis", axis);
        serialize(w, "role", getAxisRole(axis));
        serialize(w, "hierarchyCount", getAxisHierarchyCount(axis));
        serialize(w, "length", getAxisLength(axis));
        serialize(w, "hasNonEmpty", hasNonEmpty(axis));
        w.name("content");
        w.beginArray();
        List<Integer> content = getAxisContent(axis);
        for (Integer val : content) {
            w.value(val.intValue());
        }
        w.endArray();
        w.endObject();
    }

    /**
     * Writes one entry per axis in axis order, matching the axes array; without data the array
     * stays empty.
     */
    private void serializeInfos(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json) throws IOException {
        w.name("infos");
        w.beginArray();
        boolean hasData = !hasNoData();
        if (hasData) {
            int axisCount = getAxisCount();
            for (int axis = 0; axis < axisCount; axis++) {
                serializeInfosAxis(w, g, context, json, axis);
            }
        }
        w.endArray();
    }

    /**
     * Axis 0 as columns and the paging axis each write the array returned by their own factory,
     * with axis 0 tested first. Any other axis writes an array holding one info per hierarchy,
     * taken from that hierarchy's members column.
     */
    private void serializeInfosAxis(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, int axis)
            throws IOException {
        if (axis == 0 && isAxis0asColumns()) {
            serializeInfosAxis0(w, g, context, json);
            return;
        }

        if (axis == getAxisCount() - 1 && isWithPaging()) {
            serializeInfosAxisPaging(w, g, context, json);
            return;
        }

        w.beginArray();
        int hierarchyCount = getAxisHierarchyCount(axis);
        for (int hierarchyIdx = 0; hierarchyIdx < hierarchyCount; hierarchyIdx++) {
            context.assertNotCancelling("materialized-tidy:create-member-infos");

            OlapResMdxTidyBuilderMembersColumn column = getBuilderMembersColumn(axis, hierarchyIdx);
            serializeInfosAxisRegular(w, g, context, json, axis, hierarchyIdx, column);
        }
        w.endArray();
    }

    private void serializeInfosAxis0(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json)
            throws IOException {
        OlapResMdxTidyMaterializedTableMembersInfo[] infos =
                OlapResMdxTidyMaterializedTableBuilder.createInfosAxis0(context, json, this);
        // In JSON mode setNaN is applied to each info before Gson converts the array.
        if (json) {
            for (OlapResMdxTidyMaterializedTableMembersInfo info : infos) {
                info.setNaN();
            }
        }
        String infoJ = g.toJson(infos);
        w.jsonValue(infoJ);
    }

    private void serializeInfosAxisPaging(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json)
            throws IOException {
        OlapResMdxTidyMaterializedTableMembersInfo[] infos =
                OlapResMdxTidyMaterializedTableBuilder.createInfosAxisPaging(context, json, this);
        // Same JSON-mode setNaN step as for axis 0, applied to the paging infos.
        if (json) {
            for (OlapResMdxTidyMaterializedTableMembersInfo info : infos) {
                info.setNaN();
            }
        }
        String infosJ = g.toJson(infos);
        w.jsonValue(infosJ);
    }

    private void serializeInfosAxisRegular(
        JsonWriter w,
        Gson g,
        OlapEngineRequestContext context,
        boolean json,
        int axis,
        int hierarchyIdx,
        OlapResMdxTidyBuilderMembersColumn column) throws IOException {
        OlapResMdxTidyMaterializedTableMembersInfo info =
                OlapResMdxTidyMaterializedTableBuilder.createInfo(context, json, this, axis, hierarchyIdx, column);
        // The single info for this hierarchy gets the same JSON-mode setNaN step before
        // conversion.
        if (json) {
            info.setNaN();
        }
        String infosJ = g.toJson(info);
        w.jsonValue(infosJ);
    }

    /**
     * Writes every builder column in builder order, checking for cancellation before each one;
     * columns that are neither members nor cells columns are skipped.
     */
    private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, boolean flat)
            throws IOException {
        w.name("columns");
        w.beginArray();
        boolean hasData = !hasNoData();
        if (hasData) {
            for (OlapResMdxTidyBuilderColumn column : getBuilderColumns()) {
                context.assertNotCancelling("materialized-tidy:create-columns");

                if (column instanceof OlapResMdxTidyBuilderMembersColumn columnM) {
                    serializeMembersColumn(w, g, context, json, flat, columnM);
                } else if (column instanceof OlapResMdxTidyBuilderCellsColumn columnC) {
                    serializeCellsColumn(w, g, context, json, flat, columnC);
                }
            }
        }
        w.endArray();
    }

    /**
     * The non-flat form writes the materialized members column as is. The flat form also resolves
     * the column's axis and hierarchy, fetches that axis's content and info, and lets toFlat
     * combine them into one flat column.
     */
    private void serializeMembersColumn(
        JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, boolean flat, OlapResMdxTidyBuilderMembersColumn column)
        throws IOException {

        if (!flat) {
            OlapResMdxTidyMaterializedTableMembersColumn members =
                    OlapResMdxTidyMaterializedTableBuilder.createMembersColumn(this, column);
            String membersJ = g.toJson(members);
            w.jsonValue(membersJ);
        } else {
            OlapResMdxTidyMaterializedTableMembersColumn members =
                    OlapResMdxTidyMaterializedTableBuilder.createMembersColumn(this, column);
            int axis = members.getAxis().getAxis();
            int hierarchy = members.getAxis().getHierarchyIdx();
            List<Integer> axisContent = getAxisContent(axis);
            OlapResMdxTidyMaterializedTableMembersInfo info =
                    OlapResMdxTidyMaterializedTableBuilder.createInfo(context, json, this, axis, hierarchy, column);
            OlapResFlatTidyMaterializedTableColumn<?> columnM = members.toFlat(axisContent, info);
            String cellsJ = g.toJson(columnM);
            w.jsonValue(cellsJ);
        }
    }

    /**
     * In JSON mode setNaN is applied to the materialized column in non-flat form and to the
     * converted flat column in flat form.
     */
    private void serializeCellsColumn(
        JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, boolean flat, OlapResMdxTidyBuilderCellsColumn columnC)
        throws IOException {
        if (!flat) {
            OlapResMdxTidyMaterializedTableCellsColumn cells =
                    OlapResMdxTidyMaterializedTableBuilder.createCellsColumn(context, this, columnC);
            if (json) {
                cells.setNaN();
            }
            String cellsJ = g.toJson(cells);
            w.jsonValue(cellsJ);
        } else {
            OlapResMdxTidyMaterializedTableCellsColumn cells =
                    OlapResMdxTidyMaterializedTableBuilder.createCellsColumn(context, this, columnC);

            OlapResFlatTidyMaterializedTableColumn<?> columnM = cells.toFlat();
            if (json) {
                columnM.setNaN();
            }
            String cellsJ = g.toJson(columnM);
            w.jsonValue(cellsJ);
        }
    }

    /**
     * Lets the main builder apply dimension-property post-processing in place and returns this
     * same table; without a builder nothing changes.
     */
    public OlapResTidyTable postProcessForDimensionProperties(List<OlapDimensionPropertiesTidyPostProcessorArg> propertiesR) {
        OlapResMdxTidyBuilder thisBuilder = builder;
        if (thisBuilder != null) {
            thisBuilder.postProcessForDimensionProperties(propertiesR);
        }
        return this;
    }

}
