/*
 * Permission definition for "app.reportDashboardApplication" with two writer features, limited and
 * full, and it reports itself as single-selection. Besides the usual creation path,
 * createFromDashboard derives the features from an existing dashboard permission;
 * OlapRoleApplicationsDefinition uses it after unmarshalling when this entry is missing.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardApplication")
public class OlapRoleReportDashboardApplicationApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.reportDashboardApplication";
    public static final String WRITER_LIMITED_JS = "writer_limited";
    /**
     * Resolves to "app.reportDashboardApplication.writer_limited"; the constants ending in _JS
     * hold only the part after the application name.
     */
    public static final String FEATURE_WRITER_LIMITED = APP_NAME + "." + WRITER_LIMITED_JS;
    public static final String WRITER_JS = "writer";
    /**
     * Resolves to "app.reportDashboardApplication.writer".
     */
    public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

    public OlapRoleReportDashboardApplicationApplicationDefinition() {
    }

    public OlapRoleReportDashboardApplicationApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public boolean isSingleSelectionFeature() {
        return true;
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
        List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER_LIMITED, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, enabled));
        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleReportDashboardApplicationApplicationDefinition(features);
    }

    /**
     * Checks isReadWrite before isRead. A read-write dashboard yields the full writer on, and one
     * that is only readable yields both features off. One that is neither falls back to
     * createAsDisabled. The limited writer is off in every case.
     */
    public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
        if (dashboard.isReadWrite()) {
            List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER_LIMITED, false));
            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, true));
            return create(myFeatures);
        } else if (dashboard.isRead()) {
            List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER_LIMITED, false));
            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, false));
            return create(myFeatures);
        }

        return createAsDisabled();
    }

    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }
}
