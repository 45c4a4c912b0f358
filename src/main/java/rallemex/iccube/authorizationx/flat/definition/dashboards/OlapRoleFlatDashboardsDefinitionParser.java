/*
 * Turns a dashboards definition's text into a profile of denied features and logs problems against
 * the given role name. Commas become line breaks. Each trimmed line that is neither blank nor
 * starts with "--" must be an exact OlapDashboardsFeature name. A bad line, or any runtime failure
 * such as a null text, yields an error profile that denies every feature.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class OlapRoleFlatDashboardsDefinitionParser {

  public static OlapRoleFlatDashboardsProfile parse(String role, IOlapRoleDashboardsDefinition definition) {

    try {
      MutableBoolean onError = new MutableBoolean(false);
      Set<OlapDashboardsFeature> features = new HashSet<>();
      // several features may be listed on one line, separated by commas
      String raw = definition.getDefinition().replace(",", "\n");
      new BufferedReader(new StringReader(raw)).lines().forEach((line) -> {
        line = line.trim();
        // Commas are replaced before this test, so in "-- a, b" the " b" part becomes its own line
        // and is parsed as a feature name.
        if (line.startsWith("--")) {
          return;     // comment: ignore
        }
        if (CdStringUtils.isNullOrBlank(line)) {
          return;
        }
        try {
          // valueOf needs the exact constant name: "EditorNewWidget" matches, while
          // "editorNewWidget" throws. The loop keeps going after a bad line, so every bad line is
          // logged.
          OlapDashboardsFeature feature = OlapDashboardsFeature.valueOf(line);
          features.add(feature);
        } catch (IllegalArgumentException ex) {
          OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition [" + line + "] in role [" + role + "]", ex);
          onError.setValue(true);
        }
      });

      // A single bad line discards the features collected so far and produces a profile that
      // denies all features.
      if (onError.isTrue()) {
        return new OlapRoleFlatDashboardsProfile(definition, true);
      }
      return new OlapRoleFlatDashboardsProfile(definition, features);
    } catch (RuntimeException ex) {
      OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition in role [" + role + "]", ex);
      return new OlapRoleFlatDashboardsProfile(definition, true);
    }
  }
}
