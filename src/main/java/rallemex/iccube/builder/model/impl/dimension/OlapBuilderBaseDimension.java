/*
 * Provides the shared base for dimensions that own hierarchies, mapped by JAXB from fields to XML
 * attributes in alphabetical order. Static factories build the concrete advanced, time-wizard and
 * statistical dimensions. Hierarchy storage is left to subclasses through getHierarchies,
 * addHierarchy and removeHierarchy. From that list the base finds the default hierarchy, and the
 * builder, the fact-indexing columns and the attribute list are all taken from it. The no-argument
 * constructor assigns a fresh random id and calls the overridable resetHierarchyUUIDs hook, while
 * the name/id constructor keeps the id it is given.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.iccube.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseParentChildHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.validation.OlapBuilderDimensionValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.MembersBehavior;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * This class contains shared elements between all dimensions on which you can create hierarchies.
 *
 * Hierarchies are to be defined in all subclasses, as they may vary between dimensions.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class OlapBuilderBaseDimension<T extends IOlapBuilderHierarchyDef> implements IOlapBuilderDimensionDef<T> {
    /**
     * Property descriptors whose string names match the fields declared below; UUID refers to the
     * "id" field.
     */
    public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "id");
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "description");
    public static final CdProperty ALWAYS_VISIBLE_REPORTING = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "alwaysVisibleReporting");
    public static final CdProperty MEMBERS_UPPER_LOWER_CASE_STRATEGY = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "membersUpperLowerCaseStrategy");

    /**
     * This single value is returned by both getUUID and getId.
     */
    @XmlAttribute(required = true)
    private String id;

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute(required = false)
    @Nullable
    private String description;

    /**
     * Kept as a nullable Boolean so an absent XML attribute stays null; getAlwaysVisibleReporting
     * reads null as false.
     */
    @XmlAttribute(required = false)
    @Nullable
    private Boolean alwaysVisibleReporting;

    @XmlAttribute(required = false)
    @Nullable
    private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;

    /**
     * Calls resetId, which runs the overridable resetHierarchyUUIDs before any subclass field
     * initializers have executed.
     */
    protected OlapBuilderBaseDimension() {
        resetId();
    }

    /**
     * Keeps the caller's id as is; unlike the no-argument constructor, it neither generates an id
     * nor resets hierarchy UUIDs.
     */
    protected OlapBuilderBaseDimension(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Wraps the varargs array in a list and delegates to the list-based factory.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createMultiLevelDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, IOlapBuilderHierarchyDef... hierarchies) {
        return createMultiLevelDimension(tabularData, name, id, Arrays.asList(hierarchies));
    }

    /**
     * Both time flags are false, so this builds a plain, non-time advanced dimension.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createMultiLevelDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, List<IOlapBuilderHierarchyDef> hierarchies) {
        return new OlapBuilderAdvancedDimension<>(tabularData, name, id, false, false, hierarchies);
    }

    /**
     * Builds the same non-time advanced dimension, typed for parent-child hierarchies.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderBaseParentChildHierarchyDef> createParentChildDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, IOlapBuilderBaseParentChildHierarchyDef... hierarchies) {
        return new OlapBuilderAdvancedDimension<>(tabularData, name, id, false, false, Arrays.asList(hierarchies));
    }

    public static OlapBuilderTimeWizardDimension createTimeWizardDimension(String name, String id, boolean isDefaultTimeDimension, OlapBuilderTimeWizardHierarchy... timeWizHierarchies) {
        return new OlapBuilderTimeWizardDimension(name, id, isDefaultTimeDimension, Arrays.asList(timeWizHierarchies));
    }

    /**
     * The flags true, true mark the dimension as a time dimension and as the default time
     * dimension.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createMultiLevelTimeDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, List<IOlapBuilderHierarchyDef> hierarchies) {
        return  new OlapBuilderAdvancedDimension<>(tabularData, name, id, true, true, hierarchies);
    }

    /**
     * The flags true, false mark a time dimension that is not the default one.
     */
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createMultiLevelNonDefaultTimeDimension(IOlapBuilderTabularDataDef tabularData, String name, String id, List<IOlapBuilderHierarchyDef> hierarchies) {
        return  new OlapBuilderAdvancedDimension<>(tabularData, name, id, true, false, hierarchies);
    }

    /**
     * Builds a statistical dimension from hierarchy names and a default member name, with no
     * tabular data; raw types are used.
     */
    public static IOlapBuilderDimensionDef createNoFactDimension(String name, String defaultMemberName, String... hierarchyNames) {
        OlapBuilderBaseDimension dimension = new OlapBuilderStatisticalDimension(name, defaultMemberName, hierarchyNames);
        return dimension;
    }

    @Override
    public String getUUID() {
        return id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Replaces the id with a random UUID, then lets subclasses renew their hierarchies' UUIDs, and
     * returns the new id.
     */
    @Override
    public String resetId() {
        id = java.util.UUID.randomUUID().toString();

        resetHierarchyUUIDs();

        return id;
    }

    /**
     * A no-op in the base class.
     */
    protected void resetHierarchyUUIDs() {
        // To be implemented on subclasses if needed.
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<T>> getValidator() {
        return new OlapBuilderDimensionValidator<>();
    }

    @Override
    public BaseDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension) {
        // Calls getValidatedDefaultHierarchy, so creating a builder throws when no hierarchy is
        // flagged as default.
        return new OlapBuilderDimensionBuilder<>(context, olapDimension, getHierarchies(), getValidatedDefaultHierarchy());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    @Nullable
    public IOlapBuilderDataTableDef getInternalCreatedDataTable() {
        return null;
    }

    @Override
    public boolean withCreateHierarchy() {
        return true;
    }

    @Override
    public IOlapBuilderHierarchyDef createEmptyHierarchy() {
        // The base class always throws, so subclasses that support empty hierarchies must override
        // this.
        throw new RuntimeException("internal error: inconsistent usage of createEmptyHierarchy()");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addHierarchyForUX(IOlapBuilderHierarchyDef hierarchy) {
        // this is called from Ux
        List<T> hierarchies = getHierarchies();
        // The first hierarchy added to a null or empty list is made the default. For example,
        // adding A then B to an empty dimension leaves A as the default and B as not.
        if (hierarchies == null || hierarchies.size() == 0) {
            hierarchy.setAsDefault();
        }
        // The unchecked cast to T is not checked here; the call also throws unless a subclass
        // overrides addHierarchy.
        addHierarchy((T) hierarchy);
    }

    /**
     * Throws CdDoNotCallMeProgrammingException unless a subclass overrides it; removeHierarchy
     * below behaves the same way.
     */
    public void addHierarchy(T hierarchy) {
        // To be implemented on subclasses if needed.
        throw new CdDoNotCallMeProgrammingException();
    }

    public boolean removeHierarchy(T hierarchy) {
        // To be implemented on subclasses if needed.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    @Nullable
    public T getDefaultHierarchy() {
        // Returns the first hierarchy flagged as default in list order, even if several are
        // flagged. Returns null when the list is null or none is flagged.
        List<T> hierarchies = getHierarchies();
        if (hierarchies != null) {
            int size = hierarchies.size();
            for (int ii = 0; ii < size; ii++) {
                T hierarchy = hierarchies.get(ii);
                if (hierarchy.isDefault()) {
                    return hierarchy;
                }
            }
        }
        return null;
    }

    @Override
    public T getValidatedDefaultHierarchy() {
        T hierarchy =  getDefaultHierarchy();
        // Turns a missing default into a DIMENSION_WITH_NO_DEFAULT_HIERARCHY error that carries
        // the dimension name.
        if (hierarchy == null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DIMENSION_WITH_NO_DEFAULT_HIERARCHY, getName());
        }
        return hierarchy;
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
        // To be implemented on subclasses if needed.
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // Returns an empty list either when the dimension is not fact-indexing or when it has no
        // default hierarchy; only the default hierarchy's columns are ever returned.
        if (!isFactIndexing()) {
            return Collections.emptyList();
        }

        T hierarchy = getDefaultHierarchy();
        if (hierarchy == null) {
            return Collections.emptyList();
        }

        return hierarchy.getAllFactIndexingColumns();
    }

    @Override
    public boolean getAlwaysVisibleReporting() {
        // A null value counts as false.
        return alwaysVisibleReporting != null && alwaysVisibleReporting;
    }

    @Override
    @Nullable
    public MembersUpperLowerStrategyType getMembersUpperLowerCaseStrategy() {
        return membersUpperLowerCaseStrategy;
    }

    @Override
    @Nullable
    public MembersBehavior getMembersBehavior() {
        // The base class returns null.
        return null;
    }

    @Override
    public List<IOlapBuilderAttributeDef> getAttributes() {
        // Collects the attributes of every level of the default hierarchy, in level order, into a
        // new list on each call. Returns an empty list when there is no default hierarchy or its
        // levels are null.
        T defaultHierarchy = getDefaultHierarchy();
        if (defaultHierarchy != null) {
            List<IOlapBuilderHierarchyLevelDef> levels = defaultHierarchy.getLevels();
            if (levels != null) {
                List<IOlapBuilderAttributeDef> attributeDefs = new ArrayList<>();
                levels.forEach(level -> attributeDefs.addAll(level.getAttributes()));
                return attributeDefs;
            }
        }

        return Collections.emptyList();
    }
}
