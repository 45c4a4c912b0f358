/*
 * Describes one schema's permissions inside a role. JAXB binds it to a schema element through its
 * fields: an access level, a reporting-datasource flag, three authorized-name lists for
 * dimensions, cubes and perspectives, and optional per-dimension and per-cube permission lists.
 * Constructors that take more than a name fill each authorized-name list they are not given with
 * an ALL list. The no-argument and name-only constructors leave every list null, as unmarshalling
 * does for missing elements. After loading, setupConstrainedDefaultValues derives access from the
 * owning OlapRoleSchemasDefinition, and each getter handles a missing value in its own way.
 */
package rallemex.iccube.authorization.definition.schema;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeEntityListDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRolePerspectiveEntityListDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionEntityListDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.schema.OlapRoleSchemaDefinitionValidator;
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
@XmlRootElement(name = "schema")
public class OlapRoleSchemaDefinition
    implements
    IOlapRoleDefinitionValidationEnabled<OlapRoleSchemasDefinition, OlapRoleSchemaDefinition>,
    IOlapRoleConstraintDefaultValueDefinition,
    IOlapRoleNamedDefinition
{
  /**
   * Property descriptors keyed by field name; AUTHORIZED_DATA_SOURCES alone is declared with
   * CdProperty.Access.METHOD, while the others use the constructor default.
   */
  public static final CdProperty NAME                    = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "name");
  public static final CdProperty ACCESS                  = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "access");
  public static final CdProperty AUTHORIZED_DATA_SOURCES = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "authorizedReportingDatasources", CdProperty.Access.METHOD);
  public static final CdProperty AUTHORIZED_DIMENSION_NAMES = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "authorizedDimensionNames");
  public static final CdProperty AUTHORIZED_CUBE_NAMES      = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "authorizedCubeNames");
  public static final CdProperty AUTHORIZED_PERSPECTIVE_NAMES = new CdReadWriteProperty(OlapRoleSchemaDefinition.class, "authorizedPerspectiveNames");

  @XmlAttribute(name = "name", required = true) private @Nullable String                      name;
  @XmlAttribute(name = "access") private @Nullable OlapRoleAccessDefinition                   access;

  /**
   * A null value here reads as true through isAuthorizedReportingDatasources; equals and hashCode
   * ignore this field.
   */
  @XmlElement(name = "authorizedReportingDatasources", required = false) private Boolean                               authorizedReportingDatasources;
  /**
   * Marked required for XML, yet it can still be null after the no-argument or name-only
   * constructor; getValidatedAuthorizedDimensionNames turns that case into an exception.
   */
  @XmlElement(name = "authorizedDimensionNames", required = true) private @Nullable OlapRoleDimensionEntityListDefinition    authorizedDimensionNames;
  @XmlElement(name = "dimension", required = false) private @Nullable List<OlapRoleDimensionDefinition>               dimensionPermissions;
  @XmlElement(name = "authorizedCubeNames", required = true) private @Nullable OlapRoleCubeEntityListDefinition         authorizedCubeNames;
  @XmlElement(name = "cube", required = false) private @Nullable List<OlapRoleCubeDefinition>                     cubePermissions;
  /**
   * Optional in XML; a null value is reported as an ALL list by both perspective getters, but
   * equals still treats null and a stored list as different.
   */
  @XmlElement(name = "authorizedPerspectiveNames",required = false) private @Nullable OlapRolePerspectiveEntityListDefinition authorizedPerspectiveNames;

  /**
   * Leaves every field null; unmarshalling uses this form and then fills whatever the element
   * carries.
   */
  public OlapRoleSchemaDefinition()
  {
  }

  /**
   * Sets only the name, so the authorized-name lists stay null until set.
   */
  public OlapRoleSchemaDefinition(final String name)
  {
    this.name = name;
  }

  /**
   * Starts with every authorized-name list set to ALL and no per-dimension or per-cube
   * permissions.
   */
  public OlapRoleSchemaDefinition(final String name, final @Nullable OlapRoleAccessDefinition access)
  {
    this.name = name;

    this.access = access;

    this.authorizedDimensionNames = new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedCubeNames = new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  public OlapRoleSchemaDefinition(final String name, final @Nullable OlapRoleAccessDefinition access, final @Nullable Boolean authorizedReportingDatasources)
  {
    this.name = name;

    this.access = access;
    this.authorizedReportingDatasources = authorizedReportingDatasources;

    this.authorizedDimensionNames = new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedCubeNames = new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  /**
   * Uses the given dimension list while cubes and perspectives default to ALL; access and the
   * datasource flag are cleared explicitly.
   */
  public OlapRoleSchemaDefinition(final String name, final OlapRoleDimensionEntityListDefinition authorizedDimensionNames)
  {
    this.name = name;

    this.access = null;
    this.authorizedReportingDatasources = null;
    this.authorizedDimensionNames = authorizedDimensionNames;

    this.authorizedCubeNames = new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  /**
   * As the dimension-list constructor, plus a permission list that starts with the single given
   * dimension.
   */
  public OlapRoleSchemaDefinition(final String name, final OlapRoleDimensionEntityListDefinition authorizedDimensionNames, final OlapRoleDimensionDefinition dimension)
  {
    this.name = name;

    this.access = null;
    this.authorizedReportingDatasources = null;
    this.authorizedDimensionNames = authorizedDimensionNames;

    this.authorizedCubeNames = new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);

    this.dimensionPermissions = new ArrayList<>();
    this.dimensionPermissions.add(dimension);
  }

  public OlapRoleSchemaDefinition(final String name, final OlapRoleCubeEntityListDefinition authorizedCubeNames)
  {
    this.name = name;

    this.access = null;
    this.authorizedReportingDatasources = null;
    this.authorizedDimensionNames = new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedCubeNames = authorizedCubeNames;
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }

  /**
   * As the cube-list constructor, plus a permission list that starts with the single given cube.
   */
  public OlapRoleSchemaDefinition(final String name, final OlapRoleCubeEntityListDefinition authorizedCubeNames, final OlapRoleCubeDefinition cube)
  {
    this.name = name;

    this.access = null;
    this.authorizedReportingDatasources = null;
    this.authorizedDimensionNames = new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedCubeNames = authorizedCubeNames;
    this.authorizedPerspectiveNames = new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);

    this.cubePermissions = new ArrayList<>();
    this.cubePermissions.add(cube);
  }

  /**
   * Both arguments may be null; a null perspective list is later reported as ALL by the getters.
   */
  public OlapRoleSchemaDefinition(final @Nullable String name, final @Nullable OlapRolePerspectiveEntityListDefinition authorizedPerspectiveNames)
  {
    this.name = name;

    this.access = null;
    this.authorizedReportingDatasources = null;
    this.authorizedDimensionNames = new OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedCubeNames = new OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
    this.authorizedPerspectiveNames = authorizedPerspectiveNames;
  }

  /**
   * Only an OlapRoleSchemasDefinition owner has an effect; for a null owner or any other type,
   * access is left as it was. When it applies, it overwrites access even if one was already set.
   */
  @Override
  public void setupConstrainedDefaultValues(final @Nullable Object owner)
  {
    if (owner instanceof OlapRoleSchemasDefinition)
    {
      final OlapRoleSchemasDefinition schemas = (OlapRoleSchemasDefinition) owner;

      final OlapRoleAccessDefinition ownerAccess = schemas.getDefaultAccess();

      // The owner having no default access gives READ, so every schema configured this way ends
      // with a concrete access.
      if (ownerAccess == null)
      {
        this.access = OlapRoleAccessDefinition.READ;
      }
      else
        switch (ownerAccess)
        {
          case READ:
          {
            this.access = OlapRoleAccessDefinition.READ;

            break;
          }

          case WRITE:
          {
            this.access = OlapRoleAccessDefinition.WRITE;

            break;
          }

          // Any owner default other than READ or WRITE leaves this schema's access unchanged.
          default:
            break;
        }
    }
  }

  @Override
  public @Nullable String getName()
  {
    return this.name;
  }

  public @Nullable OlapRoleAccessDefinition getAccess()
  {
    return this.access;
  }

  public void setAccess(final OlapRoleAccessDefinition access)
  {
    this.access = access;
  }

  /**
   * Unboxes the stored flag, falling back to true when it is null.
   */
  public boolean isAuthorizedReportingDatasources()
  {
    return this.authorizedReportingDatasources != null ? this.authorizedReportingDatasources : true;
  }

  /**
   * Takes a primitive, so once set the flag can no longer be returned to the null, default-true
   * state.
   */
  public void setAuthorizedReportingDatasources(final boolean authorizedReportingDatasources)
  {
    this.authorizedReportingDatasources = authorizedReportingDatasources;
  }

  public @Nullable OlapRoleDimensionEntityListDefinition getAuthorizedDimensionNames()
  {
    return this.authorizedDimensionNames;
  }

  public void setAuthorizedDimensionNames(final OlapRoleDimensionEntityListDefinition authorizedDimensionNames)
  {
    this.authorizedDimensionNames = authorizedDimensionNames;
  }

  /**
   * Throws CdProgrammingException when the list is null, for callers that need it to exist, as
   * after validation.
   */
  public OlapRoleDimensionEntityListDefinition getValidatedAuthorizedDimensionNames()
  {
    if (this.authorizedDimensionNames == null)
      throw new CdProgrammingException("internal error: missing authorized dimension names");

    return this.authorizedDimensionNames;
  }

  public @Nullable List<OlapRoleDimensionDefinition> getDimensionPermissions()
  {
    return this.dimensionPermissions;
  }

  public void addDimensionPermission(final OlapRoleDimensionDefinition permission)
  {
    if (this.dimensionPermissions == null)
      this.dimensionPermissions = new ArrayList<>();

    this.dimensionPermissions.add(permission);
  }

  /**
   * Returns false when the list is null or no entry is equal under the definition's equals; only
   * the first equal entry is removed.
   */
  public boolean removeDimensionPermission(final OlapRoleDimensionDefinition definition)
  {
    return this.dimensionPermissions != null && this.dimensionPermissions.remove(definition);
  }

  /**
   * Scans in list order and returns the first permission whose name passes
   * OlapCaseInsensitiveName.equals; entries with a null name are skipped, and null means no match
   * or no list.
   */
  public @Nullable OlapRoleDimensionDefinition getDimensionPermission(final String dimensionName)
  {
    if (this.dimensionPermissions != null)
      for (final OlapRoleDimensionDefinition dimensionPermission : this.dimensionPermissions)
      {
        final String dimensionPermissionName = dimensionPermission.getName();

        if (dimensionPermissionName != null && OlapCaseInsensitiveName.equals(dimensionPermissionName, dimensionName))
          return dimensionPermission;
      }

    return null;
  }

  public @Nullable OlapRoleCubeEntityListDefinition getAuthorizedCubeNames()
  {
    return this.authorizedCubeNames;
  }

  public void setAuthorizedCubeNames(final OlapRoleCubeEntityListDefinition authorizedCubeNames)
  {
    this.authorizedCubeNames = authorizedCubeNames;
  }

  public OlapRoleCubeEntityListDefinition getValidatedAuthorizedCubeNames()
  {
    if (this.authorizedCubeNames == null)
      throw new CdProgrammingException("internal error: missing authorized cube names");

    return this.authorizedCubeNames;
  }

  public @Nullable List<OlapRoleCubeDefinition> getCubePermissions()
  {
    return this.cubePermissions;
  }

  public void addCubePermission(final OlapRoleCubeDefinition definition)
  {
    if (this.cubePermissions == null)
      this.cubePermissions = new ArrayList<>();

    this.cubePermissions.add(definition);
  }

  public boolean removeCubePermission(final OlapRoleCubeDefinition definition)
  {
    return this.cubePermissions != null && this.cubePermissions.remove(definition);
  }

  /**
   * Same lookup as getDimensionPermission, applied to the cube permissions.
   */
  public @Nullable OlapRoleCubeDefinition getCubePermission(final String cubeName)
  {
    if (this.cubePermissions != null)
      for (final OlapRoleCubeDefinition cubePermission : this.cubePermissions)
      {
        final String cubePermissionName = cubePermission.getName();

        if (cubePermissionName != null && OlapCaseInsensitiveName.equals(cubePermissionName, cubeName))
          return cubePermission;
      }

    return null;
  }

  /**
   * A null field yields a fresh ALL list that is not stored, so changes to it are lost; call
   * setAuthorizedPerspectiveNames to keep them.
   */
  public OlapRolePerspectiveEntityListDefinition getAuthorizedPerspectiveNames()
  {
    if (this.authorizedPerspectiveNames == null)
      return new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);

    return this.authorizedPerspectiveNames;
  }

  public void setAuthorizedPerspectiveNames(final OlapRolePerspectiveEntityListDefinition authorizedPerspectiveNames)
  {
    this.authorizedPerspectiveNames = authorizedPerspectiveNames;
  }

  /**
   * Unlike the dimension and cube forms, this one does not throw: a null field gives a fresh,
   * unstored ALL list, exactly as getAuthorizedPerspectiveNames does.
   */
  public OlapRolePerspectiveEntityListDefinition getValidatedAuthorizedPerspectivesNames()
  {
    if (this.authorizedPerspectiveNames == null)
      return new OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);

    return this.authorizedPerspectiveNames;
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleSchemasDefinition, OlapRoleSchemaDefinition> getValidator()
  {
    return new OlapRoleSchemaDefinitionValidator();
  }

  @Override
  public String getContextVisualId()
  {
    // String.valueOf makes a null name appear as the text "null", while toString shows "<null>".
    return String.valueOf(this.name);
  }

  /**
   * Compares the same six fields that hashCode combines, so equal objects share a hash; two
   * schemas that differ only in the reporting-datasource flag are equal.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    final OlapRoleSchemaDefinition that = (OlapRoleSchemaDefinition) o;

    // Identity comparison is enough because access is an enum, as its use in the switch above
    // shows.
    if (this.access != that.access)
      return false;

    if (this.authorizedPerspectiveNames != null ? !this.authorizedPerspectiveNames.equals(that.authorizedPerspectiveNames) : that.authorizedPerspectiveNames != null)
      return false;

    if (this.authorizedCubeNames != null ? !this.authorizedCubeNames.equals(that.authorizedCubeNames) : that.authorizedCubeNames != null)
      return false;

    if (this.authorizedDimensionNames != null ? !this.authorizedDimensionNames.equals(that.authorizedDimensionNames) : that.authorizedDimensionNames != null)
      return false;

    if (this.cubePermissions != null ? !this.cubePermissions.equals(that.cubePermissions) : that.cubePermissions != null)
      return false;

    if (this.dimensionPermissions != null ? !this.dimensionPermissions.equals(that.dimensionPermissions) : that.dimensionPermissions != null)
      return false;

    if (this.name != null ? !this.name.equals(that.name) : that.name != null)
      return false;

    return true;
  }

  /**
   * Folds the fields with the multiplier 31, treating null as 0; with every field null the result
   * is 0.
   */
  @Override
  public int hashCode()
  {
    int result = this.name != null ? this.name.hashCode() : 0;
    result = 31 * result + (this.access != null ? this.access.hashCode() : 0);
    result = 31 * result + (this.authorizedDimensionNames != null ? this.authorizedDimensionNames.hashCode() : 0);
    result = 31 * result + (this.dimensionPermissions != null ? this.dimensionPermissions.hashCode() : 0);
    result = 31 * result + (this.authorizedCubeNames != null ? this.authorizedCubeNames.hashCode() : 0);
    result = 31 * result + (this.cubePermissions != null ? this.cubePermissions.hashCode() : 0);
    result = 31 * result + (this.authorizedPerspectiveNames != null ? this.authorizedPerspectiveNames.hashCode() : 0);

    return result;
  }

  @Override
  public String toString()
  {
    return this.name == null ? "<null>" : this.name;
  }
}
