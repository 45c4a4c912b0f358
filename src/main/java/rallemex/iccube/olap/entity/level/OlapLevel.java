/*
 * Models one level of an OLAP hierarchy. It records the level's place in a chain of levels ordered
 * by depth, its names and localized captions, its ordering and uniqueness flags, and how to reach
 * its members. Member storage and key or name lookups go to a data handler that the hierarchy
 * hands out during construction. The level itself only counts the members passed to addMember and
 * remembers the unknown member. MDX identifier lookups resolve the first identifier part on this
 * level, then walk down child members for the remaining parts, applying the permission filter at
 * each step. Levels are compared by identity.
 */
package rallemex.iccube.olap.entity.level;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapFirstNotAllMembersIterator;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberNotKeyOrder;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.member.OlapLevelForwardNavigator;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.model.IResLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapLevel extends OlapNonScalarAbstractEntity implements
        IResLevel,
        OlapNameIdentifiableEntity {

    public static final String FRIENDLY_NAME = "level";

    private static final Set<String> IC3_GEO_PROPERTY_NAMES_LC =
            new HashSet<>(Arrays.asList(("@Ic3Lat".toLowerCase()),
                    "@Ic3Long".toLowerCase(),
                    "@Ic3iso2".toLowerCase()));

    /**
     * Owning hierarchy; it also supplies the data handler, the all member, the dimension and,
     * through it, the schema.
     */
    private final OlapHierarchy hierarchy;

    private final String name;

    /** {@code nullable} */
    private final @Nullable String description;

    /** {@code nullable} */
    private final @Nullable OlapLevelType type;

    /**
     * Zero for the level built by createAllLevel. setPreviousLevel and setNextLevel require
     * neighbouring levels to differ from this value by exactly one.
     */
    private final int depth;

    private final boolean isAll;

    private final OlapMemberOrderByType orderBy;

    private final OlapMemberOrderKind orderKind;

    private final boolean namesUnique;

    /**
     * Separate from namesUnique: the builder-definition constructor fills both from the same
     * definition value, while the other constructors pass false here whatever namesUnique is.
     */
    private final boolean checkNamesUnique;

    private final boolean keysUnique;

    private final boolean nameUniqueInParent;

    private final boolean checkNameUniqueInParent;

    private final boolean factIndexing;

    /**
     * Kept free of duplicates (by equals) in addMemberProperty, in registration order;
     * getMemberProperties returns this list itself when no filter is given.
     */
    private final List<OlapUserDefinedMemberProperty> memberProperties = new ArrayList<>();

    /**
     * Obtained once from the hierarchy in the main constructor; key, name and data-index lookups,
     * iteration, statistics and cardinality all delegate to it.
     */
    private final IOlapMemoryLevelMember dataHandler;

    /**
     * Structural flag; see isKeysUnique property
     */
    private final boolean isLastLevel;

    /**
     * Never null: the main constructor replaces a null argument with an empty list, so the
     * reporting helper can stream it directly.
     */
    private final List<OlapBuilderInputType> definedKeyTypes;

    private final @Nullable OlapMemberNotKeyOrder orderNoKey;

    private final boolean isNameColSameAsKeyCol;

    private final boolean doNotValidateEmptyLevel;

    private final String missingAttributeMemberName;

    /**
     * Names of the attribute definitions given at construction; getMatchingAttributeLevel compares
     * them against a hierarchy's default name.
     */
    private final HashSet<String> attributeHierarchies;

    /** {@code nullable} */
    private @Nullable OlapLevel previous;

    /** nullable */
    private @Nullable OlapLevel next;

    /**
     * Raised by one for each member accepted by addMember and never lowered in this class; isEmpty
     * and getSetFastEstimatedSize read it without any filter.
     */
    private int memberCount;

    /** nullable */
    private @Nullable OlapLevel hollowLevel;

    /** createdUnknownMember */
    private OlapMember unknownMember;

    /**
     * -1 means no index assigned. The main constructor changes it only during incremental loading,
     * and setUniqueIndex can set it later.
     */
    private int uniqueIndex = -1;

    /**
     * Builds a level from a builder definition, using index as the depth and isAll false. The
     * check flags for name uniqueness copy the same definition values as the uniqueness flags
     * themselves.
     */
    public OlapLevel(final OlapHierarchy hierarchy,
                     final int index,
                     final IOlapBuilderHierarchyLevelDef levelDef,
                     boolean isLastLevel) {

        this(null,
                hierarchy,
                levelDef.getName(),
                levelDef.getDescription(),
                //-----------------------
                index,
                levelDef.getLevelType(),
                false,
                levelDef.getOrderMembersByType(),
                levelDef.getOrderKind(),
                levelDef.getOrderNoKey(),
                // keysUnique
                levelDef.isKeyUniqueInLevel(),
                // namesUnique
                levelDef.isNameUniqueInLevel(),
                // nameUniqueInParent
                levelDef.isNameUniqueInParent(),
                // checkNamesUnique
                levelDef.isNameUniqueInLevel(),
                // checkNameUniqueInParent
                levelDef.isNameUniqueInParent(),
                //-----------------------
                levelDef.isFactIndexing(),
                levelDef.isDoNotValidateEmptyLevel(),
                levelDef.isNameSameAsKey(),
                //-----------------------
                levelDef.getKeyTypes(),
                isLastLevel,
                levelDef.getAttributes(),
                levelDef.getMissingAttributeMemberName());

    }

    /**
     * Used by the main constructor whenever a null order kind is passed, so orderKind is never
     * null.
     */
    public static OlapMemberOrderKind getDefaultOrderKind(){
        return OlapMemberOrderKind.ASC;
    }

    public OlapLevel(final OlapHierarchy hierarchy,
                     final String name,
                     final @Nullable String description,
                     final int depth,
                     final OlapMemberOrderByType orderBy,
                     final @Nullable OlapMemberOrderKind orderKind,
                     final boolean keysUnique,
                     final boolean namesUnique,
                     final boolean nameUniqueInParent) {

        this(null,
                hierarchy,
                name,
                description,
                depth,
                orderBy,
                orderKind,
                keysUnique,
                namesUnique,
                nameUniqueInParent);

    }

    public OlapLevel(final @Nullable OlapBuilderContextMode partialBuilding,
                     final OlapHierarchy hierarchy,
                     final String name,
                     final @Nullable String description,
                     final int depth,
                     final OlapMemberOrderByType orderBy,
                     final @Nullable OlapMemberOrderKind orderKind,
                     final boolean keysUnique,
                     final boolean namesUnique,
                     final boolean nameUniqueInParent){

        // Shorthand path: no level type, not the all level, no not-key order, all check, indexing
        // and validation flags false, no key types, not the structural last level, and no
        // attribute definitions.
        this(partialBuilding,
                hierarchy,
                name,
                description,
                depth,
                null,
                false,
                orderBy,
                orderKind,
                null,
                keysUnique,
                namesUnique,
                nameUniqueInParent,
                false,
                false,
                false,
                false,
                false,
                null,
                false, null, null);

    }

    public OlapLevel(final OlapHierarchy hierarchy,
                     final String name,
                     final @Nullable String description,
                     final int depth,
                     final OlapLevelType type,
                     final boolean isAll,
                     final boolean keysUnique,
                     final boolean namesUnique,
                     final boolean nameUniqueInParent) {

        // The order is forced to NONE and the order kind falls back to the default ASC; both check
        // flags stay false even when the uniqueness flags are true.
        this(null,
                hierarchy,
                name,
                description,
                depth,
                type,
                isAll,
                OlapMemberOrderByType.NONE,
                null,
                null,
                keysUnique,
                namesUnique,
                nameUniqueInParent,
                /* checkNamesUnique */
                false,
                /* checkNameUniqueInParent */
                false,
                false,
                false,
                false,
                null,
                false, null, null);

    }

    public OlapLevel(final @Nullable OlapBuilderContextMode partialBuilding,
                     final OlapHierarchy hierarchy,
                     final String name,
                     final @Nullable String description,
                     final int depth,
                     final @Nullable OlapLevelType type,
                     final boolean isAll,
                     final OlapMemberOrderByType orderBy,
                     final @Nullable OlapMemberOrderKind orderKind,
                     final @Nullable OlapMemberNotKeyOrder orderNoKey,
                     final boolean keysUnique,
                     final boolean namesUnique,
                     final boolean nameUniqueInParent,
                     final boolean checkNamesUnique,
                     final boolean checkNameUniqueInParent,
                     final boolean factIndexing,
                     final boolean doNotValidateEmptyLevel,
                     final boolean isNameSameAsKey,
                     @Nullable final List<OlapBuilderInputType> keyTypes,
                     boolean isLastLevel,
                     final @Nullable List<IOlapBuilderAttributeDef> attributeDefs,
                     final @Nullable String missingAttributeMemberName) {

        this.isNameColSameAsKeyCol = isNameSameAsKey;
        this.definedKeyTypes = (keyTypes == null ? Collections.emptyList() : keyTypes);
        this.isLastLevel = isLastLevel;

        this.hierarchy = hierarchy;
        this.depth = depth;
        this.isAll = isAll;
        this.name = name;
        this.description = description;
        this.type = type;
        this.factIndexing = factIndexing;
        // Null inputs become OlapMemberOrderByType.NONE and ASC, so the getters and
        // isOrderKeyAndDecOrder never see null for these two fields.
        this.orderBy = (orderBy == null ? OlapMemberOrderByType.NONE : orderBy);
        this.orderKind = (orderKind == null ? OlapLevel.getDefaultOrderKind() : orderKind);
        this.orderNoKey = orderNoKey;

        this.keysUnique = keysUnique;
        this.namesUnique = namesUnique;

        this.nameUniqueInParent = nameUniqueInParent;

        // The handler receives this level while it is only partly built: the check flags,
        // doNotValidateEmptyLevel, missingAttributeMemberName and attributeHierarchies are
        // assigned below, so they still hold their defaults during this call.
        this.dataHandler = hierarchy.getOrCreateDataHandler(this);

        this.checkNamesUnique = checkNamesUnique;
        this.checkNameUniqueInParent = checkNameUniqueInParent;
        this.doNotValidateEmptyLevel = doNotValidateEmptyLevel;

        this.missingAttributeMemberName = missingAttributeMemberName;

        this.attributeHierarchies = new HashSet<>();

        if (null != attributeDefs) {
            attributeDefs.forEach(a -> {
                this.attributeHierarchies.add(a.getName());
            });
        }

        // Only incremental loading of levels below depth 1 takes a schema-wide index here, and
        // only when the parent level already has one. For example, a depth-2 level whose depth-1
        // parent has index 5 takes the schema's next counter value; if the parent still holds -1,
        // this level keeps -1.
        if (OlapBuilderContextMode.INCR_LOAD == partialBuilding &&
                this.depth > 1) {

            final OlapLevel parentLevel = hierarchy.getLevelAtDepth(depth - 1);

            //parent level can be null
            if (parentLevel != null) {

                int index = parentLevel.getUniqueIndex();

                if (index != -1) {

                    OlapSchema schema = hierarchy.getSchema();
                    this.uniqueIndex = schema.getNextLevelIndexAndIncrement();

                }

            }

        }


    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.LEVEL;
    }

    public int getUniqueIndex() {
        return uniqueIndex;
    }

    public void setUniqueIndex(int uniqueIndex) {
        this.uniqueIndex = uniqueIndex;
    }

    /**
     * The all level sits at depth 0 with no level type and is marked unique for keys, names and
     * names in parent. The delegated constructor sets the order to NONE and leaves both check
     * flags false.
     */
    public static OlapLevel createAllLevel(final OlapHierarchy hierarchy,
                                           final String allLevelName) {

        return new OlapLevel(hierarchy,
                allLevelName,
                /* description */
                null,
                0,
                null,
                true, // all
                true,
                true,
                true);

    }

    @Override
    public @Nullable Long getSetFastEstimatedSize() {
        return (long) getMemberCount();
    }

    /**
     * Takes the level from whichever bound is non-null, then lets createMemberRange check that
     * both bounds belong to it. Two null bounds give the MDX null entity here instead of the
     * exception createMemberRange would throw.
     */
    public static OlapEntity range(final @Nullable OlapMemberFilter tupleFilter,
                                   final @Nullable OlapMember from,
                                   final @Nullable OlapMember to) {

        if (from == null && to == null) {

            return OlapNullEntity.INSTANCE;

        }else if (from == null) {

            final OlapLevel level = to.getLevel();
            return level.createMemberRange(tupleFilter, from, to);

        } else {

            final OlapLevel level = from.getLevel();
            return level.createMemberRange(tupleFilter, from, to);

        }

    }

    public @Nullable OlapLevelType getLevelType() {
        return type;
    }

    public OlapMemberOrderByType getOrderBy() {
        return orderBy;
    }

    /**
     * The property is registered with the schema's property manager on every call, even when it is
     * already in this level's list; only the local list skips duplicates.
     */
    public void addMemberProperty(final OlapNameContext nameContext,
                                  final OlapUserDefinedMemberProperty property){

        final OlapMemberPropertyManager propertyManager =
                this.getDimension().getSchema().getMemberPropertyManager();

        propertyManager.registerUserDefinedProperty(nameContext, property);

        if (!memberProperties.contains(property)) {
            //no duplicates
            memberProperties.add(property);
        }

    }

    public List<OlapUserDefinedMemberProperty> getMemberProperties(
            final @Nullable OlapMemberFilter memberFilter) {

        // Without a filter the live internal list is returned; with one, a new list holds only the
        // properties the filter accepts for this level.
        return (memberFilter == null ? memberProperties :
                memberProperties.stream()
                        .filter(p -> memberFilter.isAccepting(p, this))
                        .collect(Collectors.toList()));

    }

    public boolean isNamesUniqueFlag() {
        return namesUnique;
    }

    public boolean isKeysUniqueFlag() {
        return keysUnique;
    }

    public boolean isNameUniqueInParent() {
        return nameUniqueInParent;
    }

    public void validateConsistency(final OlapBuilderErrorManager errorManager) {

        this.validateEmptyLevel(errorManager);

    }

    private void validateEmptyLevel(final OlapBuilderErrorManager errorManager) {

    }

    @Override
    public String getName(final OlapNameContext nameContext) {
        // The name context may substitute another name for the stored one; getNameX uses the
        // default context values.
        return nameContext.getLevelName(this, this.name);
    }

    public String getNameX() {
        return this.getName(OlapNameContext.DEFAULT_VALUES);
    }

    public String getUniqueNameX() {
        return this.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

    @Override
    public String getUniqueName(final OlapNameContext nameContext) {

        if (nameContext.hasNewUniqueName(this)) {
            return this.createUniqueName(nameContext);
        }

        return this.createUniqueName(nameContext);

    }

    public void appendUniqueNameForMember(StringBuilder builder, OlapNameContext nameContext) {
        builder.append(this.getUniqueName(nameContext));
    }

    /**
     * A measures level shares its hierarchy's unique name. Otherwise the escaped level name is
     * appended in brackets, so a hierarchy unique name H and a level named Year give H.[Year].
     */
    private String createUniqueName(final OlapNameContext nameContext) {

        if (hierarchy.isMeasures()) {
            return hierarchy.getUniqueName(nameContext);
        }

        return getHierarchy().getUniqueName(nameContext) +
                ".[" + CdMdxUtils.escape(this.getName(nameContext)) + "]";

    }

    /**
     * The all level reads a separate localization entry from other levels. A null or blank
     * localized caption falls back to the context-adjusted level name.
     */
    @Override
    public String getCaption(final Locale locale, OlapNameContext nameContext) {

        final OlapDimension dimension = this.getDimension();
        final OlapSchema schema = dimension.getSchema();
        final OlapSchemaLocalization localization = schema.getLocalization();
        String caption;

        if (this.isAll()) {
            caption = localization.getAllLevelCaption(locale, this);
        } else {
            caption = localization.getLevelCaption(locale, this);
        }

        if (CdStringUtils.isNullOrBlank(caption)) {
            caption = this.getName(nameContext);
        }

        return caption;

    }

    @Override
    public @Nullable String getDescription(final Locale locale) {

        final OlapDimension dimension = this.getDimension();
        final OlapSchema schema = dimension.getSchema();
        final OlapSchemaLocalization localization = schema.getLocalization();
        String descriptionL;

        if (this.isAll()) {
            descriptionL = localization.getAllLevelDescription(locale, this);
        } else {
            descriptionL = localization.getLevelDescription(locale, this);
        }

        if (CdStringUtils.isNotNullAndNotBlank(descriptionL)) {
            return descriptionL;
        }

        return this.description;

    }

    @Override
    public boolean isAllMember() {
        return false;
    }

    public boolean isAll() {
        return isAll;
    }

    public OlapDimension getDimension() {
        return this.getHierarchy().getDimension();
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * When no iterator can be built (no first member for this level), an empty set is returned
     * instead of a set over nothing.
     */
    public OlapTupleSet<OlapMember> getMembers(final @Nullable OlapMemberFilter tupleFilter) {

        OlapIterator<OlapMember> forwardNavigator =
                getLevelMemberIterator(tupleFilter);

        if (forwardNavigator == null) return OlapSetFactory.empty();

        return OlapSetFactory.instance(forwardNavigator);

    }

    /**
     * Zero-based position counted over members the filter accepts, in iteration order. For
     * example, with members A, B, C and B rejected, C is at position 1. If the member is never
     * reached, or no iterator exists, a programming exception is thrown rather than returning -1.
     */
    public int getMemberPosition(final @Nullable OlapMemberFilter tupleFilter,
                                 final OlapMember member) {

        int position = 0;

        OlapIterator<OlapMember> members =
                getLevelMemberIterator(tupleFilter);

        if (members != null) {

            members.reset();

            OlapMember nextMember;

            while((nextMember = members.next()) != null) {

                if (tupleFilter != null &&
                        !tupleFilter.isAccepting(nextMember)) {
                    continue;
                }

                if (OlapMember.equal(nextMember, member)) {
                    return position;
                }

                position++;

            }

        }

        throw new CdProgrammingException("Missing member '" + ONames.uname4Log(member) +
                "' in '" + this + "'");

    }

    /**
     * When the previous level is the all member's level, iteration starts from the all member with
     * an iterator that skips it. Otherwise it starts at the first member the hierarchy reports for
     * this level and moves forward within the level. Returns null when that first member does not
     * exist.
     */
    private OlapIterator<OlapMember> getLevelMemberIterator(final @Nullable OlapMemberFilter tupleFilter) {

        final OlapLevel previousLevel = this.getPreviousLevel();
        final OlapMember allMember = this.getHierarchy().getAllMember();

        if (allMember != null && previousLevel == allMember.getLevel()) {

            return new OlapFirstNotAllMembersIterator(allMember, this, tupleFilter);

        } else {

            final OlapMember first = this.getHierarchy().getFirstMemberForLevel(tupleFilter, this);

            if (first == null) return null;

            return new OlapLevelForwardNavigator(tupleFilter, first, true);

        }

    }

    /**
     * Checks that the member's hierarchy and level are this level's own, and that the member is an
     * all member exactly when this is the all level. Every accepted member, including an unknown
     * member, raises memberCount by one.
     */
    public OlapMember addMember(final OlapMember member, boolean isUnknown) {

        if (member.getHierarchy() != this.getHierarchy()) {
            throw new CdProgrammingException("Member inconsistency (1).");
        }

        if (member.getLevel() != this) {
            throw new CdProgrammingException("Member inconsistency (2).");
        }

        // XOR is true when exactly one of the two is an all member, for example a regular member
        // added to the all level.
        if (this.isAll() ^ member.isAll()) {
            throw new CdProgrammingException("Member inconsistency (3).");
        }


        //level 0 (all member) is not checked
        if (!member.isAll() &&
                member.getParent() == null &&
                this.depth != 0 &&
                !this.isAll()) {

            throw new CdProgrammingException("Member inconsistency. [" + member + "]");

        }

        // Parentless members, including the all member, are also recorded as root members of the
        // hierarchy.
        if (member.getParent() == null) {
            member.getHierarchy().addRootMember(member);
        }

        if (isUnknown) this.setUnknownMember(member);

        this.memberCount++;

        return member;

    }

    public void setUnknownMember(final OlapMember member) {
        this.unknownMember = member;
    }

    public boolean isEmpty() {
        return memberCount == 0;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /**
     * On the all level the result is 1 when an all member exists and the filter accepts it (or
     * there is no filter), otherwise 0. Other levels ask the data handler for the XMLA cardinality
     * instead of using memberCount.
     */
    public int getMemberCount(final @Nullable OlapMemberFilter filter) {

        if (this.isAll){

            final OlapMember all = this.getHierarchy().getAllMember();
            if (all != null && (filter == null || filter.isAccepting(all))) {
                return 1;
            }

            return 0;

        } else {

            return this.getXmlaCardinality(filter);

        }

    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    public int getLevelNumber() {
        return this.depth;
    }

    @Nullable
    public OlapLevel getPreviousLevel() {
        return previous;
    }

    /**
     * The level passed in must be exactly one deeper toward the root; for example, a depth-3 level
     * accepts only a depth-2 level. Only this side of the link is set, so the caller links the
     * other direction with setNextLevel. The argument is returned.
     */
    public OlapLevel setPreviousLevel(final OlapLevel level) {

        if (this.depth != level.depth + 1) {
            throw new CdProgrammingException("Level [" + this.depth + "/" + level.depth +
                    "] inconsistency.");
        }

        this.previous = level;
        return level;

    }

    @Nullable
    public OlapLevel getNextLevel() {
        return next;
    }

    /**
     * The mirror check: a depth-2 level accepts only a depth-3 level as next.
     */
    public OlapLevel setNextLevel(final OlapLevel level) {

        if (this.depth != level.depth - 1) {
            throw new CdProgrammingException("Level [" + this.depth + "/" + level.depth +
                    "] inconsistency.");
        }

        this.next = level;
        return level;

    }

    /**
     * True when no next level is linked, including after clearNextLevel; isTerminal gives the same
     * answer.
     */
    public boolean isLast() {
        return this.next == null;
    }

    public void clearNextLevel() {
        this.next = null;
    }

    @Override
    protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {

        if (context.isConstrained()) {
            return (OlapTupleSet<?>)context.onConstrainedViolation();
        }

        return this.getMembers(context.getMemberFilter());

    }

    @Override
    public boolean isToSetApplicable(final IOlapPrepareContext context) {
        return true;
    }

    @Override
    public boolean isScoping(OlapMember member) {
        // Relies on the identity-based equals, so only members of this exact level instance are in
        // scope.
        return member.getLevel().equals(this);
    }

    @Override
    public boolean isScoping(OlapHierarchy hierarchy) {
        return hierarchy.equals(this.getHierarchy());
    }

    /**
     * For example, an identifier with parts 2020 and Q1 first finds 2020 on this level, then looks
     * up a child of 2020 identified by Q1, with the permission filter applied. A single-part
     * identifier returns the first match directly. Any part that finds nothing yields the MDX null
     * entity rather than a partial match.
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(final OlapNameContext nameContext,
                                                           final IOlapDimensionsPermission permissions,
                                                           final OlapEntityIdentifier id) {

        OlapNonScalarEntity firstMember = this.lookupFirstMember(nameContext, permissions, id);

        if (firstMember.isMdxNull()) {
            // member name not found
            return firstMember;
        }

        OlapMember member = (OlapMember)firstMember;

        if (id.getPartCount() == 1) {
            // just the member name, without parents
            return member;
        }

        OlapMemberFilter permissionsFilter = permissions.getMemberFilter();
        OlapEntityIdentifierPart nextPart;
        OlapMember child;
        boolean ok = true;

        // walk down the remaining identifier parts
        for (int idx = 1; idx < id.getPartCount(); idx++) {

            nextPart = id.getPart(idx);

            // Copied into a final local because the lambda below cannot capture the loop variable
            // that is reassigned on each pass.
            final OlapEntityIdentifierPart finalNextPart = nextPart;

            child = member.lookupChildByMdxIdentifier(nameContext, permissionsFilter,
                    m -> finalNextPart.isIdentifying(nameContext, m));

            if (child == null) {

                ok = false;
                break;

            }

            member = child;

        }

        if (ok) {
            return member;
        } else {
            return OlapNullEntity.INSTANCE;
        }

    }

    /**
     * An empty identifier is a programming error. An all-member part matches only on the all
     * level. On the all level, any other first part must identify the all member itself. Measures
     * are found by scanning the members; other hierarchies use the handler's key or name lookup,
     * depending on the kind of part.
     */
    private OlapNonScalarEntity lookupFirstMember(final OlapNameContext nameContext,
                                                  final IOlapDimensionsPermission permissions,
                                                  final OlapEntityIdentifier id) {

        if (id.getPartCount() == 0) {
            throw new CdProgrammingException("MDX entity lookup inconsistency.");
        }

        OlapEntityIdentifierPart id0 = id.getFirstPart();

        if (id0.isAll()) {

            final OlapHierarchy hierarchy = this.getHierarchy();
            final OlapMember allMember = hierarchy.getAllMember();

            if (allMember == null) {
                return OlapNullEntity.INSTANCE;
            }

            return (this.isAll ? allMember : OlapNullEntity.INSTANCE);

        }

        if (this.isAll()){

            final OlapHierarchy hierarchy = this.getHierarchy();
            final OlapMember allMember = hierarchy.getAllMember();

            if (allMember == null) {
                return OlapNullEntity.INSTANCE;
            }

            return (id0.isIdentifying(nameContext, allMember) ? allMember : OlapNullEntity.INSTANCE);

        }

        if (this.hierarchy.isMeasures()) {
            return this.lookupFirstMemberWithIteration(nameContext, permissions, id0);
        }

        return (id0.isKey() ? this.lookupFirstMemberByKey(permissions, id0) :
                this.lookupFirstMemberByName(permissions, id0));

    }

    /**
     * Linear scan over the members the permission filter allows, returning the first member the
     * identifier part identifies. The iterator is reset before reading.
     */
    private OlapNonScalarEntity lookupFirstMemberWithIteration(final OlapNameContext nameContext,
                                                               final IOlapDimensionsPermission permissions,
                                                               final OlapEntityIdentifierPart id) {

        final OlapIterator<OlapMember> iterator =
                this.getMembers(permissions.getMemberFilter()).getIterator(false);

        if (null == iterator) return OlapNullEntity.INSTANCE;

        iterator.reset();

        OlapMember member0;

        while ((member0 = iterator.next()) != null) {

            if (id.isIdentifying(nameContext, member0)) {
                return member0;
            }

        }

        return OlapNullEntity.INSTANCE;

    }

    /**
     * The part is cast to a key part; this relies on lookupFirstMember calling this method only
     * when isKey() is true. The visitor returns false to stop at the first member the permission
     * filter accepts and true to go on past rejected matches. The one-element array carries the
     * match out of the lambda.
     */
    private OlapNonScalarEntity lookupFirstMemberByKey(final IOlapDimensionsPermission permissions,
                                                       final OlapEntityIdentifierPart id) {

        final OlapEntityIdentifierKeyPart key = (OlapEntityIdentifierKeyPart)id;

        OlapMemberFilter permissionsFilter = permissions.getMemberFilter();

        final OlapMember[] member = new OlapMember[1];

        dataHandler.forEachMatchingKeyValue(key, olapMember -> {


            if ((permissionsFilter == null ||
                    permissionsFilter.isAccepting(olapMember))) {

                member[0] = olapMember;
                return false;

            }

            return true;

        });

        if (member[0] == null) return OlapNullEntity.INSTANCE;

        return member[0];

    }

    /**
     * Same pattern as the key lookup, but matching names without regard to case through the
     * handler. The cast relies on the part not being a key part.
     */
    private OlapNonScalarEntity lookupFirstMemberByName(final IOlapDimensionsPermission permissions,
                                                        final OlapEntityIdentifierPart id) {

        final OlapEntityIdentifierNamePart name = (OlapEntityIdentifierNamePart)id;

        final OlapMemberFilter permissionsFilter = permissions.getMemberFilter();

        final OlapMember[] member = new OlapMember[1];

        //already case-insensitive
        dataHandler.forEachMatchingNameIgnoreCase(name.getName(), olapMember -> {


            if ((permissionsFilter == null ||
                    permissionsFilter.isAccepting(olapMember))) {

                member[0] = olapMember;
                return false;

            }

            return true;

        });

        if (member[0] == null) return OlapNullEntity.INSTANCE;

        return member[0];

    }

    /**
     * Both bounds may not be null at once, and each non-null bound must belong to this exact level
     * instance. A single null bound is passed on to range unchanged, and the range is taken over
     * the members after the tuple filter is applied.
     */
    public OlapTupleSet createMemberRange(final @Nullable OlapMemberFilter tupleFilter,
                                     final @Nullable OlapMember from,
                                     final @Nullable OlapMember to) {

        if (from == null && to == null) {
            throw new CdProgrammingException("Range [NULL:NULL] error : from/to level/hierarchy '" + this + "'.");
        }

        if (from != null && !this.equals(from.getLevel())) {
            throw new CdProgrammingException("Range '" + from + "' : '" +
                    (to == null ? "NULL" : to) + "' error : from/to level/hierarchy '" +
                    this + "' mismatch.");
        }

        if (to != null && !this.equals(to.getLevel())) {
            throw new CdProgrammingException("Range '" + (from == null ? "[NULL]" : from) +
                    "' : '" + to + "' error : from/to level/hierarchy '" +
                    this + "' mismatch.");
        }

        if ( (from != null && to != null) &&
                !from.getLevel().equals(to.getLevel())) {
            throw new CdProgrammingException("Range '" + from + "' : '" + to +
                    "' error : from/to level/hierarchy '" + from.getLevel() + "' : '" +
                    to.getLevel() + "' mismatch.");
        }

        OlapTupleSet<OlapMember> xmembers = this.getMembers(tupleFilter);
        return xmembers.range(from, to);

    }

    /**
     * Ignores filters and permissions and compares names case-insensitively in iteration order, so
     * the first matching member wins. Costs a full scan in the worst case.
     */
    public @Nullable OlapMember unfilteredLookupMemberByName(final OlapNameContext nameContext,
                                                             final String name) {

        final OlapIterator<OlapMember> iterator = this.getLevelMemberIterator(null);

        if (iterator == null) return null;

        iterator.reset();

        OlapMember member;

        while((member = iterator.next()) != null) {

            if (OlapCaseInsensitiveName.equals(member.getName(nameContext), name)) {
                return member;
            }

        }

        return null;

    }

    /**
     * Unlike the member lookups, this comparison is exact and case-sensitive, and it returns the
     * first property in registration order.
     */
    public @Nullable OlapUserDefinedMemberProperty lookupPropertyByName(final String name) {

        for (OlapUserDefinedMemberProperty memberProperty : memberProperties) {

            if (memberProperty.getName().equals(name)) {
                return memberProperty;
            }

        }

        return null;

    }

    public boolean checkNamesUniqueInLevel() {
        return this.checkNamesUnique;
    }

    public boolean checkNameUniqueInParent() {
        return this.checkNameUniqueInParent;
    }

    public IOlapMemoryLevelMember getDataHandler() {
        return this.dataHandler;
    }

    public boolean isTerminal() {
        return this.next == null;
    }

    @Override
    public final boolean equals(Object obj) {
        //always singleton
        return this == obj;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * Uses the stored name rather than the context-adjusted name that getUniqueName uses.
     */
    @Override
    public String toMdxString(final OlapNameContext nameContext,
                              final boolean truncate,
                              final int maxSize) {
        String str = this.getHierarchy().toMdxString(nameContext, truncate, maxSize);
        return (str + ".[" + CdMdxUtils.escape(this.name) + "]");
    }

    @Override
    public OlapEntityType getEntityType() {
        return OlapEntityType.LEVEL;
    }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
    public String toString() {
        return ONames.uname4Log(this) + (this.isAll ? "(all)" : "");
    }

    public OlapMemberOrderKind getOrderKind() {
        return orderKind;
    }

    public @Nullable OlapMemberNotKeyOrder getOrderNoKey() {
        return this.orderNoKey;
    }

    /**
     * True only when members are ordered by key and the order kind is descending; any other order
     * type gives false whatever the kind.
     */
    public boolean isOrderKeyAndDecOrder() {
        return (this.orderKind.isDec() &&
                this.orderBy == OlapMemberOrderByType.BY_KEY);
    }

    /**
     * @return nullable - null means not found
     */
    public @Nullable OlapMember lookupMemberByKeyValue(final Object memberKeyValue) {

        return dataHandler.lookupMemberByKeyValue(memberKeyValue);

    }

    public void forEachMatchingKeyValue(final @Nullable IOlapEvaluationExceptionContext context,
                                        final Object memberKeyValue,
                                        final CdVisitor<OlapMember> visitor) {

        dataHandler.forEachMatchingKeyValue(context, memberKeyValue, visitor);

    }

    /**
     *
     * @param memberName name
     *
     * @return null if not found
     */
    public @Nullable OlapMember lookupMemberByName(final String memberName) {

        return this.dataHandler.lookupMemberByNameIgnoreCase(memberName);

    }

    public final OlapMember getMemberAtDataIdx(final int dataIdx) {

        return dataHandler.getMember(dataIdx);

    }

    public @Nullable OlapBuilderInputType[] getMemberKeyType() {
        return dataHandler.getKeyType();
    }

    public boolean isFactIndexing() {
        return this.factIndexing;
    }

    public String getCreationName() {
        return this.name;
    }

    public @Nullable Object getKeyForCompare(final Object keyNavValue) {
        return dataHandler.getKeyValueForCompare(keyNavValue);
    }

    public OlapLevelStats createStats() {
        return dataHandler.createStats();
    }

    public OlapLevelStats createIncrLoadStats(){
        return dataHandler.createIncrLoadStats();
    }

    public int getXmlaCardinality(final @Nullable OlapMemberFilter tupleFilter) {
        return this.dataHandler.getXmlaCardinality(tupleFilter);
    }

    public @Nullable OlapLevel getHollowLevel() {
        return this.hollowLevel;
    }

    public void setHollowLevel(final OlapLevel hollowLevel) {
        this.hollowLevel = hollowLevel;
    }

    public boolean isHollow() {
        return this.hollowLevel != null;
    }

    /**
     * On the all level the all member is passed to the action first, followed by whatever the data
     * handler iterates.
     */
    public void forEachMember(final CdAction<OlapMember> action){

        if (this.isAll){

            final OlapMember allMember = this.getHierarchy().getAllMember();
            action.apply(allMember);

        }

        this.dataHandler.forEachMember(action);

    }

    public void forEachMemberWithoutAll(final CdAction<OlapMember> action){

        this.dataHandler.forEachMember(action);

    }

    /**
     * Returns the data handler's own result for the stoppable iteration.
     */
    public boolean forEachMemberWithoutAllStoppable(final CdActionStoppable<OlapMember> action){
        return this.dataHandler.forEachMemberStoppable(action);
    }

    public @Nullable OlapMember getCreatedUnkownMember() {
        return this.unknownMember;
    }

    @Override
    public String toStringForDebugger() {
        return this.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

    public boolean isKeyType(final Class<?> localDateClass) {
        return this.dataHandler.isKeyType(localDateClass);
    }

    public boolean isNameColSameAsKeyCol() {
        return isNameColSameAsKeyCol;
    }

    public List<OlapBuilderInputType> getDefinedKeyTypes() {
        return definedKeyTypes;
    }

    /**
     * Keys are also unique on the structural last level of a base hierarchy
     * whose dimension is fact indexing.
     */
    public boolean isKeysUnique() {

        return keysUnique ||
                (this.isLastLevel && this.getHierarchy().isBase() && this.getDimension().isFactIndexing());

    }

    public boolean isMembersAllMembers() {
        return hierarchy.isMembersAllMembers();
    }

    public List<String> getKeyForReportingMetaInfo() {

        // The enum constant names of the defined key types, in the order they were given; the
        // result is an unmodifiable list.
        return definedKeyTypes.stream().map(k -> k.name()).toList();

    }

    public List<String> getMemberPropertiesForReportingMetaInfo() {

        return memberProperties.stream().map(p -> p.getName()).toList();

    }

    /**
     * Starts at this level and walks up through the previous levels toward depth 0, returning the
     * nearest level whose attribute names include the hierarchy's default name. For example, if
     * only the depth-1 level lists Color, calling this on the depth-3 level returns the depth-1
     * level. Returns null when no level lists the name.
     */
    public @Nullable OlapLevel getMatchingAttributeLevel(final OlapHierarchy hierarchy) {

        final String hierarchyName = hierarchy.getNameX();

        OlapLevel current = this;
        do {

            if (current.attributeHierarchies.contains(hierarchyName)) {
                return current;
            }

            current = current.previous;

        }while(current != null);

        return null;

    }

    public boolean hasOneRelationWithBase(final OlapHierarchy noBaseHierarchy) {

        return this.getDataHandler().hasOneRelationWithBase(noBaseHierarchy);

    }

    public void forEachAttribute(final Consumer<? super String> action) {
        this.attributeHierarchies.forEach(action);
    }

    public void forEachProperty(final Consumer<? super OlapUserDefinedMemberProperty> action) {
        this.memberProperties.forEach(action);
    }

    public String getMissingAttributeMemberName() {
        return missingAttributeMemberName;
    }

    public @Nullable OlapHierarchy getAttributeHierarchy(final String propertyName) {

        return this.getDataHandler().getAttributeHierarchy(propertyName);

    }

    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        return this.getDimension().membersUpperLowerCaseStrategy();
    }

    public boolean isStringKeyUpperCase() {
        return this.dataHandler.isStringKeyUpperCase();
    }

    public boolean getIsStructuralLastLevel() {
        return this.isLastLevel;
    }

    /**
     * False unless both levels share a dimension, the given level belongs to a base hierarchy and
     * this level does not. Once those hold, the base level's data handler decides.
     */
    public boolean isAttributeLevelOf(final @Nullable OlapLevel baseLevel) {

        if (null == baseLevel ||
                this.getDimension() != baseLevel.getDimension() ||
                !baseLevel.getHierarchy().isBase() ||
                this.getHierarchy().isBase()) {

            return false;

        }

        return baseLevel.dataHandler.definesAttributeOn(this);

    }

    //////////////////////////
    // FILTER HELPER CLASSES
    //////////////////////////

    public static class OlapMatchLevelFilter implements OlapAbstractIteratorFilter<OlapMember> {

        private final OlapLevel level;

        public OlapMatchLevelFilter(final OlapLevel level) {
            this.level = level;
        }

        @Override
        public boolean accept(final OlapMember o) {
            return o.getLevel() == level;
        }

        @Override
        public IOlapIteratorFilter<OlapMember> newInstance() {
            // Returns itself instead of a copy because its only state is the final level
            // reference.
            return this;//stateless
        }

    }

}
