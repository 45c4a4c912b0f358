/*
 * Describes a role's report-dashboard application, bound to the XML element reportDashboard. It
 * has four features, each id being the application name, a dot and a short key. It gives the base
 * class a default feature list and a factory for new instances. It folds the four features into
 * two access levels, read-write and read, which the data-source and gadget definitions use to
 * derive their own writer feature.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboard")
public class OlapRoleReportDashboardApplicationDefinition extends OlapRoleApplicationDefinition {
    /**
     * Each feature id below joins this name and its key, so FEATURE_READER is
     * app.reportDashboard.reader and FEATURE_EDITOR_READER is app.reportDashboard.editorReader.
     */
    public static final String APP_NAME = "app.reportDashboard";

    public static final String READER_JS        = "reader";
    public static final String FEATURE_READER   = APP_NAME + "." + READER_JS;

    public static final String READER_SAVE_JS        = "readerSave";
    public static final String FEATURE_READER_SAVE   = APP_NAME + "." + READER_SAVE_JS;

    public static final String EDITOR_READER_JS      = "editorReader";
    public static final String FEATURE_EDITOR_READER = APP_NAME + "." + EDITOR_READER_JS;

    public static final String EDITOR_JS        = "editor";
    public static final String FEATURE_EDITOR   = APP_NAME + "." + EDITOR_JS;

    public OlapRoleReportDashboardApplicationDefinition() {
        super();
    }

    public OlapRoleReportDashboardApplicationDefinition(final List<OlapRoleApplicationFeatureDefinition> features) {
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

    /**
     * Only the editor feature follows the flag and the three others start disabled, so
     * createAllFeatures(true) gives reader false, readerSave false, editorReader false and editor
     * true, in that order.
     */
    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
        final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER_SAVE, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR_READER, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleReportDashboardApplicationDefinition(features);
    }

    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }

    /**
     * Write access comes from either editor or readerSave being enabled; a feature that getFeature
     * does not return counts as disabled instead of causing a failure.
     */
    public boolean isReadWrite() {
        OlapRoleApplicationFeatureDefinition editor = getFeature(FEATURE_EDITOR);
        OlapRoleApplicationFeatureDefinition readerSave = getFeature(FEATURE_READER_SAVE);

        return ((editor != null && editor.isEnabled()) || (readerSave != null && readerSave.isEnabled()));
    }

    /**
     * Read access comes from reader or editorReader only, so a role holding just editor is true
     * for isReadWrite but false here; the createFromDashboard methods test isReadWrite first for
     * that reason.
     */
    public boolean isRead() {
        OlapRoleApplicationFeatureDefinition reader = getFeature(FEATURE_READER);
        OlapRoleApplicationFeatureDefinition editorReader = getFeature(FEATURE_EDITOR_READER);

        return ((reader != null && reader.isEnabled()) || (editorReader != null && editorReader.isEnabled()));
    }
}
