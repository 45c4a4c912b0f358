/*
 * Describes a role's xmla application, bound to XML element xmla, with one feature, app.xmla.all,
 * standing for the whole application. It gives the base class a default list and a factory, and
 * files itself under the app.network group tag, as the ux definition does.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "xmla")
public class OlapRoleXmlaApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.xmla";

    public static final String ALL      = APP_NAME + ".all";

    public OlapRoleXmlaApplicationDefinition() {
        super();
    }

    public OlapRoleXmlaApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    /**
     * The single all feature takes the flag as given, so createAllFeatures(true) yields one
     * enabled feature.
     */
    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
        final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(ALL, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleXmlaApplicationDefinition(features);
    }

    @Override
    public String getGroupLocalizationTag() {
        return "app.network";
    }
}
