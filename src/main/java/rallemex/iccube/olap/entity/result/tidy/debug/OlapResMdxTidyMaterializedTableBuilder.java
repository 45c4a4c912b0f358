package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.common.collection.CdStrPair;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.model.IResMember;
import rallemex.iccube.olap.entity.result.model.IResMemberKey;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTableCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTableColumn;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTableMembersColumn;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.entity.result.tidy.TidyTableDimensionPropertyColumnMeta;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilder;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsPage;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderMembersAxis;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderMembersColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxUniqueNames;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.facts.cells.processor.OlapCellMeasureVectorsPositions;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsManager;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

/**
 * materialized-table creation from a mdx tidy table result (JSON and JSON5 forms)
 */
public abstract class OlapResMdxTidyMaterializedTableBuilder {
    private OlapResMdxTidyMaterializedTableBuilder() {
    }

    /**
     * create a new materialized-table instance (debug)
     * <p>
     * builds columns, axes and other parts of materialized table, from its mdx result
     * {@link OlapResMdxTidyTable}object
     * <p>
     * no info about query caching (stored result) can be build here (case using this
     * function for debug table generation from tidy table result)
     *
     * @param json   true to generate JSON compatible mat-table, otherwise generate JSON5
     *               compatible mat-table
     * @param result mdx tidy table result
     * @return new materialized-table instance
     */
    public static OlapResMdxTidyMaterializedTable create(boolean json, OlapResMdxTidyTable result) {
        // Debug context that never cancels, so the assertNotCancelling calls throughout have no
        // effect on this path.
        IOlapCancellingContext context = new IOlapCancellingContext() {
            @Override
            public boolean isCancelling() {
                return false;
            }

            @Override
            public void assertNotCancelling(String message) {
                // nothing
            }
        };
        // A null info means no cache properties are added to the query.
        return create(context, json, null, result);
    }

    /**
     * create a new materialized-table instance
     * <p>
     * builds columns, axes and other parts of materialized table, from its mdx result
     * {@link OlapResMdxTidyTable}object
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param json    true to generate JSON compatible mat-table, otherwise generate JSON5
     *                compatible mat-table
     * @param info    query caching info, or null  (as being build or stored)
     * @param result  mdx tidy table result
     * @return new materialized-table instance
     */
    public static OlapResMdxTidyMaterializedTable create(IOlapCancellingContext context,
                                                         boolean json,
                                                         OlapResultStoreInformation info,
                                                         OlapResMdxTidyTable result) {
        // get infos, per axis
        OlapResMdxTidyMaterializedTableQuery query = createQuery(info, result);
        List<OlapResMdxTidyMaterializedTableAxis> axes = createAxes(context, result);
        OlapResMdxTidyMaterializedTableMembersInfo[][] infos = createInfos(context, json, result);

        List<OlapResMdxTidyMaterializedTableColumn> columns = createColumns(context, result);
        int rowCount = result.getRowCount();
        int tidyMaxRowCount = result.getTidyMaxRowCount();
        boolean tidyMaxRowCountReached = result.isTidyMaxRowCountReached();
        boolean withPaging = result.isWithPaging();
        List<OlapResMdxTidyMaterializedTableMemberInfo> initialMembers = createInitialSelection(result);
        OlapResMdxTidyMaterializedTable table = new OlapResMdxTidyMaterializedTable(query,
                                                                                    axes,
                                                                                    infos,
                                                                                    columns,
                                                                                    rowCount,
                                                                                    tidyMaxRowCount,
                                                                                    tidyMaxRowCountReached,
                                                                                    withPaging,
                                                                                    initialMembers);
        // NaN handling, JSON output only
        if (json) {
            table.setNaN();
        }
        return table;
    }

    /**
     * create a query, from query caching information
     *
     * @param info caching info, or null (as built or stored)
     * @return query
     */
    public static OlapResMdxTidyMaterializedTableQuery createQuery(@Nullable OlapResultStoreInformation info,
                                                                   OlapResTidyTable result) {
        OlapMdxStatementExecutionContext context = result.getContext();
        // schema/cube infos
        String schemaName = result.getSchemaName();
        String cubeName = result.getCubeName();

        // options
        OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle = context.getHierarchyUniqueNameStyle();

        // dates
        Date schemaLastRefreshTimestamp = context.getNullableSchemaLastRefreshTimestamp();
        Date schemaLastDataUpdateTimestamp = context.getNullableSchemaLastDataUpdateTimestamp();

        // server-side stop query related infos
        boolean markedForDrilldownStop = context.isMarkedForDrilldownStop();

        // caching properties as name/value pair list
        List<CdStrPair> cacheProperties = new ArrayList<>();
        // Without caching info, the cache property list stays empty, not null.
        if (info != null) {
            info.createQueryProperties(cacheProperties);
        }

        // axis-0
        boolean axis0asColumns = result.isAxis0asColumns();
        return new OlapResMdxTidyMaterializedTableQuery(cacheProperties,
                                                        hierarchyUniqueNameStyle,
                                                        schemaName,
                                                        cubeName,
                                                        schemaLastRefreshTimestamp,
                                                        schemaLastDataUpdateTimestamp,
                                                        markedForDrilldownStop,
                                                        axis0asColumns);
    }

    /**
     * create axes and returns list of axis information
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param result  mdx tidy table result
     * @return list of axis objects
     */
    private static List<OlapResMdxTidyMaterializedTableAxis> createAxes(IOlapCancellingContext context,
                                                                        OlapResMdxTidyTable result) {
        // With no data, axes, infos, columns and the initial selection are all empty, while the
        // row counts are still read from the result.
        if (result.hasNoData()) {
            return Collections.emptyList();
        }
        List<OlapResMdxTidyMaterializedTableAxis> axes = new ArrayList<>();
        int axisCount = result.getAxisCount();
        for (int axis = 0; axis < axisCount; axis++) {
            context.assertNotCancelling("materialized-tidy:create-axes");
            // Only axis 0 can be flagged as shown in columns.
            boolean asColumns = axis == 0 && result.isAxis0asColumns();
            String role = result.getAxisRole(axis);
            int hierarchyCount = result.getAxisHierarchyCount(axis);
            int length = result.getAxisLength(axis);
            boolean hasNonEmpty = result.hasNonEmpty(axis);
            List<Integer> content = result.getAxisContent(axis);
            axes.add(new OlapResMdxTidyMaterializedTableAxis(asColumns, axis,
                                                             role,
                                                             hierarchyCount,
                                                             length,
                                                             hasNonEmpty,
                                                             content));
        }
        return axes;
    }

