package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One feature of an application definition: its name and whether the role is granted it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleApplicationFeatureDefinition {

	@XmlAttribute(name = "name", required = true)
	@Nullable
	private String name;

	@XmlAttribute(name = "enabled", required = true)
	private boolean enabled;

	/**
	 * For reflection loading.
	 */
	public OlapRoleApplicationFeatureDefinition() {
	}

	public OlapRoleApplicationFeatureDefinition(final String name, final boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	@Nullable
	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Takes the enabled state of the stored feature with the same name; a feature that is not
	 * stored keeps the state it was created with.
	 */
	public void fixForEdition(final @Nullable List<OlapRoleApplicationFeatureDefinition> persistentFeatures) {
		// A null list leaves the state unchanged, and a null name never matches.
		if (persistentFeatures != null) {
			for (final OlapRoleApplicationFeatureDefinition persistentFeature : persistentFeatures) {
				if (name != null && name.equals(persistentFeature.getName())) {
					this.enabled = persistentFeature.isEnabled();
					// The first stored feature with the name wins; later ones with the same name
					// are ignored.
					return;
				}
			}
		}
	}

	/**
	 * A new instance with the same name and state, so editing the copy leaves this one unchanged.
	 */
	public OlapRoleApplicationFeatureDefinition copy() {
		return new OlapRoleApplicationFeatureDefinition(name, enabled);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final OlapRoleApplicationFeatureDefinition that = (OlapRoleApplicationFeatureDefinition) o;

		// Both the name and the state count, so the same feature with the other state is unequal.
		if (enabled != that.enabled) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (enabled ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return (name == null ? "<null>" : name) + "=" + enabled;
	}
}
