/*
 * Holds a hierarchy whose tree comes from data columns: a node id, a parent node id, a member key
 * and a member name, plus optional member properties. XML stores only the *Ref column references.
 * The matching column definitions are transient and are filled either by the full constructor or
 * by solveReference against a data view, so a JAXB-loaded instance returns null from getId,
 * getParentId, getMemberName and getMemberKey until solveReference has run. When no member key
 * column is given, the key falls back to the node id. The hierarchy has an All member when a
 * non-blank All member name is set or the first-level-all flag is on. getPropertiesForBuilder adds
 * a ranking property on top of the stored properties when an order-members column exists.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderParentChildHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapParentChildHierarchyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.validation.OlapBuilderParentChildHierarchyValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "parentChildHierarchy")
public class OlapBuilderParentChildHierarchy extends OlapBuilderCommonExHierarchy implements IOlapParentChildHierarchyDef {
    /**
     * Each of these handles refers to a field below only by its name as a string; this one refers
     * to addAllMemberName.
     */
    static public final CdProperty ADD_ALL_MEMBER = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "addAllMemberName");

    /**
     * Flag that boolean types property that determines if the first displaying nodes (or in other words the ones with a null parent) are added as an ALL
     * member
     */
    static public final CdProperty FIRST_LEVEL_ALL = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "firstLevelAll", false);

    /**
     * These handles refer to the four column-reference fields and to the properties list by their
     * field names.
     */
    static public final CdProperty MEMBER_KEY = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "cmemberKeyRef");

    static public final CdProperty MEMBER_NAME = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "cmemberNameRef");

    static public final CdProperty NODE_ID = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "nodeIdRef");

    static public final CdProperty PARENT_NODE_ID = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "parentNodeIdRef");

    static public final CdProperty MEMBER_PROPS = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "properties");

    /**
     * Column references as stored in XML; they are turned into column definitions by
     * solveReference.
     */
    @XmlElement(required = true) private OlapBuilderDataColumnRef cmemberNameRef;
    @XmlElement(required = true) private OlapBuilderDataColumnRef cmemberKeyRef;
    @XmlElement(required = true) private OlapBuilderDataColumnRef nodeIdRef;
    @XmlElement(required = true) private OlapBuilderDataColumnRef parentNodeIdRef;
    /**
     * Boxed so that an absent element stays null, which isFirstLevelAll treats as false.
     */
    @XmlElement private Boolean firstLevelAll;
    /**
     * A name that is neither null nor blank makes hasAll return true on its own.
     */
    @XmlElement private String addAllMemberName;
    /**
     * Properties are unmarshalled as OlapBuilderProperty elements. The field stays null when there
     * are none and is created lazily by addProperty.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapBuilderProperty.class)
    }) private List<IOlapBuilderPropertyDef> properties;

    /**
     * Resolved column definitions, not serialised. They are set by the full constructor or by
     * solveReference.
     */
    @XmlTransient private IOlapBuilderDataColumnDef cmemberName;
    @XmlTransient private IOlapBuilderDataColumnDef cmemberKey;
    @XmlTransient private IOlapBuilderDataColumnDef nodeId;
    @XmlTransient private IOlapBuilderDataColumnDef parentNodeId;

    /**
     * Used by JAXB; every field starts null and firstLevelAll reads as false.
     */
    @SuppressWarnings("unused") public OlapBuilderParentChildHierarchy() {}

    /**
     * Stores both the column definitions and references derived from them, so the instance can be
     * used without calling solveReference.
     */
    @SuppressWarnings("SameParameterValue") public OlapBuilderParentChildHierarchy(String name, boolean isDefault, IOlapBuilderDataColumnDef cId, IOlapBuilderDataColumnDef cParentId, IOlapBuilderDataColumnDef cmemberKey, IOlapBuilderDataColumnDef cmemberName, IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefault, levels);
        nodeId = cId;
        parentNodeId = cParentId;
        this.cmemberKey = cmemberKey;
        this.cmemberName = cmemberName;
        nodeIdRef = OlapBuilderDataColumnRef.asRef(cId);
        parentNodeIdRef = OlapBuilderDataColumnRef.asRef(cParentId);
        cmemberKeyRef = OlapBuilderDataColumnRef.asRef(cmemberKey);
        cmemberNameRef = OlapBuilderDataColumnRef.asRef(cmemberName);
    }

    /**
     * These setters replace only the reference; the resolved column keeps its old value until
     * solveReference runs again.
     */
    @SuppressWarnings("unused") public void setMemberNameColumn(OlapBuilderDataColumnRef col) {
        cmemberNameRef = col;
    }

    @SuppressWarnings("unused") public void setNodeIdColumn(OlapBuilderDataColumnRef col) {
        nodeIdRef = col;
    }

    @SuppressWarnings("unused") public void setParentNodeIdColumn(OlapBuilderDataColumnRef col) {
        parentNodeIdRef = col;
    }

    @Override public boolean isParentChild() {
        return true;
    }

    @Override public IOlapBuilderDataColumnDef getId() {
        return nodeId;
    }

    @Override public IOlapBuilderDataColumnDef getParentId() {
        return parentNodeId;
    }

    @Override public IOlapBuilderDataColumnDef getMemberName() {
        return cmemberName;
    }

    /**
     * Falls back to the node id reference when no member key reference is set, so the node id then
     * serves as the member key.
     */
    @Override public OlapBuilderDataColumnRef getMemberKeyColumnRef() {
        return ((cmemberKeyRef == null) ? nodeIdRef : cmemberKeyRef);
    }

    /**
     * Same fallback as getMemberKeyColumnRef, but applied to the resolved columns.
     */
    @Override public IOlapBuilderDataColumnDef getMemberKey() {
        return ((cmemberKey == null) ? getId() : cmemberKey);
    }

    /**
     * True for a name such as "All" regardless of the flag. False when the name is null or blank
     * and firstLevelAll is null or false.
     */
    @Override public boolean hasAll() {
        return CdStringUtils.isNotNullAndNotBlank(addAllMemberName) || isFirstLevelAll();
    }

    @Override public boolean isFirstLevelAll() {
        return ((firstLevelAll == null) ? false : firstLevelAll);
    }

    @SuppressWarnings("unused") public void setFirstLevelIsAll() {
        firstLevelAll = true;
    }

    @Override public String addAllMemberName() {
        return addAllMemberName;
    }

    public void setAddAllMemberName(final String addAllMemberName) {
        this.addAllMemberName = addAllMemberName;
    }

    /**
     * The parent call runs first. The All member name is then copied only when first-level-all is
     * off, so an existing first-level-all setting takes precedence.
     */
    @Override public void setAllMemberNameForDynHier(String allMemberName) {
        super.setAllMemberNameForDynHier(allMemberName);
        if (!isFirstLevelAll()) {
            addAllMemberName = allMemberName;
        }
    }

    /**
     * Returns a new validator on every call.
     */
    @Override public OlapBuilderParentChildHierarchyValidator getValidator() {
        return new OlapBuilderParentChildHierarchyValidator();
    }

    @Override public IOlapBuilderDimensionListener createBuilder(final OlapBuilderContext context, OlapDimension dimension) {
        return new OlapBuilderParentChildHierarchyBuilder(context, dimension, this);
    }

    /**
     * Reads the raw cmemberKeyRef field rather than getMemberKeyColumnRef. With no key reference
     * the list is therefore empty and does not hold the node id.
     */
    @Override public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        List<OlapBuilderDataColumnRef> columns = new ArrayList<>();
        CdCollections.addIfNotNull(columns, cmemberKeyRef);
        return columns;
    }

    /**
     * Resolves the inherited references first, then each of the four column references against the
     * same data view, then every member property.
     */
    @Override public void solveReference(final OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        super.solveReference(referenceSolver, dataView);
        nodeId = referenceSolver.getColumn(dataView, nodeIdRef);
        parentNodeId = referenceSolver.getColumn(dataView, parentNodeIdRef);
        cmemberKey = referenceSolver.getColumn(dataView, cmemberKeyRef);
        cmemberName = referenceSolver.getColumn(dataView, cmemberNameRef);
        if (properties != null) {
            for (IOlapBuilderPropertyDef property : properties) {
                referenceSolver.solveReference(property, dataView);
            }
        }
    }

    /**
     * Always false: the levels of this hierarchy are never reordered.
     */
    @Override public boolean orderLevels(final List<String> orderedNames) {
        return false;
    }

    /**
     * Never returns null; a list that was never created shows as an immutable empty list.
     */
    @Override public List<IOlapBuilderPropertyDef> getProperties() {
        return ((properties == null) ? Collections.emptyList() : properties);
    }

    @Override public boolean orderProperties(List<String> orderedNames) {
        return OlapBuilderNamedDefinitionHelper.order(properties, orderedNames);
    }

    /**
     * Creates the list on the first add.
     */
    @SuppressWarnings("unused") public void addProperty(IOlapBuilderPropertyDef prop) {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(prop);
    }

    /**
     * Returns false when no property list has ever been created.
     */
    @SuppressWarnings("unused") public boolean removeProperty(IOlapBuilderPropertyDef property) {
        return (properties != null && properties.remove(property));
    }

    /**
     * Copies the list before adding, so the stored properties are never changed. The result is
     * always unmodifiable. For example, two stored properties plus an order-members column give
     * three entries, the last named IcMemberRanking and bound to that column.
     */
    @Override public final List<IOlapBuilderPropertyDef> getPropertiesForBuilder(String levelName) {
        List<IOlapBuilderPropertyDef> properties = getProperties();
        properties = ((properties == null) ? Collections.emptyList() : properties);
        IOlapBuilderDataColumnDef orderMembersColumn = getOrderMembersColumn();
        if (orderMembersColumn != null) {
            properties = new ArrayList<>(properties);//because we will modify it.
            properties.add(new OlapBuilderProperty("IcMemberRanking", orderMembersColumn));
        }
        return Collections.unmodifiableList(properties);
    }
}
