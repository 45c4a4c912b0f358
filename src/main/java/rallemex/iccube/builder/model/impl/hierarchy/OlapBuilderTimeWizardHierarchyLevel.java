/*
 * Holds one editable level of a time-wizard hierarchy, mapped to XML by field: name, description,
 * type and name format as attributes, and order kind, relative-key flag and from/to bounds as
 * elements. Each instance gets a random UUID when it is created; afterUnmarshal supplies one if
 * the XML left it null, and resetUUID replaces it. Name and name format are optional. When they
 * are unset, getName uses the level type's name and getNameFormat uses the type's default format
 * for the current relative-key setting.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocalDateTimeXmlAdapter;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderTimeWizardHierarchyLevel implements IOlapBuilderBaseHierarchyLevelDef, IOlapBuilderJaxbListener {
    public final static CdProperty UUID = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "uuid");
    public final static CdProperty NAME = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "name", CdProperty.Access.METHOD);
    public final static CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "description");
    public final static CdProperty TYPE = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "type");
    public final static CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "orderKind");
    public final static CdProperty NAME_FORMAT = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "nameFormat");
    public final static CdProperty USE_INDEX_FOR_KEY = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "useRelativeKey");
    public final static CdProperty FROM = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "from");
    public final static CdProperty TO = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchyLevel.class, "to");

    @XmlAttribute(name = "uuid", required = true)
    private String uuid = java.util.UUID.randomUUID().toString();
    
    @XmlAttribute(name = "name", required = false)
    private String name;

    @XmlAttribute(name = "description", required = false)
    @Nullable
    private String description;

    @XmlAttribute(name = "type")
    private OlapLevelType type;

    @XmlAttribute(name = "nameFormat", required = false)
    private String nameFormat;

    @XmlElement(name = "orderKind", required = false)
    private OlapMemberOrderKind orderKind;

    /**
     * False when the element is absent; it is passed to the type to pick its default name format
     * when no explicit format is set.
     */
    @XmlElement(name = "useRelativeKey", required = false)
    private boolean useRelativeKey;

    @XmlJavaTypeAdapter(value = CdLocalDateTimeXmlAdapter.class)
    @XmlElement
    @Nullable
    private LocalDateTime from;

    @XmlJavaTypeAdapter(value = CdLocalDateTimeXmlAdapter.class)
    @XmlElement
    @Nullable
    private LocalDateTime to;

    /**
     * No-argument constructor needed by JAXB; every field except the UUID starts unset.
     */
    public OlapBuilderTimeWizardHierarchyLevel() {
    }

    public OlapBuilderTimeWizardHierarchyLevel(OlapLevelType type, String nameFormat) {
        this.type = type;
        this.nameFormat = nameFormat;
    }

    public OlapBuilderTimeWizardHierarchyLevel(OlapLevelType type) {
        this(type, null);
    }

    public OlapBuilderTimeWizardHierarchyLevel(String name, OlapLevelType type) {
        this.name = name;
        this.type = type;
        // The name format is left null, so getNameFormat falls back to the type's default.
        nameFormat = null;
    }

    @Override
    public void beforeMarshal() {
    }

    @Override
    public void afterUnmarshal() {
        if (uuid == null) { // Must never be null, cannot escape from this situation, but just in case
            uuid = java.util.UUID.randomUUID().toString();
        }
    }

    @Override
    public void resetUUID() {
        // Always assigns a new random value, even when one is already set.
        uuid = java.util.UUID.randomUUID().toString();
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        // A null or blank name falls back to the type's name, or to an empty string when the type
        // is also null; e.g. a name of only spaces on a level with type T reports T's name.
        return CdStringUtils.isNullOrBlank(name) ? getNameForType() : name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    private String getNameForType() {
        return type == null ? "" : type.getName();
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    @Override
    public String getTooltipForLevel() {
        return null;
    }

    public OlapLevelType getType() {
        return type;
    }

    public OlapMemberOrderKind getOrderKind() {
        return orderKind;
    }

    public String getNameFormat() {
        // A null or empty format defers to the type, passing useRelativeKey so the default can
        // change with that flag.
        return nameFormat != null && !nameFormat.isEmpty() ? nameFormat : type.getMemberNameDefaultFormat(useRelativeKey);
    }

    public boolean useRelativeKey() {
        return useRelativeKey;
    }

    public void setUseRelativeKey(boolean useRelativeKey) {
        this.useRelativeKey = useRelativeKey;
    }

    @Nullable
    public LocalDateTime getFrom() {
        return from;
    }

    @Nullable
    public LocalDateTime getTo() {
        return to;
    }

    @Override
    public String toString() {
        // Shows the type, or the text null when no type is set.
        return String.valueOf(type);
    }
}
