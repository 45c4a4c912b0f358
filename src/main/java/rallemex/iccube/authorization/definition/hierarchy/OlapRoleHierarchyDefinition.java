/*
 * Holds one hierarchy's entry in a role definition, bound to XML through JAXB field access. It
 * carries the name, the kind of member list as an OlapRoleEntityListTypeDefinition, the member
 * names as one string, an optional default member and an applyToCells flag. The accessors for the
 * two string values turn blank text into null. Validation goes to a new hierarchy validator whose
 * parent type is the dimension definition. Equality and hash code compare all five fields, which
 * the dimension definition's entry removal and list equality depend on.
 */
package rallemex.iccube.authorization.definition.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.hierarchy.OlapRoleHierarchyDefinitionValidator;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "hierarchy")
public class OlapRoleHierarchyDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleDimensionDefinition, OlapRoleHierarchyDefinition>, IOlapRoleNamedDefinition {
    /**
     * Each property carries a field name of this class. DEFAULT_MEMBER_NAME names the field
     * defaultMember, while its XML element is defaultMemberName and its setter is
     * setDefaultMemberName.
     */
    public static final CdProperty NAME                         = new CdReadWriteProperty(OlapRoleHierarchyDefinition.class, "name");
    public static final CdProperty AUTHORIZED_MEMBER_NAMES_TYPE = new CdReadWriteProperty(OlapRoleHierarchyDefinition.class, "authorizedMemberNamesType");
    public static final CdProperty AUTHORIZED_MEMBER_NAMES      = new CdReadWriteProperty(OlapRoleHierarchyDefinition.class, "authorizedMemberNames");
    public static final CdProperty DEFAULT_MEMBER_NAME          = new CdReadWriteProperty(OlapRoleHierarchyDefinition.class, "defaultMember");
    public static final CdProperty APPLY_TO_CELLS               = new CdReadWriteProperty(OlapRoleHierarchyDefinition.class, "applyToCells");

    @XmlAttribute(name = "name", required = true)
    @Nullable
    private String                                      name;
    @XmlElement(name = "authorizedMemberNamesType", required = true)
    @Nullable
    private OlapRoleEntityListTypeDefinition authorizedMemberNamesType;
    /**
     * Held as one string rather than a list; when read through the getter, a blank value is
     * written back as null.
     */
    @XmlElement(name = "authorizedMemberNames", required = false)
    @Nullable
    private String                                      authorizedMemberNames;
    /**
     * Written to XML as defaultMemberName, not under the field name.
     */
    @XmlElement(name = "defaultMemberName", required = false)
    @Nullable
    private String                                      defaultMember;
    /**
     * Primitive, so it is false when the element is missing from the XML or the constructor used
     * does not set it.
     */
    @XmlElement(name = "applyToCells", required = false)
    private boolean                                     applyToCells;

    /**
     * JAXB needs this constructor before it fills the fields directly; everything starts null or
     * false.
     */
    public OlapRoleHierarchyDefinition() {
    }

    /**
     * Defaults the member list type to ALL, leaving member names and default member null and
     * applyToCells false.
     */
    public OlapRoleHierarchyDefinition(String name) {
        this.name = name;
        authorizedMemberNamesType = OlapRoleEntityListTypeDefinition.ALL;
    }

    public OlapRoleHierarchyDefinition(String name, OlapRoleEntityListTypeDefinition authorizedMemberNamesType) {
        this.name = name;
        this.authorizedMemberNamesType = authorizedMemberNamesType;
    }

    /**
     * A null applyToCells becomes false because the field is primitive. The strings are stored as
     * given, so blank text stays in the fields until a getter or setter replaces it.
     */
    public OlapRoleHierarchyDefinition(String name, @Nullable OlapRoleEntityListTypeDefinition authorizedMemberNamesType, @Nullable String authorizedMemberNames, @Nullable String defaultMember, @Nullable Boolean applyToCells) {
        this.name = name;
        this.authorizedMemberNamesType = authorizedMemberNamesType;
        this.authorizedMemberNames = authorizedMemberNames;
        this.defaultMember = defaultMember;
        this.applyToCells = (applyToCells != null) ? applyToCells : false;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public OlapRoleEntityListTypeDefinition getAuthorizedMemberNamesType() {
        return authorizedMemberNamesType;
    }

    public void setAuthorizedMemberNamesType(@Nullable OlapRoleEntityListTypeDefinition authorizedMemberNamesType) {
        this.authorizedMemberNamesType = authorizedMemberNamesType;
    }

    /**
     * Normalises on read: a blank stored value, such as spaces from XML, is replaced by null in
     * the field itself. This getter therefore changes state, and a later equals or hashCode sees
     * null.
     */
    @Nullable
    public String getAuthorizedMemberNames() {
        if (StringUtils.isBlank(authorizedMemberNames))
            authorizedMemberNames = null;
        return authorizedMemberNames;
    }

    /**
     * Blank input, such as an empty string or only spaces, is stored as null.
     */
    public void setAuthorizedMemberNames(@Nullable String authorizedMemberNames) {
        if (StringUtils.isBlank(authorizedMemberNames))
            authorizedMemberNames = null;
        this.authorizedMemberNames = authorizedMemberNames;
    }

    /**
     * Unlike getAuthorizedMemberNames, this returns null for blank text but leaves the field
     * unchanged.
     */
    @Nullable
    public String getDefaultMember() {
        if (StringUtils.isBlank(defaultMember))
            return null;
        return defaultMember;
    }

    /**
     * Named after the XML element rather than the field; blank input is stored as null.
     */
    public void setDefaultMemberName(@Nullable String defaultMemberName) {
        if (StringUtils.isBlank(defaultMemberName))
            defaultMemberName = null;
        defaultMember = defaultMemberName;
    }

    public boolean isApplyToCells() {
        return applyToCells;
    }

    public void setApplyToCells(boolean applyToCells) {
        this.applyToCells = applyToCells;
    }

    /**
     * Returns a new validator on every call.
     */
    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDimensionDefinition, OlapRoleHierarchyDefinition> getValidator() {
        return new OlapRoleHierarchyDefinitionValidator();
    }

    /**
     * A null name gives the text null here, but <null> from toString.
     */
    @Override
    public String getContextVisualId() {
        return String.valueOf(name);
    }

    /**
     * Compares raw fields, not getter results, so a blank string and null count as different until
     * an accessor has normalised them. The enum type is compared with ==, and getClass keeps
     * subclasses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        OlapRoleHierarchyDefinition that = (OlapRoleHierarchyDefinition) o;

        if (applyToCells != that.applyToCells)
            return false;
        if (authorizedMemberNames != null ? !authorizedMemberNames.equals(that.authorizedMemberNames) : that.authorizedMemberNames != null)
            return false;
        if (authorizedMemberNamesType != that.authorizedMemberNamesType)
            return false;
        if (defaultMember != null ? !defaultMember.equals(that.defaultMember) : that.defaultMember != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;

        return true;
    }

    /**
     * Covers the same fields as equals with the multiplier 31; applyToCells adds 1 when true, and
     * null fields add 0.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (authorizedMemberNamesType != null ? authorizedMemberNamesType.hashCode() : 0);
        result = 31 * result + (authorizedMemberNames != null ? authorizedMemberNames.hashCode() : 0);
        result = 31 * result + (defaultMember != null ? defaultMember.hashCode() : 0);
        result = 31 * result + (applyToCells ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return (name == null) ? "<null>" : name;
    }
}