    /**
     * create infos as object, for every axis of result
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param json    true to generate JSON compatible mat-table, otherwise generate JSON5
     *                compatible mat-table
     * @param result  mdx tidy table result
     * @return 2-dimensional array of infos, as first dimension is axis, second dimension is
     * hierarchy
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo[][] createInfos(IOlapCancellingContext context,
                                                                              boolean json,
                                                                              OlapResMdxTidyTable result) {
        // With no data, this returns an array of zero axes, not null.
        if (result.hasNoData()) {
            return new OlapResMdxTidyMaterializedTableMembersInfo[0][];
        }

        int axisCount = result.getAxisCount();
        OlapResMdxTidyMaterializedTableMembersInfo[][] infos = new OlapResMdxTidyMaterializedTableMembersInfo[axisCount][];
        for (int axis = 0; axis < axisCount; axis++) {
            infos[axis] = createInfos(context, json, result, axis);
        }

        return infos;
    }

    /**
     * create infos, for single axis
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param json    true to generate JSON compatible mat-table, otherwise generate JSON5
     *                compatible mat-table
     * @param result  mdx tidy table result
     * @param axis    axis index
     * @return array of infos, per hierarchy of axis
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo[] createInfos(IOlapCancellingContext context,
                                                                            boolean json,
                                                                            OlapResMdxTidyTable result, int axis) {
        // axis0asColumns case
        if (axis == 0 && result.isAxis0asColumns()) {
            return createInfosAxis0(context, json, result);
        }
        // paging case
        if (axis == result.getAxisCount() - 1 && result.isWithPaging()) {
            return createInfosAxisPaging(context, json, result);
        }
        // others cases - from the results
        int hierarchyCount = result.getAxisHierarchyCount(axis);
        OlapResMdxTidyMaterializedTableMembersInfo[] infos = new OlapResMdxTidyMaterializedTableMembersInfo[hierarchyCount];
        for (int hierarchyIdx = 0; hierarchyIdx < hierarchyCount; hierarchyIdx++) {
            context.assertNotCancelling("materialized-tidy:create-member-infos");
            OlapResMdxTidyBuilderMembersColumn column = result.getBuilderMembersColumn(axis, hierarchyIdx);
            infos[hierarchyIdx] = createInfo(context, json, result, axis, hierarchyIdx, column);
        }
        return infos;
    }

    /**
     * create infos for a specified hierarchy on a specified axis (switching JSON/JSON5)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param json         true to generate JSON compatible mat-table, otherwise generate JSON5
     *                     compatible mat-table
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    public static OlapResMdxTidyMaterializedTableMembersInfo createInfo(IOlapCancellingContext context,
                                                                        boolean json,
                                                                        OlapResMdxTidyTable result,
                                                                        int axis, int hierarchyIdx,
                                                                        OlapResMdxTidyBuilderMembersColumn column) {
        if (json) {
            return createInfoJSON(context, result, axis, hierarchyIdx, column);
        }
        return createInfoJSON5(context, result, axis, hierarchyIdx, column);
    }

    /**
     * create infos for a specified hierarchy on a specified axis (JSON version)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo createInfoJSON(IOlapCancellingContext context,
                                                                             OlapResMdxTidyTable result, int axis,
                                                                             int hierarchyIdx,
                                                                             OlapResMdxTidyBuilderMembersColumn column) {
        // do a different build for normal levels (optimized formats)
        OlapLevel level = column.getLevel();
        if (level != null) {
            // normal level (no all-member)
            if (column.getAllMemberIndex() == null) {
                return createInfoLevel(context, result, axis, hierarchyIdx, column);
            }
            // all-member
            return createInfoLevelA(context, result, axis, hierarchyIdx, column);
        }
        // other cases (missing level)
        return createInfoGeneric(context, result, axis, hierarchyIdx, column);
    }

    /**
     * create infos for a specified hierarchy on a specified axis (JSON version - normal level)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo createInfoLevel(IOlapCancellingContext context,
                                                                              OlapResMdxTidyTable result,
                                                                              int axis, int hierarchyIdx,
                                                                              OlapResMdxTidyBuilderMembersColumn column) {

        // common infos
        OlapLevel level = column.getLevel();
        // These guards repeat the dispatch conditions of createInfoJSON, so a wrong direct call
        // fails fast instead of producing inconsistent infos.
        if (level == null) {
            throw new RuntimeException("internal error : unexpected missing level");
        }
        if (column.getAllMemberIndex() != null) {
            throw new RuntimeException("internal error : unexpected all-member");
        }
        boolean hasNonEmpty = result.hasNonEmpty(axis);
        List<Integer> memberInfoIndices = column.getTupleIndexToMemberIndex();

        // common infos
        OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
        OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
        List<String> names = column.getNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        // The false flag, also passed to the unique-names, children-counts, level and
        // format-string getters below, marks the case without an all-member. createInfoLevelA
        // passes true to the same getters.
        List<String> captions = column.getCaptionsN(result.getLocale(),
                                                    result.getNameContext(),
                                                    visualTotalManager, false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // unique-names
        OlapResMdxUniqueNames<?> uniqueNames = column.getUniqueNamesN(result.getNameContext(), false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // children-counts
        List<Integer> childrenCounts = column
                .getChildrenCountsN(result.getCalcMemberManager(),
                                    result.getSchemaPermissionsDimensionFilter(),
                                    false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // level
        OlapResMdxTidyMaterializedTableMembersInfoLevel levelN = OlapResMdxTidyMaterializedTableMembersInfoLevel
                .create(result, level, false);

        // key values
        List<Object> keys;
        boolean keysN;
        boolean keysUC;
        // Keys are dropped only when three conditions hold together: the name column is the key
        // column, every member has a real key, and the name context does not rename members of
        // this level. If any one fails, the names no longer equal the keys and the key list must
        // be sent. hasNoKeyMember is evaluated second, so the member scan is skipped whenever the
        // level's name column differs from its key column.
        if ((level.isNameColSameAsKeyCol()) && (!hasNoKeyMember(level)) &&
            (!result.getNameContext().isRenamingMember(level))) {
            // keys are the same as names : no key list
            keys = null;
            // we send only upper-case flag to generated JSON
            keysN = true;
            keysUC = level.isStringKeyUpperCase();
        } else {
            keys = column.getKeys();
            keysN = false;
            keysUC = false;
            context.assertNotCancelling("materialized-tidy:create-members-info");
        }

        // parent-unique-names
        OlapResMdxUniqueNames<String> parentUniqueNames;
        OlapLevel prevLevel = level.getPreviousLevel();
        // When the previous level is the all level, every member shares one parent, so a
        // single-element list holding the parent unique name of member 0 is stored instead of one
        // entry per member. The reader of this list must accept that short form.
        if (prevLevel != null && prevLevel.isAll()) {
            // update first parent (optimization for "all-members")
            parentUniqueNames = new OlapResMdxUniqueNames<>(Collections.singletonList(column.getParentUniqueName(result.getNameContext(), 0)));
        } else {
            parentUniqueNames = column.getParentUniqueNames(result.getNameContext());
            context.assertNotCancelling("materialized-tidy:create-members-info");
        }

        // all flags
        List<Boolean> alls = column.getAlls();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get format-strings from output for JSON output, only when some or
        // all members have a format-string
        List<String> formatStrings = column.getFormatStringsN(false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get colors from output for JSON output, only when some or all members
        // have a color
        List<String> colors = column.getColors(result.getContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get iso2 from a map for JSON output
        List<String> ic3iso2 = column.getIso2s();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get latitudes from a map for JSON output
        List<Number> ic3lat = column.getLats();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Number> ic3long = column.getLongs();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // dimension properties
        Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas = column.getDpMetas();
        List<String> dpNames = column.getDpNames();
        Map<String, OlapScalarEntityTidyType> dpTypes = column.getDpTypes();
        Map<String, ArrayList<Object>> dpValues = column.getDpValues();

        // create final normalized infos object
        return new OlapResMdxTidyMaterializedTableMembersInfo(axis, hasNonEmpty, hierarchyIdx,
                                                              memberInfoIndices,
                                                              null,
                                                              names, captions,
                                                              uniqueNames.values(),
                                                              childrenCounts,
                                                              levelN, keys, keysN, keysUC,
                                                              parentUniqueNames != null ? parentUniqueNames.values() : null,
                                                              alls,
                                                              formatStrings,
                                                              colors,
                                                              ic3iso2,
                                                              ic3lat, ic3long,
                                                              dpMetas, dpNames, dpTypes, dpValues);
    }

    /**
     * create infos for a specified hierarchy on a specified axis (JSON version - all-member)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo createInfoLevelA(IOlapCancellingContext context,
                                                                               OlapResMdxTidyTable result,
                                                                               int axis, int hierarchyIdx,
                                                                               OlapResMdxTidyBuilderMembersColumn column) {

        // common infos
        OlapLevel level = column.getLevel();
        if (level == null) {
            throw new RuntimeException("internal error : unexpected missing level");
        }
        Integer allMemberIndex = column.getAllMemberIndex();
        if (allMemberIndex == null) {
            throw new RuntimeException("internal error : unexpected missing all-member");
        }
        boolean hasNonEmpty = result.hasNonEmpty(axis);
        List<Integer> memberInfoIndices = column.getTupleIndexToMemberIndex();

        // all-member
        OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
        OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
        OlapResMdxTidyMaterializedTableAllMemberInfo allMember = OlapResMdxTidyMaterializedTableAllMemberInfo
                .create(result, column, allMemberIndex);

        // common infos
        List<String> names = column.getNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> captions = column.getCaptionsN(result.getLocale(),
                                                    result.getNameContext(),
                                                    visualTotalManager, true);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // unique-names
        OlapResMdxUniqueNames<?> uniqueNames = column.getUniqueNamesN(result.getNameContext(), true);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // children-counts
        List<Integer> childrenCounts = column.getChildrenCountsN(result.getCalcMemberManager(), result.getSchemaPermissionsDimensionFilter(), true);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // level
        OlapResMdxTidyMaterializedTableMembersInfoLevel levelN = OlapResMdxTidyMaterializedTableMembersInfoLevel.create(result, level, true);

        // key values
        List<Object> keys;
        boolean keysN;
        boolean keysUC;
        // Same key-elision rule as the normal-level case: keys are left out only when the name
        // column is the key column, every member has a key, and no renaming applies.
        // hasNoKeyMember runs only when the first condition holds.
        if ((level.isNameColSameAsKeyCol()) && (!hasNoKeyMember(level)) &&
            (!result.getNameContext().isRenamingMember(level))) {
            // keys are the same as names : no key list
            keys = null;
            // we send only upper-case flag to generated JSON
            keysN = true;
            keysUC = level.isStringKeyUpperCase();
        } else {
            keys = column.getKeys();
            keysN = false;
            keysUC = false;
            context.assertNotCancelling("materialized-tidy:create-members-info");
        }

        // parent-unique-names
        OlapResMdxUniqueNames<String> parentUniqueNames;
        OlapLevel prevLevel = level.getPreviousLevel();
        // The single parent here is the all-member itself, so its unique name is reused from
        // allMember rather than read from the column. allMember has to be built before this point.
        if (prevLevel != null && prevLevel.isAll()) {
            // update first parent (optimization for "all-members")
            parentUniqueNames = new OlapResMdxUniqueNames<>(Collections.singletonList(allMember.uniqueName));
        } else {
            parentUniqueNames = column.getParentUniqueNames(result.getNameContext());
            context.assertNotCancelling("materialized-tidy:create-members-info");
        }

        // all flags
        List<Boolean> alls = column.getAlls();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get format-strings from output for JSON output, only when some or
        // all members have a format-string
        List<String> formatStrings = column.getFormatStringsN(true);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get colors from output for JSON output, only when some or all members
        // have a color
        List<String> colors = column.getColors(result.getContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get iso2 from a map for JSON output
        List<String> ic3iso2 = column.getIso2s();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get latitudes from a map for JSON output
        List<Number> ic3lat = column.getLats();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Number> ic3long = column.getLongs();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // dimension properties
        Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas = column.getDpMetas();
        List<String> dpNames = column.getDpNames();
        Map<String, OlapScalarEntityTidyType> dpTypes = column.getDpTypes();
        Map<String, ArrayList<Object>> dpValues = column.getDpValues();

        // create final normalized infos object
        return new OlapResMdxTidyMaterializedTableMembersInfo(axis, hasNonEmpty, hierarchyIdx,
                                                              memberInfoIndices,
                                                              allMember,
                                                              names, captions,
                                                              uniqueNames.values(),
                                                              childrenCounts,
                                                              levelN, keys, keysN, keysUC,
                                                              parentUniqueNames != null ? parentUniqueNames.values() : null,
                                                              alls,
                                                              formatStrings,
                                                              colors,
                                                              ic3iso2,
                                                              ic3lat, ic3long,
                                                              dpMetas, dpNames, dpTypes, dpValues);
    }

    /**
     * create infos for a specified hierarchy on a specified axis (JSON version - generic)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo createInfoGeneric(IOlapCancellingContext context,
                                                                                OlapResMdxTidyTable result,
                                                                                int axis, int hierarchyIdx,
                                                                                OlapResMdxTidyBuilderMembersColumn column) {

        // common infos
        boolean hasNonEmpty = result.hasNonEmpty(axis);
        List<Integer> memberInfoIndices = column.getTupleIndexToMemberIndex();

        // common infos
        OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
        OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
        List<String> names = column.getNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> captions = column.getCaptionsN(result.getLocale(), result.getNameContext(),
                                                    visualTotalManager, false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // unique-names
        OlapResMdxUniqueNames<?> uniqueNames = column.getUniqueNamesN(result.getNameContext(), false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // children-counts
        List<Integer> childrenCounts = column.getChildrenCountsN(result.getCalcMemberManager(),
                                                                 result.getSchemaPermissionsDimensionFilter(),
                                                                 false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // infos from level
        List<String> levelCaptions = column.getLevelCaptions(result.getLocale(), result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> levelNames = column.getLevelNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> levelUniqueNames = column.getLevelUniqueNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Integer> levelDepths = column.getLevelDepths();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Integer> levelDepthsR = column.getLevelDepthsR();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // keys
        List<Object> keys = column.getKeys();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // parent-unique-names
        OlapResMdxUniqueNames<String> parentUniqueNames = column.getParentUniqueNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // all flags
        List<Boolean> alls = column.getAlls();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get format-strings from output for JSON output, only when some or
        // all members have a format-string
        List<String> formatStrings = column.getFormatStringsN(false);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get colors from output for JSON output, only when some or all members
        // have a color
        List<String> colors = column.getColors(result.getContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get iso2 from a map for JSON output
        List<String> ic3iso2 = column.getIso2s();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // get latitudes from a map for JSON output
        List<Number> ic3lat = column.getLats();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Number> ic3long = column.getLongs();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // dimension properties
        Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas = column.getDpMetas();
        List<String> dpNames = column.getDpNames();
        Map<String, OlapScalarEntityTidyType> dpTypes = column.getDpTypes();
        Map<String, ArrayList<Object>> dpValues = column.getDpValues();

        // create final normalized infos object
        return new OlapResMdxTidyMaterializedTableMembersInfo(axis, hasNonEmpty, hierarchyIdx,
                                                              memberInfoIndices,
                                                              names,
                                                              captions, uniqueNames.values(),
                                                              childrenCounts,
                                                              levelCaptions, levelNames, levelUniqueNames,
                                                              levelDepths, levelDepthsR,
                                                              keys,
                                                              parentUniqueNames != null ? parentUniqueNames.values() : null,
                                                              alls,
                                                              formatStrings,
                                                              colors,
                                                              ic3iso2, ic3lat, ic3long,
                                                              dpMetas, dpNames, dpTypes, dpValues);
    }

    /**
     * create infos for a specified hierarchy on a specified axis (JSON5 version)
     *
     * @param context      context, as {@link IOlapCancellingContext} instance
     * @param result       mdx tidy table result
     * @param axis         axis number
     * @param hierarchyIdx hierarchy index on axis
     * @param column       members-column builder
     * @return created infos
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo createInfoJSON5(IOlapCancellingContext context,
                                                                              OlapResMdxTidyTable result, int axis,
                                                                              int hierarchyIdx,
                                                                              OlapResMdxTidyBuilderMembersColumn column) {

        // common infos
        boolean hasNonEmpty = result.hasNonEmpty(axis);
        List<Integer> memberInfoIndices = column.getTupleIndexToMemberIndex();

        // common infos
        OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
        OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
        List<String> names = column.getNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> captions = column.getCaptions(result.getLocale(),
                                                   result.getNameContext(),
                                                   visualTotalManager);
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // unique-names
        OlapResMdxUniqueNames<String> uniqueNames = column.getUniqueNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // children-counts
        List<Integer> childrenCounts = column.getChildrenCounts(result.getCalcMemberManager(), result.getSchemaPermissionsDimensionFilter());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // infos from level
        List<String> levelCaptions = column.getLevelCaptions(result.getLocale(), result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> levelNames = column.getLevelNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<String> levelUniqueNames = column.getLevelUniqueNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Integer> levelDepths = column.getLevelDepths();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Integer> levelDepthsR = column.getLevelDepthsR();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // keys
        List<Object> keys = column.getKeys();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // parent-unique-names
        OlapResMdxUniqueNames<String> parentUniqueNames = column.getParentUniqueNames(result.getNameContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // all flags
        List<Boolean> alls = column.getAlls();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // format-strings
        List<String> formatStrings = column.getFormatStrings();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // colors
        List<String> colors = column.getColors(result.getContext());
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // iso2 codes
        List<String> ic3iso2 = column.getIso2s();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // latitudes and longitudes
        List<Number> ic3lat = column.getLats();
        context.assertNotCancelling("materialized-tidy:create-members-info");
        List<Number> ic3long = column.getLongs();
        context.assertNotCancelling("materialized-tidy:create-members-info");

        // dimension properties
        Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas = column.getDpMetas();
        List<String> dpNames = column.getDpNames();
        Map<String, OlapScalarEntityTidyType> dpTypes = column.getDpTypes();
        Map<String, ArrayList<Object>> dpValues = column.getDpValues();

        // create final normalized infos object
        return new OlapResMdxTidyMaterializedTableMembersInfo(axis, hasNonEmpty, hierarchyIdx,
                                                              memberInfoIndices,
                                                              names,
                                                              captions, uniqueNames.values(),
                                                              childrenCounts,
                                                              levelCaptions, levelNames, levelUniqueNames,
                                                              levelDepths, levelDepthsR,
                                                              keys,
                                                              parentUniqueNames != null ? parentUniqueNames.values() : null,
                                                              alls,
                                                              formatStrings,
                                                              colors,
                                                              ic3iso2, ic3lat, ic3long,
                                                              dpMetas, dpNames, dpTypes, dpValues);
    }

    /**
     * create infos for specified axis-0 (result when axis 0 is columns)
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param json    true to generate JSON compatible mat-table, otherwise generate JSON5
     *                compatible mat-table
     * @param result  mdx tidy table result
     * @return infos object, for every hierarchy on the specified axis
     */
    public static OlapResMdxTidyMaterializedTableMembersInfo[] createInfosAxis0(IOlapCancellingContext context,
                                                                                boolean json, OlapResMdxTidyTable result) {
        List<OlapTuple> axis0 = result.getAxis0();
        return createInfosAxisN(context, json, result, axis0, 0);
    }

