/*
 * Builds the members of one dimension from table rows by feeding each row to a list of hierarchy
 * builders. The first row, or table completion if no row came, creates that list: one builder per
 * configured or dynamic hierarchy definition, plus one per attribute of the default hierarchy's
 * levels. It then picks a shared line sorter and notes whether any column holds arrays. Each row
 * is added to the base hierarchy first, then to every other hierarchy, and each resulting member
 * is linked back to the base member. Rows with array columns are expanded into several lines. Rows
 * the sorter cannot load yet are buffered and replayed at completion. onTableProcessingStarted
 * must run before any row, because it creates the per-builder member caches.
 */
package rallemex.iccube.builder.model.builders.dimension;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderDynamicHierarchies;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapHierarchyStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderDimensionBuilder<T extends IOlapBuilderHierarchyDef> extends BaseDimensionBuilder {
    /**
     * Held by onNewRow so the lazy first-row setup and the member additions of one row never
     * overlap with another row's.
     */
    private final Object LOCK = new Object();
    private final List<? extends IOlapBuilderHierarchyDef> defaultHierarchies;
    private final OlapBuilderContext context;
    private final OlapDimension dimension;
    /**
     * Stays null until the first row or table completion; null is the signal that initOnFirstRow
     * still has to run.
     */
    private List<IOlapBuilderDimensionListener> hierarchyBuilders;
    /**
     * Position of the base hierarchy's builder in hierarchyBuilders; it is set only after
     * initHierarchies has validated the definitions.
     */
    private int defaultHierarchyBuilderIndex;
    private T defaultHierarchyDef;
    /**
     * True when at least one builder has an array column; it makes every row go through
     * onNewArrayRow.
     */
    private boolean hasArray;
    @Nullable
    private IOlapBuilderDimensionListener.ILineSorter lineSorter;
    /**
     * Rows that the line sorter refused to load on arrival, kept until resolveLineSolver replays
     * them.
     */
    private RowsCache rowsCache;
    @Nullable
    private OlapBuilderDynamicHierarchies dynamicHierarchiesBuilder;

    // caches
    private HashMap<IOlapBuilderDimensionListener,CdArrayList<OlapMember>> prevMemberCache = null;

    //==================================================================================================================
    public OlapBuilderDimensionBuilder(OlapBuilderContext context, OlapDimension dimension, List<? extends IOlapBuilderHierarchyDef> hierarchies, T defaultHierarchyDef) {
        this.context = context;
        this.dimension = dimension;
        this.defaultHierarchyDef = defaultHierarchyDef;
        this.defaultHierarchies = hierarchies;
    }

    //==================================================================================================================
    // CONFIG
    //==================================================================================================================
    public void setDynamicBuilder(OlapBuilderDynamicHierarchies hierarchies) {
        this.dynamicHierarchiesBuilder = hierarchies;
    }


    //==================================================================================================================
    private List<? extends IOlapBuilderHierarchyDef> getDefaultHierarchies(IOlapBuilderTabularDataDef tabularData) {
        // Without a dynamic builder the configured list is used as is; otherwise the dynamic
        // builder derives the list from the configured one and the table definition.
        if (dynamicHierarchiesBuilder == null) {
            return defaultHierarchies;
        }

        return dynamicHierarchiesBuilder.addDynamicBuilders(context, defaultHierarchies, tabularData);
    }

    //==================================================================================================================
    private void initOnFirstRow(IOlapBuilderTabularDataDef tabularData) {
        // The builders must exist before setupHierarchiesBuilder calls init on them and asks them
        // for sorters and array columns.
        initHierarchies(tabularData);
        setupHierarchiesBuilder(tabularData);
    }

    @NotNull
    private void initHierarchies(IOlapBuilderTabularDataDef tabularData) {
        List<? extends IOlapBuilderHierarchyDef> hierarchies = getDefaultHierarchies(tabularData);
        hierarchyBuilders = new ArrayList<>(hierarchies.size());

        // Local copy that shadows the field, so the field only receives a value once both checks
        // below have passed.
        int defaultHierarchyBuilderIndex = -1;
        for (int idx = 0; idx < hierarchies.size(); idx++) {
            IOlapBuilderHierarchyDef hierarchy = hierarchies.get(idx);

            hierarchyBuilders.add(hierarchy.createBuilder(context, dimension));
            if (hierarchy.isDefault()) {
                // Two definitions flagged as default cannot both be the base hierarchy.
                if (defaultHierarchyBuilderIndex != -1) {
                    throw new CdProgrammingException("Building dimension [" + dimension.getName(context.getNameContext()) + "] : multiple base hierarchy definitions.");
                }
                defaultHierarchyBuilderIndex = idx;
            }
        }
        // Fails when no definition is flagged default, or when the supplied defaultHierarchyDef is
        // not itself flagged default.
        if (defaultHierarchyBuilderIndex == -1 || !defaultHierarchyDef.isDefault()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DEFAULT_HIERARCHY_EXPECTED, defaultHierarchyDef.getName(), dimension.getName(context.getNameContext()));
        }

        // add attributes on hierarchy
        List<IOlapBuilderHierarchyLevelDef> levels = defaultHierarchyDef.getLevels();
        // Attribute builders go after the configured ones, so configured indices, including the
        // default index, are unchanged. For example, 2 configured hierarchies plus one level with
        // 3 attributes give 5 builders, with the attributes at indices 2 to 4.
        levels.forEach(level -> level.getAttributes().forEach(attributeDef -> {
            OlapBuilderMultiLevelHierarchy hierarchyDef = OlapBuilderMultiLevelHierarchy.create(attributeDef, level);
            hierarchyBuilders.add(hierarchyDef.createBuilder(context, dimension));
        }));

        this.defaultHierarchyBuilderIndex = defaultHierarchyBuilderIndex;
    }

    /**
     * Calls init on every builder with the default definition, chooses one line sorter shared by
     * all builders, and ORs together their array flags.
     */
    private void setupHierarchiesBuilder(IOlapBuilderTabularDataDef tabularData) {
        int size = hierarchyBuilders.size();
        hasArray = false;

        boolean useLineSolver = true;
        for (int i = 0; i < size; i++) {
            IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);
            hierarchyBuilder.init(defaultHierarchyDef);

            if (useLineSolver) {
                IOlapBuilderDimensionListener.ILineSorter solver = hierarchyBuilder.getLineSorter();
                if (solver != null) {
                    // The row buffer is created as soon as any builder offers a sorter, even if
                    // the sorters later turn out to be incompatible.
                    rowsCache = new RowsCache(tabularData);

                    // The first sorter is checked against null; each later one against the sorter
                    // kept so far. After one mismatch, autosort stays off for the rest of the
                    // loop.
                    if (!solver.checkIsCompatible(lineSorter)) {
                        OlapLoggers.BUILDER.warn("Dimension [" + dimension.getNameX() + "], Hierarchies define incompatible auto-solvers , autosort disabled");

                        useLineSolver = false;
                        lineSorter = null;
                    } else {
                        lineSorter = solver;
                    }
                }
            }

            // Evaluated for every builder, whatever happened to the sorter.
            hasArray |= hierarchyBuilder.hasColumnDefWithArray();
        }
        if (lineSorter != null) {
            OlapLoggers.BUILDER.info("Dimension [" + dimension.getNameX() + "], autosort enabled");
        }
    }

    //==================================================================================================================
    // Overrides
    //==================================================================================================================
    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // Start time used at completion to record the dimension's processing time.
        startedMS = System.currentTimeMillis();
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // A fresh map per table, so member lists from an earlier table are never reused for this
        // one.
        this.prevMemberCache = new HashMap<>();

        super.onTableProcessingStarted(context, tabularData);
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        // In offline write-only mode rows are accepted but no members are built.
        if (context.isOfflineWriteOnly()) {
            return true;
        }

        synchronized (LOCK) {
            // Only the first row initializes, so the table definition of that row decides which
            // dynamic hierarchies exist.
            if (hierarchyBuilders == null) {
                initOnFirstRow(tabularData);
            }

            if (!hasArray) {
                return onNewSingleRow(data);
            }

            return onNewArrayRow(data);
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // A table without rows still initializes, so every builder receives its completion
        // callback.
        if (hierarchyBuilders == null) {
            initOnFirstRow(tabularData);
        }
        // Deferred rows are added before the builders are told the data is complete, so those
        // rows' members exist when onProcessingDataCompleted runs.
        resolveLineSolver();

        int size = hierarchyBuilders.size();
        for (int i = 0; i < size; i++) {
            IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);

            hierarchyBuilder.onProcessingDataCompleted(context);
        }

        // No elapsed time is recorded for incremental loads, or when no start time was set.
        if (startedMS != -1 && !context.isIncrLoad()) {
            dimension.setProcessingElapsedMS(System.currentTimeMillis() - startedMS);
        }

        // DEBUG
        try {
            Logger logger = context.getLoggers().builder();
            if (logger.isDebugEnabled()) {
                List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
                for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                    hierarchyStats.add(hierarchy.createStats());
                }

                OlapDimensionStats dimStats = new OlapDimensionStats(dimension.getNameX(), hierarchyStats, dimension.getProcessingElapsedMS());
                StringBuilder sb = new StringBuilder();
                OlapSchemaStats.printDimensionStats(sb, dimStats);
                OlapLoggers.BUILDER.debug("[builder] dimension builder completed : " + dimension.getNameX() + " (" + CdStringUtils.formatNice(dimStats.getMemberCount()) + ")\n" + sb);
            }
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.warn("[builder] dimension [" + dimension.getNameX() + "] stats error ", ex);
        }
    }

    // one row with array columns is expanded into one row per array entry
    private boolean onNewArrayRow(IOlapBuilderTableRow data) {
        LineMultiplierDecorator decorator = new LineMultiplierDecorator(data);
        // The body runs at least once, so a row whose arrays are all empty is still added once,
        // with null values. A row with arrays of sizes 2 and 3 yields 3 lines, and the shorter
        // array reads as null on the third line.
        do {
            onNewSingleRow(decorator);
        } while (decorator.hasNewLine());

        return true;
    }

    private boolean onNewSingleRow(IOlapBuilderTableRow data) {
        // A row the sorter cannot load yet is copied into the buffer and added later, at
        // completion; only the cancellation check runs now.
        if (lineSorter != null && !lineSorter.mightLoadLine(data)) {
            context.assertNotCancelling("add-member");
            rowsCache.add(data);
            return true;
        }

        return doOnNewSingleRow(data);
    }

    private boolean doOnNewSingleRow(IOlapBuilderTableRow data) {
        context.assertNotCancelling("add-member");

        // get the base hierarchy first
        IOlapBuilderDimensionListener baseHierarchyBuilder = hierarchyBuilders.get(defaultHierarchyBuilderIndex);
        // computeIfAbsent gives each builder its own list, created on first use and kept for the
        // rest of the table.
        CdArrayList<OlapMember> cacheBase = prevMemberCache.computeIfAbsent(baseHierarchyBuilder, t -> new CdArrayList<>());

        // add to base hierarchy
        OlapMember baseMember = baseHierarchyBuilder.addToHierarchy(data, cacheBase);
        dimension.incrementOnNewLoadRowToBuild();

        // add to other hierarchies
        int size = hierarchyBuilders.size();
        for (int i = 0; i < size; i++) {
            if (i != defaultHierarchyBuilderIndex) {
                IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);

                CdArrayList<OlapMember> cache = prevMemberCache.computeIfAbsent(hierarchyBuilder, t -> new CdArrayList<>());
                OlapMember member = hierarchyBuilder.addToHierarchy(data, cache);
                // If a hierarchy yields no member for a row that has a base member, a filler
                // member takes its place. For an attribute hierarchy this is the default
                // attribute, and the row fails if none is defined. Other hierarchies get a missing
                // member instead.
                if (member == null && baseMember != null) {
                    // member is null for an attribute hierarchy, this means that the attribute is defined but has no value
                    if (hierarchyBuilder.isAttributeHierarchy()) {
                        // add the default attribute if it has been defined
                        member = hierarchyBuilder.addMissingAttributeMember();
                        if (member == null) {
                            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_NOT_DEFINED, hierarchyBuilder.getHierarchyName(), baseMember.getNameX());
                        }
                    } else {
                        member = hierarchyBuilder.addMissingNoBaseHierarchyMember();
                    }
                }

                // When there is no base member, nothing is linked for this row.
                if ((baseMember != null) && (member != null)) {
                    hierarchyBuilder.addNoBaseBaseLink(member, baseMember);
                    addAttributeMember(baseMember, member);
                }
            }
        }

        return true;
    }

    /**
     * Records member as an attribute of the base member. Parent-child hierarchies are skipped. For
     * an attribute hierarchy, the base-side member is looked up and must accept member uniquely.
     * For other hierarchies the link is made only if auto attributes are enabled and both members
     * are on their last levels.
     */
    public static void addAttributeMember(OlapMember baseMember, OlapMember member) {
        if(member.getHierarchy().isParentChild()) {
            return;
        }

        boolean autoAttributes = !member.getDimension().getSchema().disableAutoAttributes();
        boolean hierIsAttribute = member.getHierarchy().isAttributeHierarchy();

        OlapLevel memberLevel = member.getLevel();
        boolean memberOfLastLevel = memberLevel.isLast();
        if (hierIsAttribute) {
            // Get first level with memberOfLastLevel of attribute hierarchy
            // All attribute hierarchy with same base dimension have the same levels number excepted
            // the one that have attribute specific level defined !
            OlapMember attributeBaseMember = OlapHierarchy.getAttributeMember(baseMember, member);
            if (attributeBaseMember != null) {
                int idx = attributeBaseMember.addAttributeMember(member);
                // A negative result points to an existing member at data index -idx-1; for
                // example, -3 means the member at index 2 already holds that place.
                if (idx <= 0) {
                    OlapMember collidingMember = memberLevel.getMemberAtDataIdx(-idx - 1);
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_NOT_UNIQUE, baseMember.getNameX(), member.getNameX(), collidingMember.getNameX());
                }
            }
        } else if (autoAttributes && memberOfLastLevel && baseMember.getLevel().isLast()) {
            baseMember.addAttributeMember(member);
        }
    }

    //==================================================================================================================
    // functions
    //==================================================================================================================
    private void resolveLineSolver() {
        if (lineSorter != null && rowsCache != null) {
            try {
                lineSorter.onEndProcessing(rowsCache.rows, this::doOnNewSingleRow);
            } finally {
                lineSorter = null;
                rowsCache = null;
            }
        }
    }

    //==================================================================================================================
    // Members
    //==================================================================================================================
    private static final class LineMultiplierDecorator implements IOlapBuilderTableRow {
        private final IOlapBuilderTableRow tableRow;
        int currentLine;
        int maxSize;

        public LineMultiplierDecorator(IOlapBuilderTableRow tableRow) {
            this.tableRow = tableRow;
        }

        @Override
        @Nullable
        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
            Comparable data = tableRow.getJavaNativeDataValue(columnDef);
            if (data instanceof CdIComparableList) {
                CdIComparableList dataArray = (CdIComparableList) data;
                // An empty array reads as null and leaves maxSize unchanged.
                if (dataArray.size() == 0) {
                    return null;
                }
                maxSize = Math.max(maxSize, dataArray.size());
                // Arrays shorter than the current line read as null.
                return currentLine < dataArray.size() ? dataArray.get(currentLine) : null;
            }
            return data;
        }

        public boolean hasNewLine() {
            return ++currentLine < maxSize;
        }
    }

    //==================================================================================================================
    private static final class RowsCache {
        private final List<OlapBuilderBufferDataTableRow> rows = new ArrayList<>();
        private final List<IOlapBuilderDataColumnDef> selectedColumns;
        private final int size;

        RowsCache(IOlapBuilderTabularDataDef tabularData) {
            selectedColumns = tabularData.getSelectedColumns();
            // Width is the largest selected column index plus one; for example, indices 0, 4 and 7
            // give 8. With no selected columns, getAsInt throws NoSuchElementException.
            size = tabularData.getSelectedColumns().stream().mapToInt(IOlapBuilderDataColumnDef::getIndex).max().getAsInt() + 1;
        }

        public void add(IOlapBuilderTableRow data) {
            rows.add(new OlapBuilderBufferDataTableRow(size, selectedColumns, data));
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }
    }
}
