/*
 * Holds one dimension's entry in a role definition, bound to XML through JAXB field access. It
 * carries the dimension name, the list of hierarchies the role may use in it, and optional
 * per-hierarchy permission entries. Hierarchy entries are looked up by name with
 * OlapCaseInsensitiveName.equals, added to a list created on first use, and removed by equality.
 * Validation goes to a new dimension validator whose parent type is the schema definition.
 * Equality and hash code cover the name, the authorized hierarchy list and the hierarchy entries.
 */
package rallemex.iccube.authorization.definition.dimension;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.dimension.OlapRoleDimensionDefinitionValidator;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dimension")
public class OlapRoleDimensionDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleSchemaDefinition, OlapRoleDimensionDefinition>, IOlapRoleNamedDefinition {
    /**
     * The string given to each property is the name of a field of this class.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapRoleDimensionDefinition.class, "name");
    public static final CdProperty AUTHORIZED_HIERARCHY_NAMES = new CdReadWriteProperty(OlapRoleDimensionDefinition.class, "authorizedHierarchyNames");

    /**
     * Nullable because the no-argument constructor leaves every field unset until JAXB or a caller
     * fills it.
     */
    @XmlAttribute(name = "name", required = true)
    @Nullable
    private String                                    name;
    @XmlElement(name = "authorizedHierarchyNames", required = true)
    @Nullable
    private OlapRoleHierarchyEntityListDefinition authorizedHierarchyNames;
    /**
     * Stays null until a constructor or addHierarchyPermission creates it, so readers must treat
     * null like an empty list.
     */
    @XmlElement(name = "hierarchy", required = false)
    @Nullable
    private List<OlapRoleHierarchyDefinition>         hierarchyPermissions;

    /**
     * JAXB needs this constructor to create the object before it writes the fields directly, so
     * all fields start null.
     */
    public OlapRoleDimensionDefinition() {
    }

    /**
     * Defaults the authorized hierarchies to type ALL with no names given, and leaves the
     * hierarchy entry list null.
     */
    public OlapRoleDimensionDefinition(String name) {
        this.name = name;
        authorizedHierarchyNames = new OlapRoleHierarchyEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    }

    public OlapRoleDimensionDefinition(@Nullable String name, @Nullable OlapRoleHierarchyEntityListDefinition authorizedHierarchyNames) {
        this.name = name;
        this.authorizedHierarchyNames = authorizedHierarchyNames;
    }

    /**
     * Creates the entry list holding only the given hierarchy entry, so later adds append after
     * it.
     */
    public OlapRoleDimensionDefinition(@Nullable String name, @Nullable OlapRoleHierarchyEntityListDefinition authorizedHierarchyNames, OlapRoleHierarchyDefinition hierarchy) {
        this.name = name;
        this.authorizedHierarchyNames = authorizedHierarchyNames;
        hierarchyPermissions = new ArrayList<>();
        hierarchyPermissions.add(hierarchy);
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public OlapRoleHierarchyEntityListDefinition getAuthorizedHierarchyNames() {
        return authorizedHierarchyNames;
    }

    /**
     * For callers that require the list: throws CdProgrammingException instead of returning null.
     */
    public OlapRoleHierarchyEntityListDefinition getValidatedAuthorizedHierarchyNames() {
        if (authorizedHierarchyNames == null) {
            throw new CdProgrammingException("internal error: missing authorized hierarchy names");
        }
        return authorizedHierarchyNames;
    }

    public void setAuthorizedHierarchyNames(OlapRoleHierarchyEntityListDefinition authorizedHierarchyNames) {
        this.authorizedHierarchyNames = authorizedHierarchyNames;
    }

    @Nullable
    public List<OlapRoleHierarchyDefinition> getHierarchyPermissions() {
        return hierarchyPermissions;
    }

    /**
     * Linear scan that returns the first entry whose non-null name matches hierarchyName. Entries
     * without a name are skipped, and null comes back when the list is null or nothing matches.
     * With entries named A and B, a lookup of B checks A, then returns B.
     */
    @Nullable
    public OlapRoleHierarchyDefinition getHierarchyPermission(String hierarchyName) {
        if (hierarchyPermissions != null) {
            for (OlapRoleHierarchyDefinition hierarchyPermission : hierarchyPermissions) {
                String hierarchyPermissionName = hierarchyPermission.getName();
                if ((hierarchyPermissionName != null) && (OlapCaseInsensitiveName.equals(hierarchyPermissionName, hierarchyName)))
                    return hierarchyPermission;
            }
        }
        return null;
    }

    /**
     * Does not check for an existing entry with the same name, so two entries can share a name and
     * the lookup above then finds only the first.
     */
    public void addHierarchyPermission(OlapRoleHierarchyDefinition definition) {
        if (hierarchyPermissions == null)
            hierarchyPermissions = new ArrayList<>();
        hierarchyPermissions.add(definition);
    }

    /**
     * Returns false when no list exists; otherwise List.remove drops the first entry that is
     * equal, and hierarchy equality compares all fields of the entry, not just its name.
     */
    public boolean removeHierarchyPermission(OlapRoleHierarchyDefinition definition) {
        return (hierarchyPermissions != null) && (hierarchyPermissions.remove(definition));
    }

    /**
     * Returns a new validator on every call; none is cached.
     */
    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleSchemaDefinition, OlapRoleDimensionDefinition> getValidator() {
        return new OlapRoleDimensionDefinitionValidator();
    }

    /**
     * String.valueOf turns a null name into the text null, while toString gives <null>.
     */
    @Override
    public String getContextVisualId() {
        return String.valueOf(name);
    }

    /**
     * Uses a getClass comparison rather than instanceof, so a subclass instance never equals an
     * instance of this class. A null entry list and an empty one count as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        OlapRoleDimensionDefinition that = (OlapRoleDimensionDefinition) o;

        if (authorizedHierarchyNames != null ? !authorizedHierarchyNames.equals(that.authorizedHierarchyNames) : that.authorizedHierarchyNames != null)
            return false;
        if (hierarchyPermissions != null ? !hierarchyPermissions.equals(that.hierarchyPermissions) : that.hierarchyPermissions != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the multiplier 31, so equal objects get
        // equal hashes; each null field adds 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (authorizedHierarchyNames != null ? authorizedHierarchyNames.hashCode() : 0);
        result = 31 * result + (hierarchyPermissions != null ? hierarchyPermissions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return (name == null) ? "<null>" : name;
    }
}