    /**
     * create infos for the paging axis (last axis, when the result has paging)
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param json    true to generate JSON compatible mat-table, otherwise generate JSON5
     *                compatible mat-table
     * @param result  mdx tidy table result
     * @return infos object, for every hierarchy on the specified axis
     */
    public static OlapResMdxTidyMaterializedTableMembersInfo[] createInfosAxisPaging(IOlapCancellingContext context,
                                                                                     boolean json,
                                                                                     OlapResMdxTidyTable result) {
        List<OlapTuple> axisPaging = result.getAxisPaging();
        return createInfosAxisN(context, json, result, axisPaging, result.getAxisCount() - 1);
    }

    /**
     * create infos for axis 0 or the paging axis, from its tuples
     *
     * @param context   context, as {@link IOlapCancellingContext} instance
     * @param json      true to generate JSON compatible mat-table, otherwise generate JSON5
     *                  compatible mat-table
     * @param result    mdx tidy table result
     * @param tuples    axis tuple list (axis0 or axis paging)
     * @param axisIndex axis index
     * @return array of infos, for every hierarchy on the specified axis
     */
    private static OlapResMdxTidyMaterializedTableMembersInfo[] createInfosAxisN(IOlapCancellingContext context,
                                                                                  boolean json,
                                                                                  OlapResMdxTidyTable result,
                                                                                  List<OlapTuple> tuples,
                                                                                  int axisIndex) {
        OlapCellMeasureVectorsPositions measureVectorPositions = result.getContext().getMeasureVectorsPositions();

        // create a members-axis and members-columns initialized from the axis tuples
        OlapResAxisName axisName = result.getAxisName(axisIndex);
        int hierarchyCount = result.getAxisHierarchyCount(axisIndex);
        OlapResMdxTidyBuilderMembersAxis membersAxis = new OlapResMdxTidyBuilderMembersAxis();
        OlapResMdxTidyBuilderMembersColumn[] columns = new OlapResMdxTidyBuilderMembersColumn[hierarchyCount];
        for (int hierarchyIdx = 0; hierarchyIdx < hierarchyCount; hierarchyIdx++) {
            int hierarchyIndex = hierarchyIdx;

            // count of members added on the members-column
            MutableInt count = new MutableInt();
            // Each hierarchy runs its own pass over the same tuples. hierarchyIndex is captured by
            // the lambda instead of the loop variable because the loop variable is not effectively
            // final.
            OlapResMdxTidyBuilder.forEachAxisTuple(measureVectorPositions, tuples, (tuple, tupleIndex) -> {
                OlapMember member = tuple.getMember(hierarchyIndex);

                // member-column creation
                if (tupleIndex == 0) {
                    // first tuple, create members-column
                    OlapHierarchy hierarchy = member.getHierarchy();
                    columns[hierarchyIndex] = new OlapResMdxTidyBuilderMembersColumn(axisName, hierarchy, hierarchyIndex, membersAxis);
                }

                // add same members-tuple on members-axis only if member-column is the first one
                if (hierarchyIndex == 0) {
                    membersAxis.addTuple(tupleIndex, tupleIndex);
                }

                // add members on members-column
                columns[hierarchyIndex].addMember(tupleIndex, tupleIndex, member);
                count.increment();
            });
            // The count passed here is the number of members added for this hierarchy, which
            // equals the number of tuples visited. It must be called after the pass finishes and
            // before createInfo reads the column below.
            columns[hierarchyIndex].onEvaluateCellValuesDone(count.intValue(), result);
        }

        // get members informations
        OlapResMdxTidyMaterializedTableMembersInfo[] infos = new OlapResMdxTidyMaterializedTableMembersInfo[hierarchyCount];
        for (int hierarchyIdx = 0; hierarchyIdx < hierarchyCount; hierarchyIdx++) {
            infos[hierarchyIdx] = createInfo(context, json, result, axisIndex, hierarchyIdx, columns[hierarchyIdx]);
        }
        return infos;
    }

