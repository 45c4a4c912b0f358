/*
 * Permission definition for "app.gvi" with a single all-or-nothing feature, reporting
 * "app.network" as its group localization tag.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "gvi")
public class OlapRoleGviApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.gvi";
    /**
     * Sole feature key; createAllFeatures sets it from its enabled flag, so false gives one
     * disabled feature.
     */
    public static final String ALL = "app.gvi.all";

    public OlapRoleGviApplicationDefinition() {
    }

    public OlapRoleGviApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
        List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(ALL, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleGviApplicationDefinition(features);
    }

    @Override
    public String getGroupLocalizationTag() {
        return "app.network";
    }
}
