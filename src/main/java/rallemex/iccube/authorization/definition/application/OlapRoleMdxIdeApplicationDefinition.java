/*
 * Permission definition for "app.mdxIde" holding a single all-or-nothing feature, built by the
 * parent class through create and createAllFeatures.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "mdxIde")
public class OlapRoleMdxIdeApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.mdxIde";
    /**
     * Sole feature key; createAllFeatures sets it from its enabled flag.
     */
    public static final String ALL = "app.mdxIde.all";

    public OlapRoleMdxIdeApplicationDefinition() {
    }

    public OlapRoleMdxIdeApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    @Override
    protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleMdxIdeApplicationDefinition(features);
    }

    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
        List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(ALL, enabled));

        return myFeatures;
    }
}
