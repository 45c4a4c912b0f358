/*
 * Permission definition for "app.monitoring", split into eight features: counters, schemas,
 * requests, users, roles, plugins, services and configuration. createAllFeatures gives all eight
 * the same state, and create wraps an explicit feature list in a new instance.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "monitoring")
public class OlapRoleMonitoringApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.monitoring";
    /**
     * Each feature key is APP_NAME followed by a dot and the feature part, for example
     * "app.monitoring.counters".
     */
    public static final String FEATURE_COUNTERS = "app.monitoring.counters";
    public static final String FEATURE_SCHEMAS = "app.monitoring.schemas";
    public static final String FEATURE_REQUESTS = "app.monitoring.requests";
    public static final String FEATURE_USERS = "app.monitoring.users";
    public static final String FEATURE_ROLES = "app.monitoring.roles";
    public static final String FEATURE_PLUGINS = "app.monitoring.plugins";
    public static final String FEATURE_SERVICES = "app.monitoring.services";
    public static final String FEATURE_CONFIGURATION = "app.monitoring.configuration";

    public OlapRoleMonitoringApplicationDefinition() {
    }

    /**
     * Private, so instances with explicit features come only from create inside this class, which
     * fromName reaches through the catalogue entry.
     */
    private OlapRoleMonitoringApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
        // Builds the eight features in a fixed order, each taking the same flag, so false yields
        // eight disabled features and true eight enabled ones; none can differ here.
        List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_COUNTERS, enabled));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_SCHEMAS, enabled));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_REQUESTS, enabled));

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_USERS, enabled));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_ROLES, enabled));

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_PLUGINS, enabled));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_SERVICES, enabled));

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_CONFIGURATION, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleMonitoringApplicationDefinition(features);
    }
}