    /**
     * create columns as list of debug object (tidy table result)
     *
     * @param result mdxx query tidy-result
     * @return list of columns, as object
     */
    public static List<OlapResMdxTidyTableColumn<?>> createResColumns(OlapResMdxTidyTable result) {
        if (result.hasNoData()) {
            return Collections.emptyList();
        }
        List<OlapResMdxTidyTableColumn<?>> columns = new ArrayList<>();
        for (OlapResMdxTidyBuilderColumn column : result.getBuilderColumns()) {
            if (column instanceof OlapResMdxTidyBuilderCellsColumn) {
                OlapResMdxTidyBuilderCellsColumn cellsColumn = (OlapResMdxTidyBuilderCellsColumn) column;
                columns.add(createResCellsColumn(result, cellsColumn));
            } else if (column instanceof OlapResMdxTidyBuilderMembersColumn) {
                columns.add(createResMembersColumn(result, (OlapResMdxTidyBuilderMembersColumn) column));
            } else {
                // Builder columns are only cells or members columns; any other kind is an internal
                // error.
                throw new RuntimeException("internal error: unexpected column");
            }
        }
        return columns;
    }

    /**
     * create cells-column declaration from result
     *
     * @param result mdx query tidy-result
     * @param column cells-column
     * @return tidy result col
     */
    private static OlapResMdxTidyTableColumn<?> createResCellsColumn(OlapResMdxTidyTable result, OlapResMdxTidyBuilderCellsColumn column) {
        OlapTuple tuple = column.getTuple();
        OlapResMdxTidyMaterializedTableNameCaption name = createCellsColumnNameCaption(result, tuple);
        // The axis number is narrowed to int; axis numbers are small indices.
        int axis = (int) column.getAxis().getNumber();
        int tupleIdx = column.getTupleIdx();
        int hierarchyCount = result.getAxisHierarchyCount(axis);
        OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo = createCellsColumnHierarchyInfo(result, tuple);
        // only keep page-0 for cells column
        OlapResMdxTidyBuilderCellsPage page = column.getPageCount() > 0 ? column.getPage(0) : null;
        return new OlapResMdxTidyTableCellsColumn<>(result,
                                                    name.name,
                                                    name.caption,
                                                    axis, tupleIdx, hierarchyCount,
                                                    hierarchyInfo,
                                                    result.getRowCount(),
                                                    page);
    }

