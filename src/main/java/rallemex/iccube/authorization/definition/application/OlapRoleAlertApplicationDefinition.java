/*
 * Describes the alert application as a role permission. It offers a single feature, `ALL`, so
 * enabling or disabling the whole application is its only choice. It supplies the two hooks the
 * base class needs, one to list its features and one to rebuild an instance around a given feature
 * list.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Alert features.
 */
@XmlRootElement(name = "alert")
public class OlapRoleAlertApplicationDefinition extends OlapRoleApplicationDefinition {

	public static final String APP_NAME = "app.alert";
	public static final String ALL = "app.alert.all";

	public OlapRoleAlertApplicationDefinition() {
		super();
	}

	public OlapRoleAlertApplicationDefinition(final List<OlapRoleApplicationFeatureDefinition> features) {
		super(features);
	}

	@Override
	public String getName() {
		return APP_NAME;
	}

	@Override
	protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
		final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
		myFeatures.add(new OlapRoleApplicationFeatureDefinition(ALL, enabled));
		return myFeatures;
	}

	@Override
	protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
		return new OlapRoleAlertApplicationDefinition(features);
	}
}
