/*
 * Base class for an application's feature permissions inside a role. It holds a nullable list of
 * features that JAXB fills from `feature` elements. Subclasses name the application and give two
 * hooks: one lists every feature the application offers, the other builds a new instance around a
 * feature list. The base class uses these hooks to build all-enabled or all-disabled instances,
 * deep copies, and an editable list that starts from every feature and is adjusted against stored
 * definitions with the same application name. Equality and hashing depend only on the runtime
 * class and the feature list.
 */
package rallemex.iccube.authorization.definition.application;

import rallemex.common.exception.programming.CdProgrammingException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Application definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapRoleApplicationDefinition {

	// =================================================================================================================
	@XmlElement(name = "feature", required = true)
	@Nullable
	private List<OlapRoleApplicationFeatureDefinition> features;

	// =================================================================================================================

	/**
	 * For reflection loading.
	 */
	public OlapRoleApplicationDefinition() {
	}

	/**
	 * Stores the given list itself, so later changes to that list show in this definition.
	 */
	public OlapRoleApplicationDefinition(final List<OlapRoleApplicationFeatureDefinition> features) {
		super();
		this.features = features;
	}

	public OlapRoleApplicationDefinition(final OlapRoleApplicationFeatureDefinition... features) {
		// A null varargs array leaves `features` null; otherwise the elements are copied into a
		// new list that this definition owns.
		if (features != null) {
			final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<OlapRoleApplicationFeatureDefinition>();
			for (final OlapRoleApplicationFeatureDefinition feature : features) {
				myFeatures.add(feature);
			}
			this.features = myFeatures;
		}
	}

	// =================================================================================================================

	/**
	 * Whether this features configuration is based on the old V7 description.
	 */
	public boolean isV7() {
		return false;
	}

	/**
	 * Localization tag of the group the features are displayed under.
	 */
	public String getGroupLocalizationTag() {
		return "app.ui";
	}

	public boolean isSingleSelectionFeature() {
		return false;
	}

	// =================================================================================================================

	/**
	 * Application's name.
	 */
	public abstract String getName();

	// ---------------------------------------------------------------------------------------------------

	@Nullable
	public List<OlapRoleApplicationFeatureDefinition> getFeatures() {
		return features;
	}

	// ---------------------------------------------------------------------------------------------------

	/**
	 * Seek a children definition by its name.
	 */
	@Nullable
	public OlapRoleApplicationFeatureDefinition getFeature(final String name) {
		// Returns the first feature whose name matches, or null when none matches or no list is
		// set. The name passed in must not be null, because `name.equals` would throw a
		// `NullPointerException`.
		if (features != null) {
			for (final OlapRoleApplicationFeatureDefinition feature : features) {
				if (name.equals(feature.getName())) {
					return feature;
				}
			}
		}
		return null;
	}


	// ---------------------------------------------------------------------------------------------------

	/**
	 * Retrieve children information and fail if it's not set.
	 */
	public List<OlapRoleApplicationFeatureDefinition> getValidatedFeatures() {
		// Use this instead of `getFeatures` when a missing list means a bug rather than an absent
		// element; it throws `CdProgrammingException` and never returns null.
		if (features == null) {
			throw new CdProgrammingException("internal error: missing application features permissions");
		}
		return features;
	}

	// ---------------------------------------------------------------------------------------------------

	public void setFeatures(final @Nullable List<OlapRoleApplicationFeatureDefinition> features) {
		this.features = features;
	}

	// =================================================================================================================

	/**
	 * Create an instance with all available features, disabled.
	 */
	public final OlapRoleApplicationDefinition createAsDisabled() {
		return create(createAllFeatures(false));
	}

	/**
	 * Create an instance with all available features, enabled.
	 */
	public final OlapRoleApplicationDefinition createAsEnabled() {
		return create(createAllFeatures(true));
	}

	protected abstract List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled);

	/**
	 * Rebuilds `features` as every feature the application offers, starting enabled. If a stored
	 * definition has the same name as this application, each fresh feature is adjusted against
	 * that stored definition's features, which may be null. Only the first match is used. With no
	 * match, or a null list, all features stay enabled. The current features are always replaced.
	 */
	public void fixForEdition(final List<OlapRoleApplicationDefinition> persistentApplications) {
		if (persistentApplications != null) {
			for (final OlapRoleApplicationDefinition persistentApplication : persistentApplications) {
				if (this.getName().equals(persistentApplication.getName())) {
					// Ok, got persistent definition of my application
					// => fix my features.
					final List<OlapRoleApplicationFeatureDefinition> fixedFeatures = createAllFeatures(true);
					for (final OlapRoleApplicationFeatureDefinition feature : fixedFeatures) {
						feature.fixForEdition(persistentApplication.getFeatures());
					}
					this.features = fixedFeatures;
					return;
				}
			}
		}
		// Not found => all features are enabled
		this.features = createAllFeatures(true);
	}

	protected abstract OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features);

	// -----------------------------------------------------------------------------------------------------------------

	public OlapRoleApplicationDefinition copy() {
		// This is a deep copy: each feature is copied on its own. A definition whose features are
		// null comes back with an empty list, so the copy is not `equals` to the original.
		final List<OlapRoleApplicationFeatureDefinition> clone = new ArrayList<OlapRoleApplicationFeatureDefinition>();
		if (features != null)
			for (final OlapRoleApplicationFeatureDefinition feature : features) {
				clone.add(feature.copy());
			}
		return create(clone);
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Comparing runtime classes keeps two applications with matching feature lists from being
		// equal when they are different subclasses.
		if (o == null || getClass() != o.getClass()) return false;

		final OlapRoleApplicationDefinition that = (OlapRoleApplicationDefinition) o;

		if (features != null ? !features.equals(that.features) : that.features != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same single field as `equals`, so equal definitions hash alike.
		return features != null ? features.hashCode() : 0;
	}

	@Override
	public String toString() {
		return (this.getName() == null ? "<null>" : this.getName()) + " : " + (this.features == null ? "<null>" : this.features);
	}
}