    /**
     * create members-column declaration from result
     *
     * @param result mdx query tidy-result
     * @param column members-column
     * @return tidy result col
     */
    private static OlapResMdxTidyTableColumn<?> createResMembersColumn(OlapResMdxTidyTable result, OlapResMdxTidyBuilderMembersColumn column) {
        OlapLevel level = column.getLevel();
        OlapHierarchy hierarchy = column.getHierarchy();
        OlapResMdxTidyMaterializedTableNameCaption name = createMembersColumnNameCaption(result, hierarchy, level);
        return new OlapResMdxTidyTableMembersColumn<>(name.name,
                                                      name.caption,
                                                      result.getRowCount());
    }

    /**
     * create columns
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param result  mdxx query tidy-result
     * @return list of columns, as object
     */
    private static List<OlapResMdxTidyMaterializedTableColumn> createColumns(IOlapCancellingContext context,
                                                                             OlapResMdxTidyTable result) {
        if (result.hasNoData()) {
            return Collections.emptyList();
        }
        List<OlapResMdxTidyMaterializedTableColumn> columns = new ArrayList<>();
        for (OlapResMdxTidyBuilderColumn column : result.getBuilderColumns()) {
            context.assertNotCancelling("materialized-tidy:create-columns");
            if (column instanceof OlapResMdxTidyBuilderCellsColumn) {
                OlapResMdxTidyBuilderCellsColumn cellsColumn = (OlapResMdxTidyBuilderCellsColumn) column;
                columns.add(createCellsColumn(context, result, cellsColumn));
            } else if (column instanceof OlapResMdxTidyBuilderMembersColumn) {
                columns.add(createMembersColumn(result, (OlapResMdxTidyBuilderMembersColumn) column));
            } else {
                throw new RuntimeException("internal error: unexpected column");
            }
        }
        return columns;
    }

