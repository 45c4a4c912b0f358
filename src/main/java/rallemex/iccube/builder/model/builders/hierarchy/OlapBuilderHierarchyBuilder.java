/*
 * Builds one multi-level OLAP hierarchy of a dimension from its definition, then acts as the
 * dimension listener that adds members to it. init must run first: during the incremental-load
 * schema phase it reuses a hierarchy already on the dimension; otherwise it creates and registers
 * the hierarchy, adds one level per definition level with that level's declared member properties,
 * and creates the All member when there is an All level. After init, the missing-member methods
 * create or reuse placeholder members on those levels, and row data is turned into per-level
 * property values. Subclasses override the protected hooks to change how the hierarchy and its
 * levels are made and registered.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.entityfactory.OlapMultiLevelHierarchyFactory;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapNoValueMemberKey;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.goodies.incrload.IncrLoadPhase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class OlapBuilderHierarchyBuilder<T extends IOlapBuilderHierarchyDef> implements IOlapBuilderDimensionListener {
    protected final OlapBuilderContext context;
    protected final OlapDimension olapDimension;
    protected final T hierarchyDef;
    protected final OlapNameContext nameContext;
    // Null until init sets it; onProcessingDataCompleted checks for null, while the missing-member
    // methods assume init has already run.
    protected OlapMultiLevelHierarchy olapHierarchy;

    public OlapBuilderHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, T hierarchyDef) {
        this.context = context;
        this.nameContext = context.getNameContext();
        this.olapDimension = olapDimension;
        this.hierarchyDef = hierarchyDef;
    }

    @Override
    public String getHierarchyName() {
        return hierarchyDef.getName();
    }

    @Override
    public boolean isAttributeHierarchy() {
        return hierarchyDef.isAttributeHierarchy();
    }

    @Override
    public OlapMember addMissingAttributeMember() {
        // Only an attribute hierarchy with exactly two levels is accepted, so the member is placed
        // on the last level directly under the All member.
        if (!isAttributeHierarchy()) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        if (olapHierarchy.getLevels().size() != 2) {
            throw new CdShouldNotBeHereProgrammingException();
        }

        OlapLevel lastLevel = olapHierarchy.getLastLevel();
        String missingAttributeName = lastLevel.getMissingAttributeMemberName();
        return addMember(lastLevel, olapHierarchy.getAllMember(), missingAttributeName, false);
    }

    @Override
    public OlapMember addMissingNoBaseHierarchyMember() {
        // Walks the levels top-down, skipping the All level, and chains placeholder members so
        // each is a child of the previous one; it stops at the first level without a non-blank
        // missing name.
        boolean hasMissingAttributeName = false;
        OlapMember member = olapHierarchy.getAllMember();

        for (int i = 0; i < olapHierarchy.getLevels().size(); i++) {
            OlapLevel level = olapHierarchy.getLevels().get(i);
            if (!level.isAll()) {
                String missingAttributeName = level.getMissingAttributeMemberName();
                if (!CdStringUtils.isNotNullAndNotBlank(missingAttributeName)) {
                    break;
                }

                member = addMember(level, member, missingAttributeName, false);
                hasMissingAttributeName = true;
            }
        }
        // Returns the deepest member created or reused, or null if the first non-All level has no
        // missing name. Example: levels All, Country, City with a name only on Country give a
        // Country member under All, then stop at City.
        return hasMissingAttributeName ? member : null;
    }

    @Nullable
    private OlapMember addMember(OlapLevel level, @Nullable OlapMember parentMember, String memberName, boolean isUnknown) {
        OlapMember member = null;
        if (CdStringUtils.isNotNullAndNotBlank(memberName)) {
            OlapMember olapMember = level.lookupMemberByName(memberName);
            if (olapMember != null) {
                return olapMember;
            }

            member = OlapMemberFactory.createMember(context, false, level, parentMember, memberName, OlapNoValueMemberKey.INSTANCE,
                    new OlapMemberPropertiesValues());
            level.addMember(member, isUnknown);
        }
        return member;
    }

    @Override
    public void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember baseMember) {
        context.addNoBaseBaseLink(noBaseMember, baseMember);
    }

    @Override
    public void onProcessingDataCompleted(OlapBuilderContext context) {
        // Nothing to notify when init never built a hierarchy.
        if (olapHierarchy == null) {
            return;
        }
        olapHierarchy.getLevels().forEach(level -> level.getDataHandler().onProcessingDataCompleted(context));
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        // if the schema is already built from an incremental load phase
        // we must continue from the hierarchy present on the olapCube
        if (context.incrLoadPhase() == IncrLoadPhase.BUILDING_SCHEMA) {
            // A null lookup falls through to a full build, so a hierarchy absent from the earlier
            // phase is still created.
            this.olapHierarchy = (OlapMultiLevelHierarchy) olapDimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
            if (olapHierarchy != null) {
                return;
            }
        }

        boolean hasAllLevel = getHasAllLevel(hierarchyDef);
        String allLevelName = getAllLevelName(hierarchyDef);
        String allName = getAllMemberName(hierarchyDef);
        olapHierarchy = createHierarchy(hasAllLevel, allLevelName);
        olapHierarchy.setCaption(hierarchyDef.getCaption());
        registerHierarchy(olapHierarchy);
        OlapLevel allLevel = olapHierarchy.getAllLevel();
        // Level positions are shifted by one when an All level exists. Example: with All,
        // definition level 0 gets position 1; without All, it gets position 0.
        int allPos = allLevel == null ? 0 : 1;

        List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
        for (int i = 0; i < levels.size(); i++) {
            IOlapBuilderHierarchyLevelDef levelDef = levels.get(i);
            // When isLevelStructureFixed returns true, only the last definition level is flagged.
            OlapLevel level = new OlapLevel(olapHierarchy, i + allPos, levelDef,
                    isLevelStructureFixed() && i == levels.size() - 1);
            registerLevel(olapHierarchy, level);
        }

        if (allLevel != null) {
            OlapMember member = OlapMemberFactory.createOlapAllMember(context, allLevel, allName);
            context.addMember(allLevel, member);
        }
    }

    // Hook that subclasses can override; the default false leaves every level unflagged.
    protected boolean isLevelStructureFixed() {
        return false;
    }

    protected OlapMultiLevelHierarchy createHierarchy(boolean hasAllLevel, String allLevelName) {
        return OlapMultiLevelHierarchyFactory.getInstance().create(olapDimension, hierarchyDef, hasAllLevel, allLevelName);
    }

    @Nullable
    protected String getAllMemberName(T hierarchyDef) {
        return hierarchyDef.getAllMemberName();
    }

    @Nullable
    protected String getAllLevelName(T hierarchyDef) {
        return hierarchyDef.getAllLevelName();
    }

    protected boolean getHasAllLevel(T hierarchyDef) {
        return hierarchyDef.hasAll();
    }

    protected void registerHierarchy(OlapMultiLevelHierarchy hierarchy) {
        olapDimension.addHierarchy(hierarchy);
    }

    protected void registerMember(OlapLevel level, OlapMember member) {
        context.addMember(level, member);
    }

    protected void registerLevel(OlapMultiLevelHierarchy hierarchy, OlapLevel level) {
        addPropertiesDefToLevel(hierarchyDef, level);
        hierarchy.addLevel(level);
    }

    /**
     * register the properties so that we will have them in the member properties
     */
    private void addPropertiesDefToLevel(IOlapBuilderHierarchyDef hierarchyDef, OlapLevel level) {
        // Properties are fetched by the level's name, so the definition must key them by that same
        // name; each one is added to the level as a user-defined member property.
        String levelName = level.getName(nameContext);
        List<IOlapBuilderPropertyDef> properties = hierarchyDef.getPropertiesForBuilder(levelName);
        for (IOlapBuilderPropertyDef propertyDef : properties) {
            OlapBuilderInputType type = propertyDef.getPropertyType();
            boolean autoExportedToReportingMF = propertyDef.isAutoExportedToReportingMF();
            OlapUserDefinedMemberProperty levelProperty = new OlapUserDefinedMemberProperty(level, propertyDef.getName(), type,
                    autoExportedToReportingMF, propertyDef.isAttribute());
            level.addMemberProperty(nameContext, levelProperty);
        }
    }

    /**
     * create the per-row properties for a member
     */
    @Nullable
    protected OlapMemberPropertiesValues addPropertiesValues(IOlapBuilderHierarchyDef hierarchyDef, OlapLevel level,
            IOlapBuilderTableRow data) {
        // Returns null when the level declares no properties, which lets callers skip property
        // handling entirely.
        List<IOlapBuilderPropertyDef> properties = hierarchyDef.getPropertiesForBuilder(level.getName(nameContext));
        if (properties.isEmpty()) {
            return null;
        }

        OlapMemberPropertiesValues memberProperties = new OlapMemberPropertiesValues();
        for (IOlapBuilderPropertyDef propertyDef : properties) {
            // Each non-attribute property must already be registered on the level by
            // addPropertiesDefToLevel; otherwise LEVEL_PROPERTY_NOT_FOUND is thrown.
            if (!propertyDef.isAttribute()) { // Attributes do not have static values
                String propertyName = propertyDef.getName();
                OlapUserDefinedMemberProperty property = level.lookupPropertyByName(propertyName);
                if (property == null)
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.LEVEL_PROPERTY_NOT_FOUND, propertyName,
                            level.getName(nameContext));

                // The value is the row's native Java value from the property's own column.
                Object javaValue = data.getJavaNativeDataValue(propertyDef.getPropertyColumn());
                memberProperties.put(property, javaValue);
            }
        }
        return memberProperties;
    }

    @Nullable
    protected static String toMemberName(@Nullable Comparable object) {
        // A null value stays null; otherwise the member name is the value's string form.
        return object == null ? null : object.toString();
    }

    protected IOlapHierarchyPermission getFullControlPermissions(OlapHierarchy hierarchy) {
        // Walks the schema's full-control permissions down from dimensions to this hierarchy's
        // dimension and then to the hierarchy itself.
        OlapRoleSchemaPermissions permissions = context.getSchema().getFullControlPermissions();
        IOlapDimensionsPermission dimsPermissions = permissions.getDimensionsPermissions(null);
        IOlapDimensionPermission dimPermissions = dimsPermissions.getDimensionPermissions(hierarchy.getDimension());
        IOlapHierarchyPermission hierarchyPermissions = dimPermissions.getHierarchyPermission(hierarchy);
        return hierarchyPermissions;
    }

    // True when at least one column is ARRAY-decorated; an empty list gives false.
    protected static boolean hasArray(List<IOlapBuilderDataColumnDef> columnDefs) {
        for (IOlapBuilderDataColumnDef column : columnDefs) {
            if (column.getDecorationType() == OlapBuilderColumnDecorationType.ARRAY) {
                return true;
            }
        }
        return false;
    }

    protected static boolean hasArray(@Nullable IOlapBuilderDataColumnDef column) {
        return column != null && column.getDecorationType() == OlapBuilderColumnDecorationType.ARRAY;
    }
    
    protected void assertMemberProperties(IOlapBuilderTableRow data, OlapMember member) {
        // Runs only when the consistency check is enabled; it recomputes the row's property values
        // and has them checked against the member, skipping levels without properties.
        if(!context.hasMemberPropertyConsistencyCheck()) {
            return;
        }
        OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, member.getLevel(), data);
        if (propertiesValues != null) {
            propertiesValues.assertMemberProperties(member);
        }
    }
}
