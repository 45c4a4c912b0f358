/*
 * Permission definition for the "app.builder" application, which carries a single all-or-nothing
 * feature; the parent class drives creation through createAllFeatures and create.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "builder")
public class OlapRoleBuilderApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.builder";
    /**
     * Sole feature key; its state comes from the enabled flag given to createAllFeatures.
     */
    public static final String ALL = "app.builder.all";

    public OlapRoleBuilderApplicationDefinition() {
    }

    public OlapRoleBuilderApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
        return new OlapRoleBuilderApplicationDefinition(features);
    }
}
