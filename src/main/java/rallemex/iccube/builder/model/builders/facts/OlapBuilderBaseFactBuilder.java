/*
 * Resolves, once at construction, every dimension linked to a measure group into parallel arrays
 * that share one position index per dimension: the dimension, its link, its indexing levels, its
 * bridge resolver, and flags telling whether a bridge resolver or a facts lookup table serves it.
 * Dimensions whose bridge has no resolver are routed through facts lookup tables, and one table is
 * shared by all dimensions with the same table id, lookup-from column and facts join column. The
 * constructor also gathers the sorted tuple-dimensionality indices of their hierarchies.
 * createMemberKey and createMemberKeyFromNativeKeyValue turn fact values into member keys, and
 * lookupMemberByKey maps a key to members. Missing keys fall back to the unknown member or raise
 * builder errors.
 */
package rallemex.iccube.builder.model.builders.facts;

import rallemex.common.collection.CdIComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.iccube.builder.model.builders.lookuptable.OlapFactsLookupTable;
import rallemex.iccube.builder.model.builders.lookuptable.OlapFactsLookupTableKey;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTableKey;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseFactBuilder extends OlapBuilderAbstractTableListener {

    protected final OlapSchema schema;
    /**
     * The entry iteration order of this map fixes each dimension's position in every resolved
     * array filled by the constructor.
     */
    protected final Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensions;
    protected final OlapDimension[] resolvedDimensions;
    /**
     * Holds only indices below the schema's indexing hierarchy array size, in ascending order; no
     * duplicate check is made.
     */
    protected final List<Integer> indexingHierarchyIndices;
    protected final OlapBuilderFactContext context;
    protected final OlapNameContext nameContext;
    protected final IOlapBuilderDataViewLinksDef[] resolvedLinks;
    protected final IOlapBridgeResolver[] resolvedBridges;
    /**
     * Per position, true when the schema returned a bridge resolver; the lookup table flag below
     * is set only when a bridge is defined but no resolver exists, so both flags are never true
     * for the same position.
     */
    protected final boolean[] resolvedBridgesStatus;
    protected final boolean[] resolvedLookupTableStatus;
    /**
     * An entry is null for NOT_MAPPED and ALL_LEVELS links, and for old-type links whose from
     * columns match no level.
     */
    protected final OlapLevel[][] /*@Nullable*/ resolvedLevels;
    protected final boolean useUnknownMembers;
    @Nullable
    protected final OlapSchemaFactsBuilderStats stats;

    /**
     * Null when no dimension needs a lookup table; otherwise each table's resolved index equals
     * its position in this list.
     */
    protected final @Nullable List<OlapFactsLookupTable> factsLookupTables;

    @SuppressWarnings("unchecked")
    public OlapBuilderBaseFactBuilder(OlapBuilderContext context,
                                      @Nullable OlapSchemaFactsBuilderStats stats,
                                      String measureGroupName,
                                      Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensions) {
        super();
        this.stats = stats;
        this.schema = context.getSchema();
        this.dimensions = dimensions;
        // Every resolved array has one slot per map entry, filled in entry iteration order by the
        // loop below.
        this.resolvedLevels = new OlapLevel[dimensions.size()][];
        this.resolvedLinks = new IOlapBuilderDataViewLinksDef[dimensions.size()];
        this.resolvedBridges = new IOlapBridgeResolver[dimensions.size()];
        this.resolvedBridgesStatus = new boolean[dimensions.size()];
        this.resolvedLookupTableStatus = new boolean[dimensions.size()];
        this.resolvedDimensions = new OlapDimension[dimensions.size()];
        this.useUnknownMembers = context.getSchema().useUnknownMembers();
        // The fact context wraps the builder context with the stats and the measure group name;
        // member lookups for single keys go through it.
        this.context = new OlapBuilderFactContext(context, stats, measureGroupName);
        this.nameContext = context.getNameContext();

        Map<OlapFactsLookupTableKey, OlapFactsLookupTable> lookupTables = new HashMap<>();
        int pos = 0;
        for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> entry : dimensions.entrySet()) {
            IOlapBuilderDimensionDef dimensionDefinition = entry.getKey();
            IOlapBuilderDataViewLinksDef link = entry.getValue();
            String dimensionName = dimensionDefinition.getName();
            // lookupDimension throws if the schema has no such dimension, so every resolved
            // dimension is non-null.
            OlapDimension dimension = this.lookupDimension(dimensionName);
            // Old-type links are resolved against the definition's validated default hierarchy;
            // new-type links are resolved by link type.
            OlapLevel[] level = this.getLevel(link, dimension, dimensionDefinition.getValidatedDefaultHierarchy());
            this.resolvedDimensions[pos] = dimension;
            this.resolvedLinks[pos] = link;
            this.resolvedLevels[pos] = level;


            OlapSchema schema = context.getSchema();
            OlapBridgeDef bridgeDef = link.buildBridge();
            IOlapBridgeResolver bridgeResolver = schema.getBridgeResolverForFacts(bridgeDef, dimension);
            this.resolvedBridges[pos] = bridgeResolver;
            this.resolvedBridgesStatus[pos] = bridgeResolver != null;

            // A bridge definition without a resolver makes the dimension resolve through a facts
            // lookup table instead; dimensions sharing the same table key are registered on the
            // same table, each with its position and the lookup-to column.
            if (bridgeDef != null && bridgeResolver == null) {
                // Only the first facts-side column of the link joins to the lookup table.
                IOlapBuilderDataColumnDef factsJoinCol = link.getToColumns().get(0);
                IOlapBuilderDataColumnDef toCol = bridgeDef.getLookupTableTo();
                OlapFactsLookupTable factsLookupTable = getOrCreateLookupTable(context, lookupTables, measureGroupName, dimension, bridgeDef, factsJoinCol);
                factsLookupTable.addDimension(dimension, pos, toCol);
                this.resolvedLookupTableStatus[pos] = true;
            }
            pos++;
        }

        // The list follows the HashMap's value order rather than dimension order, so the index
        // stored on each table is what ties a table to its list slot.
        this.factsLookupTables = !lookupTables.isEmpty() ? new ArrayList<>(lookupTables.values()) : null;
        if (factsLookupTables != null) {
            for (int ii = 0; ii < factsLookupTables.size(); ii++) {
                factsLookupTables.get(ii).setResolvedIndex(ii);
            }
        }

        // Collects the index of every hierarchy of every resolved dimension; for example, indices
        // 9, 2 and 7 with an array size of 8 give [2, 7].
        this.indexingHierarchyIndices = new ArrayList<>();
        S_SchemaDef schemaDef = this.schema.getClusterSchemaDef();
        int hierarchyIndexArraySize = schemaDef.getIndexingHierarchyArraySize();
        for (OlapDimension dimension : this.resolvedDimensions) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (OlapHierarchy hierarchy : hierarchies)
                addIndexingHierarchy(this.indexingHierarchyIndices, hierarchy, hierarchyIndexArraySize);
        }
        this.indexingHierarchyIndices.sort(Integer::compareTo);
    }

    /**
     * computeIfAbsent creates at most one facts lookup table per key; the schema-level table,
     * keyed by table id and from column, must already exist or a RuntimeException names the
     * measure group and dimension.
     */
    private static OlapFactsLookupTable getOrCreateLookupTable(OlapBuilderContext context,
                                                               Map<OlapFactsLookupTableKey, OlapFactsLookupTable> lookupTables,
                                                               String measureGroupName,
                                                               OlapDimension dimension,
                                                               OlapBridgeDef bridgeDef,
                                                               IOlapBuilderDataColumnDef factsJoinCol) {
        String tableId = bridgeDef.getLookupTableTableId();
        IOlapBuilderDataColumnDef from = bridgeDef.getLookupTableFrom();
        OlapFactsLookupTableKey factsLookupTableKey = new OlapFactsLookupTableKey(tableId, from, factsJoinCol);
        return lookupTables.computeIfAbsent(factsLookupTableKey, k -> {
            OlapLookupTable lookupTable = context.getSchema().getLookupTable(new OlapLookupTableKey(tableId, from));
            if (lookupTable == null)
                throw new RuntimeException("unexpected missing lookup table " +
                        "[facts:" + measureGroupName + "] " +
                        "[dimension:" + dimension.getNameX() + "]");
            return new OlapFactsLookupTable(measureGroupName, lookupTable, factsJoinCol);
        });
    }

    /**
     * Indices at or past the array size are skipped: with size 4, index 3 is added and index 4 is
     * not.
     */
    protected static void addIndexingHierarchy(List<Integer> indices, OlapHierarchy hierarchy, int hierarchyIndexArraySize) {
        int index = hierarchy.getTupleDimensionalityIndex();
        if (index < hierarchyIndexArraySize)
            indices.add(index);
    }

    /**
     * A single key column gives a typed key from the value as one Comparable; several columns give
     * one type per column and expect the value as a Comparable array, with CdMultiColumnValue
     * unwrapped to its array first.
     */
    public static OlapMemberKey buildKey(IOlapBuilderDataViewLinksDef link, Object memberKeyValue) {
        List<IOlapBuilderDataColumnDef> keyColumns = link.getDimensionBindingColumn();
        if (keyColumns.size() == 1) {
            OlapBuilderInputType memberKeyType = keyColumns.get(0).getType();
            return OlapMemberKey.create(memberKeyType, (Comparable) memberKeyValue);
        } else {
            OlapBuilderInputType[] memberKeyTypes = new OlapBuilderInputType[keyColumns.size()];
            for (int idx = 0; idx < keyColumns.size(); idx++) {
                IOlapBuilderDataColumnDef columnDef = keyColumns.get(idx);
                memberKeyTypes[idx] = columnDef.getType();
            }
            if (memberKeyValue instanceof CdMultiColumnValue multiColumnValue)
                memberKeyValue = multiColumnValue.getArray();
            return OlapMemberKey.create(memberKeyTypes, (Comparable[]) memberKeyValue);
        }
    }

    /**
     * Returns null when the hierarchy cannot be indexed by one level or when no level's key
     * columns match the link's from columns.
     */
    private static @Nullable String getLevelName(IOlapBuilderHierarchyDef /*@Nullable*/ indexingHierarchy,
                                                 IOlapBuilderDataViewLinksDef fk) {
        IOlapBuilderHierarchyLevelDef level = null;
        if (indexingHierarchy.mightBeIndexingByOneLevel()) {
            level = getIndexingFactLevel(indexingHierarchy, fk);
        }
        return level == null ? null : level.getName();
    }

    /**
     * Scans levels from the last to the first and returns the first whose key columns equal the
     * link's from columns, so when two levels match the deeper one wins; null if none matches.
     */
    public static @Nullable
    IOlapBuilderHierarchyLevelDef getIndexingFactLevel(IOlapBuilderHierarchyDef defaultHierarchy, IOlapBuilderDataViewLinksDef fk) {
        List<IOlapBuilderHierarchyLevelDef> defaultHierarchyLevels = defaultHierarchy.getLevels();
        for (int i = defaultHierarchyLevels.size() - 1; i >= 0; i--) {
            IOlapBuilderHierarchyLevelDef level = defaultHierarchyLevels.get(i);
            List<IOlapBuilderDataColumnDef> levelKeyColumns = level.getKeyColumns();
            List<IOlapBuilderDataColumnDef> fkFromColumns = fk.getFromColumns();
            if (isLinkedWith(levelKeyColumns, fkFromColumns))
                return level;
        }
        return null;
    }

    /**
     * Comparison is positional and uses equals: [a, b] against [b, a] is false, lists of different
     * size are false, and two empty lists are true.
     */
    public static boolean isLinkedWith(List<IOlapBuilderDataColumnDef> toColumns, List<IOlapBuilderDataColumnDef> fromColumns) {
        if (toColumns.size() != fromColumns.size())
            return false;
        for (int i = 0; i < toColumns.size(); i++) {
            IOlapBuilderDataColumnDef levelColumn = toColumns.get(i);
            if (!levelColumn.equals(fromColumns.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Same positional rule as isLinkedWith, but columns match by exact, case-sensitive name rather
     * than by equals.
     */
    public static boolean isLinkedWithRef(List<OlapBuilderDataColumnRef> toColumns, List<IOlapBuilderDataColumnDef> fromColumns) {
        if (toColumns.size() != fromColumns.size())
            return false;
        for (int i = 0; i < toColumns.size(); i++) {
            OlapBuilderDataColumnRef levelColumn = toColumns.get(i);
            if (!levelColumn.getName().equals(fromColumns.get(i).getName()))
                return false;
        }
        return true;
    }

    @Nullable
    public OlapSchemaFactsBuilderStats getStats() {
        return stats;
    }

    public abstract OlapFactMeasureGroupBaseManager getFacts();

    public OlapDimension[] getResolvedDimensions() {
        return resolvedDimensions;
    }

    public IOlapBuilderDataViewLinksDef[] getResolvedLinks() {
        return resolvedLinks;
    }

    /**
     * Returns the status flags, not the resolvers, and hands out the internal array itself, so
     * changes by a caller are seen by this builder.
     */
    public boolean[] getResolvedBridges() {
        return resolvedBridgesStatus;
    }

    public boolean[] getResolvedLTs() {
        return resolvedLookupTableStatus;
    }

    /**
     * Old-type links look up the level named by getLevelName; otherwise LAST_LEVEL and
     * RANGE_FROM_TO take the base hierarchy's last level, INTERMEDIATE_LEVEL and LEVEL_LIST look
     * up the link's named levels in the fact indexing hierarchy, NOT_MAPPED and ALL_LEVELS give
     * null, and MANY_TO_MANY throws.
     */
    private @Nullable
    OlapLevel[] getLevel(IOlapBuilderDataViewLinksDef link, OlapDimension dimension, IOlapBuilderHierarchyDef indexingHierarchyDef) {
        if (link.isOldType()) {
            String memberLevelName = getLevelName(indexingHierarchyDef, link);
            return this.lookupLevel(dimension, memberLevelName);
        } else {
            OlapHierarchy indexingHierarchy = dimension.getBaseHierarchy();
            switch (link.getType()) {
                case NOT_MAPPED:
                    return null;
                case LAST_LEVEL:
                    return this.as(indexingHierarchy.getLastLevel());
                case ALL_LEVELS:
                    return null;
                case INTERMEDIATE_LEVEL:
                case LEVEL_LIST:
                    return this.lookupLevel(dimension, link.getFromLevelNames());
                case RANGE_FROM_TO:
                    return this.as(indexingHierarchy.getLastLevel());
                case MANY_TO_MANY: // many to many is not implemented
                    throw new CdNotImplementedProgrammingException();
                default:
                    throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }

    /**
     * Wraps a level in a one-element array, keeping null as null so callers see no indexing level.
     */
    private @Nullable
    OlapLevel[] as(@Nullable OlapLevel level) {
        return level == null ? null : new OlapLevel[]{level};
    }

    @Override
    public boolean isForFactBuilding() {
        return true;
    }


    protected OlapDimension lookupDimension(String dimensionName) {
        OlapDimension dimension = this.schema.lookupDimensionByName(this.nameContext, dimensionName);
        if (dimension == null) {
            throw new RuntimeException("internal error: dimension [" + dimensionName + "] not found in schema [" + this.schema.getName() + "]");
        }
        return dimension;
    }


    /**
     * Delegates to the facts definition's unresolved-rows behavior.
     */
    public boolean isAcceptUnresolvedRows() {
        return getFactsDefinition().getUnresolvedRowsBehavior().isAcceptUnresolvedRows();
    }


    /**
     * A CdIComparableList value yields one member per list element; any other value is resolved as
     * a single key.
     */
    protected @Nullable
    OlapMember[] lookupMemberByKey(OlapDimension dimension, @Nullable OlapLevel[] indexingLevels,
                                   IOlapBuilderDataViewLinksDef link, Object memberKeyValue) {
        if (memberKeyValue instanceof CdIComparableList) {
            return lookupMemberByArrayKey(dimension, indexingLevels, link, (CdIComparableList) memberKeyValue);
        } else {
            return lookupMemberBySingleKey(dimension, indexingLevels, link, memberKeyValue);
        }
    }

    /**
     * Range-indexed dimensions need exactly one indexing level and otherwise throw; other
     * dimensions resolve through the fact context and return a one-element array, or null when no
     * member matches.
     */
    private @Nullable
    OlapMember[] lookupMemberBySingleKey(OlapDimension dimension, @Nullable OlapLevel[] indexingLevels,
                                         IOlapBuilderDataViewLinksDef link, Object memberKeyValue) {
        if (memberKeyValue instanceof CdMultiColumnValue multiColumnValue)  // multi-column adapted to arrays
            memberKeyValue = multiColumnValue.getArray();
        if (dimension.isIndexingByRange()) {
            if (indexingLevels != null && indexingLevels.length == 1) {
                return lookupMemberBySingleKeyRange(link, dimension, indexingLevels[0], memberKeyValue);
            } else {
                throw new CdShouldNotBeHereProgrammingException();
            }
        } else {
            OlapMember member = this.context.getMember(dimension, indexingLevels, memberKeyValue);
            return member == null ? null : new OlapMember[]{member};
        }
    }

    /**
     * Resolves the value against the base hierarchy's ranges on the given level; protected so that
     * subclasses can override it.
     */
    protected @Nullable
    OlapMember[] lookupMemberBySingleKeyRange(IOlapBuilderDataViewLinksDef link, OlapDimension dimension, OlapLevel indexingLevel, Object memberKeyValue) {
        return dimension.getBaseHierarchy().lookupMemberByRange(indexingLevel, memberKeyValue);
    }

    /**
     * The result has the same length as the key list, one member per element in order. A lookup
     * that yields more than one member throws. When the unknown member is disabled or absent, any
     * null or unresolved element throws instead of falling back.
     */
    private OlapMember[] lookupMemberByArrayKey(OlapDimension dimension, @Nullable OlapLevel[] indexingLevels,
                                                IOlapBuilderDataViewLinksDef link, CdIComparableList memberKeyValue) {
        // Fact column contains an array of keys : null or unresolved entries map to the unknown member
        int size = memberKeyValue.size();
        OlapMember[] keys = new OlapMember[size];
        for (int i = 0; i < size; i++) {
            Object keyValue = memberKeyValue.get(i);
            OlapMember[] key = keyValue == null ? null : lookupMemberBySingleKey(dimension, indexingLevels, link, keyValue);
            if (key != null && key.length != 1)
                throw new CdShouldNotBeHereProgrammingException("Arrays-fact link, start/end not supported");
            if (key != null && key[0] != null) {
                keys[i] = key[0];
            } else if (!this.useUnknownMembers || dimension.getUnknownMemberForFacts() == null) {
                throw new CdShouldNotBeHereProgrammingException("Arrays-fact link, null not supported. " +
                        "Key '" + keyValue + "' not found in dimension " + dimension.getName(nameContext) + "' and unknown member is missing");
            } else {
                keys[i] = dimension.getUnknownMemberForFacts();
            }
        }
        return keys;
    }


    protected abstract String getFactName();

    public abstract IOlapBuilderBaseFactsDef getFactsDefinition();

    /**
     * The value goes through the bridge when one is given, otherwise it is used as is. A null
     * result is returned only when an unknown member can stand in; otherwise an empty fact
     * indexing level raises FACT_INDEX_EMPTY_DIMENSION and any other case raises
     * FOREIGN_KEY_NULL_IN_FACTS through reportError. Unlike createMemberKey, the value is not
     * adapted by the dimension.
     */
    protected @Nullable
    Object createMemberKeyFromNativeKeyValue(OlapDimension dimension,
                                             @Nullable IOlapBridgeResolver bridgeMap,
                                             IOlapBuilderDataViewLinksDef link,
                                             @Nullable Comparable nativeKeyValue) throws OlapBuilderFactSolveRowError {
        boolean hasUnknownForDimension = this.useUnknownMembers && dimension.getUnknownMemberForFacts() != null;
        List<IOlapBuilderDataColumnDef> keyColumns = link.getToColumns();
        // The bridge is told whether an unknown member exists, so it can decide how to map keys it
        // cannot resolve.
        Comparable value = bridgeMap != null ? bridgeMap.getValues(dimension, nativeKeyValue, hasUnknownForDimension) : nativeKeyValue;
        if (value == null && !hasUnknownForDimension) {
            if (dimension.getFactIndexingHierarchy().getLastLevel().getMemberCount() == 0)
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_INDEX_EMPTY_DIMENSION, this.getFactName(), dimension.getNameX());
            reportError(dimension, keyColumns);
        }
        return value;
    }

    /**
     * Reads the native values of the link's facts-side columns from the row, maps them through the
     * bridge if any, then adapts single-column keys with the dimension and unwraps multi-column
     * values to arrays. The null check runs on the adapted key. Null is returned only when an
     * unknown member can take its place.
     */
    protected @Nullable
    Object createMemberKey(
            OlapDimension dimension,
            @Nullable IOlapBridgeResolver bridgeMap,
            IOlapBuilderTableRow row,
            IOlapBuilderDataViewLinksDef link) throws OlapBuilderFactSolveRowError {
        List<IOlapBuilderDataColumnDef> keyColumns = link.getToColumns();
        boolean hasUnknownForDimension = this.useUnknownMembers && dimension.getUnknownMemberForFacts() != null;
        Comparable rowValue = row.getJavaNativeDataValues(keyColumns);
        Object key = bridgeMap == null ? rowValue : bridgeMap.getValues(dimension, rowValue, hasUnknownForDimension);
        if (keyColumns.size() == 1) {
            key = dimension.adaptKeyValue((Comparable)key);
        } else if (key instanceof CdMultiColumnValue value) {  // multi-column adapted to arrays
            key = value.getArray();
        }
        // The empty-dimension check comes first, so a fact indexed on a dimension with no members
        // reports that cause rather than a null foreign key.
        if (key == null && !hasUnknownForDimension) {
            if (dimension.getFactIndexingHierarchy().getLastLevel().getMemberCount() == 0) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_INDEX_EMPTY_DIMENSION, this.getFactName(), dimension.getNameX());
            }
            reportError(dimension, keyColumns);
        }
        return key;
    }

    /**
     * Always throws; the facts-side column names are joined with ", ", so columns a and b are
     * reported as "a, b".
     */
    private void reportError(OlapDimension dimension, List<IOlapBuilderDataColumnDef> keyColumns) {
        StringBuilder columnNames = new StringBuilder();
        for (int idx = 0; idx < keyColumns.size(); idx++) {
            IOlapBuilderDataColumnDef columnDef = keyColumns.get(idx);
            columnNames.append(idx == 0 || keyColumns.size() <= 1 ? "" : ", ").append(columnDef.getName());
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.FOREIGN_KEY_NULL_IN_FACTS, dimension.getNameX(), columnNames.toString());
    }

    /**
     * A null name gives null, which leaves the dimension without indexing levels.
     */
    private @Nullable
    OlapLevel[] lookupLevel(OlapDimension dimension, @Nullable String levelName) {
        return levelName == null ? null : this.lookupLevel(dimension, Arrays.asList(levelName));
    }


    /**
     * Each requested name is matched case-insensitively against the fact indexing hierarchy's
     * levels, and the first match is kept, in the order the names are given. Names without a match
     * are skipped, so [Year, Foo] over levels Year and Month gives [Year]. The error is raised
     * only when no name matches at all; a null or empty list returns null.
     */
    private @Nullable
    OlapLevel[] lookupLevel(OlapDimension dimension, @Nullable List<String> levelNames) {
        if (levelNames == null || levelNames.isEmpty()) return null;

        OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
        List<OlapLevel> lookupLevels = new ArrayList<>();
        List<OlapLevel> allLevels = hierarchy.getLevels();
        int levelsSize = allLevels.size();
        for (String levelName : levelNames) {
            for (int idx = 0; idx < levelsSize; idx++) {
                OlapLevel level = allLevels.get(idx);
                if (OlapCaseInsensitiveName.equals(level.getName(nameContext), levelName)) {
                    lookupLevels.add(level);
                    break;
                }
            }
        }
        if (lookupLevels.isEmpty())
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "Missing level [" + Arrays.toString(levelNames.toArray()) + "] from hierarchy " + hierarchy.getUniqueName(nameContext));
        return lookupLevels.toArray(new OlapLevel[lookupLevels.size()]);
    }
}
