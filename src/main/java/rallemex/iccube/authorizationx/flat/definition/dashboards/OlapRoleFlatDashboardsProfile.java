/*
 * Carries the result of parsing a dashboards definition: the definition, the set of denied
 * features and an error flag. A profile built with onError true denies every feature. The set
 * constructor keeps the caller's set, and getDeniedFeatures returns that same set.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

import rallemex.iccube.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OlapRoleFlatDashboardsProfile {

  private final IOlapRoleDashboardsDefinition definition;
  private final Set<OlapDashboardsFeature> deniedFeatures;
  private final boolean onError;

  public OlapRoleFlatDashboardsProfile(IOlapRoleDashboardsDefinition definition) {
    this(definition, false);
  }

  public OlapRoleFlatDashboardsProfile(IOlapRoleDashboardsDefinition definition, boolean onError) {
    this.definition = definition;
    this.onError = onError;
    this.deniedFeatures = new HashSet<>();
    // With onError true, all OlapDashboardsFeature constants are placed in the denied set; with
    // false, the set starts empty.
    if (onError) {
      this.deniedFeatures.addAll(Arrays.asList(OlapDashboardsFeature.values()));
    }
  }

  public OlapRoleFlatDashboardsProfile(IOlapRoleDashboardsDefinition definition, Set<OlapDashboardsFeature> deniedFeatures) {
    this.definition = definition;
    this.deniedFeatures = deniedFeatures;
    this.onError = false;
  }

  public String getDefinition() {
    return definition.getDefinition();
  }

  /**
   * True when no feature is denied, which is the case after parsing the commented-out default
   * text.
   */
  public boolean isEmpty() {
    return deniedFeatures.isEmpty();
  }

  public boolean isOnError() {
    return onError;
  }

  public int size() {
    return deniedFeatures.size();
  }

  public Set<OlapDashboardsFeature> getDeniedFeatures() {
    return deniedFeatures;
  }
}
