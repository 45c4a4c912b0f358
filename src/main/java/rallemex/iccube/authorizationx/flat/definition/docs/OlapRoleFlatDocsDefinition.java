/*
 * Holds a role's docs permission rules as one text definition, serialized by JAXB as a root docs
 * element with one required definition element. setupConstrainedDefaultValues fills in default
 * text, getDefinition exposes it for OlapRoleFlatDocsDefinitionParser to turn into a profile, and
 * getValidator supplies the role-validation step. Equality and hash code depend only on the
 * definition text.
 */
package rallemex.iccube.authorizationx.flat.definition.docs;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * Flat implementation for docs/repository permissions of a role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "docs")
public class OlapRoleFlatDocsDefinition implements IOlapRoleDocsDefinition<OlapRoleFlatDocsDefinition>,
  IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition
{
  public static final CdProperty DEFINITION = new CdReadWriteProperty(OlapRoleFlatDocsDefinition.class, "definition");

  @XmlElement(name = "definition", required = true)
  private String definition;

  @XmlTransient
  @Nullable
  private OlapRoleFlatDashboardsProfile validatedDefinition;

  public OlapRoleFlatDocsDefinition() {
  }

  public OlapRoleFlatDocsDefinition(String definition) {
    this.definition = definition;
  }

  /**
   * Builds a new instance that shares the same definition string; validatedDefinition is not
   * carried over.
   */
  @Override
  public IOlapRoleDocsDefinition copy() {
    return new OlapRoleFlatDocsDefinition(definition);
  }

  @Override
  public String getName() { return "Docs"; }

  public String getDefinitionForUX() {
    return definition;
  }

  /**
   * Sets the default definition text; full control roles get the same default.
   */
  @Override
  public void setupConstrainedDefaultValues(@Nullable Object owner) {
    // The default is header lines starting with "--", which the parser skips, followed by
    // +useDocs, so a role left on the default parses to a useDocs profile with no path rules.
    StringBuilder flatDefinition = new StringBuilder(
      "-- --------------------------------------------------------------------------------------------- \n" +
        "-- Please refer to the following page for more details: \n" +
        "--   https://docs.example/?ic3topic=server.user_guide.security.docs_permissions \n" +
        "-- --------------------------------------------------------------------------------------------- \n" +
        " \n" +
        "+useDocs \n" +
        " \n"
    );

    // Full-control roles, other roles and owners that are not an OlapRoleDefinition, null
    // included, all end up with the same text; the early return only skips the second assignment.
    if (owner instanceof OlapRoleDefinition role) {
      if(role.isFullControl()) {
        this.definition = flatDefinition.toString();
        return;
      }
    }

    this.definition = flatDefinition.toString();
  }

  @Override
  public String getContextVisualId() {
    return "Docs";
  }

  @Override
  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleFlatDocsDefinition> getValidator() {
    return new OlapRoleFlatDocsDefinitionValidator();
  }

  @Override
  public boolean equals( Object o ) {
    if (this == o) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    OlapRoleFlatDocsDefinition that = (OlapRoleFlatDocsDefinition) o;

    // Texts that are equal, or both null, make two definitions equal; hashCode returns 0 for null
    // to stay consistent with this.
    if( definition != null ? !definition.equals(that.definition) : that.definition != null ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return definition != null ? definition.hashCode() : 0;
  }
}
