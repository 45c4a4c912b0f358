/*
 * Builds the members of a hierarchy with several levels from table rows. For each row it walks the
 * level definitions from the top, starting at the all member, and finds or creates one member per
 * level under the member chosen at the level above. Each level has a small LRU cache keyed by
 * parent, key value and name, which saves repeated lookups in that level's data handler. init
 * creates the caches and resolves the levels, and they are cleared when data processing completes.
 * The caller's prevMemberCache keeps the member chosen at each level index, so a row that does not
 * define a new member at a level reuses it.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.cache.CdLRUCacheHelper;
import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdComparableArray;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevel4DimBuilder;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import static rallemex.common.utils.CdStringUtils.isNullOrBlank;
import static rallemex.common.utils.CdStringUtils.isStrictlyEmptyOrNull;
import static rallemex.iccube.olap.entity.member.OlapMemberKey.create;

/**
 * Base multilevel hierarchy builder (dimension with one hierarchy having levels).
 */
public abstract class OlapBuilderBaseMultilevelHierarchyBuilder<T extends IOlapBuilderHierarchyDef> extends OlapBuilderHierarchyBuilder<T> {
    /**
     * Capacity of each per-level LRU cache, in entries.
     */
    public static final int    MAX_SIZE     = 256;
    private final       boolean isAttributeHierarchy;
    /**
     * One LevelCache per level of the built hierarchy. addToHierarchy reads it by level-definition
     * index, so both lists must keep the same order.
     */
    List<LevelCache>   cache;
    /**
     * The OlapLevel for each level definition, at the same index as hierarchyDef.getLevels(). It
     * is null until init runs.
     */
    private List<OlapLevel> matchingLevels;

    public OlapBuilderBaseMultilevelHierarchyBuilder(OlapBuilderContext context,
                                                     OlapDimension olapDimension,
                                                     T hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
        cache = new ArrayList<>();
        isAttributeHierarchy = hierarchyDef.isAttributeHierarchy();
    }

