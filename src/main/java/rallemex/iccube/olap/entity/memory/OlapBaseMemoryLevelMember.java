/*
 * Keeps the in-memory data of one hierarchy level. For each member it stores either the member
 * object or, in on-the-fly mode, just its unique hierarchy member index, plus its parent link, its
 * property values, auto-exist bitmaps, and links to members of other hierarchies of the same
 * dimension (attributes). During a build, addIndex appends members one by one; each call hands out
 * the next data handler index and records the parent at that same index. lookupMemberAndCheck
 * turns key and name collisions into builder errors. After data processing, onProcessAttributes
 * builds name-keyed value functions by walking from this level up through previous levels.
 * onFinishBuild may switch a non-base level to on-the-fly storage and then trims buffers;
 * subclasses supply key lookups, doInit and doTrim.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIIntArrayList;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdResizablePackedBitList;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.facts.sparse.N_IntObjectHashMap;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

@SuppressWarnings({"unchecked", "IfCanBeSwitch", "PatternVariableCanBeUsed", "unused"})
public abstract class OlapBaseMemoryLevelMember implements IOlapMemoryLevelMember
{
    // Shared empty sentinel that marks a hierarchy whose links from this level are ambiguous or
    // not allowed; code always tests it by identity (==), never by content.
    private static final CdIntArrayList ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL = new CdIntArrayList(0);
    protected final OlapDimension dimension;
    protected final OlapHierarchy hierarchy;
    protected final OlapLevel level;
    // Parent storage variant picked once from the level depth by ParentList.build.
    protected final ParentList parents;
    // Keyed by upper-cased attribute name; cleared and rebuilt by onProcessAttributes, and each
    // function takes an optional filter applied to the linked member.
    private final Map<String, BiFunction<OlapMember, OlapMemberFilter, OlapScalarEntity>> attributeFunctions = new HashMap<>();
    // Keyed by upper-cased property name; cleared and rebuilt by onProcessAttributes.
    private final Map<String, Function<OlapMember, OlapScalarEntity>> propertyFunctions = new HashMap<>();
    // Per other hierarchy, whether this level holds a usable link list; filled only by
    // onProcessAttributes and emptied by addIndex and addAttributeMember, so it reads false until
    // attributes are processed again.
    private final Map<OlapHierarchy, Boolean> hasOneRelationWithBase = new HashMap<>();
    private final Map<String, OlapHierarchy> attributesByName = new HashMap<>();
    // Per other hierarchy of the dimension: entry i holds the linked last-level member's data
    // handler index plus one for this level's member i, with 0 for no link; the sentinel replaces
    // a list once links conflict.
    private final Map<OlapHierarchy, CdIIntArrayList> noBaseAttributes = new HashMap<>();
    private final Map<Integer, Int2IntOpenHashMap> hack = new ConcurrentHashMap<>();
    private final IOlapAutoExistBitmapProvider autoExist;
    // Created lazily by init, so it stays null for a level that never had init run.
    protected OlapMemoryPropertiesColumn propertyColumn;
    // Null in on-the-fly mode, where uniqueHierarchyMemberIndexes is used instead; the constructor
    // sets exactly one of the two.
    private OlapBaseLevelMemoryMembers members;
    @Nullable
    private FactIndexingMembersHolder factIndexingMember;
    // Number of addIndex calls so far, which is also the data handler index the next added member
    // receives.
    private int memberCount;
    // False until onProcessAttributes completes; until then getPropertyValue falls back to a
    // direct property column lookup by name.
    private boolean functionsProcessed = false;
    // Bits set for indexes known not to be hollow; null means no index has been flagged, so every
    // member might be hollow.
    private OlapBitmap mightNotBeHollow;
    // Packed table from data handler index to unique hierarchy member index, used when member
    // objects are not kept.
    private CdResizablePackedBitList uniqueHierarchyMemberIndexes;

    // Fields are assigned in dependency order: hierarchy before autoExist, which is obtained from
    // it, and level before useOnTheFly, which reads it.
    public OlapBaseMemoryLevelMember(OlapLevel level)
    {
        this.level = level;
        this.hierarchy = level.getHierarchy();
        this.autoExist = hierarchy.getSchema().getAutoExistContainer(hierarchy);
        this.members = useOnTheFly() ? null : new OlapBaseLevelMemoryMembers();
        this.uniqueHierarchyMemberIndexes = useOnTheFly() ? new CdResizablePackedBitList() : null;
        this.parents = ParentList.build(level);
        this.dimension = level.getDimension();
    }

    // Idempotent: after the first call propertyColumn is non-null, so doInit runs only once, and
    // always after the property column exists.
    protected final void init()
    {
        if (propertyColumn == null) {
            IOlapFactListFactory listFactory = dimension.getListFactory();
            this.propertyColumn = new OlapMemoryPropertiesColumn(listFactory, level);
            doInit();
        }
    }

    protected abstract void doInit();

    @Override
    public OlapLevel getLevel()
    {
        return level;
    }

    // No-op while member objects are kept, because each member carries its own unique index.
    @Override
    public void setupUniqueHierarchyMemberIndex(int dataHandlerIdx, int uniqueMemberIndex)
    {
        if (uniqueHierarchyMemberIndexes != null) {
            uniqueHierarchyMemberIndexes.set(dataHandlerIdx, uniqueMemberIndex);
        }
    }

    @Override
    public void removeFactIndexingMember(int dataHandlerIdx)
    {
        if (factIndexingMember != null) {
            factIndexingMember.removeFactIndexingMember(dataHandlerIdx);
        }
    }

    // Only base-hierarchy levels start on the fly; non-base levels the factory allows are
    // converted later in onProcessFactIndexingMember.
    private boolean useOnTheFly()
    {
        return level.getHierarchy().isBase() && OlapMemberFactory.canBeOnTheFly(level);
    }

    // Reads the packed table in on-the-fly mode; otherwise asks the stored member.
    public final int getUniqueHierarchyMemberIdx(int dataHandlerIdx)
    {
        if (members == null) {
            return uniqueHierarchyMemberIndexes.getInt(dataHandlerIdx);
        }
        return members.members.get(dataHandlerIdx).getUniqueHierarchyMemberIndex();
    }

    // In on-the-fly mode, each call goes through the factory, using the index and the stored
    // unique hierarchy index, and attaches the fact indexing member when a holder exists;
    // otherwise it returns the stored object.
    @Override
    public final OlapMember getMember(int dataHandlerIdx)
    {
        if (members == null) {
            int uniqueHierarchyMemberIndex = uniqueHierarchyMemberIndexes.getInt(dataHandlerIdx);
            OlapMember onTheFly = OlapMemberFactory.createOnTheFly(level, this, dataHandlerIdx, uniqueHierarchyMemberIndex);
            if (factIndexingMember != null) {
                OlapMember factMember = factIndexingMember.getFactMember(dataHandlerIdx);
                onTheFly.setDefinedIndexingMember(factMember);
            }
            return onTheFly;
        }
        OlapMember member = members.members.get(dataHandlerIdx);
        return member;
    }

    // Re-fetches through getMember only in on-the-fly mode with a holder, so a member built before
    // the holder existed gets its indexing member attached; a member of another level is rejected.
    @Override
    public OlapMember refreshForOnTheFly(OlapMember potentialOnTheFlyMember)
    {
        if (potentialOnTheFlyMember.getLevel() != level) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        if (members == null && factIndexingMember != null) {
            int dataHandlerIdx = potentialOnTheFlyMember.getDataHandlerIdx();
            return getMember(dataHandlerIdx);
        }
        return potentialOnTheFlyMember;
    }

    // Step one: an existing member with the same key, the same parent and an equal name ignoring
    // case (or with collisions ignored) is returned as the match. Step two: when keys must be
    // unique in the level, any key match, including one found by key value anywhere in the level,
    // raises an error. Steps three to five check names across the level, a key repeated under the
    // same parent, and names within the parent. A null result means no existing member and no
    // conflict.
    @Override
    public OlapMember lookupMemberAndCheck(@Nullable OlapMember lookupParent, Comparable lookupCdKey, String lookupName,
                                           boolean keyUniqueInLevel,
                                           boolean nameUniqueInLevel, boolean nameUniqueInParent,
                                           boolean ignoreNameCollision)
    {
        this.init();
        OlapMember memberWithSameKey = lookupMemberByKey4Check(lookupParent, lookupCdKey, lookupName);
        if (memberWithSameKey != null && OlapMember.equal(lookupParent, memberWithSameKey.getParent()) &&
            (ignoreNameCollision || memberWithSameKey.getNameX().equalsIgnoreCase(lookupName))) {
            String memberWithSameKeyName = memberWithSameKey.getNameX();
            // Inside this branch, names equal ignoring case unless collisions are ignored, so the
            // test reduces to a case-only difference on a level whose case strategy does not
            // ignore case. Example: existing 'Paris', lookup 'PARIS', names unique in level,
            // case-sensitive strategy: error; with a case-ignoring strategy the existing member is
            // returned.
            if (!ignoreNameCollision && nameUniqueInLevel && !memberWithSameKeyName.equals(lookupName)
                    && (!memberWithSameKey.getLevel().membersUpperLowerCaseStrategy().ignoreCase()
                        || !memberWithSameKeyName.equalsIgnoreCase(lookupName))) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName,
                    lookupCdKey.toString(),
                    level.getUniqueName(OlapNameContext.DEFAULT_VALUES),
                    forErrorLog(memberWithSameKey, false));
            }
            return memberWithSameKey;
        }
        // The assignment inside the condition keeps the level-wide key match in memberWithSameKey,
        // so the later checks also see it.
        if (keyUniqueInLevel && (memberWithSameKey != null || (memberWithSameKey = lookupMemberByKeyValue(lookupCdKey)) != null)) {
            if (level.isKeysUniqueFlag()) {
                // With the base checkNameUnique this test is never true, because it returns its
                // own argument; an override returning false for a true flag makes a name clash be
                // reported ahead of the key clash.
                if (!checkNameUnique(nameUniqueInLevel) && nameUniqueInLevel) {
                    OlapMember memberOnName = lookupMemberByNameIgnoreCase(lookupName);
                    if (memberOnName != null) {
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName,
                            lookupCdKey.toString(),
                            level.getNameX(), forErrorLog(memberOnName, false));
                    }
                }
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_KEY_NOT_UNIQUE_IN_LEVEL,
                    lookupCdKey.toString(), lookupName, level.getNameX(), forErrorLog(memberWithSameKey, false));
            }
            else {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL,
                    lookupCdKey.toString(), lookupName, level.getNameX(), forErrorLog(memberWithSameKey, false));
            }
        }
        // Level-wide name check, made through the overridable checkNameUnique hook.
        if (checkNameUnique(nameUniqueInLevel)) {
            OlapMember memberOnName = lookupMemberByNameIgnoreCase(lookupName);
            if (memberOnName != null) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName,
                    lookupCdKey.toString(),
                    level.getNameX(), forErrorLog(memberOnName, false));
            }
        }
        // Reached with a key match only when keys need not be unique in the level, so a key
        // repeated under the same parent is still an error, for example one whose name differs
        // from the lookup name.
        if (memberWithSameKey != null && OlapMember.equal(memberWithSameKey.getParent(), lookupParent)) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SAME_KEY_IN_PARENT,
                lookupCdKey.toString(),
                lookupName, lookupParent == null ? "NO PARENT" : lookupParent.getNameX(),
                forErrorLog(memberWithSameKey, true));
        }

        // Parent-scoped name check, made only when the level-wide name check was not performed.
        if (lookupParent != null && nameUniqueInParent && !checkNameUnique(nameUniqueInLevel)) {
            OlapMember memberOnName = lookupChildByNameIgnoreCase4Check(lookupParent, lookupName);
            if (memberOnName != null) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SAME_NAME_IN_PARENT, lookupName,
                    lookupCdKey.toString(),
                    lookupParent.getNameX(), forErrorLog(memberOnName, true));
            }
        }
        return null;
    }

    // Hook for subclasses; the base version uses the caller's flag unchanged.
    protected boolean checkNameUnique(boolean nameUniqueInLevel)
    {
        return nameUniqueInLevel;
    }

    // Formats a member for error text, for example ('k1', 'Paris' ) parent :Europe; a null member
    // gives NULL and a null key gives <null>.
    private String forErrorLog(OlapMember member, boolean wParent)
    {
        if (member == null) {
            return "NULL";
        }
        OlapMemberKey key = member.getKey();
        return "('" + (key != null ? key.toString() : "<null>") + "'" + ", '" + member.getNameX() + "' )" +
               (wParent && (member.getParent() != null) ? (" parent :" + member.getParent().getNameX()) : "");
    }

    @Nullable
    abstract OlapMember lookupMemberByKeyValue(Comparable lookupCdKey);

    protected abstract OlapMember lookupChildByNameIgnoreCase4Check(OlapMember lookupParent, String lookupName);

    // Visits nothing when the level has no key types or the key part's value count differs from
    // them, for example a two-value key against a single-column key; a null converted value also
    // visits nothing.
    @Override
    public void forEachMatchingKeyValue(OlapEntityIdentifierKeyPart key, CdVisitor<OlapMember> visitor)
    {
        OlapBuilderInputType[] types = getKeyType();
        if (types == null || types.length != key.getValueCount()) {
            return;
        }
        Object keyValue = asKeyValue(key, types);
        if (keyValue != null) {
            forEachMatchingKeyValue(null, keyValue,  visitor);
        }
    }

    // A single-value part is converted with the first type only; any other part is cast to the
    // multi-value form and converted with all types.
    @Nullable
    protected Object asKeyValue(OlapEntityIdentifierKeyPart key, OlapBuilderInputType[] types)
    {

        Object keyValue;
        if (key instanceof OlapEntityIdentifierSingleValueKeyPart) {
            OlapEntityIdentifierSingleValueKeyPart singleKey = (OlapEntityIdentifierSingleValueKeyPart) key;
            keyValue = singleKey.getJavaNativeValue(types[0]);
        }
        else {
            OlapEntityIdentifierMultiValueKeyPart singleKey = (OlapEntityIdentifierMultiValueKeyPart) key;
            keyValue = singleKey.getJavaNativeValues(types);
        }
        return keyValue;
    }

    // Either side null gives false; the raw value is first turned into its compare form by
    // getKeyValueForCompare.
    boolean sameKey(@Nullable OlapMember member, @Nullable Comparable memberKeyValue)
    {
        if (member == null || memberKeyValue == null) {
            return false;
        }
        Object keyForCompare = getKeyValueForCompare(memberKeyValue);
        return member.equalsWithKeyForCompare(keyForCompare);
    }

    protected abstract OlapMember lookupMemberByKey4Check(@Nullable OlapMember lookupParent, Comparable lookupCdKey, String lookupName);

    // A level without a property column has no stored values, so any value counts as the same.
    @Override
    public boolean isSamePropertyValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property, Object value)
    {
        if (propertyColumn == null) {
            return true;
        }
        return propertyColumn.isSamePropertyValue(dataHandlerIdx, property, value);
    }

    @Override
    public final OlapDimension getDimension()
    {
        return dimension;
    }

    @Override
    public final int getMemberCount()
    {
        return memberCount;
    }

    // Goes through getMember, so in on-the-fly mode each visit builds its member through the
    // factory.
    @Override
    public void forEachMember(CdAction<OlapMember> action)
    {
        for (int i = 0; i < getMemberCount(); i++) {
            OlapMember member = getMember(i);
            action.apply(member);
        }
    }

    // Stops at the first action returning false and reports false; true means every member was
    // visited.
    @Override
    public boolean forEachMemberStoppable(CdActionStoppable<OlapMember> action)
    {
        for (int i = 0; i < getMemberCount(); i++) {
            OlapMember member = getMember(i);
            if (!action.apply(member)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public final OlapHierarchy getHierarchy()
    {
        return hierarchy;
    }

    @Override
    public OlapBitmap getAutoExist(OlapMember member)
    {
        return autoExist.getAutoExistBitmap(member);
    }

    @Override
    public void addAutoExistRelation(OlapMember member, OlapMember child)
    {
        autoExist.addAutoExistRelation(member, child);
    }

    // Upper-cases the name to match how onProcessAttributes stores the keys.
    @Override
    public boolean hasUserDefinedProperty(String propName)
    {
        String propertyName = propName.toUpperCase();
        return attributeFunctions.containsKey(propertyName) || propertyFunctions.containsKey(propertyName);
    }

    // Resolution order: attribute function, then property function, then, only before
    // onProcessAttributes has run, the raw property column by name; otherwise null. A negative
    // index always gives null.
    @Override
    @Nullable
    public OlapScalarEntity getPropertyValue(OlapMember member, int dataHandlerIdx, @Nullable OlapMemberFilter memberFilter,
                                             String propName)
    {
        if (dataHandlerIdx < 0) {
            return null;
        }
        String propertyName = propName.toUpperCase();
        BiFunction<OlapMember, OlapMemberFilter, OlapScalarEntity> attrFunction = attributeFunctions.get(propertyName);
        if (attrFunction != null) {
            return attrFunction.apply(member, memberFilter);
        }
        Function<OlapMember, OlapScalarEntity> propFunction = propertyFunctions.get(propertyName);
        if (propFunction != null) {
            return propFunction.apply(member);
        }
        if (!functionsProcessed && propertyColumn != null) {
            return propertyColumn.getFallbackValue(dataHandlerIdx, propertyName);
        }
        return null;
    }

    // Like forEachMemberStoppable, but the action also receives the index and the result of the
    // early stop is not reported.
    @Override
    public void forEachMemberEx(CdActionEx<OlapMember> action)
    {
        for (int i = 0; i < getMemberCount(); i++) {
            OlapMember member = getMember(i);
            if (!action.apply(i, member)) {
                break;
            }
        }
    }

    @Override
    public OlapMember getParent(int dataHandlerIdx)
    {
        return parents.getParent(dataHandlerIdx);
    }

    // Returns the member's data handler index, which is the member count before this call, so the
    // n-th call (from 0) yields n; the parent list and property column must be appended at that
    // same position. Cached link flags are cleared because membership changes.
    @Override
    public int addIndex(OlapMember member, String name, @Nullable OlapMemberKey key,
                        @Nullable OlapMemberPropertiesValues memberProperties,
                        int uniqueHierarchyMemberIndex,
                        @Nullable OlapMember parent)
    {
        hack.clear();
        clearNoBaseMemberLinkRelations();
        init();
        // In on-the-fly mode no member object is kept; it is handed only to the fact indexing
        // holder when one exists.
        if (members != null) {
            members.members.add(member);
        }
        else {
            if (factIndexingMember != null) {
                factIndexingMember.addIncrementalLoadMember(member);
            }
        }
        // An auto-exist bitmap is created only for an indexed, non-terminal, non-All member in a
        // dimension with several hierarchies, and the given unique index must equal the member's
        // own.
        if (member.getDataHandlerIdx() != -1 && uniqueHierarchyMemberIndex >= 0 && dimension.getHierarchyCount() > 1
                && !member.getLevel().isTerminal() && !member.isAllMember()) {
            if (member.getUniqueHierarchyMemberIndex() != uniqueHierarchyMemberIndex) {
                throw new RuntimeException();
            }
            autoExist.createBaseMemberBitmap(member);
        }
        if (memberProperties != null) {
            propertyColumn.add(memberProperties);
        }
        this.parents.addParent(parent, this.memberCount);
        return memberCount++;
    }

    @Override
    public abstract OlapLevelStats createIncrLoadStats();

    // With no filter, or one not filtering this hierarchy, it returns the plain count; a filter
    // that rejects the level gives 0, and otherwise each accepted member is counted.
    @Override
    public int getXmlaCardinality(@Nullable OlapMemberFilter tupleFilter)
    {
        int count = 0;
        if (tupleFilter == null || tupleFilter.isNotFiltering(level.getHierarchy())) {
            count = getMemberCount();
        }
        else {
            if (tupleFilter.isAccepting(level)) {
                for (int i = 0; i < getMemberCount(); i++) {
                    OlapMember member = getMember(i);
                    if (tupleFilter.isAccepting(member)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // Link lists, member storage, parents, the hollow bitmap and the index table are always
    // trimmed; the property column and subclass data are trimmed only when this is not an
    // incremental load.
    private void trimToSize(boolean incrLoad, boolean incrLoadActive)
    {
        noBaseAttributes.forEach((olapHierarchy, list) -> list.trimToSize());
        if (members != null) {
            members.members.trimToSize();
        }
        this.parents.trimToSize();
        if (mightNotBeHollow != null) {
            mightNotBeHollow = mightNotBeHollow.compact();
        }
        if (uniqueHierarchyMemberIndexes != null) {
            uniqueHierarchyMemberIndexes.trimToSize();
        }
        if (!incrLoad) {
            if (propertyColumn != null) {
                propertyColumn.trimToSize();
            }
            doTrim();
        }
    }

    protected abstract void doTrim();

    // Adds up estimated RAM per structure; the member count reported is the level's, not this
    // object's counter.
    @Override
    public OlapLevelStats createStats()
    {
        long memberRamSize = (members != null ? members.sizeOf() : 0);
        if (uniqueHierarchyMemberIndexes != null) {
            memberRamSize += uniqueHierarchyMemberIndexes.sizeOf();
        }
        if (level.isAll()) {
            memberRamSize += getHierarchy().getAllMember().sizeOf();
        }
        if (factIndexingMember != null) {
            memberRamSize += factIndexingMember.sizeOf(false);
        }
        long parentRamSize = parents.sizeOf();
        long bitmapsRamSize = autoExist.getBitmapSize(level);
        long propertiesRamSize = (propertyColumn != null ? propertyColumn.sizeOf() : 0);
        long mightNotBeHollowRamSize = (mightNotBeHollow != null ? mightNotBeHollow.sizeOf() : 0);
        int memberCount = level.getMemberCount();
        String name = level.getName(OlapNameContext.DEFAULT_VALUES);
        MutableLong noBaseAttributesSize = new MutableLong(0);
        noBaseAttributes.forEach((olapHierarchy, v) -> noBaseAttributesSize.add(v.sizeOf()));
        long noBaseRamSize = noBaseAttributesSize.longValue();
        return new OlapLevelStats(name, memberCount, memberRamSize, parentRamSize, bitmapsRamSize, propertiesRamSize, noBaseRamSize,
            mightNotBeHollowRamSize, level.isHollow());
    }

    // The conversion runs before trimming, so trimToSize already sees the member list dropped.
    @Override
    public void onFinishBuild(boolean incrLoad, boolean incrLoadActive)
    {
        onProcessFactIndexingMember();
        trimToSize(incrLoad, incrLoadActive);
    }

    @Override
    public void onProcessingDataCompleted(OlapBuilderContext context)
    {
        onProcessAttributes();
    }

    // On the first call for a non-base, on-the-fly capable level, it builds the holder from the
    // current members while they are still stored (forEachMember reads them). It then copies each
    // member's unique index to its data handler index and drops the list. Later calls only let the
    // existing holder take in new members.
    private void onProcessFactIndexingMember()
    {
        if (!level.getHierarchy().isBase() && OlapMemberFactory.canBeOnTheFly(level)) {
            if (members != null) {
                factIndexingMember = FactIndexingMembersHolder.build(this::forEachMember);
                uniqueHierarchyMemberIndexes = new CdResizablePackedBitList(members.members.size());
                for (int i = 0; i < members.members.size(); i++) {
                    OlapMember m = members.members.get(i);
                    uniqueHierarchyMemberIndexes.set(m.getDataHandlerIdx(), m.getUniqueHierarchyMemberIndex());
                }
                uniqueHierarchyMemberIndexes.trimToSize();
                members = null;
            }
            else {
                factIndexingMember = factIndexingMember.onNewMembers();
            }
        }
    }

    // The first pass disables links from non-last levels to hierarchies that are not attribute
    // hierarchies and records per hierarchy whether a usable list remains. Then the functions are
    // rebuilt from this level up; a key registered at a deeper level is kept, so nearer levels
    // take precedence.
    @Override
    public void onProcessAttributes()
    {
        clearNoBaseMemberLinkRelations();
        boolean lastLevel = getLevel().isLast();
        noBaseAttributes.entrySet().forEach(entry -> {
            OlapHierarchy noBaseHierarchy = entry.getKey();
            if (!noBaseHierarchy.isAttributeHierarchy()) {
                if (!lastLevel) {
                    entry.setValue(ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL);
                }
            }
            boolean hasNoBaserelation = hasAttributeRelation(entry.getValue());
            hasOneRelationWithBase.put(noBaseHierarchy, hasNoBaserelation);
        });

        attributeFunctions.clear();
        propertyFunctions.clear();
        attributesByName.clear();
        OlapLevel currentLevel = getLevel();
        OlapDimension dimension = currentLevel.getDimension();
        // Only attribute names that resolve to a hierarchy of the dimension are registered.
        getLevel().forEachAttribute(attributeName -> {
            OlapHierarchy olapHierarchy = dimension.getHierarchyByName(attributeName);
            if (olapHierarchy != null) {
                attributesByName.put(olapHierarchy.getNameX().toUpperCase(), olapHierarchy);
            }
        });

        // Stops at the first level whose data handler is not of this kind, or after the top level.
        do {
            IOlapMemoryLevelMember dataHandler = currentLevel.getDataHandler();
            if (!(dataHandler instanceof OlapBaseMemoryLevelMember)) {
                break;
            }
            OlapBaseMemoryLevelMember currentMemoryLevel = (OlapBaseMemoryLevelMember) dataHandler;
            // Each lambda captures the defining level's handler, so the value is read at the
            // member's ancestor on that level.
            currentLevel.forEachProperty(propertyDef -> {
                String key = propertyDef.getName().toUpperCase();
                if (!propertyFunctions.containsKey(key)) {
                    propertyFunctions.put(key, (Function<OlapMember, OlapScalarEntity>) member -> {
                        OlapMemoryPropertiesColumn currentPropertyColumn = currentMemoryLevel.propertyColumn;
                        // Empty when that level has no property data or the member has no ancestor
                        // on it.
                        if (currentPropertyColumn == null || !currentPropertyColumn.hasProperties()) {
                            return OlapEmptyEntity.INSTANCE;
                        }
                        OlapMember memberAtLevel = member.getAncestor(currentMemoryLevel.level);
                        if (memberAtLevel == null) {
                            return OlapEmptyEntity.INSTANCE;
                        }
                        int idx = memberAtLevel.getDataHandlerIdx();
                        return currentPropertyColumn.getValue(idx, propertyDef);
                    });
                }
            });

            // Previous levels contribute attributes from their own attributesByName, so an
            // attribute appears here only if that level's onProcessAttributes already filled its
            // map.
            currentLevel.forEachAttribute(attributeName -> {
                String key = attributeName.toUpperCase();
                OlapHierarchy noBaseHier = currentMemoryLevel.attributesByName.get(key);
                if (noBaseHier != null && !attributeFunctions.containsKey(key)) {
                    attributeFunctions.put(key, (BiFunction<OlapMember, OlapMemberFilter, OlapScalarEntity>) (member, memberFilter) -> {
                        OlapMember memberAtLevel = member.getAncestor(currentMemoryLevel.level);
                        if (memberAtLevel == null) {
                            return OlapEmptyEntity.INSTANCE;
                        }
                        int idx = memberAtLevel.getDataHandlerIdx();
                        return currentMemoryLevel.getAttributeValue(memberFilter, idx, noBaseHier);
                    });
                }
            });

            currentLevel = currentLevel.getPreviousLevel();
        }
        while (currentLevel != null);
        this.functionsProcessed = true;
    }

    // False both for no list and for the disabled sentinel.
    private boolean hasAttributeRelation(CdIIntArrayList list)
    {
        return list != null && list != ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL;
    }

    // Returns 0 for an unindexed member or a disabled hierarchy. It returns the stored shifted
    // index on success and minus the existing shifted index on conflict, which disables the
    // hierarchy for the whole level. Example: member 4 linked to other index 7 stores 8 and
    // returns 8; linking member 4 to index 9 later finds 8, not 10, and returns -8. The linked
    // member must belong to this dimension and to the last level of its hierarchy.
    @Override
    public int addAttributeMember(int dataHandlerIdx, OlapMember noBaseMember)
    {
        if (dataHandlerIdx == -1) {
            return 0;
        }
        if (noBaseMember.getDimension() != getDimension()) {
            throw new CdShouldNotBeHereProgrammingException(
                    noBaseMember.getDimension().getNameX() + ":" + getDimension().getNameX());
        }
        if (!noBaseMember.getLevel().isLast()) {
            throw new CdShouldNotBeHereProgrammingException(noBaseMember.getNameX());
        }
        clearNoBaseMemberLinkRelations();
        CdIIntArrayList list =
                noBaseAttributes.computeIfAbsent(noBaseMember.getHierarchy(), hierarchy -> new CdResizablePackedBitList());
        if (list == ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL) {
            return 0;
        }
        // stored shifted by one so that 0 means "no attribute member"
        int shiftedNoBaseHandlerIdx = noBaseMember.getDataHandlerIdx() + 1;
        // Indexes past the end of the list count as unlinked.
        int existingDataHandlerIdx = dataHandlerIdx >= list.size() ? 0 : list.getInt(dataHandlerIdx);
        if (existingDataHandlerIdx != 0 && existingDataHandlerIdx != shiftedNoBaseHandlerIdx) {
            noBaseAttributes.put(noBaseMember.getHierarchy(), ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL);
            return -existingDataHandlerIdx;
        }
        list.set(dataHandlerIdx, shiftedNoBaseHandlerIdx);
        return shiftedNoBaseHandlerIdx;
    }

    // The nearest level, walking up, that has an entry for the hierarchy decides: the sentinel
    // means false, a list means true. The walk ends at the top or at an All level with false.
    @Override
    public boolean definesAttributeOn(OlapLevel level)
    {
        if (!level.isLast()) {
            return false;
        }
        OlapHierarchy noBaseHierarchy = level.getHierarchy();
        OlapBaseMemoryLevelMember dataHandler = this;
        do {
            CdIIntArrayList list = dataHandler.noBaseAttributes.get(noBaseHierarchy);
            if (list == ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL) {
                return false;
            }
            if (list != null) {
                return true;
            }
            OlapLevel prevLevel = dataHandler.getLevel().getPreviousLevel();
            if (prevLevel == null || prevLevel.isAll()) {
                return false;
            }
            dataHandler = (OlapBaseMemoryLevelMember) prevLevel.getDataHandler();
        }
        while (dataHandler != null);
        return false;
    }

    // With no entry for the hierarchy the answer is delegated to the ancestor on the previous
    // level; the sentinel and a stored 0 give null; otherwise the stored value minus one indexes
    // the other hierarchy's last level.
    @Override
    @Nullable
    public OlapMember getAttributeMember(int dataHandlerIdx, OlapHierarchy noBaseHierarchy)
    {
        if (noBaseHierarchy.getDimension() != getDimension()) {
            throw new CdShouldNotBeHereProgrammingException(
                    noBaseHierarchy.getDimension() + ":" + getDimension());
        }
        CdIIntArrayList list = noBaseAttributes.get(noBaseHierarchy);
        if (list == null) {
            return getParentAttributeMember(dataHandlerIdx, noBaseHierarchy);
        }
        if (list == ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL) {
            return null;
        }
        int shiftedNoBaseHandlerIdx = dataHandlerIdx >= list.size() ? 0 : list.getInt(dataHandlerIdx);
        if (shiftedNoBaseHandlerIdx == 0) {
            return null;
        }
        return noBaseHierarchy.getLastLevel().getDataHandler().getMember(shiftedNoBaseHandlerIdx - 1);
    }

    // Matches on the upper-cased name in the map filled by onProcessAttributes.
    @Override
    public OlapHierarchy getAttributeHierarchy(String propName)
    {
        String propertyName = propName.toUpperCase();
        return attributesByName.get(propertyName);
    }

    // Finds the ancestor on the previous level and asks that level's handler, whose
    // getAttributeMember may recurse further up; it stops with null at the top or at an All level.
    @Nullable
    private OlapMember getParentAttributeMember(int dataHandlerIdx, OlapHierarchy noBaseHierarchy)
    {
        OlapLevel previousLevel = getLevel().getPreviousLevel();
        if (previousLevel == null || previousLevel.isAll()) {
            return null;
        }
        else {
            OlapMember ancestor = getMember(dataHandlerIdx).getAncestor(previousLevel);
            if (ancestor == null) {
                return null;
            }
            return previousLevel.getDataHandler().getAttributeMember(ancestor.getDataHandlerIdx(), noBaseHierarchy);
        }
    }

    // Empty entity when there is no linked member, the member has no key, or the filter rejects
    // it; otherwise the key's scalar form is returned.
    @Nullable
    private OlapScalarEntity getAttributeValue(OlapMemberFilter memberFilter, int dataHandlerIdx,
                                               OlapHierarchy attributeHierarchy)
    {
        OlapMember noBaseMember = getAttributeMember(dataHandlerIdx, attributeHierarchy);
        if (noBaseMember == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        OlapMemberKey key = noBaseMember.getKey();
        if (key == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        if (memberFilter != null && !memberFilter.isAccepting(noBaseMember)) {
            return OlapEmptyEntity.INSTANCE;
        }
        return key.asScalarEntity();
    }

    // A missing entry reads as false, because only a stored TRUE matches.
    @Override
    public boolean hasOneRelationWithBase(OlapHierarchy noBaseHierarchy)
    {
        return hasOneRelationWithBase.get(noBaseHierarchy) == Boolean.TRUE;
    }

    private void clearNoBaseMemberLinkRelations()
    {
        hasOneRelationWithBase.clear();
    }

    // Unwraps a composite key to its underlying array; other values pass through.
    Object toObjectKey(Object memberKeyValue)
    {
        return memberKeyValue instanceof CdComparableArray ? ((CdComparableArray) memberKeyValue).getArray() : memberKeyValue;
    }

    // True unless the index was flagged through setCanNotBeHollow.
    @Override
    public boolean mightBeHollow(int dataHandlerIdx)
    {
        return mightNotBeHollow == null || !mightNotBeHollow.getBit(dataHandlerIdx);
    }

    // Creates the bitmap on first use.
    @Override
    public void setCanNotBeHollow(int dataHandlerIdx)
    {
        if (mightNotBeHollow == null) {
            mightNotBeHollow = OlapBitmap.createBitmap();
        }
        mightNotBeHollow.setBit(dataHandlerIdx);
    }

    // Negative markers stored in OtherParentList, so they never clash with non-negative data
    // handler indexes of the previous level.
    private enum OtherParentListType
    {
        NULL_MEMBER(-2),
        RAGGED_MEMBER(-3);
        public final int value;

        private OtherParentListType(int value)
        {
            this.value = value;
        }
    }

    // Stores each member's parent by data handler index. build chooses: depth 0 has no parents,
    // depth 1 under an All level needs one shared All member, and deeper levels keep one entry per
    // member.
    private interface ParentList
    {
        OlapMember getParent(int dataHandlerIdx);

        void addParent(@Nullable OlapMember member, int dataHandlerIdx);

        static ParentList build(OlapLevel level)
        {
            if (level.getDepth() == 0) {
                return new FirstLevelParentList();
            }
            if (level.getDepth() == 1 && level.getHierarchy().getLevelAtDepth(0).isAll()) {
                return new PreviousIsAllParentList();
            }
            return new OtherParentList(level);
        }

        void trimToSize();

        long sizeOf();
    }

    // Any non-null parent is an error here.
    private static class FirstLevelParentList implements ParentList
    {
        FirstLevelParentList()
        {
        }

        @Override
        public OlapMember getParent(int dataHandlerIdx)
        {
            return null;
        }

        @Override
        public void addParent(OlapMember parent, int dataHandlerIdx)
        {
            if (parent != null) {
                throw new CdShouldNotBeHereProgrammingException();
            }
        }

        @Override
        public void trimToSize()
        {
            //ignore
        }

        @Override
        public long sizeOf()
        {
            return CdRamUsageEstimator.shallowSizeOf(this);
        }
    }

    // Stores only the All parent, with the last non-null one kept, plus a bitmap of the members
    // added with a null parent.
    private static class PreviousIsAllParentList implements ParentList
    {
        private OlapMember allMember;
        @Nullable
        private MutableRoaringBitmap nullMembers;

        public PreviousIsAllParentList()
        {
        }

        @Override
        public OlapMember getParent(int dataHandlerIdx)
        {
            if (nullMembers != null && nullMembers.contains(dataHandlerIdx)) {
                return null;
            }
            return allMember;
        }

        @Override
        public void addParent(@Nullable OlapMember parent, int dataHandlerIdx)
        {
            if (parent == null) {
                if (nullMembers == null) {
                    nullMembers = new MutableRoaringBitmap();
                }
                nullMembers.add(dataHandlerIdx);
                return;
            }
            if (!parent.isAll()) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            allMember = parent;
        }

        @Override
        public void trimToSize()
        {
            if (nullMembers != null) {
                nullMembers.trim();
            }
        }

        @Override
        public long sizeOf()
        {
            return CdRamUsageEstimator.shallowSizeOf(this) + (nullMembers != null ? nullMembers.getLongSizeInBytes() : 0);
        }
    }

    // Per member it stores the parent's previous-level index, -2 for no parent, or -3 for a ragged
    // parent kept in the map under the member's index. Example: a parent at index 5 of the
    // previous level stores 5; a parent two levels up stores -3 and is put in ragged.
    private static class OtherParentList implements ParentList
    {
        private final OlapLevel level;
        private final N_IntObjectHashMap<OlapMember> ragged = new N_IntObjectHashMap<>();
        private CdIIntArrayList parentIdx = new CdIntArrayList();

        public OtherParentList(OlapLevel level)
        {
            this.level = level;
        }

        @Override
        public OlapMember getParent(int dataHandlerIdx)
        {
            int parentHandlerIdx = parentIdx.getInt(dataHandlerIdx);
            if (parentHandlerIdx < 0) {
                if (parentHandlerIdx == OtherParentListType.NULL_MEMBER.value) {
                    return null;
                }
                else if (parentHandlerIdx == OtherParentListType.RAGGED_MEMBER.value) {
                    return ragged.get(dataHandlerIdx);
                }
            }
            // A non-negative entry is resolved through the previous level's handler at read time.
            return level.getPreviousLevel().getDataHandler().getMember(parentHandlerIdx);
        }

        @Override
        public void addParent(@Nullable OlapMember parent, int dataHandlerIdx)
        {
            // trimToSize swaps in the result of trimAndCompress, so this gets an appendable list
            // back before adding.
            parentIdx = parentIdx.toMutable(() -> new CdIntArrayList(parentIdx.size()));
            if (parent == null) {
                parentIdx.add(OtherParentListType.NULL_MEMBER.value);
                return;
            }

            // The dataHandlerIdx argument is not used: each call appends one entry, and ragged is
            // keyed by the current size, so calls must come in index order, one per member.
            int parentDataHandlerIdx = parent.getDataHandlerIdx();
            if (parentDataHandlerIdx != -1 && parent.getLevel() == level.getPreviousLevel()) {
                parentIdx.add(parentDataHandlerIdx);
            }
            else {
                ragged.put(parentIdx.size(), parent);
                parentIdx.add(OtherParentListType.RAGGED_MEMBER.value);
            }
        }

        /**
         * Compresses the index list and shrinks the ragged map once appends are done.
         */
        @Override
        public void trimToSize()
        {
            parentIdx = CdIIntArrayList.trimAndCompress(parentIdx);
            ragged.trim();
        }

        @Override
        public long sizeOf()
        {
            return CdRamUsageEstimator.shallowSizeOf(this) + ragged.sizeOf(false) + parentIdx.sizeOf();
        }
    }
}