    /**
     * create members-column object from builder-column
     *
     * @param result mdx query tidy-result
     * @param column members-column builder
     * @return created members-column
     */
    public static OlapResMdxTidyMaterializedTableMembersColumn createMembersColumn(OlapResMdxTidyTable result,
                                                                                   OlapResMdxTidyBuilderMembersColumn column) {
        OlapLevel level = column.getLevel();
        OlapHierarchy hierarchy = column.getHierarchy();
        String role = column.getAxis().getRole();
        OlapResMdxTidyMaterializedTableNameCaption name = createMembersColumnNameCaption(result, hierarchy, level);
        int axis = (int) column.getAxis().getNumber();
        int hierarchyIdx = column.getHierarchyIdx();

        // hierarchy and level infos
        OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo = createColumnHierarchyInfo(result, column, hierarchy);
        OlapResMdxTidyMaterializedTableColumnLevelInfo levelInfo = createColumnLevelInfo(result, column, hierarchyInfo, level);

        // axis information
        OlapResMdxTidyMaterializedTableColumnAxisInfo axisInfo = new OlapResMdxTidyMaterializedTableColumnAxisInfo(axis, role,
                                                                                                                   hierarchyIdx, hierarchyInfo,
                                                                                                                   levelInfo);
        return new OlapResMdxTidyMaterializedTableMembersColumn(role, name.name, name.caption, axisInfo);
    }