    @Override
	public boolean hasColumnDefWithArray() {
        for (IOlapBuilderHierarchyLevelDef levelDef : hierarchyDef.getLevels()) {
            boolean hasArray = hasArray(levelDef.getKeyColumns())
                    || hasArray(levelDef.getNameColumn());
            for (IOlapBuilderPropertyDef propertyDef : levelDef.getProperties()) {
                hasArray |= hasArray(propertyDef.getPropertyColumn());
            }
            if (hasArray) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        super.init(defaultHierarchy);
        // Rebuilt here so that every build starts with empty caches, one per level of the
        // hierarchy created by super.init.
        cache = new ArrayList<>();
        List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
        olapHierarchy.getLevels().forEach(olapLevel -> cache.add(new LRUCacheSimple()));
        // Resolves each level definition to its OlapLevel by name, so index ii in addToHierarchy
        // reaches both the definition and its level.
        matchingLevels = levels.stream()
                .map(levelDef -> context.getLevelByName(olapHierarchy, levelDef.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public void onProcessingDataCompleted(OlapBuilderContext context) {
        super.onProcessingDataCompleted(context);
        // Drops the cached member references once loading is over. The caches are not used again
        // until the next init.
        cache.clear();
    }

    @Override
    @Nullable
    public OlapMember addToHierarchy(IOlapBuilderTableRow data, CdArrayList<OlapMember> prevMemberCache) {
        OlapMember allMember = olapHierarchy.getAllMember();
        OlapMember parentMember = allMember;
        List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
        int size = levels.size();
        for (int ii = 0; ii < size; ii++) {
            IOlapBuilderHierarchyLevelDef levelDef = levels.get(ii);
            if (!data.definesNewMember(levelDef)) {
                data.definesNewMember(levelDef);
                // The row carries no new member for this level, so the member stored at this index
                // for an earlier row becomes the parent.
                parentMember = prevMemberCache.getExtra(ii);
            } else {
                LevelCache levelCache = cache.get(ii);
                IOlapBuilderDataColumnDef  levelColumnName = levelDef.getNameColumn();
                Comparable memberKeyValue = data.getJavaNativeDataValue(levelColumnName);
                String memberName = toMemberName(memberKeyValue);
                Comparable memberKeyValues = getMemberKeyValues(data, levelDef, memberName);
                // With this option on, only a null or "" name counts as missing and a name of
                // spaces is kept. With it off, a blank name also counts as missing.
                boolean acceptSpaceAsMemberName = context.getSchema().getDefinitionFactory().isAcceptSpaceAsMemberName();
                boolean nameIsNull = (acceptSpaceAsMemberName ?
                        isStrictlyEmptyOrNull(memberName) :
                        isNullOrBlank(memberName));

                if (nameIsNull) {
                    if (memberKeyValues != null) {
                        // True when the name is whitespace only. This picks the
                        // MEMBER_WITH_SPACE_NAME error instead of MEMBER_WITHOUT_NAME.
                        boolean validIfAcceptSpace = !isStrictlyEmptyOrNull(memberName);
                        return throwOnNameEmpty(levelDef, levelColumnName, memberKeyValues, validIfAcceptSpace);
                    }
                    // With neither a name nor a key, the level is skipped and the parent stays as
                    // it was. The loop stops only if that parent is null.
                    if (parentMember == null) {
                        break;
                    }
                } else {
                    if (memberKeyValues == null) {
                        return throwOnMemberKeyNull(levelDef, memberName);
                    }
                    // The parent is part of the cache key, so the same key and name under two
                    // different parents map to two separate members.
                    CacheKey levalCacheKey = levelCache.build(parentMember, memberKeyValues, memberName);
                    OlapMember member = levelCache.get(levalCacheKey);
                    if (member != null) {
                        // A cache hit still checks the row's property values against the existing
                        // member.
                        assertMemberProperties(data, member);
                        parentMember = member;
                        prevMemberCache.set(ii, member);
                    } else {
                        OlapLevel memberLevel = matchingLevels.get(ii);
                        IOlapMemoryLevel4DimBuilder dataHandler = memberLevel.getDataHandler();
                        // On a cache miss, the level's data handler looks for an existing member
                        // under the same uniqueness rules for key and name that the level
                        // definition declares.
                        member = dataHandler.lookupMemberAndCheck(parentMember, memberKeyValues, memberName, checkLevelKeyUnique(memberLevel, levelDef), levelDef.isNameUniqueInLevel(), levelDef.isNameUniqueInParent(), levelDef.ignoreNameCollision());
                        if (member == null) {
                            // No member exists yet. A key is built with the types of the key
                            // columns, the row's property values are gathered, and the new member
                            // is created and registered with its level.
                            OlapMemberKey memberKey = asMemberKey(levelDef, memberKeyValues);
                            OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, memberLevel, data);
                            member = OlapMemberFactory.createMember(context, hierarchyDef.isDefault(), memberLevel, parentMember, memberName, memberKey, propertiesValues);
                            registerMember(memberLevel, member);
                        } else {
                            assertMemberProperties(data, member);
                        }
                        // Found and created members are both cached, so the next row with the same
                        // parent, key and name is a hit.
                        levelCache.add(levalCacheKey, member);
                        parentMember = member;
                        prevMemberCache.set(ii, member);
                    }
                }
            }
        }
        // If the row never moved below the all member, the method returns null instead of the all
        // member.
        return (OlapMember.equal(parentMember, allMember) ? null : parentMember);
    }

    @Nullable
	public OlapMember throwOnNameEmpty(IOlapBuilderHierarchyLevelDef levelDef, IOlapBuilderDataColumnDef levelColumnName, Object memberKeyValues, boolean validIfAcceptSpaceMemberIsOn) {
		String uniqueLevelName = olapHierarchy.getUniqueName(nameContext) + ".[" + levelDef.getName() + "]";
		String nameColumn = levelColumnName == null ? "null" : levelColumnName.getName();
		String memberKeyAsString = asMemberKey(levelDef, memberKeyValues).toString();
        if(validIfAcceptSpaceMemberIsOn) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SPACE_NAME, memberKeyAsString, nameColumn, uniqueLevelName);
        }
        else {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_NAME, memberKeyAsString, nameColumn, uniqueLevelName);
        }
    }

