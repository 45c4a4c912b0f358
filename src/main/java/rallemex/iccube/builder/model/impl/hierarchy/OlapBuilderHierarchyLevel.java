/*
 * Models one level of an OLAP hierarchy for the builder, read from and written to XML by JAXB.
 * Each column is held twice: as a persisted reference (keyColsRef, nameColRef,
 * orderMembersColumnRef) and as a transient resolved definition (keyCols, nameCol,
 * orderMembersColumn). solveReference fills the resolved side from a data view, so after
 * unmarshalling it must run before the resolved getters return columns. When no key column is set,
 * the name column serves as the key. Ordering, uniqueness flags and member properties and
 * attributes are stored for the validator and callers, and getTooltipForLevel summarizes the level
 * from the references alone.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAttribute;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.validation.OlapBuilderHierarchyLevelValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberNotKeyOrder;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;
import rallemex.iccube.olap.entity.level.OlapLevel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "level")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("FieldCanBeLocal")
public class OlapBuilderHierarchyLevel implements IOlapBuilderHierarchyLevelDef, IOlapBuilderJaxbListener
{
    /**
     * Each constant pairs this class with a string that spells one of its field names.
     */
    public static final CdProperty UUID = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "uuid");

    public static final CdProperty NAME = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "name");

    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "description");

    /**
     * This names the persisted reference list keyColsRef, not the resolved keyCols.
     */
    public static final CdProperty KEY_COLS = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "keyColsRef");

    public static final CdProperty NAME_COL = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "nameColRef");

    public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "orderMembersColumnRef");

    public static final CdProperty ORDER_MEMBERSBY_TYPE = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "orderMembersByType");

    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "orderKind");

    public static final CdProperty ORDER_NOKEY = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "orderNoKey");

    public static final CdProperty LEVEL_TYPE = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "levelType");

    public static final CdProperty NAME_UNIQUE_IN_LEVEL = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "nameUniqueInLevel");

    public static final CdProperty NAME_UNIQUE_IN_PARENT = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "nameUniqueInParent");

    public static final CdProperty KEY_UNIQUE_IN_LEVEL = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "keyUniqueInLevel");

    public static final CdProperty IGNORE_NAME_COLLISION = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "ignoreNameCollision");

    public static final CdProperty MEMBER_PROPS = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "properties");

    public static final CdProperty MEMBER_ATTRIBUTES = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "attributes");

    public static final CdProperty ATTRIBUTE_NAME_IF_NULL = new CdReadWriteProperty(
            OlapBuilderHierarchyLevel.class,
            "attributeNameIfNull");

    /**
     * Every new instance gets a random id, and JAXB replaces it with the stored attribute when one
     * is read.
     */
    @XmlAttribute(name = "uuid", required = true)
    private String uuid = java.util.UUID.randomUUID().toString();

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute(required = false)
    private @Nullable String description;

    @XmlElementRefs({
            @XmlElementRef(type = OlapBuilderProperty.class)
    })
    private List<IOlapBuilderPropertyDef> properties;

    /**
     * No setter exists for this flag, so it only changes through XML.
     */
    @XmlAttribute(name = "ignoreNameCollision", required = true)
    private boolean ignoreNameCollision = false;

    /**
     * With no type given, the element reference uses the list's element type,
     * OlapBuilderDataColumnRef, and takes its element name from that class.
     */
    @XmlElementRefs(@XmlElementRef)
    private List<OlapBuilderDataColumnRef> keyColsRef;

    @XmlElement(name = "nameCol")
    private OlapBuilderDataColumnRef nameColRef;

    /**
     * Defaults to NONE, but the time-wizard constructor forces BY_KEY.
     */
    @XmlElement(name = "orderType", required = true)
    private OlapMemberOrderByType orderMembersByType = OlapMemberOrderByType.NONE;

    @XmlElement(name = "orderKind")
    private OlapMemberOrderKind orderKind;

    @XmlElement(name = "orderNoKey")
    private OlapMemberNotKeyOrder orderNoKey;

    @XmlElement(name = "orderColumn")
    private @Nullable OlapBuilderDataColumnRef orderMembersColumnRef;

    @XmlAttribute
    private @Nullable OlapLevelType levelType;

    /**
     * Both uniqueness defaults are true only for the no-argument constructor; the delegating
     * constructors pass their own values, mostly false.
     */
    @XmlAttribute(name = "nameUnique", required = true)
    private boolean nameUniqueInLevel = true;

    @XmlAttribute(name = "nameUniqueInParent", required = true)
    private boolean nameUniqueInParent = false;

    @XmlAttribute(name = "keyUnique", required = true)
    private boolean keyUniqueInLevel = true;

    @XmlAttribute(name = "attributeNameIfNull")
    private String attributeNameIfNull;

    @XmlElementRefs({
            @XmlElementRef(type = OlapBuilderAttribute.class)
    })
    private List<IOlapBuilderAttributeDef> attributes;

    /**
     * The resolved columns come from constructors or from solveReference and are not written to
     * XML.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef nameCol;

    @XmlTransient
    private List<IOlapBuilderDataColumnDef> keyCols;

    @XmlTransient
    private @Nullable IOlapBuilderDataColumnDef orderMembersColumn;

    /**
     * This is a synthetic "IcMemberRanking" property over the order column, and it stays null
     * until an order column is set or resolved.
     */
    @XmlTransient
    private @Nullable OlapBuilderProperty orderByProperty;

    /**
     * Like doNotValidateEmptyLevel, this is transient, so it is lost when the level is written and
     * read back.
     */
    @XmlTransient
    private boolean factIndexing;

    @XmlTransient
    private boolean doNotValidateEmptyLevel;


    /**
     * JAXB uses this constructor; it starts with empty mutable lists so addProperty works, while
     * the resolved columns stay null until solveReference.
     */
    public OlapBuilderHierarchyLevel() {
        properties = new ArrayList<>();
        attributes = new ArrayList<>();
        keyColsRef = new ArrayList<>();
    }

    /**
     * The given lists are kept as the same instances, not copied, and the references are derived
     * from the columns so both sides agree from the start.
     */
    @SuppressWarnings("deprecation")
    private OlapBuilderHierarchyLevel(String name,
                                      @Nullable String description,
                                      @Nullable OlapLevelType levelType,
                                      boolean keyUnique,
                                      boolean nameUnique,
                                      List<IOlapBuilderDataColumnDef> keyCols,
                                      IOlapBuilderDataColumnDef nameCol,
                                      List<IOlapBuilderPropertyDef> properties,
                                      List<IOlapBuilderAttributeDef> attributes){
        this.name = name;
        this.description = description;
        this.levelType = levelType;
        this.keyUniqueInLevel = keyUnique;
        this.nameUniqueInLevel = nameUnique;
        this.properties = properties;
        this.attributes = attributes;
        this.keyCols = keyCols;
        this.nameCol = nameCol;
        this.keyColsRef = OlapBuilderDataColumnRef.asRef(keyCols);
        this.nameColRef = OlapBuilderDataColumnRef.asRef(nameCol);
    }

    public OlapBuilderHierarchyLevel(String name,
                                     @Nullable String description,
                                     IOlapBuilderDataColumnDef nameCol,
                                     @Nullable IOlapBuilderDataColumnDef keyCol,
                                     IOlapBuilderPropertyDef... properties) {
        // A null key column becomes an empty list, so getKeyColumns falls back to the name column.
        // The varargs go into an ArrayList because Arrays.asList alone is fixed-size and
        // addProperty would fail on it.
        this(name, description, null, false, false, keyCol == null ? Collections.emptyList() : CdSingleItemList.asList(keyCol), nameCol, new ArrayList(Arrays.asList(properties)), new ArrayList<>());
    }

    public OlapBuilderHierarchyLevel(String name, @Nullable String description, IOlapBuilderDataColumnDef nameCol) {
        this(name, description, null, false, false, Collections.emptyList(), nameCol, new ArrayList<>(), new ArrayList<>());
    }

    public OlapBuilderHierarchyLevel(String name, @Nullable String description, OlapLevelType levelType, IOlapBuilderDataColumnDef nameCol) {
        this(name, description, levelType, false, false, Collections.emptyList(), nameCol, new ArrayList<>(), new ArrayList<>());
    }

    public OlapBuilderHierarchyLevel(String name,
                                     @Nullable String description,
                                     OlapLevelType levelType,
                                     boolean keyUnique,
                                     boolean nameUnique,
                                     List<IOlapBuilderDataColumnDef> keyCols,
                                     IOlapBuilderDataColumnDef nameCol,
                                     List<IOlapBuilderPropertyDef> properties) {
        this(name, description, levelType, keyUnique, nameUnique, keyCols, nameCol, properties, new ArrayList<>());
    }

    /**
     * This constructor sets the fields itself instead of delegating, so the reference fields,
     * properties and attributes stay null and only the resolved key and name columns are set.
     */
    public OlapBuilderHierarchyLevel(OlapBuilderTimeWizardHierarchyLevel levelDef,
                                     IOlapBuilderDataColumnDef keyColumn,
                                     IOlapBuilderDataColumnDef nameColumn,
                                     OlapMemberOrderKind orderKind,
                                     boolean isFactIndexing,
                                     boolean keyUnique) {
        this.name = levelDef.getName();
        this.description = levelDef.getDescription();
        this.levelType = levelDef.getType();
        this.keyUniqueInLevel = keyUnique;
        this.nameUniqueInParent = false;
        this.nameUniqueInLevel = false;

        this.factIndexing = isFactIndexing;

        this.keyCols = CdSingleItemList.asList(keyColumn);
        this.nameCol = nameColumn;

        orderMembersByType = OlapMemberOrderByType.BY_KEY;
        this.orderKind = orderKind;
    }

    /**
     * No key columns are given, so the name column also serves as the key; the attributes are
     * copied into a growable list.
     */
    public static OlapBuilderHierarchyLevel createWithAttributes(String name,
                                                                 IOlapBuilderDataColumnDef nameCol,
                                                                 IOlapBuilderAttributeDef... attributes) {
        return new OlapBuilderHierarchyLevel(name,
                null,
                null,
                false,
                false,
                Collections.emptyList(),
                nameCol,
                new ArrayList<>(),
                new ArrayList<>(Arrays.asList(attributes)));
    }

    @Override
    public List<IOlapBuilderAttributeDef> getAttributes() {
        // The null check covers the time-wizard constructor, which never sets attributes.
        return attributes != null ? attributes : Collections.emptyList();
    }

    @Override
    public String getMissingAttributeMemberName() {
        return attributeNameIfNull;
    }

    @Override
    public void beforeMarshal() {
    }

    /**
     * This ensures getUUID has a value after reading, even if the field ended up null.
     */
    @Override
    public void afterUnmarshal() {
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
        }
    }

    /**
     * Unlike afterUnmarshal, this always replaces the id, even when one exists.
     */
    @Override
    public void resetUUID() {
        uuid = java.util.UUID.randomUUID().toString();
    }

    @Override
    public String getUUID() {
        return uuid;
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
    public @Nullable String getDescription() {
        return description;
    }

    @Override
    public List<OlapBuilderDataColumnRef> getKeyColumnsRef() {
        return keyColsRef;
    }

    @Override
    public OlapBuilderDataColumnRef getNameColumnRef() {
        return nameColRef;
    }

    public void setKeyColsRef(List<OlapBuilderDataColumnRef> keyColsRef) {
        this.keyColsRef = keyColsRef;
    }

    public void setNameColRef(OlapBuilderDataColumnRef nameColRef) {
        this.nameColRef = nameColRef;
    }

    /**
     * The fallback stores its result. For example, with no key columns and name column C, this
     * returns [C] and keeps it, so later calls and isNameSameAsKey see C as the key. If nameCol is
     * also null, keyCols is returned unchanged, possibly null.
     */
    @Override
    public List<IOlapBuilderDataColumnDef> getKeyColumns() {
        if (keyCols == null || keyCols.isEmpty()) {
            setupKeysFromNameColumn();
        }

        return keyCols;
    }

    /**
     * The emptiness is checked again under the lock, because the caller's check runs without it
     * and another thread may already have filled the list.
     */
    private synchronized void setupKeysFromNameColumn() {
        if ((keyCols == null || keyCols.isEmpty()) && nameCol != null) {
            keyCols = new CdSingleItemList<>(nameCol);
        }
    }

    @Override
    public IOlapBuilderDataColumnDef getNameColumn() {
        return nameCol;
    }

    public void setNameCol(IOlapBuilderDataColumnDef nameCol) {
        this.nameCol = nameCol;
    }

    @Override
    public boolean isKeyUniqueInLevel() {
        return keyUniqueInLevel;
    }

    public void setKeyUniqueInLevel(boolean keyUniqueInLevel) {
        this.keyUniqueInLevel = keyUniqueInLevel;
    }

    @Override
    public boolean isNameUniqueInLevel() {
        return nameUniqueInLevel;
    }

    @Override
    public boolean isNameUniqueInParent(){
        return this.nameUniqueInParent;
    }

    public void setNameUniqueInParent(boolean nameUniqueInParent){
        this.nameUniqueInParent = nameUniqueInParent;
    }

    @Override
    public boolean ignoreNameCollision() {
        return ignoreNameCollision;
    }

    @Override
    public @Nullable OlapLevelType getLevelType() {
        return levelType;
    }

    public void setLevelType(@Nullable OlapLevelType levelType) {
        this.levelType = levelType;
    }

    @Override
    public List<IOlapBuilderPropertyDef> getProperties() {
        // When properties is null (the time-wizard case), an empty list is returned instead.
        return properties == null ? Collections.emptyList() : properties;
    }

    /**
     * Attributes are wrapped as properties in a new list. For example, two properties and one
     * attribute give three entries, and the stored properties list is not touched. With no
     * attributes, the stored list itself is returned, not a copy.
     */
    @Override
    public List<IOlapBuilderPropertyDef> getPropertiesAndAttributes() {
        if (attributes != null && !attributes.isEmpty()) {
            ArrayList<IOlapBuilderPropertyDef> newProps = new ArrayList<>(properties);
            attributes.forEach(attr -> newProps.add(new OlapBuilderProperty(attr)));

            return newProps;
        } else {
            return getProperties();
        }
    }

    @Override
    public OlapMemberOrderByType getOrderMembersByType() {
        return orderMembersByType;
    }

    public void setOrderMembersByType(OlapMemberOrderByType orderMembersByType) {
        this.orderMembersByType = orderMembersByType;
    }

    @Override
    public OlapMemberOrderKind getOrderKind() {
        return orderKind;
    }

    @Override
    public OlapMemberNotKeyOrder getOrderNoKey() {
        return orderNoKey;
    }

    public void setOrderKind(OlapMemberOrderKind orderKind) {
        this.orderKind = orderKind;
    }

    @Override
    public @Nullable IOlapBuilderDataColumnDef getOrderMembersColumn() {
        return orderMembersColumn;
    }

    /**
     * The resolved column, its reference and the ranking property are kept in step, and a null
     * column clears the ranking property. This happens whatever the order type, unlike
     * solveReference.
     */
    public void setOrderMembersColumn(@Nullable IOlapBuilderDataColumnDef orderMembersColumn) {
        this.orderMembersColumn = orderMembersColumn;
        this.orderMembersColumnRef = OlapBuilderDataColumnRef.asRef(orderMembersColumn);
        this.orderByProperty = orderMembersColumn == null ? null : new OlapBuilderProperty("IcMemberRanking",
                orderMembersColumn);
    }

    /**
     * Only the reference changes here; orderMembersColumn and orderByProperty keep their old
     * values until solveReference runs.
     */
    public void setOrderMembersColumnRef(OlapBuilderDataColumnRef orderMembersColumnRef) {
        this.orderMembersColumnRef = orderMembersColumnRef;
    }

    /**
     * This appends to the stored list, which may be the caller's own list passed to a constructor,
     * so the caller sees the change.
     */
    public void addProperty(IOlapBuilderPropertyDef property) {
        properties.add(property);
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderHierarchyDef, IOlapBuilderHierarchyLevelDef> getValidator() {
        // Each call builds a new validator.
        return new OlapBuilderHierarchyLevelValidator();
    }

    @Override
    public String toString() {
        // Reflection includes the transient and resolved fields as well.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public @Nullable OlapBuilderProperty getOrderByProperty() {
        return orderByProperty;
    }

    /**
     * nameUniqueInParent is left as it is.
     */
    public void clearUniques() {
        this.keyUniqueInLevel = false;
        this.nameUniqueInLevel = false;
    }

    @Override
    public void setKeyUniqueInLevel() {
        this.keyUniqueInLevel = true;
    }

    /**
     * The three resolved column fields are overwritten from their references. orderByProperty is
     * rebuilt only when ordering is BY_COLUMN and the column resolves; otherwise any earlier value
     * is kept.
     */
    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        // An empty result here makes getKeyColumns fall back to the name column again.
        keyCols = referenceSolver.getColumns(dataView, keyColsRef);
        nameCol = referenceSolver.getColumn(dataView, nameColRef);
        orderMembersColumn = referenceSolver.getColumn(dataView, orderMembersColumnRef);

        if (properties != null) {
            for (IOlapBuilderPropertyDef property : properties) {
                referenceSolver.solveReference(property, dataView);
            }
        }

        if (attributes != null) {
            for (IOlapBuilderAttributeDef attribute : attributes) {
                referenceSolver.solveReference(attribute, dataView);
            }
        }

        if (orderMembersByType == OlapMemberOrderByType.BY_COLUMN && orderMembersColumn != null) {
            orderByProperty = new OlapBuilderProperty("IcMemberRanking",
                    orderMembersColumn);
        }
    }

    @Override
    public boolean orderProperties(final List<String> orderedNames) {
        // Only the plain properties are reordered, not the attributes; the boolean comes from the
        // helper unchanged.
        return OlapBuilderNamedDefinitionHelper.order(this.properties, orderedNames);
    }

    @Override
    public boolean checkKeyUnique() {
        return this.isKeyUniqueInLevel();
    }

    @Override
    public void setIsFactIndexing(boolean isFactIndexing) {
        this.factIndexing = isFactIndexing;
    }

    @Override
    public boolean isFactIndexing() {
        return this.factIndexing;
    }

    @Override
    public void setNameUniqueInParent() {
        this.nameUniqueInParent = true;
    }

    @Override
    public void setNameUniqueInLevel() {
        this.nameUniqueInLevel = true;
    }

    @Override
    public boolean isDoNotValidateEmptyLevel() {
        return this.doNotValidateEmptyLevel;
    }

    public void setDoNotValidateEmptyLevel(boolean doNotValidateEmptyLevel) {
        this.doNotValidateEmptyLevel = doNotValidateEmptyLevel;
    }

    @Override
    public boolean isNameSameAsKey() {
        // && binds tighter than ||, so this reads as (one key that is the very same object as
        // nameCol) or no keys. For example, [N] with nameCol N gives true, [K] gives false, []
        // gives true, and two keys give false. The field is read directly, so the name-column
        // fallback of getKeyColumns is not applied.
        return keyCols.size() == 1 && nameCol == keyCols.get(0) || keyCols.isEmpty();
    }

    @Override
    public List<OlapBuilderInputType> getKeyTypes() {
        // With no key columns, this yields the name column's type, or an empty list if there is no
        // name column. Otherwise it gives one type per key column in order, so keys of types A and
        // B give [A, B].
        if (keyCols.isEmpty()) {
            return nameCol == null ? Collections.emptyList() : new CdSingleItemList<>(nameCol.getType());
        } else {
            return keyCols.stream().map(IOlapBuilderDataColumnDef::getType).collect(Collectors.toList());
        }
    }

    /**
     * Only references are read, so this works before solveReference. For name "Year", name ref
     * "yn", key ref "y" and BY_KEY ordering, the tooltip is "Year (name: 'yn' - key: 'y' " plus
     * the order kind's name and ")". With no references it is just "Year".
     */
    @Override
    public String getTooltipForLevel() {
        String tooltip = name;
        String extra = "";

        if (nameColRef != null) {
            extra += "name: '" + nameColRef.getName() + "'";

            if (orderMembersByType == OlapMemberOrderByType.BY_NAME) {
                extra += " " + getExistingOrderKind().name();
            }
        }

        if (keyColsRef != null && !keyColsRef.isEmpty()) {
            // For keys a and b, this gives " - key: 'a, b'"; without a name reference, the extra
            // text therefore starts with " - key".
            String keyExtra = keyColsRef.stream().map(OlapBuilderDataColumnRef::getName).collect(Collectors.joining(", ", " - key: '", "'"));

            extra += keyExtra;

            if (orderMembersByType == OlapMemberOrderByType.BY_KEY) {
                extra += " " + getExistingOrderKind().name();
            }
        }

        return tooltip + (extra.isEmpty() ? "" : " (" + extra + ")");
    }

    /**
     * When no kind is set, OlapLevel's default kind is used.
     */
    private OlapMemberOrderKind getExistingOrderKind() {
        return orderKind == null ? OlapLevel.getDefaultOrderKind() : orderKind;
    }

    public void setAttributeNameIfNull(String nameIfNull){
        this.attributeNameIfNull = nameIfNull;
    }

    public void setOrderNoKey(OlapMemberNotKeyOrder orderNoKey){
        this.orderNoKey = orderNoKey;
    }
}