    /**
     * create hierarchy information for column
     *
     * @param result     mdx query result
     * @param column     columns
     * @param hierarchy  columns hierarchy
     * @return info object
     */
    private static OlapResMdxTidyMaterializedTableColumnHierarchyInfo createColumnHierarchyInfo(OlapResMdxTidyTable result,
                                                                                                OlapResMdxTidyBuilderMembersColumn column,
                                                                                                OlapHierarchy hierarchy) {
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        String caption = hierarchy.getCaption(locale, context);
        String name = hierarchy.getName(context);
        String uniqueName = hierarchy.getUniqueName(context);
        OlapResMdxTidyMaterializedTableMemberType type = column.getType();
        OlapResMdxTidyMaterializedTableMemberInfo defaultMember = createColumnHierarchyDefaultMember(result, hierarchy);
        return new OlapResMdxTidyMaterializedTableColumnHierarchyInfo(caption, name, uniqueName, type, defaultMember);
    }

    /**
     * create level information for column
     *
     * @param result        mdx query result
     * @param column        columns
     * @param hierarchyInfo columns hierarchy-info object (parent object)
     * @param level         level of column
     * @return info object, or null if level is null
     */
    @Nullable
    private static OlapResMdxTidyMaterializedTableColumnLevelInfo createColumnLevelInfo(OlapResMdxTidyTable result,
                                                                                        OlapResMdxTidyBuilderMembersColumn column,
                                                                                        OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo,
                                                                                        @Nullable OlapLevel level) {
        // A members column without a level, the generic case, has no level info.
        if (level == null) {
            return null;
        }
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        String caption = level.getCaption(locale, context);
        String name = level.getName(context);
        String uniqueName = level.getUniqueName(context);
        OlapLevelType subType = level.getLevelType();
        return new OlapResMdxTidyMaterializedTableColumnLevelInfo(caption, name, uniqueName,
                                                                  hierarchyInfo.getType(),
                                                                  OlapResMdxTidyMaterializedTableMemberSubType.valueOf(subType));
    }

    /**
     * create hierarchy default member
     *
     * @param result    mdx query result
     * @param hierarchy columns hierarchy
     * @return info object, or null if default member is missing
     */
    @Nullable
    private static OlapResMdxTidyMaterializedTableMemberInfo createColumnHierarchyDefaultMember(OlapResMdxTidyTable result,
                                                                                                OlapHierarchy hierarchy) {
        IResMember member = hierarchy.getDefaultMember(result.getSchemaPermissionsDimensionFilter());
        // A hierarchy may have no default member under the permission filter, in which case the
        // column carries null.
        if (member == null) {
            return null;
        }
        return createMemberInfo(result, member);
    }

    /**
     * create name and caption of members-column, depending hierarchy and level
     * attributes
     *
     * @param result    mdx query result
     * @param hierarchy hierarchy of column
     * @param level     level of columns, or null
     * @return name and caption object
     */
    private static OlapResMdxTidyMaterializedTableNameCaption createMembersColumnNameCaption(OlapResMdxTidyTable result, OlapHierarchy hierarchy, @Nullable OlapLevel level) {
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        // The column is named after its level when it has one, otherwise after its hierarchy.
        if (level != null) {
            String name = level.getName(context);
            String caption = level.getCaption(locale, context);
            return new OlapResMdxTidyMaterializedTableNameCaption(name, caption);
        }
        String name = hierarchy.getName(context);
        String caption = hierarchy.getCaption(locale, context);
        return new OlapResMdxTidyMaterializedTableNameCaption(name, caption);
    }

    /**
     * create cells column
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param result  mdx query result
     * @param column  columns
     * @return newly created column
     */
    public static OlapResMdxTidyMaterializedTableCellsColumn createCellsColumn(IOlapCancellingContext context,
                                                                                OlapResMdxTidyTable result,
                                                                                OlapResMdxTidyBuilderCellsColumn column) {
        OlapTuple tuple = column.getTuple();
        String role = column.getAxis().getRole();
        OlapResMdxTidyMaterializedTableNameCaption name = createCellsColumnNameCaption(result, tuple);
        int axis = (int) column.getAxis().getNumber();
        // Cells columns belong to no single hierarchy, so the hierarchy index is -1 and the level
        // info is null. The axis info below passes the literal -1 directly.
        int hierarchyIdx = -1;

        // hierarchy and level infos
        OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo = createCellsColumnHierarchyInfo(result, tuple);
        OlapResMdxTidyMaterializedTableColumnLevelInfo levelInfo = null;

        // axis information
        OlapResMdxTidyMaterializedTableColumnAxisInfo axisInfo = new OlapResMdxTidyMaterializedTableColumnAxisInfo(axis, role,
                                                                                                                   -1,
                                                                                                                   hierarchyInfo,
                                                                                                                   levelInfo);

        // tuple index, format-string and colors
        int tupleIdx = column.getTupleIdx();
        String fs = column.getFormatString();
        String color = column.getColor();
        String[] colors = column.getColors();

        // pages
        OlapResMdxTidyMaterializedTableCellsPage[] pages = createCellsColumnPages(context, result, column);

        return new OlapResMdxTidyMaterializedTableCellsColumn(role, name.name, name.caption,
                                                              axisInfo,
                                                              tupleIdx, fs, color, colors,
                                                              pages);
    }

