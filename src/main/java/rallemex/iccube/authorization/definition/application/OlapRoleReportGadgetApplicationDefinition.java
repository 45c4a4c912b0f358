/*
 * Describes a role's report-gadget application, bound to XML element reportGadget, with the single
 * feature app.reportGadget.writer. Apart from the default list and factory, it derives its writer
 * setting from a dashboard definition in the same way as the data-sources definition.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportGadget")
public class OlapRoleReportGadgetApplicationDefinition extends OlapRoleApplicationDefinition {
    public static final String APP_NAME = "app.reportGadget";

    public static final String WRITER_JS        = "writer";
    public static final String FEATURE_WRITER   = APP_NAME + "." + WRITER_JS;

    public OlapRoleReportGadgetApplicationDefinition() {
        super();
    }

    public OlapRoleReportGadgetApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    /**
     * Returns true even though this application has only one feature.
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
        return new OlapRoleReportGadgetApplicationDefinition(features);
    }

    /**
     * Read-write dashboards give writer true and read-only ones a one-feature definition with
     * writer false; with neither, createAsDisabled supplies the result. Checking isReadWrite first
     * means a dashboard with editor and editorReader both enabled still yields writer true.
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

    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }
}
