/*
 * Holds the complete set of role definitions. JAXB binds it to a roles root element and reads and
 * writes its fields directly. The role list stays null until a role is added or replaced, so
 * readers check for null: iteration yields nothing, lookups return null and deletion returns
 * false. Roles are looked up by exact name but replaced by matching UUID. fixForPredefinedRoles
 * rebuilds the list without the two administrator roles. The transient xmlFile is set by the
 * caller after loading and only feeds getContextVisualId.
 */
package rallemex.iccube.authorization.definition.role;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.repository.CdXmlBean;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.role.OlapRoleDefinitionsValidator;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "roles")
public class OlapRoleDefinitions
    implements
    Iterable<OlapRoleDefinition>,
    IOlapRoleDefinitionValidationEnabled<IOlapRoleDefinitionValidationEnabled, OlapRoleDefinitions>,
    CdXmlBean
{
  /**
   * FULL_FILE_NAME is FILE_NAME joined with FILE_EXTENSION_X, and getName returns FILE_NAME
   * whatever file was actually loaded.
   */
  public static final String FILE_ENCODING        = "UTF-8";
  public static final String FILE_EXTENSION       = "icc-roles";
  public static final String FILE_EXTENSION_X     = ".icc-roles";
  public static final String FILE_NAME            = "icCubeRoles";
  public static final String FULL_FILE_NAME       = "icCubeRoles.icc-roles";

  /**
   * Excluded from XML binding; while it is null, getContextVisualId reports the four-letter text
   * "null" rather than a file name.
   */
  @XmlTransient @Nullable protected File xmlFile;

  @XmlAttribute(name = "revisionNumber", required = true) private int                     revisionNumber;
  @XmlAttribute(name = "version", required = false) private @Nullable      Integer         version;

  /**
   * Each role element maps to one entry; the field is null when the document has none, so go
   * through isEmpty or iterator instead of assuming a list.
   */
  @XmlElement(name = "role", required = false) private @Nullable List<OlapRoleDefinition> roleDefinitions;

  public @Nullable File getXmlFile()
  {
    return this.xmlFile;
  }

  @XmlTransient
  public void setXmlFile(File xmlFile)
  {
    this.xmlFile = xmlFile;
  }

  public String getName()
  {
    return FILE_NAME;
  }

  public @Nullable Integer getVersion()
  {
    return this.version;
  }

  public void setVersion(final @Nullable Integer version)
  {
    this.version = version;
  }

  /**
   * Drops the list reference instead of emptying the list, so a list handed out earlier by
   * getRoleDefinitions keeps its contents.
   */
  public void clear()
  {
    this.roleDefinitions = null;
  }

  public boolean isEmpty()
  {
    return this.roleDefinitions == null || this.roleDefinitions.isEmpty();
  }

  @Override
  public Iterator<OlapRoleDefinition> iterator()
  {
    return this.roleDefinitions == null ? Collections.<OlapRoleDefinition>emptyList().iterator() : this.roleDefinitions.iterator();
  }

  /**
   * Returns the first role whose name matches roleName exactly by String.equals; roles with a null
   * name are skipped, and a null roleName never matches.
   */
  public @Nullable OlapRoleDefinition getRoleDefinition(String roleName)
  {
    if (this.roleDefinitions == null)
      return null;

    for (final OlapRoleDefinition roleDefinition : this.roleDefinitions)
    {
      final String name = roleDefinition.getName();
      if (name != null && name.equals(roleName))
        return roleDefinition;
    }

    return null;
  }

  /**
   * Returns the live list, possibly null; changes made to it change this object.
   */
  public @Nullable List<OlapRoleDefinition> getRoleDefinitions()
  {
    return this.roleDefinitions;
  }

  public void setRoleDefinitions(final @Nullable List<OlapRoleDefinition> roleDefinitions)
  {
    this.roleDefinitions = roleDefinitions;
  }

  /**
   * A null list is treated as a programming error and raises CdProgrammingException, while an
   * empty list is returned as is.
   */
  public List<OlapRoleDefinition> getValidatedRoleDefinitions()
  {
    if (this.roleDefinitions == null)
      throw new CdProgrammingException("internal error: missing role permissions");

    return this.roleDefinitions;
  }

  public void addRoleDefinition(final OlapRoleDefinition roleDefinition)
  {
    if (this.roleDefinitions == null)
      this.roleDefinitions = new ArrayList<>();

    this.roleDefinitions.add(roleDefinition);
  }

  /**
   * Works as an upsert keyed by UUID: the first entry whose UUID equals role.getUUID() is
   * overwritten at its position, otherwise role is appended. An entry with a null UUID never
   * matches, so a role with a null UUID is always appended. For example, [A(u1), B(u2)] with a new
   * B'(u2) becomes [A, B'].
   */
  public void replaceRoleDefinition(final OlapRoleDefinition role)
  {
    final List<OlapRoleDefinition> roleDefinitions = this.roleDefinitions;
    if (roleDefinitions == null)
    {
      this.roleDefinitions = new ArrayList<>();
      this.roleDefinitions.add(role);

      return;
    }

    int pos = -1;

    for (int ii = 0; ii < roleDefinitions.size(); ii++)
    {
      final OlapRoleDefinition roleDefinition = roleDefinitions.get(ii);
      final String uuid = roleDefinition.getUUID();

      if (uuid != null && uuid.equals(role.getUUID()))
      {
        pos = ii;

        break;
      }
    }

    if (pos == -1)
      roleDefinitions.add(role);
    else
      roleDefinitions.set(pos, role);
  }

  /**
   * List.remove takes out only the first entry equal to the argument; false means the list was
   * null or nothing matched.
   */
  public boolean deleteRoleDefinition(final OlapRoleDefinition roleDefinition)
  {
    if (this.roleDefinitions == null)
      return false;

    return this.roleDefinitions.remove(roleDefinition);
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, IOlapRoleDefinitionValidationEnabled, OlapRoleDefinitions> getValidator()
  {
    return new OlapRoleDefinitionsValidator();
  }

  @Override
  public String getContextVisualId()
  {
    return this.xmlFile == null ? "null" : this.xmlFile.getName();
  }

  /**
   * Builds a new list without null entries and without roles named administrator or
   * administrator-print, then returns this for chaining; a null or empty list is left alone. For
   * example, [administrator, sales, null] becomes [sales], and a list fetched earlier still holds
   * all three.
   */
  public OlapRoleDefinitions fixForPredefinedRoles()
  {
    if (this.roleDefinitions != null && !this.roleDefinitions.isEmpty())
    {
      final List<OlapRoleDefinition> newRoleDefinitions = new ArrayList<>();

      for (final OlapRoleDefinition roleDefinition : this.roleDefinitions)
        if (roleDefinition != null && !"administrator".equals(roleDefinition.getName()) && !"administrator-print".equals(roleDefinition.getName()))
          newRoleDefinitions.add(roleDefinition);

      this.roleDefinitions = newRoleDefinitions;
    }

    return this;
  }
}
