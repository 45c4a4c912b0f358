/*
 * Describes a role's report-dashboard data-sources application, bound to the XML element
 * reportDashboardDataSources, with the single feature app.reportDashboardDataSources.writer.
 * Besides the default list and factory the base class asks for, it can derive its setting from a
 * dashboard definition through createFromDashboard.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardDataSources")
public class OlapRoleReportDashboardDataSourcesApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.reportDashboardDataSources";

    public static final String WRITER_JS        = "writer";
    public static final String FEATURE_WRITER   = APP_NAME + "." + WRITER_JS;

    public OlapRoleReportDashboardDataSourcesApplicationDefinition() {
        super();
    }

    public OlapRoleReportDashboardDataSourcesApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public String getName() {
        return APP_NAME;
    }

    /**
     * The flag goes straight to the writer feature, the only one this application has.
     */
    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
        final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleReportDashboardDataSourcesApplicationDefinition(features);
    }

    /**
     * Maps dashboard access to one writer feature: read-write gives writer true, read-only still
     * builds a one-feature definition with writer false, and no access falls back to
     * createAsDisabled. The read-write test runs first, so a dashboard with both editor and reader
     * enabled yields writer true.
     */
    public OlapRoleApplicationDefinition createFromDashboard(final OlapRoleReportDashboardApplicationDefinition dashboard) {
        if (dashboard.isReadWrite()) {
            final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, true));

            return create(myFeatures);
        } else if (dashboard.isRead()) {
            final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

            myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, false));

            return create(myFeatures);
        }

        return createAsDisabled();
    }

    /**
     * Shares the app.web.reporting group tag with the dashboard and gadget definitions.
     */
    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }
}