    /**
     * create cells-column name and caption
     *
     * @param result cube query result
     * @param tuple  cell's tuple
     * @return result
     */
    public static OlapResMdxTidyMaterializedTableNameCaption createCellsColumnNameCaption(OlapResMdxTidyTable result,
                                                                                          OlapTuple tuple) {
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        StringBuilder name = new StringBuilder();
        StringBuilder caption = new StringBuilder();
        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            // Names are joined with "," and captions with ", ". For example, a tuple of members A
            // and B gives the name "A,B" and the caption "A, B".
            if (hh > 0) {
                name.append(",");
                caption.append(", ");
            }
            name.append(member.getName(context));
            String mCaption = member.getCaption(locale, context);

            // caption through visual-totals, if any
            OlapMemberPropertyEvalContext mContext = result.getMemberPropertyEvalContext();
            OlapVisualTotalsManager visualTotalManager = mContext.getVisualTotalManager();
            // The visual-totals manager may be null, in which case the plain member caption is
            // used. With a manager, the caption is rewritten for each member of the tuple.
            if (visualTotalManager != null) {
                String vCaption = visualTotalManager.getCaption(member, mCaption);
                caption.append(vCaption);
            } else {
                caption.append(mCaption);
            }
        }
        return new OlapResMdxTidyMaterializedTableNameCaption(name.toString(), caption.toString());
    }

    /**
     * create cells-column hierarchy information
     *
     * @param result cube query result
     * @param tuple  cell's tuple
     * @return result - with "type" and "default member" to null
     */
    private static OlapResMdxTidyMaterializedTableColumnHierarchyInfo createCellsColumnHierarchyInfo(OlapResMdxTidyTable result,
                                                                                                     OlapTuple tuple) {
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        StringBuilder caption = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder uniqueName = new StringBuilder();
        int memberCount = tuple.getMemberCount();
        for (int hh = 0; hh < memberCount; hh++) {
            OlapMember member = tuple.getMember(hh);
            OlapHierarchy hierarchy = member.getHierarchy();
            // Hierarchy caption, name and unique name are all joined with a bare ",". For example,
            // hierarchies X and Y give "X,Y" for each of the three. Type and default member are
            // left null because a tuple can span several hierarchies.
            if (hh > 0) {
                caption.append(",");
                name.append(",");
                uniqueName.append(",");
            }
            caption.append(hierarchy.getCaption(locale, context));
            name.append(hierarchy.getName(context));
            uniqueName.append(hierarchy.getUniqueName(context));
        }
        return new OlapResMdxTidyMaterializedTableColumnHierarchyInfo(caption.toString(),
                                                                      name.toString(),
                                                                      uniqueName.toString(),
                                                                      null, null);
    }

    /**
     * create cells column pages
     *
     * @param context context, as {@link IOlapCancellingContext} instance
     * @param result  mdx query result
     * @param column  columns
     * @return list of created pages
     */
    private static OlapResMdxTidyMaterializedTableCellsPage[] createCellsColumnPages(IOlapCancellingContext context,
                                                                                     OlapResMdxTidyTable result,
                                                                                     OlapResMdxTidyBuilderCellsColumn column) {
        // The number of pages follows the builder column; with zero pages, the result is an empty
        // array.
        OlapResMdxTidyMaterializedTableCellsPage[] pages = new OlapResMdxTidyMaterializedTableCellsPage[column.getPageCount()];
        for (int pp = 0; pp < pages.length; pp++) {
            context.assertNotCancelling("materialized-tidy:create-cells-page");
            pages[pp] = createCellsColumnPage(result, column, pp);
        }
        return pages;
    }

    /**
     * create cells column page
     *
     * @param result  mdx query result
     * @param column  columns
     * @param pageIdx page index
     * @return created page
     */
    private static OlapResMdxTidyMaterializedTableCellsPage createCellsColumnPage(OlapResMdxTidyTable result,
                                                                                  OlapResMdxTidyBuilderCellsColumn column,
                                                                                  int pageIdx) {
        // get page object
        OlapResMdxTidyBuilderCellsPage paging = column.getPage(pageIdx);

        // column-name and column-caption of the page
        OlapResMdxTidyMaterializedTableNameCaption name = createCellsColumnNameCaption(result, paging.getTuple());

        // type, sub-type and values
        OlapScalarEntityTidyType type = paging.getType();
        // The page sub-type is passed on as the type parameter of the materialized page.
        OlapScalarEntityTidyType typeParam = paging.getSubType();
        ArrayList<Object> values = paging.getValues();

        // errors list
        List<OlapResMdxTidyMaterializedTableCellError> errors = paging.getErrors();

        // formatted values
        List<String> formattedValues = paging.getFormattedValues();

        // back and fore colors
        List<String> backColors = paging.getBackColors();
        List<String> foreColors = paging.getForeColors();

        // newly created page object
        return new OlapResMdxTidyMaterializedTableCellsPage(name.name, name.caption, type, typeParam, values, errors,
                                                            formattedValues, backColors, foreColors);
    }

    /**
     * create initial selection
     *
     * @param result mdx query tidy-result
     * @return list of selected member infos (empty when no data), or null when there is no
     * initial selection
     */
    @Nullable
    public static List<OlapResMdxTidyMaterializedTableMemberInfo> createInitialSelection(OlapResMdxTidyTable result) {
        // With no data, this returns an empty list, which differs from null; null means the result
        // has no initial selection at all.
        if (result.hasNoData()) {
            return Collections.emptyList();
        }
        // initial selection
        List<OlapMember> selection = result.getInitialSelection();
        if (selection == null) {
            return null;
        }
        List<OlapResMdxTidyMaterializedTableMemberInfo> initialMembers = new ArrayList<>();
        for (OlapMember member : selection) {
            initialMembers.add(createMemberInfo(result, member));
        }
        return initialMembers;
    }

    /**
     * create information object from a mdx-member
     *
     * @param result tidy-table result
     * @param member member
     * @return new tidy member information, as object
     */
    private static OlapResMdxTidyMaterializedTableMemberInfo createMemberInfo(OlapResMdxTidyTable result,
                                                                              IResMember member) {
        Locale locale = result.getLocale();
        OlapNameContext context = result.getNameContext();
        String caption = member.getCaption(locale, context);
        String name = member.getName(context);
        String uniqueName = member.getUniqueName(context);
        IResMemberKey key = member.getKey();
        // A member without a key gets a null tidy key.
        Object tdKey = key != null ? key.toTidyTableValue() : null;
        return new OlapResMdxTidyMaterializedTableMemberInfo(name, caption, uniqueName, tdKey);
    }

    /**
     * checks if one member of level has no key (iterates over the members of level, which is
     * a costly operation)
     *
     * @param level level checked
     * @return true if one of level member has no key, otherwise false
     */
    private static boolean hasNoKeyMember(OlapLevel level) {
        MutableBoolean hasNoKeyMember = new MutableBoolean(false);

        // check for missing key on each member, just stop when found
        level.forEachMemberWithoutAllStoppable(member -> {
            OlapMemberKey key = member.getKey();
            if (key == null || key.isNoValueKey()) {
                hasNoKeyMember.setTrue();
                return false;
            }
            return true;
        });
        return hasNoKeyMember.booleanValue();
    }
}
