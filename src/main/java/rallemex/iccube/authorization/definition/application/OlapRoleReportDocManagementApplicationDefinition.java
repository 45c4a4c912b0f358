/*
 * Describes a role's report document-management application, bound to XML element
 * reportDocManagement, with reader, editor and administrator features whose ids append those keys
 * to app.reportDocManagement. It gives the base class its default feature list and a factory that
 * wraps a given list in a new instance.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDocManagement")
public class OlapRoleReportDocManagementApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.reportDocManagement";

    public static final String FEATURE_READER = APP_NAME + ".reader";
    public static final String FEATURE_EDITOR = APP_NAME + ".editor";
    public static final String FEATURE_ADMINISTRATOR = APP_NAME + ".administrator";

    public OlapRoleReportDocManagementApplicationDefinition() {
        super();
    }

    public OlapRoleReportDocManagementApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    /**
     * Returns true, as the dashboard and gadget definitions also do.
     */
    @Override
    public boolean isSingleSelectionFeature() {
        return true;
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    /**
     * Only the editor feature follows the flag while reader and administrator start disabled, so
     * createAllFeatures(true) yields false, true, false in reader, editor, administrator order.
     */
    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
        final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_ADMINISTRATOR, false));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleReportDocManagementApplicationDefinition(features);
    }
}