    @Nullable
	public OlapMember throwOnMemberKeyNull(IOlapBuilderHierarchyLevelDef levelDef, String memberName) {
		String uniqueLevelName = olapHierarchy.getUniqueName(nameContext) + ".[" + levelDef.getName() + "]";
		String keyColumns = getMemberKeyColumnNames(levelDef);
		String memberNameAsString = memberName == null ? "null" : memberName;
		throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_KEY, memberNameAsString, keyColumns, uniqueLevelName);
	}

    private boolean checkLevelKeyUnique(OlapLevel olapLevel, IOlapBuilderHierarchyLevelDef levelDef) {
        return olapLevel.isKeysUnique();
    }

    @Nullable
    private static Comparable getMemberKeyValues(IOlapBuilderTableRow data,
                                                 IOlapBuilderHierarchyLevelDef level,
                                                 String memberName) {
        List<IOlapBuilderDataColumnDef> columnKeys = level.getKeyColumns();
        if (columnKeys.size() == 1) {
            return data.getJavaNativeDataValue(columnKeys.get(0));
        } else {
            boolean allNull = true;
            boolean oneNull = false;
            Comparable[] columnKeyValues = new Comparable[columnKeys.size()];
            for (int idx = 0; idx < columnKeys.size(); idx++) {
                Comparable value = data.getJavaNativeDataValue(columnKeys.get(idx));
                allNull &= (value == null);
                oneNull |= (value == null);
                columnKeyValues[idx] = value;
            }
            if (oneNull && !allNull) {
                throw new OlapBuilderErrorException(
                        OlapBuilderErrorCode.MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED,
                        memberName,
                        level.getName(),
                        Arrays.toString(columnKeyValues));
            } else {
                return (allNull ? null : new CdComparableArray(columnKeyValues));
            }
        }
    }

    /**
     * Expects the form made by getMemberKeyValues: a single Comparable for one key column, or a
     * CdComparableArray for several. Each value is typed by its column's declared type.
     */
    private OlapMemberKey asMemberKey(IOlapBuilderHierarchyLevelDef level,
                                      Object keyValues) {
        List<IOlapBuilderDataColumnDef> columnKeys = level.getKeyColumns();
        OlapMemberKey memberKey;
        if (columnKeys.size() == 1) {
            memberKey = create(columnKeys.getFirst().getType(), (Comparable) keyValues);
        } else {
            OlapBuilderInputType[] columnKeyTypes = new OlapBuilderInputType[columnKeys.size()];
            for (int idx = 0; idx < columnKeys.size(); idx++) {
                columnKeyTypes[idx] = columnKeys.get(idx).getType();
            }
            memberKey = create(columnKeyTypes, ((CdComparableArray) keyValues).getArray());
        }
        return memberKey;
    }

    /**
     * Joins the key column names with commas and no spaces, so columns year and month give
     * "year,month".
     */
    private String getMemberKeyColumnNames(IOlapBuilderHierarchyLevelDef level) {
        StringBuilder sb = new StringBuilder();
        List<IOlapBuilderDataColumnDef> columns = level.getKeyColumns();
        for (int idx = 0; idx < columns.size(); idx++) {
            IOlapBuilderDataColumnDef column = columns.get(idx);
            if (idx > 0) {
                sb.append(",");
            }
            sb.append(column.getName());
        }
        return sb.toString();
    }

    @Override
    protected boolean isLevelStructureFixed() {
        return true;
    }

    /**
     * Marker type for the keys built by a LevelCache.
     */
    private interface CacheKey {}

    /**
     * A per-level member cache. Keys must come from build on the same cache before they are used
     * with get or add.
     */
    private interface LevelCache {
        CacheKey build(@Nullable OlapMember parentMember, Object key, String name);

        OlapMember get(CacheKey key);

        void add(CacheKey key, OlapMember member);
    }

    /**
     * Bounded to MAX_SIZE entries through CdLRUCacheHelper. called counts every lookup and miss
     * counts the lookups that returned no member.
     */
    private static class LRUCacheSimple implements LevelCache {
        final CdLRUCacheI<CacheKey, OlapMember> cache = CdLRUCacheHelper.create(MAX_SIZE);
        int called;
        int miss;

        @Override
        public CacheKey build(OlapMember parentMember, Object key, String name) {
            return new Key(parentMember, key, name);
        }

        @Override
        public OlapMember get(CacheKey key) {
            OlapMember olapMember = cache.get(key);
            called++;
            miss += (olapMember == null ? 1 : 0);
            return olapMember;
        }

        @Override
        public void add(CacheKey key, OlapMember member) {
            cache.put(key, member);
        }

        /**
         * Compares on key value, name and parent. OlapMember.equal is used for the parent so that
         * null parents can be compared, and hashCode uses the same three fields so it stays
         * consistent with equals.
         */
        private static class Key implements CacheKey {
            final Object key;
            final String name;
            @Nullable
            private final OlapMember parent;

            public Key(OlapMember parent, Object key, String name) {
                this.parent = parent;
                this.key = key;
                this.name = name;
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, key, parent);
            }

            @Override
            public boolean equals(Object obj) {
                Key myKey = (Key) obj;
                return key.equals(myKey.key) && name.equals(myKey.name) && OlapMember.equal(parent, myKey.parent);
            }
        }
    }
}
