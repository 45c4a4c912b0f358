/*
 * Holds the schema part of an OLAP role definition, which JAXB binds to and from XML through its
 * fields: a default access attribute, a required list of authorized schema names, and zero or more
 * per-schema permission entries. Authorization checks go through isSchemaAuthorized, which hands
 * off to the authorized-name list. That call fails while the list is unset, so a constructor
 * taking the list, XML input or setupConstrainedDefaultValues has to supply it first. Per-schema
 * entries are added, removed, cleared and looked up by name.
 */
package rallemex.iccube.authorization.definition.schema;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.schema.OlapRoleSchemasDefinitionValidator;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Field access makes JAXB read and write the private fields directly, so the getters and setters
 * play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemas")
public class OlapRoleSchemasDefinition
        implements IOlapRoleSchemasDefinition<OlapRoleSchemasDefinition>, IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition {

    /**
     * The string names match the fields defaultSchemaAccess and authorizedSchemaNames.
     */
    public static final CdProperty ACCESS = new CdReadWriteProperty(OlapRoleSchemasDefinition.class, "defaultSchemaAccess");
    public static final CdProperty AUTHORIZED_SCHEMA_NAMES = new CdReadWriteProperty(OlapRoleSchemasDefinition.class, "authorizedSchemaNames");

    /**
     * Null until a constructor, a setter, XML or setupConstrainedDefaultValues sets it; both
     * access getter/setter pairs work on this one field.
     */
    @XmlAttribute(name = "defaultSchemaAccess")
    @Nullable
    private OlapRoleAccessDefinition defaultSchemaAccess;
    /**
     * Marked required in XML, and isSchemaAuthorized throws a CdProgrammingException while it is
     * null.
     */
    @XmlElement(name = "authorizedSchemaNames", required = true)
    @Nullable
    private OlapRoleSchemaEntityListDefinition authorizedSchemaNames;
    /**
     * Filled from repeated schema elements; stays null when none are present until the first
     * addSchemaPermission call.
     */
    @XmlElement(name = "schema", required = false)
    @Nullable
    private List<OlapRoleSchemaDefinition> schemaPermissions;

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields; all
     * fields start null.
     */
    public OlapRoleSchemasDefinition() {
    }

    public OlapRoleSchemasDefinition(OlapRoleSchemaEntityListDefinition authorizedSchemaNames) {
        this.authorizedSchemaNames = authorizedSchemaNames;
    }

    public OlapRoleSchemasDefinition(OlapRoleAccessDefinition defaultSchemaAccess,
            OlapRoleSchemaEntityListDefinition authorizedSchemaNames) {
        this.defaultSchemaAccess = defaultSchemaAccess;
        this.authorizedSchemaNames = authorizedSchemaNames;
    }

    /**
     * The list is stored as given, not copied, so later changes made by the caller show through
     * here.
     */
    public OlapRoleSchemasDefinition(OlapRoleAccessDefinition defaultSchemaAccess,
            OlapRoleSchemaEntityListDefinition authorizedSchemaNames,
            List<OlapRoleSchemaDefinition> schemaPermissions) {
        this.defaultSchemaAccess = defaultSchemaAccess;
        this.authorizedSchemaNames = authorizedSchemaNames;
        this.schemaPermissions = schemaPermissions;
    }

    @Override
    public IOlapRoleSchemasDefinition<OlapRoleSchemasDefinition> copy() {
        // The access, the authorized names and the schema permissions carry over in a new list; the
        // nested definitions are shared with this object.
        return new OlapRoleSchemasDefinition(defaultSchemaAccess, authorizedSchemaNames,
                schemaPermissions != null ? new ArrayList<>(schemaPermissions) : null);
    }

    /**
     * Both paths end in the same state, with default access WRITE and an ALL authorized-name list
     * replacing whatever was there; a null owner or one that is not full control takes the second
     * path.
     */
    @Override
    public void setupConstrainedDefaultValues(@Nullable Object owner) {
        if ((owner instanceof OlapRoleDefinition) && ((OlapRoleDefinition) owner).isFullControl()) {
            // all is authorized by default
            defaultSchemaAccess = OlapRoleAccessDefinition.WRITE;
            authorizedSchemaNames = new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
            return;
        }
        defaultSchemaAccess = OlapRoleAccessDefinition.WRITE;
        authorizedSchemaNames = new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    }

    @Override
    public String getName() {
        return "Schemas";
    }

    @Override
    public boolean isSchemaAuthorized(String schema) {
        // A null list is reported as a programming error rather than treated as a denial.
        if (authorizedSchemaNames == null) {
            throw new CdProgrammingException("internal error: missing authorized schema names permissions");
        }

        return authorizedSchemaNames.isAuthorizedName(schema);
    }

    @Override
    public String getDefinition() {
        return "";
    }

    @Nullable
    public OlapRoleAccessDefinition getDefaultSchemaAccess() {
        return defaultSchemaAccess;
    }

    public void setDefaultSchemaAccess(@Nullable OlapRoleAccessDefinition defaultSchemaAccess) {
        this.defaultSchemaAccess = defaultSchemaAccess;
    }

    /**
     * Alias of getDefaultSchemaAccess; both read the same field.
     */
    @Nullable
    public OlapRoleAccessDefinition getDefaultAccess() {
        return defaultSchemaAccess;
    }

    public void setDefaultAccess(OlapRoleAccessDefinition defaultSchemaAccess) {
        this.defaultSchemaAccess = defaultSchemaAccess;
    }

    @Nullable
    public OlapRoleSchemaEntityListDefinition getAuthorizedSchemaNames() {
        return authorizedSchemaNames;
    }

    public void setAuthorizedSchemaNames(OlapRoleSchemaEntityListDefinition authorizedSchemaNames) {
        this.authorizedSchemaNames = authorizedSchemaNames;
    }

    @Nullable
    public List<OlapRoleSchemaDefinition> getSchemaPermissions() {
        return schemaPermissions;
    }

    /**
     * Returns an immutable empty list when no entries exist and otherwise the live stored list, so
     * callers can iterate without a null check.
     */
    public List<OlapRoleSchemaDefinition> getValidSchemaPermissions() {
        if (schemaPermissions == null) {
            return Collections.emptyList();
        }

        return schemaPermissions;
    }

    /**
     * Empties the list but keeps it non-null; afterwards equals still tells this object apart from
     * one whose list was never created.
     */
    public void clearSchemaPermissions() {
        if (schemaPermissions != null) {
            schemaPermissions.clear();
        }
    }

    /**
     * Creates the list on first use; duplicates are not checked, so adding the same entry twice
     * stores it twice.
     */
    public void addSchemaPermission(OlapRoleSchemaDefinition permission) {
        if (schemaPermissions == null) {
            schemaPermissions = new ArrayList<>();
        }

        schemaPermissions.add(permission);
    }

    /**
     * Returns false when the list is absent or holds no equal entry; otherwise it removes only the
     * first equal entry and returns true.
     */
    public boolean removeSchemaPermission(OlapRoleSchemaDefinition definition) {
        return (schemaPermissions != null) && schemaPermissions.remove(definition);
    }

    /**
     * Linear scan returning the first entry whose non-null name matches by
     * OlapCaseInsensitiveName.equals; unnamed entries are skipped, and null comes back when
     * nothing matches.
     */
    @Nullable
    public OlapRoleSchemaDefinition getSchemaPermission(String schemaName) {
        if (schemaPermissions != null) {
            for (OlapRoleSchemaDefinition schemaPermission : schemaPermissions) {
                String schemaPermissionName = schemaPermission.getName();
                if ((schemaPermissionName != null) && OlapCaseInsensitiveName.equals(schemaPermissionName, schemaName)) {
                    return schemaPermission;
                }
            }
        }

        return null;
    }

    /**
     * A new validator is built on each call.
     */
    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleSchemasDefinition> getValidator() {
        return new OlapRoleSchemasDefinitionValidator();
    }

    @Override
    public String getContextVisualId() {
        return String.valueOf(getName());
    }

    /**
     * Equal when the authorized-name lists, default access and entry lists all match, where a null
     * field equals only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        OlapRoleSchemasDefinition that = (OlapRoleSchemasDefinition) o;
        if (authorizedSchemaNames != null ? !authorizedSchemaNames.equals(that.authorizedSchemaNames) : that.authorizedSchemaNames != null) {
            return false;
        }
        // Access values are compared by reference, not with equals.
        if (defaultSchemaAccess != that.defaultSchemaAccess) {
            return false;
        }
        if (schemaPermissions != null ? !schemaPermissions.equals(that.schemaPermissions) : that.schemaPermissions != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the 31 multiplier, counting null as 0, so
        // equal objects hash alike.
        int result = (defaultSchemaAccess != null ? defaultSchemaAccess.hashCode() : 0);
        result = 31 * result + (authorizedSchemaNames != null ? authorizedSchemaNames.hashCode() : 0);
        result = 31 * result + (schemaPermissions != null ? schemaPermissions.hashCode() : 0);
        return result;
    }

}
