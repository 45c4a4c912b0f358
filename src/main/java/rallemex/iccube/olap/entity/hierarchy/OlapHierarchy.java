/*
 * Models one hierarchy of an OLAP dimension: an ordered chain of levels, the root members that
 * head the member trees, the default member, and how the hierarchy is named, validated and looked
 * up. The build first adds levels, then root members through addRootMember, then may add unknown
 * members. validateConsistency then checks the level chain, the default member and, for
 * range-indexed dimensions, the key order and nesting of members, reporting problems to an error
 * manager. At query time toTuple and toNullableMember resolve the hierarchy to the context's
 * current member. lookupEntityByMdxIdentifier and lookupMemberByRange find levels and members by
 * name or by key. The levels list, rootMembers, definedDefaultMember and the member index counter
 * are shared by most methods, so their order of setup matters.
 */
package rallemex.iccube.olap.entity.hierarchy;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyAllPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.IOlapEntityWithChildren;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.common.OlapMemberChildrenList;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.iccube.olap.entity.level.IOlapLevelNameFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapAll4FactMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberChildrenListFactory;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.member.OlapNoValueMemberKey;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.memory.OlapMemoryHierarchyLevelMembers;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.result.model.IResHierarchy;
import rallemex.iccube.olap.entity.result.model.IResMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapFilteredOutTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.schema.OlapDynamicSchemaHierarchyIndex;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaHierarchyIndex;
import rallemex.iccube.olap.schema.OlapStaticSchemaHierarchyIndex;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapHierarchyStats;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public abstract class OlapHierarchy extends OlapNonScalarAbstractEntity implements IResHierarchy,
        OlapNameIdentifiableEntity, IOlapEntityWithChildren {
    /**
     * Kept distinct from -1, which the constructor rejects as an inconsistent index.
     */
    public static final int DYNAMIC_TUPLE_DIMENSIONALITY_INDEX_NOT_SET = -2;
    public static final String FRIENDLY_NAME = "hierarchy";

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.HIERARCHY;
    }

    /**
     * Checks a sibling list for key-range indexing and returns the error budget that remains,
     * where 0 means stop. First it requires keys to be strictly monotonic: ascending, or
     * descending when the level orders by key in decreasing order. Then it gives each child the
     * interval from its own key up to its next larger neighbour and checks that interval against
     * the parent's bounds, recursing into the child. Example: ascending keys 1,3,2 report one
     * order error at the pair 3,2.
     */
    public static int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberChildren children, @Nullable OlapLevel childrenLevel, @Nullable OlapMemberKey beginInterval, @Nullable OlapMemberKey endInterval) {
        // A spent budget or an empty list returns the budget unchanged, and nothing is reported.
        if (errorsToStop > 0 && !children.isEmpty()) {
            double checkMult = getOrderMultiplier(childrenLevel);
            OlapMember begin;
            OlapMember end;
            // Check order
            OlapMember formerMember = null;
            for (OlapMember child : children.iterable()) {
                // The product is >= 0 for equal keys too, so a duplicate key counts as an order
                // error, not only a reversed pair.
                if (formerMember != null && formerMember.compareTo(child.getKey()) * checkMult >= 0) {
                    OlapNameContext nameContext = errorManager.getNameContext();
                    errorManager.addError(OlapBuilderErrorCode.RANGED_HIERARCHY_MEMBERS_WRONG_ORDER, formerMember.getUniqueName(nameContext), formerMember.getKey().toString(), child.getUniqueName(nameContext), child.getKey().toString());
                    // This test goes on while the budget is exactly zero. The interval pass below
                    // then stops at once, because validateIndexingByRangeMember returns
                    // immediately on a zero budget.
                    if (--errorsToStop < 0) {
                        return 0;
                    }
                }
                formerMember = child;
            }
            // Both loops pair a smaller key (begin) with the next larger key (end). Example:
            // descending keys 9,5,2 are walked from the back as the pairs (2,5) and (5,9).
            if (checkMult > 0) {
                // forward
                for (int i = 1; i < children.size(); i++) {
                    begin = children.get(i - 1);
                    end = children.get(i);
                    errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval, begin, end);
                    if (errorsToStop <= 0) {
                        return 0;
                    }
                }
            } else {
                // backward
                for (int i = children.size() - 1; i > 0; i--) {
                    begin = children.get(i);
                    end = children.get(i - 1);
                    errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval, begin, end);
                    if (errorsToStop <= 0) {
                        return 0;
                    }
                }
            }
            // The child with the largest key has no upper neighbour and is checked with an open end.
            // On a descending level this is the list's first element.
            begin = checkMult > 0 ? children.get(children.size() - 1) : children.get(0);
            errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval, begin, null);
        }
        return errorsToStop;
    }

    /**
     * Returns -1 only for a non-null level that orders by key in decreasing order. A null level,
     * as passed for the root list, is treated as ascending.
     */
    private static double getOrderMultiplier(OlapLevel childrenLevel) {
        boolean isInverseOrder = (childrenLevel != null) && childrenLevel.isOrderKeyAndDecOrder();
        double checkMult = isInverseOrder ? -1d : 1d;
        return checkMult;
    }

    /**
     * Reports an invalid interval when the child's range [begin, end) lies outside the parent's
     * range: either end is at or below beginInterval, or begin is at or above endInterval. A null
     * bound skips its half of the test. Example: with a parent range of [10,20), a child starting
     * at key 20 is reported. begin must be non-null, because its key becomes the lower bound of
     * the recursive check.
     */
    private static int validateIndexingByRangeMember(OlapBuilderErrorManager errorManager, int errorsToStop, @Nullable OlapMemberKey beginInterval, @Nullable OlapMemberKey endInterval, @Nullable OlapMember begin, @Nullable OlapMember end) {
        if (errorsToStop <= 0) {
            return errorsToStop;
        }
        // check interval size
        if (((end != null) && (beginInterval != null) && (end.compareTo(beginInterval) <= 0)) ||
                ((begin != null) && (endInterval != null) && (begin.compareTo(endInterval) >= 0))) {
            OlapNameContext nameContext = errorManager.getNameContext();
            String beginMember = begin == null ? "-" : begin.getUniqueName(nameContext);
            String beginMemberKey = begin == null ? "-" : begin.getKey().toString();
            String endMemberKey = end == null ? "-" : end.getKey().toString();
            String beginIntervalMess = beginInterval == null ? "-" : beginInterval.toString();
            String endIntervalMess = endInterval == null ? "-" : endInterval.toString();
            errorManager.addError(OlapBuilderErrorCode.RANGED_HIERARCHY_INVALID_INTERVAL, beginMember, beginMemberKey, endMemberKey, beginIntervalMess, endIntervalMess);
            // When budget remains after an error, the code still recurses into begin's children,
            // so nested problems keep being reported until the budget runs out.
            if (--errorsToStop <= 0) {
                return 0;
            }
        }
        begin.validateIndexingByRange(errorManager, errorsToStop, begin.getKey(), end == null ? null : end.getKey());
        return errorsToStop;
    }

    /**
     * Starts at -1, so the first call to getNextUniqueMemberIndex returns 0.
     */
    private final AtomicInteger currentMemberIndex = new AtomicInteger(-1);
    /**
     * Holds the in-memory member data of each level. It is created here and is reached through
     * getOrCreateDataHandler, onFinishBuild and deleteAllCategoryMembers.
     */
    private final OlapMemoryHierarchyLevelMembers dataHandler;
    @Nullable
    private final Locale locale;
    /**
     * Read directly by getLevelAtDepth, forEachMember, createStats, hasOneRelationWithBase and
     * deleteAllCategoryMembers. The other methods go through the abstract getLevels().
     */
    protected final List<OlapLevel> levels = new ArrayList<>();
    private final OlapRoleHierarchyAllPermissions allPermissions;
    private final OlapDimension dimension;
    private final String name;
    @Nullable
    private final String description;
    @Nullable
    private final String folderName;
    private final boolean isBase;
    private final boolean isCategory;
    private final boolean aggrFactOnAncestor;
    private final OlapHierarchyScope scope;
    /**
     * A static index for SCHEMA-scoped hierarchies, and a dynamic, schema-aware index for every
     * other scope. The resetForSchema and resetTupleDimensionalityIndexForDynamicHierarchy methods
     * forward to it.
     */
    private final OlapSchemaHierarchyIndex tupleDimensionalityIndex;
    private final OlapBuilderExcelTimeLineSupport excelTimeLineSupport;
    /**
     * Starts as the name. setCaption falls back to the name when it is given a blank value.
     */
    private String caption;
    @Nullable
    private OlapMember definedDefaultMember;
    /**
     * Starts as a shared empty list. addRootMember replaces it on the first add, so code must
     * never add to this initial list directly.
     */
    private OlapMemberChildren rootMembers = OlapMemberChildrenList.emptyList();
    /**
     * Only setNotStandardRollupBroken changes it, and only to false. Once cleared,
     * isStandardRollup stays false.
     */
    private volatile boolean factsOnlyInLeafs = true;
    private boolean acceptCategoryMembers = false;
    @Nullable
    private IOlapLevelNameFactory levelNameFactory = null;
    /**
     * Built lazily by getAllMember4Facts and kept once set.
     */
    private OlapMember all4facts;
    // ATTRIBUTES
    private boolean isAttributeHierarchy = false;
    @Nullable
    private OlapHierarchy attributeOfHierarchy;

    /**
     * The index -1 is rejected here. The scope picks a static or dynamic index wrapper, and the
     * schema comes from the dimension, which must therefore already be attached to one.
     */
    protected OlapHierarchy(OlapDimension dimension, OlapHierarchyScope scope, int tupleDimensionalityIndex, String name, @Nullable String description, boolean isBase, boolean isCategory, boolean aggrFactOnAncestor, @Nullable OlapBuilderExcelTimeLineSupport excelTimeLineSupport, @Nullable Locale locale, @Nullable String folderName) {
        this.aggrFactOnAncestor = aggrFactOnAncestor;
        allPermissions = new OlapRoleHierarchyAllPermissions(this);
        this.dimension = dimension;
        this.isBase = isBase;
        this.isCategory = isCategory;
        this.folderName = folderName;
        this.name = name;
        this.caption = name;
        this.description = description;
        this.dataHandler = new OlapMemoryHierarchyLevelMembers();
        this.scope = scope;
        OlapSchema schema = dimension.getSchema();
        if (tupleDimensionalityIndex == -1) {
            throw new RuntimeException("internal error: inconsistent index [" + tupleDimensionalityIndex + "] for hierarchy [" + name + "]");
        }
        if (this.scope == OlapHierarchyScope.SCHEMA) {
            this.tupleDimensionalityIndex = new OlapStaticSchemaHierarchyIndex(this, tupleDimensionalityIndex);
        } else {
            this.tupleDimensionalityIndex = new OlapDynamicSchemaHierarchyIndex(schema, this, tupleDimensionalityIndex);
        }
        // A null time-line support is stored as NONE, so isExcelTimeLine never compares against
        // null.
        this.excelTimeLineSupport = excelTimeLineSupport != null ? excelTimeLineSupport : OlapBuilderExcelTimeLineSupport.NONE;
        this.locale = locale;
    }

    /**
     * A non-category hierarchy returns false without asking the dimension to remove anything.
     */
    public boolean removeCategory() {
        return isCategory && dimension.removeCategoryHierarchy(this);
    }

    public void resetForSchema(OlapSchema otherSchema, int nextHierarchyIndexOffset) {
        tupleDimensionalityIndex.resetForSchema(otherSchema, nextHierarchyIndexOffset);
    }

    public void resetTupleDimensionalityIndexForDynamicHierarchy(int index) {
        tupleDimensionalityIndex.resetForDynamicHierarchy(index);
    }

    public abstract boolean isParentChild();

    public boolean isMeasures() {
        return dimension.isMeasures();
    }

    public String getNameX() {
        return getName(OlapNameContext.DEFAULT_VALUES);
    }

    public String getUniqueNameX() {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return nameContext.getHierarchyName(this, name);
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        // Both branches build the name through createUniqueName.
        if (nameContext.hasNewUniqueName(this)) {
            return createUniqueName(nameContext);
        } else {
            return createUniqueName(nameContext);
        }
    }

    public void doAppendUniqueNameForMember(StringBuilder builder, OlapNameContext nameContext) {
        builder.append(getUniqueName(nameContext));
    }

    /**
     * A measures hierarchy takes the dimension's unique name as its own. Any other hierarchy
     * appends its escaped, bracketed name after the dimension's unique name and a dot, unless the
     * dimension excludes its own name. Example: dimension "[Time]" and hierarchy "Calendar" give
     * "[Time].[Calendar]".
     */
    private String createUniqueName(OlapNameContext nameContext) {
        if (isMeasures()) {
            return dimension.getUniqueName(nameContext);
        }
        StringBuilder builder = new StringBuilder();
        if (!dimension.excludeDimensionName()) {
            builder.append(dimension.getUniqueName(nameContext)).append(".");
        }
        builder.append("[").append(CdMdxUtils.escape(getName(nameContext))).append("]");
        return builder.toString();
    }

    /**
     * A non-blank localized caption for the locale wins. Otherwise the stored caption is mapped
     * through the name context.
     */
    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();
        String caption = localization.getHierarchyCaption(locale, this);
        if (CdStringUtils.isNullOrBlank(caption)) {
            caption = getInternalCaption(nameContext);
        }
        return caption;
    }

    /**
     * A non-blank localized description wins. Otherwise the raw description is returned, which may
     * be null.
     */
    @Override
    @Nullable
    public String getDescription(Locale locale) {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();
        String descriptionL = localization.getHierarchyDescription(locale, this);
        if (CdStringUtils.isNotNullAndNotBlank(descriptionL)) {
            return (descriptionL);
        }
        return (description);
    }

    protected String getInternalCaption(OlapNameContext nameContext) {
        return nameContext.getHierarchyName(this, caption);
    }

    public OlapRoleHierarchyPermissions getAllPermissions() {
        return (allPermissions);
    }

    /**
     * The estimate is the member total summed over all levels, including any all level.
     */
    @Nullable
    @Override
    public Long getSetFastEstimatedSize() {
        return (long) getMemberCount();
    }

    public boolean isExcelTimeLine() {
        return excelTimeLineSupport == OlapBuilderExcelTimeLineSupport.VISIBLE;
    }

    public boolean isExcelTimeLineVisible() {
        return true;
    }

    @Nullable
    public Locale getLocale() {
        return (locale);
    }

    @Override
    public boolean isAllMember() {
        return (false);
    }


    public boolean isBase() {
        return (isBase);
    }

    public OlapSchema getSchema() {
        return (dimension.getSchema());
    }

    public OlapDimension getDimension() {
        return (dimension);
    }

    public boolean isDefaultMember(@Nullable OlapMemberFilter tupleFilter, OlapMember member) {
        return OlapMember.equal(member, getNullableDefaultMember(tupleFilter));
    }

    @Nullable
    @Override
    public IResMember getDefaultMember(@Nullable OlapMemberFilter filter) {
        return getNullableDefaultMember(filter);
    }

    /**
     * Uses the same fallback chain as getNullableDefaultMember, but throws when that chain yields
     * nothing.
     */
    public final OlapMember getNonNullDefaultMember(@Nullable OlapMemberFilter tupleFilter) {
        OlapMember defaultMember = getNullableDefaultMember(tupleFilter);
        if (defaultMember != null) {
            return (defaultMember);
        }
        throw new CdProgrammingException("Missing default-member for hierarchy '" + this + "'");
    }

    /**
     * Tries three sources in order. First is the filter's redefined default or the defined
     * default, when the filter accepts it. Next is the all member, which is returned without
     * consulting the filter. Last is the first root member the filter accepts. Example: with no
     * defined default, no all level, roots A and B, and a filter that rejects A, the result is B.
     */
    @Nullable
    public final OlapMember getNullableDefaultMember(@Nullable OlapMemberFilter tupleFilter) {
        OlapMember localDefinedDefaultMember = getDefinedDefaultMember(tupleFilter);

        if (localDefinedDefaultMember == null) {
            OlapMember allMember = getAllMember();
            if (allMember != null) {
                return allMember;
            }
            OlapMember firstRoot = getFirstRootMember(tupleFilter);
            return firstRoot;
        }
        return (localDefinedDefaultMember);
    }

    /**
     * A redefined default from the filter takes precedence. If the filter rejects it, null is
     * returned rather than the defined default, so the caller falls back to the all member or the
     * first root.
     */
    @Nullable
    private OlapMember getDefinedDefaultMember(@Nullable OlapMemberFilter tupleFilter) {
        OlapMember redefinedDefaultMember = tupleFilter == null ? null : tupleFilter.getRedefinedDefaultMember(this);
        if (redefinedDefaultMember != null) {
            if (tupleFilter.isAccepting(redefinedDefaultMember)) {
                return (redefinedDefaultMember);
            }
            return null;
        }
        if ((definedDefaultMember != null) &&
                (tupleFilter != null) &&
                !tupleFilter.isAccepting(definedDefaultMember)) {
            return null;
        }
        return (definedDefaultMember);
    }

    public void setInitialDefaultMember() {
        if (definedDefaultMember == null) {
            // This hierarchy has no default member
            return;
        }
        this.definedDefaultMember = getNullableDefaultMember(null);
    }

    /**
     * The member's hierarchy is compared by identity. A member from another hierarchy is rejected
     * before the field changes.
     */
    public void setDefaultMember(OlapMember defaultMember) {
        if (defaultMember.getHierarchy() != this) {
            throw new CdProgrammingException("Inconsistent default member hierarchy '" + defaultMember + "'");
        }
        this.definedDefaultMember = defaultMember;
    }

    @Nullable
    public OlapMember getDefinedDefaultMember() {
        return definedDefaultMember;
    }

    /**
     * When an all level exists, the single root member is the all member. Any other root count,
     * including zero before roots are added, throws. Calls that reach this method must therefore
     * wait until the roots are built.
     */
    @Nullable
    public OlapMember getAllMember() {
        OlapLevel allLevel = getAllLevel();
        if (allLevel != null) {
            if (rootMembers.size() != 1) {
                throw new CdProgrammingException("Inconsistent HAS-ALL hierarchy (missing all-level)!");
            }
            return (rootMembers.get(0));
        }
        return null;
    }

    public OlapTupleSet<OlapMember> getMembers() {
        return (getMembers(null));
    }

    public OlapTupleSet<OlapMember> getMembers(@Nullable OlapMemberFilter tupleFilter) {
        return (getMembersX(tupleFilter != null ? tupleFilter.asOlapMemberIteratorFilter() : null));
    }

    /**
     * Walks every member recursively from the roots through the children. The optional filter
     * wraps that iterator, and the set is built over the result.
     */
    public OlapTupleSet<OlapMember> getMembersX(@Nullable IOlapIteratorFilter<OlapMember> memberFilter) {
        OlapIterator<OlapMember> members = OlapIteratorFactory.multiChildrenR(getRootMembers());
        if (memberFilter != null) {
            members = OlapIteratorFactory.filter(members, memberFilter);
        }
        return (OlapSetFactory.instance(members));
    }

    public abstract OlapLevel addLevel(OlapLevel level);

    public abstract List<OlapLevel> getLevels();

    /**
     * Returns a new list holding only the permitted levels, in hierarchy order.
     */
    public List<OlapLevel> getLevels(IOlapHierarchyPermission permissions) {
        List<OlapLevel> authorized = new ArrayList<>();
        List<OlapLevel> levels = getLevels();
        int size = levels.size();
        for (int ii = 0; ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (permissions.isLevelAuthorized(level)) {
                authorized.add(level);
            }
        }
        return (authorized);
    }

    @Nullable
    public abstract OlapLevel getAllLevel();

    /**
     * Most problems are added to the error manager, so the build can report several at once. A
     * broken level chain, however, throws from assertLevelChainConsistency. The default member is
     * checked with no filter, so it passes whenever a defined default, an all member or any root
     * exists.
     */
    public void validateConsistency(OlapBuilderErrorManager errorManager) {
        // level
        List<OlapLevel> levels = getLevels();
        if ((levels == null) || levels.isEmpty()) {
            errorManager.addError(OlapBuilderErrorCode.HIERARCHY_NO_LEVEL, getUniqueName(errorManager.getNameContext()));
        } else {
            // validate levels
            for (OlapLevel level : levels) {
                level.validateConsistency(errorManager);
            }
            // Assert level chain consistency
            assertLevelChainConsistency(errorManager);
        }
        if (isBase && getDimension().isIndexingByRange()) {
            validateIndexingByRange(errorManager);
        }
        if (getNullableDefaultMember(null) == null) {
            errorManager.addError(OlapBuilderErrorCode.HIERARCHY_NO_DEFAULT_MEMBER, getUniqueName(errorManager.getNameContext()));
        }
    }

    /**
     * Allows at most ten reported errors. With an all member, the walk starts from it with open
     * bounds. Otherwise the roots are checked as a sibling list with a null level, so they must
     * ascend.
     */
    private void validateIndexingByRange(OlapBuilderErrorManager errorManager) {
        // check member order
        int errorsToStop = 10;
        OlapMember allmember = getAllMember();
        if (allmember != null) {
            allmember.validateIndexingByRange(errorManager, errorsToStop, null, null);
        } else {
            validateIndexingByRange(errorManager, errorsToStop, getRootMembers(), null, null, null);
        }
    }

    /**
     * First checks the link ends: the first level has no previous level, the last has no next
     * level, and each middle level has both. Then it follows next links from the first level and
     * previous links from the last, and compares each reached level by identity with the list
     * entry at that position. This catches a chain that skips, repeats or reorders levels. The
     * caller runs it only on a non-empty level list.
     */
    protected void assertLevelChainConsistency(OlapBuilderErrorManager errorManager) {
        OlapNameContext nameContext = errorManager.getNameContext();
        List<OlapLevel> levels = getLevels();
        for (int idx = 0; idx < levels.size(); idx++) {
            OlapLevel level = levels.get(idx);

            OlapLevel prev = level.getPreviousLevel();
            OlapLevel next = level.getNextLevel();

            if (idx == 0) {
                if (prev != null) {
                    throw new CdProgrammingException("hierarchy '" + getUniqueName(nameContext) + "' inconsistency [missing previous level:" + level.getName(nameContext) + ".");
                }
            } else if (idx == (levels.size() - 1)) {
                if (next != null) {
                    throw new CdProgrammingException("hierarchy '" + getUniqueName(nameContext) + "' inconsistency [missing next level:" + level.getName(nameContext) + ".");
                }
            } else {
                if ((prev == null) || (next == null)) {
                    throw new CdProgrammingException("hierarchy '" + getUniqueName(nameContext) + "' inconsistency [missing previous/next level:" + level.getName(nameContext) + ".");
                }
            }
        }
        // Levels are correctly chained, start from the first one and follow nexts
        int xpos = 0;
        OlapLevel xlevel = levels.get(xpos);
        while ((xlevel = xlevel.getNextLevel()) != null) {
            xpos++;
            if (xlevel != levels.get(xpos)) {
                throw new CdProgrammingException("hierarchy '" + getUniqueName(nameContext) + "' inconsistent next level chain.");
            }
        }
        // Levels are correctly chained, start from the last one and follow previous
        int xpos1 = levels.size() - 1;
        OlapLevel xlevel1 = levels.get(xpos1);
        while ((xlevel1 = xlevel1.getPreviousLevel()) != null) {
            xpos1--;
            if (xlevel1 != levels.get(xpos1)) {
                throw new CdProgrammingException("hierarchy '" + getUniqueName(nameContext) + "' inconsistent previous level chain.");
            }
        }
    }

    // COMPUTE

    // Set
    @Override
    protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
        // As a set, the hierarchy is the set of its current-member tuple.
        return (toTuple(context).toSet(context));
    }

    @Override
    public boolean isToSetApplicable(IOlapPrepareContext context) {
        return (true);
    }

    // Tuple
    @Override
    public OlapTuple toTuple(IOlapPrepareContext context) {
        // A null current member, as when filtering removes the default, becomes the shared
        // filtered-out tuple rather than null.
        OlapMember member = toNullableMember(context);
        if (member == null) {
            return OlapFilteredOutTuple.INSTANCE;
        }
        return (member.toTuple(context));
    }

    @Override
    public boolean isToTupleApplicable(IOlapPrepareContext context) {
        return (true);
    }

    // Member

    @Nullable
    @Override
    /* Beware: @Nullable coz it might be null in case it delegates to hierarchy default member if it is empty 'coz of filtering */
    public OlapMember toNullableMember(IOlapPrepareContext context) {
        // A constrained context does not resolve a member. Its violation handler's result is cast
        // and returned instead.
        if (context.isConstrained()) {
            return (OlapMember) context.onConstrainedViolation();
        }
        // Current member
        return (context.getNullableCurrentMember(this));
    }

    @Override
    public boolean isToMemberApplicable(IOlapPrepareContext context) {
        return (true);
    }

    // Scalar
    @Override
    public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
        // The hierarchy's value is the value of its current-member tuple.
        return (toTuple(context.getPrepareContext()).toValue(context, evaluator));
    }

    @Override
    public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
        return (true);
    }

    @Override
    public boolean isScoping(OlapMember member) {
        return (member.getHierarchy().equals(this));
    }

    @Override
    public boolean isScoping(OlapHierarchy hierarchy) {
        return (hierarchy.equals(this));
    }

    @Override
    public OlapEntityType getEntityType() {
        return (OlapEntityType.HIERARCHY);
    }

    public boolean canIndexByRange() {
        return (getDimension().isIndexingByRange());
    }

    /**
     * A two-element array is read as a key interval only when the last level has a single-part
     * key. In every other case the whole value, array or not, is looked up as one key. No match
     * gives an empty array, never null.
     */
    public OlapMember[] lookupMemberByRange(@Nullable OlapLevel level, Object keyValue) {
        if (keyValue.getClass().isArray() && (Array.getLength(keyValue) == 2)) {
            OlapBuilderInputType[] levelKeyTypes = getLastLevel().getMemberKeyType();
            if ((levelKeyTypes != null) && (levelKeyTypes.length == 1)) {
                return doMultipleLookupByRange(level, keyValue);
            }
        }
        OlapMember olapMember = doSingleLookupByRange(keyValue, level);
        return olapMember == null ? new OlapMember[0] : new OlapMember[]{olapMember};
    }

    /**
     * Element 1 is the start and element 0 is the end. Example: the array {20, 10} looks up 10 as
     * from and 20 as to. A null element leaves that side open.
     */
    private OlapMember[] doMultipleLookupByRange(OlapLevel level, Object keyArrayValue) {
        Object start = Array.get(keyArrayValue, 1);
        Object end = Array.get(keyArrayValue, 0);
        OlapMember from = ((start == null) ? null : doSingleLookupByRange(start, level));
        OlapMember to = ((end == null) ? null : doSingleLookupByRange(end, level));
        return doMultipleLookupByRangeEx(level, from, to);
    }

    /**
     * When both bounds are equal, only that member is returned. Otherwise each pass adds the range
     * between the bounds at their level. When facts aggregate on ancestors, both bounds then move
     * to their parents, and the loop repeats until it reaches an all member, which is added once.
     * Example: days 3 and 5 of month M give the days in that range, then M, when the parents are
     * equal, and then the all member.
     */
    public OlapMember[] doMultipleLookupByRangeEx(OlapLevel level, @Nullable OlapMember from, @Nullable OlapMember to) {
        if ((from == null) && (to == null)) {
            throw new CdRuntimeException("Both members are null");
        }
        // Single member (same key)
        if (OlapMember.equal(from, to)) {
            return new OlapMember[]{from};
        }
        // Multiple members for a single hierarchy
        ArrayList<OlapMember> returnMembers = new ArrayList<>();
        while (true) {
            if (OlapMember.equal(from, to)) {
                returnMembers.add(from);
            } else {
                if ((from != null) && (to != null) && (from.getLevel() != to.getLevel())) {
                    // Both bounds must sit on the same level. Ranges that span two levels are
                    // refused.
                    throw new CdRuntimeException("Pyramidal hierarchies are not supported, both levels should be equal [" + from.getLevel().getName(OlapNameContext.DEFAULT_VALUES) + "] - [" + to.getLevel().getName(OlapNameContext.DEFAULT_VALUES) + "]");
                }
                OlapTupleSet<OlapMember> set = (OlapTupleSet) OlapLevel.range(null, from, to);
                OlapIterator<OlapMember> iter = set.getIterator(false);
                iter.reset();
                OlapMember member;
                while ((member = iter.next()) != null) {
                    returnMembers.add(member);
                }
            }
            // Without ancestor aggregation, only the first pass runs.
            if (aggrFactOnAncestor) {
                from = (from == null) ? null : from.getParent();
                to = (to == null) ? null : to.getParent();
                // Parents that are both null end the loop. An all parent on either side is added
                // once, and the loop ends.
                if ((from != null) || (to != null)) {
                    if ((from != null) && from.isAll()) {
                        returnMembers.add(from);
                    } else if ((to != null) && to.isAll()) {
                        returnMembers.add(to);
                    } else {
                        continue;
                    }
                }
            }
            break;
        }
        return returnMembers.toArray(new OlapMember[returnMembers.size()]);
    }

    /**
     * Converts the raw key into the comparable form used by the last level. With an all member,
     * the descent starts from it. Otherwise a binary range search over the roots picks the
     * starting root, using the first level's sort direction and whether an unknown member exists,
     * and the descent then goes down to the requested level.
     */
    @Nullable
    private OlapMember doSingleLookupByRange(Object keyValue, @Nullable OlapLevel level) {
        Object valueForCompare = getLastLevel().getDataHandler().getKeyValueForCompare(keyValue);
        OlapMember allMember = getAllMember();
        if (allMember != null) {
            return allMember.lookupMemberByRange(valueForCompare, level);
        } else {
            boolean isAsc = getFirstLevel().getOrderKind().isAsc();
            OlapMember lookupMember = rootMembers.binaryRangeLookupFromKey4Comp(valueForCompare, isAsc, hasCreatedUnknown());
            return (lookupMember == null) ? null : lookupMember.lookupMemberByRange(valueForCompare, level);
        }
    }

    /**
     * Reports whether the leaf level holds a created unknown member. doSingleLookupByRange passes
     * this to the root search.
     */
    public boolean hasCreatedUnknown() {
        return getLastLevel().getCreatedUnkownMember() != null;
    }

    /**
     * The first pass looks for a permitted level named by the first identifier part. A one-part
     * identifier returns that level. Otherwise the rest of the identifier is looked up inside it,
     * and only the first matching level is tried. The second pass looks up the whole identifier in
     * each permitted level, in order. Example: [Year].[2020] finds member 2020 inside level Year,
     * while a bare [2020] reaches the second pass. A miss returns the shared null entity rather
     * than null.
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapEntityIdentifier id) {
        IOlapDimensionPermission dimPermissions = permissions.getDimensionPermissions(getDimension());
        IOlapHierarchyPermission hierarchyPermissions = dimPermissions.getHierarchyPermission(this);
        List<OlapLevel> levels = getLevels(hierarchyPermissions);
        int levelsSize = levels.size();
        OlapEntityIdentifierPart levelId = id.getPart(0);
        for (int idx = 0; idx < levelsSize; idx++) {
            OlapLevel level = levels.get(idx);
            if (!levelId.isIdentifying(nameContext, level)) {
                continue;
            }
            // Level found
            if (id.getPartCount() == 1) {
                // Level is specified
                return (level);
            }
            // We must look for a member into the specified level
            OlapEntityIdentifier next = id.subIdentifier(1);
            OlapNonScalarEntity member = level.lookupEntityByMdxIdentifier(nameContext, permissions, next);
            if (!member.isMdxNull()) {
                // Member is found
                return (member);
            }
            // No member was found in the specified level, let's try other paths
            break;
        }
        // Looking for a member in all levels we have the permission to access to
        for (int idx = 0; idx < levelsSize; idx++) {
            OlapLevel level = levels.get(idx);
            OlapNonScalarEntity member = level.lookupEntityByMdxIdentifier(nameContext, permissions, id);
            if (!member.isMdxNull()) {
                // Member is found
                return (member);
            }
        }
        // Otherwise NULL
        return (OlapNullEntity.INSTANCE);
    }

    /**
     * Only a one-part identifier can name a level. Anything longer returns null at once.
     */
    @Nullable
    public OlapLevel lookupLevel(OlapNameContext nameContext, IOlapHierarchyPermission permissions, OlapEntityIdentifier id) {
        if (id.getPartCount() != 1) {
            return null;
        }
        OlapEntityIdentifierPart levelId = id.getPart(0);
        for (OlapLevel level : getLevels(permissions)) {
            if (levelId.isIdentifying(nameContext, level)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Matches by the level's depth, not by its position in the filtered list, so a hidden level
     * does not shift the indexes of the others.
     */
    @Nullable
    public OlapLevel lookupLevel(IOlapHierarchyPermission permissions, int index) {
        for (OlapLevel level : getLevels(permissions)) {
            if (level.getDepth() == index) {
                return level;
            }
        }
        return null;
    }


    /**
     * Indexes the levels list by position. A depth outside 0..size-1 gives null instead of an
     * exception.
     */
    @Nullable
    public OlapLevel getLevelAtDepth(int depth) {
        if ((depth >= 0) && (depth < levels.size())) {
            return (levels.get(depth));
        }
        return (null);
    }

    /**
     * Hierarchies compare by identity. Both methods are final, so subclasses keep equals and
     * hashCode consistent with each other.
     */
    @Override
    public final boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * Uses the raw escaped name, not the name-context name used by getUniqueName.
     */
    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
        String str = dimension.toMdxString(nameContext, truncate, maxSize);
        return (str + ".[" + CdMdxUtils.escape(name) + "]");
    }

    @Override
    public String toString() {
        // Includes the tuple dimensionality index, which tells apart hierarchies that share a
        // name.
        return (name + "(" + getTupleDimensionalityIndex() + ")");
    }

    @Nullable
    public OlapLevel getLevel(IOlapHierarchyPermission permissions, OlapLevelType levelType) {
        for (OlapLevel level : getLevels(permissions)) {
            if (level.getLevelType() == levelType) {
                return level;
            }
        }
        return null;
    }

    /**
     * Ignores permissions and returns the first level, in list order, whose depth matches.
     */
    @Nullable
    public OlapLevel getLevelForDistance(int lookupDepth) {
        List<OlapLevel> levels = getLevels();
        int size = levels.size();
        for (int ii = 0; ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (level.getDepth() == lookupDepth) {
                return (level);
            }
        }
        return null;
    }

    /**
     * The name comparison ignores case and only covers permitted levels.
     * unfilteredLookupLevelByName below does the same over all levels.
     */
    @Nullable
    public OlapLevel lookupLevelByName(OlapNameContext nameContext, IOlapHierarchyPermission permissions, String name) {
        List<OlapLevel> levels = getLevels(permissions);
        int size = levels.size();
        for (int ii = 0; ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (OlapCaseInsensitiveName.equals(level.getName(nameContext), name)) {
                return (level);
            }
        }
        return (null);
    }

    @Nullable
    public OlapLevel unfilteredLookupLevelByName(OlapNameContext nameContext, String name) {
        for (OlapLevel level : getLevels()) {
            if (OlapCaseInsensitiveName.equals(level.getName(nameContext), name)) {
                return (level);
            }
        }
        return (null);
    }

    @Override
    public String getFriendlyTypeName() {
        return (FRIENDLY_NAME);
    }

    /**
     * Both getFirstLevel and getLastLevel assume at least one level. They read the list from the
     * abstract getLevels().
     */
    public OlapLevel getFirstLevel() {
        return getLevels().get(0);
    }

    public OlapLevel getLastLevel() {
        List<OlapLevel> levelList = getLevels();
        return levelList.get(levelList.size() - 1);
    }

    public abstract OlapLevel getFactIndexingLevel();

    /**
     * Returns the live list, not a copy. Changes made through it change this hierarchy.
     */
    public OlapMemberChildren getRootMembers() {
        return (rootMembers);
    }

    @Override
    public IOlapEntityWithChildren getEntityWithChildrenParent() {
        return (null);
    }

    @Override
    public int getChildrenCount() {
        return (rootMembers.size());
    }

    @Override
    public OlapMember getChild(int position) {
        return (rootMembers.get(position));
    }

    /**
     * The position counts every root, including those the filter rejects. A member that is absent,
     * or present but rejected, throws rather than returning -1.
     */
    @Override
    public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember lookupMember) {
        int index = rootMembers.indexOf(lookupMember);
        if ((index < 0) || ((tupleFilter != null) && !tupleFilter.isAccepting(lookupMember))) {
            throw new CdProgrammingException("Missing child '" + lookupMember + "' in '" + this + "'");
        }
        return (index);
    }

    /**
     * The first add swaps the shared empty list for one built from the first level, so at least
     * one level must exist before any root is added.
     */
    public void addRootMember(OlapMember member) {
        if (rootMembers.isEmpty()) {
            rootMembers = OlapMemberChildrenListFactory.buildEmptyChildrenList(getFirstLevel());
        }
        rootMembers.add(member);
    }

    /**
     * Returns the first root member the filter accepts, or null. getLastRootMember below scans
     * from the other end.
     */
    @Nullable
    public OlapMember getFirstRootMember(@Nullable OlapMemberFilter tupleFilter) {
        for (int i = 0; i < rootMembers.size(); i++) {
            OlapMember rootMember = rootMembers.get(i);
            if ((tupleFilter == null) || tupleFilter.isAccepting(rootMember)) {
                return rootMember;
            }
        }
        return null;
    }

    @Nullable
    public OlapMember getLastRootMember(@Nullable OlapMemberFilter tupleFilter) {
        for (int i = rootMembers.size() - 1; i >= 0; i--) {
            OlapMember rootMember = rootMembers.get(i);
            if ((tupleFilter == null) || tupleFilter.isAccepting(rootMember)) {
                return rootMember;
            }
        }
        return null;
    }

    /**
     * Goes through the accepted roots in order and returns the first descendant at the given
     * level. A root with no such descendant moves the search on to the next root.
     */
    @Nullable
    public OlapMember getFirstMemberForLevel(@Nullable OlapMemberFilter tupleFilter, OlapLevel level) {
        for (int idx = 0; idx < rootMembers.size(); idx++) {
            OlapMember member = rootMembers.get(idx);
            if ((tupleFilter == null) || tupleFilter.isAccepting(member)) {
                OlapMember first = member.getFirstDescendant(tupleFilter, level);
                if (first != null) {
                    return (first);
                }
            }
        }
        return (null);
    }

    /**
     * The atomic counter issues 0, 1, 2 and so on, even across threads. getMaxUniqueMemberIndex
     * and getCurrentMemberIndex both return the last index issued, or -1 before any.
     */
    public int getNextUniqueMemberIndex() {
        return (currentMemberIndex.incrementAndGet());
    }

    public int getMaxUniqueMemberIndex() {
        return currentMemberIndex.get();
    }

    public int getCurrentMemberIndex() {
        return currentMemberIndex.get();
    }

    public int getTupleDimensionalityIndex() {
        return (tupleDimensionalityIndex.getValue());
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return (tupleDimensionalityIndex.getDimensionality());
    }

    public IOlapMemoryLevelMember getOrCreateDataHandler(OlapLevel level) {
        return (dataHandler.getOrCreateDataHandler(level));
    }

    /**
     * Reuse comes first. The deepest non-all level that defines a missing-attribute member name is
     * chosen, because reduce keeps the last match. If that level already has a member with the
     * given name, that member and each non-all ancestor become their level's unknown member and
     * get linked to the base member. If that level has no such member, the code goes on to create
     * a new chain.
     */
    @Nullable
    public OlapMember addUnknownMember(OlapBuilderContext context, @Nullable OlapMember baseMember, String unknownMemberName) {
        // if a level defines a missing attribute member name, reuse the existing unknown member of the deepest such level
        var options = getLevels()
                .stream()
                .filter(l -> !l.isAll()
                        && CdStringUtils.isNotNullAndNotBlank(l.getMissingAttributeMemberName()))
                .reduce((level1, level2) -> level2);
        if (options.isPresent()) {
            OlapMember unknownMember = options.get().lookupMemberByName(unknownMemberName);
            if (unknownMember != null) {
                unknownMember.forEachAndAncestor(member -> {
                    if (!member.isAllMember()) {
                        member.getLevel().setUnknownMember(member);
                        // add no base base link
                        context.addNoBaseBaseLink(member, baseMember);
                    }
                });
                return unknownMember;
            }
        }

        // otherwise create an unknown member in every non-all level, down to the leaf
        OlapMember parentMember = getAllMember();
        for (OlapLevel level : getLevels()) {
            if (!level.isAll()) {
                // Property values are allocated only when the level declares member properties.
                OlapMemberPropertiesValues properties = level
                        .getMemberProperties(null)
                        .isEmpty() ? null : new OlapMemberPropertiesValues();
                OlapMember unknownMember = OlapMemberFactory.createMember(context, isBase, level, parentMember, unknownMemberName, OlapNoValueMemberKey.INSTANCE, properties);
                level.addMember(unknownMember, true);
                parentMember = unknownMember;

                if (baseMember != null) {
                    // base hierarchy link only for the leaf
                    if (level.isLast()) {
                        unknownMember.addBaseHierarchyChild(context, baseMember);
                        context.addNoBaseBaseLink(unknownMember, baseMember);
                    }
                    // Each created member gets an attribute link to the base member. The
                    // base-hierarchy child link is added above only for the leaf level.
                    OlapBuilderDimensionBuilder.addAttributeMember(baseMember, unknownMember);
                }
            }
        }

        return parentMember;
    }

    /**
     * Finds the base member's ancestor on the base level that maps to the other member's
     * hierarchy. It returns null when the base level has no such mapping.
     */
    public static OlapMember getAttributeMember(OlapMember baseMember, OlapMember member) {
        OlapLevel baseLevel = baseMember.getLevel().getMatchingAttributeLevel(member.getHierarchy());
        if (baseLevel == null)
            return null;
        return baseMember.getAncestor(baseLevel);
    }

    /**
     * The data handler finishes first. Then onFinishLoad runs for the members of each level, in
     * level order.
     */
    public void onFinishBuild(boolean incrLoad, boolean incrLoadActive) {
        dataHandler.onFinishBuild(incrLoad, incrLoadActive);
        CdAction<OlapMember> action = OlapMember::onFinishLoad;
        List<OlapLevel> levels = getLevels();
        for (OlapLevel level : levels) {
            level.forEachMember(action);
        }
    }

    public boolean aggrFactsOnAncestors() {
        return aggrFactOnAncestor;
    }

    /**
     * Standard rollup needs ancestor aggregation and no prior call to setNotStandardRollupBroken.
     */
    public boolean isStandardRollup() {
        return aggrFactOnAncestor && factsOnlyInLeafs;
    }

    public void setNotStandardRollupBroken() {
        factsOnlyInLeafs = false;
    }

    /**
     * Base hierarchies do nothing here. Other hierarchies walk down from each root.
     */
    public void forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action) {
        if (!isBase) {
            for (OlapMember rootMember : rootMembers.iterable()) {
                rootMember.forEachNoBaseTerminalMember(baseMember, action);
            }
        }
    }

    public int getMemberCount() {
        int count = 0;
        List<OlapLevel> levels = getLevels();
        int size = levels.size();
        for (int ii = 0; ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            count += level.getMemberCount();
        }
        return (count);
    }

    public void setAcceptsCategoryMembers() {
        this.acceptCategoryMembers = true;
    }

    public boolean acceptCategoryMembers() {
        return acceptCategoryMembers;
    }

    public boolean isCategory() {
        return isCategory;
    }

    @Nullable
    public IOlapLevelNameFactory getLevelNameFactory() {
        return (levelNameFactory);
    }

    public void setLevelNameFactory(@Nullable IOlapLevelNameFactory levelNameFactory) {
        this.levelNameFactory = levelNameFactory;
    }

    public OlapHierarchyScope getScope() {
        return (scope);
    }

    // Easy check
    public boolean isSchemaBased() {
        return scope == OlapHierarchyScope.SCHEMA;
    }

    public boolean isSessionBased() {
        return scope == OlapHierarchyScope.SESSION;
    }

    public boolean isRequestBased() {
        return scope == OlapHierarchyScope.REQUEST;
    }

    /**
     * Always refuses, whatever member is passed.
     */
    public void deleteCategoryMember(OlapAbstractCategoryMember member) {
        // Refuse to delete the category members
        throw new RuntimeException("internal error : DROP CATEGORY MEMBER is not supported yet");
    }

    /**
     * Requires a hierarchy that accepts category members and a first level whose single member is
     * the only root. Any other shape throws. With only one level there is nothing to drop, and the
     * method returns false. Otherwise it cuts the level list back to that first level, unlinks its
     * next level, drops the other levels' data handlers, removes the root's children and the
     * schema's category bitmaps, and returns true.
     */
    public boolean deleteAllCategoryMembers() {
        if (!acceptCategoryMembers()) {
            throw new RuntimeException("internal error : deleteAllCategoryMembers() not supported for hierarchy [" + ONames.name4Log(this) + "]");
        }
        // Always keep the root member
        OlapLevel firstLevel = levels.get(0);
        if ((firstLevel.getMemberCount() == 1) && (rootMembers.size() == 1)) {
            if (levels.size() <= 1) {
                return false;
            }
            // Remove all levels except the first one
            levels.clear();
            levels.add(firstLevel);
            firstLevel.clearNextLevel();
            dataHandler.removeAllExcept(firstLevel);
            // Remove all children of the single member of the first level
            OlapMember firstMember = rootMembers.get(0);
            firstMember.removeChildren();
            // Remove the declaration of bitmaps in the schema
            OlapSchema schema = dimension.getSchema();
            schema.deleteCategoryHierarchyBitmaps(this);
            return true;
        }
        throw new RuntimeException("internal error : first level with more than one member");
    }

    /**
     * Builds one statistics entry per level, in level order, plus the size of the auto-exist data
     * for this hierarchy, which is reached through its first level. createIncrLoadStats below does
     * the same with the per-level incremental statistics.
     */
    public OlapHierarchyStats createStats() {
        List<OlapLevelStats> hierarchyStats = new ArrayList<>();
        for (OlapLevel level : levels) {
            hierarchyStats.add(level.createStats());
        }
        long autoExistSize = getSchema().getAutoExistContainer().sizeOf(levels.getFirst().getHierarchy());
        return new OlapHierarchyStats(name, getTupleDimensionalityIndex(), isBase, isHollow(), hierarchyStats, autoExistSize);
    }

    public OlapHierarchyStats createIncrLoadStats() {
        List<OlapLevelStats> hierarchyStats = new ArrayList<>();
        for (OlapLevel level : levels) {
            hierarchyStats.add(level.createIncrLoadStats());
        }
        long autoExistSize = getSchema().getAutoExistContainer().sizeOf(levels.getFirst().getHierarchy());
        return new OlapHierarchyStats(name, getTupleDimensionalityIndex(), isBase, isHollow(), hierarchyStats, autoExistSize);
    }

    public boolean isHollow() {
        return (false);
    }

    /**
     * Built on first call and cached. It is the real all member when one exists, or else a
     * synthetic member for this hierarchy. A later change to the roots does not update it.
     */
    public OlapMember getAllMember4Facts() {
        if (all4facts == null) {
            buildAllMember4Facts();
        }
        return (all4facts);
    }

    private void buildAllMember4Facts() {
        OlapMember member = getAllMember();
        if (member != null) {
            all4facts = member;
        } else {
            all4facts = new OlapAll4FactMember(this);
        }
    }

    /**
     * Runs over the levels field and skips all members.
     */
    public void forEachMember(CdAction<OlapMember> action) {
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).forEachMemberWithoutAll(action);
        }
    }

    /**
     * Does nothing for hierarchies that do not accept category members. Otherwise it resets the
     * category on every non-all member.
     */
    public void resetCategoryMembers() {
        if (!acceptCategoryMembers()) {
            return;
        }
        getLevels().forEach(level -> level.forEachMemberWithoutAll(OlapMember::resetCategory));
    }

    @Override
    public String toStringForDebugger() {
        return (getUniqueName(OlapNameContext.DEFAULT_VALUES));
    }

    /**
     * A string entity is first tried as an MDX name. When that does not give a member, its string
     * form is retried as a single-value key. A level or the null entity counts as not found, so
     * the method returns null.
     */
    @Nullable
    public OlapMember lookupMemberForDataSourceQuery(OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapScalarEntity entity) {
        OlapNonScalarEntity member;
        if (entity instanceof OlapStringEntity) {
            String name = entity.asString();
            OlapEntityIdentifier nameID = new OlapEntityIdentifier(name);
            member = lookupEntityByMdxIdentifier(nameContext, permissions, nameID);
            if (member instanceof OlapMember) {
                return (OlapMember) member;
            }
        }
        String key = entity.asString();
        OlapEntityIdentifier keyID = new OlapEntityIdentifier(new OlapEntityIdentifierSingleValueKeyPart(key));
        member = lookupEntityByMdxIdentifier(nameContext, permissions, keyID);
        if (member instanceof OlapMember) {
            return (OlapMember) member;
        }
        return null;
    }

    /**
     * A single entity goes through the single-value path, so it gets the name attempt first.
     * Several entities form one multi-value key from their string forms, in list order.
     */
    @Nullable
    public OlapMember lookupMemberForDataSourceQuery(OlapNameContext nameContext, IOlapDimensionsPermission permissions, List<OlapScalarEntity> entities) {
        if (entities.size() == 1) {
            OlapMember member = lookupMemberForDataSourceQuery(nameContext, permissions, entities.get(0));
            return member;
        }
        String[] keys = new String[entities.size()];
        for (int ii = 0; ii < entities.size(); ii++) {
            OlapScalarEntity entity = entities.get(ii);
            String key = entity.asString();
            keys[ii] = key;
        }
        OlapEntityIdentifier keyID = new OlapEntityIdentifier(new OlapEntityIdentifierMultiValueKeyPart(keys));
        OlapNonScalarEntity member = lookupEntityByMdxIdentifier(nameContext, permissions, keyID);
        if (member instanceof OlapMember) {
            return ((OlapMember) member);
        }
        return null;
    }

    public boolean mightBeFactHollow() {
        return (dimension.canDoHollow() && aggrFactsOnAncestors());
    }

    @Nullable
    public String getFolderName() {
        return (folderName);
    }

    @Nullable
    public Comparator<String> getLocalizedStringComparator() {
        return (getSchema().getLocalizedStringComparator());
    }

    public boolean isMembersAllMembers() {
        return dimension.isMembersAllMembers();
    }

    /**
     * Applies only to a base hierarchy and a hierarchy from the same dimension. Levels are checked
     * from the deepest to the first, and the first level whose data handler reports such a
     * relation returns true.
     */
    public boolean hasOneRelationWithBase(OlapHierarchy noBaseHierarchy) {
        if (!isBase() || getDimension() != noBaseHierarchy.getDimension())
            return false;
        for (int i = levels.size() - 1; i >= 0; i--) {
            if (levels.get(i).getDataHandler().hasOneRelationWithBase(noBaseHierarchy))
                return true;
        }
        return false;
    }

    public boolean isAttributeHierarchy() {
        return isAttributeHierarchy;
    }

    @Nullable
    public OlapHierarchy getAttributeOfHierarchy() {
        return attributeOfHierarchy;
    }

    /**
     * Sets the flag and the owning hierarchy together. The owner may be null.
     */
    public void setIsAttributeHierarchy(boolean isAttributeHierarchy, @Nullable OlapHierarchy hierarchy) {
        this.isAttributeHierarchy = isAttributeHierarchy;
        this.attributeOfHierarchy = hierarchy;
    }

    public void setCaption(String caption) {
        if (CdStringUtils.isNotNullAndNotBlank(caption)) {
            this.caption = caption;
        } else {
            this.caption = name;
        }
    }
}
