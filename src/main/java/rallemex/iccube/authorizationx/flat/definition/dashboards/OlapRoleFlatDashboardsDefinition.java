/*
 * Holds a role's dashboards permissions as free text, which JAXB binds to the required definition
 * element of a dashboards XML root element. setupConstrainedDefaultValues writes a default text
 * based on the owning role. The parser turns the text into a profile of denied features, and
 * getValidator supplies the validator. Copies, equality and hash code all depend only on that
 * text.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dashboards")
public class OlapRoleFlatDashboardsDefinition
    implements IOlapRoleDashboardsDefinition<OlapRoleFlatDashboardsDefinition>, IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition {

  /**
   * Property key for the definition field, used to tie validation errors to it.
   */
  public static final CdProperty DEFINITION = new CdReadWriteProperty(OlapRoleFlatDashboardsDefinition.class, "definition");

  @XmlElement(name = "definition", required = true)
  private String definition;

  @XmlTransient
  private @Nullable OlapRoleFlatDashboardsProfile validatedDefinition;

  public OlapRoleFlatDashboardsDefinition() {
  }

  public OlapRoleFlatDashboardsDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public IOlapRoleDashboardsDefinition copy() {
    return new OlapRoleFlatDashboardsDefinition(definition);
  }

  @Override
  public String getName() {
    return "Dashboards";
  }

  public String getDefinitionForUX() {
    return definition;
  }

  /**
   * Overwrites any existing text with a default built from comment lines only, so the parser reads
   * that default as denying no features.
   */
  @Override
  public void setupConstrainedDefaultValues(@Nullable Object owner) {

    StringBuilder flatDefinition = new StringBuilder("-- --------------------------------------------------------------------------------------------- \n");
    flatDefinition.append("-- Please refer to the following page for more details: \n");
    flatDefinition.append("--   https://docs.example/?ic3topic=server.user_guide.security.dashboards_permissions \n");
    flatDefinition.append("-- --------------------------------------------------------------------------------------------- \n \n");

    // A full-control role gets only the header. Any other owner, including null or a non-role
    // object, falls through to the feature list below.
    if (owner instanceof OlapRoleDefinition role) {
      if (role.isFullControl()) {
        definition = flatDefinition.toString();
        return;
      }
    }

    flatDefinition.append("\n-- Denied Features \n\n");
    // Every feature is written commented out, for example "-- ConsoleOpenDashboard". A feature
    // becomes denied only after its "-- " prefix is removed.
    for (OlapDashboardsFeature value : OlapDashboardsFeature.values()) {
      flatDefinition.append("-- ").append(value).append("\n");
    }
    definition = flatDefinition.toString();
  }

  @Override
  public String getContextVisualId() {
    return "Dashboards";
  }

  @Override
  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleFlatDashboardsDefinition> getValidator() {
    return new OlapRoleFlatDashboardsDefinitionValidator();
  }

  /**
   * Two definitions are equal when their texts are equal, and two null texts also count as equal;
   * hashCode follows the same rule by giving 0 for a null text.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapRoleFlatDashboardsDefinition that = (OlapRoleFlatDashboardsDefinition) o;

    if (definition != null ? !definition.equals(that.definition) : that.definition != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    return definition != null ? definition.hashCode() : 0;
  }
}
