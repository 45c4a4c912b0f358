/*
 * XML-bound "cube" element of a role: the cube name, an access level, an entity list of authorized
 * measure-group names, and optional permission entries for individual measure groups.
 * setupConstrainedDefaultValues sets the access level from an owning schema definition, and
 * getValidator supplies the validator that checks this cube against its schema. The constructors
 * that take only a name set the authorized measure groups to ALL, while the others store the list
 * they are given. The CdProperty constants name the bindable properties and match the field names.
 */
package rallemex.iccube.authorization.definition.cube;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.cube.OlapRoleCubeDefinitionValidator;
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
@XmlRootElement(name = "cube")
public class OlapRoleCubeDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleSchemaDefinition, OlapRoleCubeDefinition>,
                                               IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition {

  public static final CdProperty NAME          = new CdReadWriteProperty(OlapRoleCubeDefinition.class, "name");
  public static final CdProperty ACCESS        =
      new CdReadWriteProperty(OlapRoleCubeDefinition.class, "access");
  public static final CdProperty AUTHORIZED_MEASURE_GROUP_NAMES = new CdReadWriteProperty(OlapRoleCubeDefinition.class, "authorizedMeasureGroupNames");

  @XmlAttribute(name = "name", required = true)
  @Nullable
  private String name;
  @XmlAttribute(name = "access", required = true)
  @Nullable
  private OlapRoleAccessDefinition access;
  /**
   * This element is required in XML but still nullable in Java, so code that needs the list should
   * call getValidatedAuthorizedMeasureGroupNames.
   */
  @XmlElement(name = "authorizedMeasureGroupNames", required = true)
  @Nullable
  private OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNames;
  /**
   * Null until addMeasureGroupPermission, the single-group constructor or unmarshalling supplies
   * an entry, so readers must handle null.
   */
  @SuppressWarnings("MismatchedReadAndWriteOfArray")
  @XmlElement(name = "measureGroup", required = false)
  @Nullable
  private List<OlapRoleMeasureGroupDefinition> measureGroupPermissions;

  /**
   * No-argument constructor for unmarshalling; it leaves every field null.
   */
  public OlapRoleCubeDefinition() {
  }

  /**
   * Access stays null here until setupConstrainedDefaultValues assigns it.
   */
  public OlapRoleCubeDefinition(String name) {
    this.name = name;
    //noinspection NullableProblems
    authorizedMeasureGroupNames = new OlapRoleMeasureGroupEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  public OlapRoleCubeDefinition(String name, OlapRoleAccessDefinition access) {
    this.name = name;
    this.access = access;
    //noinspection NullableProblems
    authorizedMeasureGroupNames = new OlapRoleMeasureGroupEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  /**
   * The given list is stored as is and may be null.
   */
  @SuppressWarnings("UnusedDeclaration")
  public OlapRoleCubeDefinition(String name, OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNames) {
    this.name = name;
    this.authorizedMeasureGroupNames = authorizedMeasureGroupNames;
  }

  /**
   * Starts the permission list with exactly this one measure group.
   */
  @SuppressWarnings("UnusedDeclaration")
  public OlapRoleCubeDefinition(String name, OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNames, OlapRoleMeasureGroupDefinition measureGroup) {
    this.name = name;
    this.authorizedMeasureGroupNames = authorizedMeasureGroupNames;
    measureGroupPermissions = new ArrayList<>();
    measureGroupPermissions.add(measureGroup);
  }

  ////
  //// IOlapRoleConstraintDefaultValueDefinition
  ////

  @Override
  public void setupConstrainedDefaultValues(@Nullable Object owner) {
    // Acts only when the owner is a schema definition; any other owner, or null, leaves access as
    // it is. Any existing access is overwritten, so a READ cube under a WRITE schema becomes
    // WRITE.
    if (owner instanceof OlapRoleSchemaDefinition schema) {
      OlapRoleAccessDefinition ownerAccess = schema.getAccess();
      // A schema with no access level gives the cube READ, the least restrictive value.
      if (ownerAccess == null) {
        access = OlapRoleAccessDefinition.READ;
      } else {
        // the schema access is the max value here
        switch (ownerAccess) {
          case READ:
            access = OlapRoleAccessDefinition.READ;
            break;
          case WRITE:
            access = OlapRoleAccessDefinition.WRITE;
            break;
        }
      }
    }
  }

  ////
  //// IOlapRoleNamedDefinition
  ////

  @Override
  @Nullable
  public String getName() {
    return name;
  }

  @Nullable
  public OlapRoleAccessDefinition getAccess() {
    return access;
  }
  ////
  //// OTHERS
  ////

  @Nullable
  public OlapRoleMeasureGroupEntityListDefinition getAuthorizedMeasureGroupNames() {
    return authorizedMeasureGroupNames;
  }

  public OlapRoleMeasureGroupEntityListDefinition getValidatedAuthorizedMeasureGroupNames() {
    // Turns a missing list into a CdProgrammingException instead of a later NullPointerException.
    if (authorizedMeasureGroupNames == null) {
      throw new CdProgrammingException("internal error: missing authorized measure-group names");
    }
    return authorizedMeasureGroupNames;
  }

  public void setAuthorizedMeasureGroupNames(OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNames) {
    this.authorizedMeasureGroupNames = authorizedMeasureGroupNames;
  }

  @Nullable
  public List<OlapRoleMeasureGroupDefinition> getMeasureGroupPermissions() {
    return measureGroupPermissions;
  }

  @Nullable
  public OlapRoleMeasureGroupDefinition getMeasureGroupPermission(String measureGroupName) {
    // Returns the first entry in list order whose name matches through
    // OlapCaseInsensitiveName.equals. Entries without a name are skipped, and the method returns
    // null when the list is absent or nothing matches.
    if (measureGroupPermissions != null) {
      for (OlapRoleMeasureGroupDefinition measureGroupPermission : measureGroupPermissions) {
        String measureGroupPermissionName = measureGroupPermission.getName();
        if (measureGroupPermissionName != null && OlapCaseInsensitiveName.equals(measureGroupPermissionName,
                                                                                 measureGroupName)) {
          return measureGroupPermission;
        }
      }
    }
    return null;
  }

  public void addMeasureGroupPermission(OlapRoleMeasureGroupDefinition definition) {
    // Creates the list on first use. Duplicates are not checked, and only the first of them is
    // found by getMeasureGroupPermission.
    if (measureGroupPermissions == null) {
      measureGroupPermissions = new ArrayList<>();
    }
    measureGroupPermissions.add(definition);
  }

  @SuppressWarnings("UnusedReturnValue")
  public boolean removeMeasureGroupPermission(OlapRoleMeasureGroupDefinition definition) {
    // Removal uses List.remove(Object), so it matches by the measure group definition's equals,
    // and it returns false when the list was never created.
    return measureGroupPermissions != null && measureGroupPermissions.remove(definition);
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleSchemaDefinition, OlapRoleCubeDefinition> getValidator() {
    // Creates a new validator on every call.
    return new OlapRoleCubeDefinitionValidator();
  }

  @Override
  public String getContextVisualId() {
    // String.valueOf turns a null name into "null", whereas toString shows "<null>".
    return String.valueOf(name);
  }

  /**
   * Compares all four fields; permission lists must hold equal entries in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapRoleCubeDefinition that = (OlapRoleCubeDefinition) o;

    if (access != that.access) return false;
    if (authorizedMeasureGroupNames != null ? !authorizedMeasureGroupNames.equals(that.authorizedMeasureGroupNames)
                                            : that.authorizedMeasureGroupNames != null)
      return false;
    if (measureGroupPermissions != null ? !measureGroupPermissions.equals(that.measureGroupPermissions)
                                        : that.measureGroupPermissions != null)
      return false;
    //noinspection RedundantIfStatement
    if (name != null ? !name.equals(that.name) : that.name != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals, with 0 for null, so the hash stays consistent with
    // equality.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (access != null ? access.hashCode() : 0);
    result = 31 * result + (authorizedMeasureGroupNames != null ? authorizedMeasureGroupNames.hashCode()
                                                                : 0);
    result = 31 * result + (measureGroupPermissions != null ? measureGroupPermissions.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return name == null ? "<null>" : name;
  }
}
