/*
 * Holds one user of the users file through JAXB field binding and serves it through three
 * interfaces. It is the user definition read by authentication, an entry checked by
 * OlapUserDefinitionValidator, and a JAXB listener whose afterUnmarshal runs after loading. The
 * role list may be null until validation: getRoles returns it as is, while getValidatedRoles is
 * meant for code that runs after validation. Equality and hashing use name, password, locale and
 * roles, never the uuid.
 */
package rallemex.iccube.authentication.definition;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.iccube.authentication.validation.common.IOlapUserDefinitionValidationEnabled;
import rallemex.iccube.authentication.validation.common.OlapUserDefinitionValidationContext;
import rallemex.iccube.authentication.validation.user.OlapUserDefinitionValidator;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.pub.authentication.IOlapUserDefinition;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * JAXB-bound user of the users file: a name, a password, an optional locale and the names of its
 * roles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "user")
public class OlapUserDefinition implements IOlapUserDefinition, IOlapUserDefinitionValidationEnabled<OlapUserDefinitions, OlapUserDefinition>,
	IOlapBuilderJaxbListener {

	public static final CdProperty NAME = new CdReadWriteProperty(OlapUserDefinition.class, "name");
	public static final CdProperty PASSWORD = new CdReadWriteProperty(OlapUserDefinition.class, "password");
	public static final CdProperty ROLES = new CdReadWriteProperty(OlapUserDefinition.class, "roles");

	/**
	 * Left out of equals and hashCode, so two users that differ only by uuid are equal.
	 */
	@XmlAttribute(name = "uuid", required = false)
	@Nullable
	private String uuid;

	@XmlAttribute(name = "name", required = true)
	@Nullable
	private String name;

	@XmlAttribute(name = "password", required = false)
	@Nullable
	private String password;

	/**
	 * Locale name as given by Locale.toString(), e.g. "en_US".
	 */
	@XmlAttribute(name = "locale", required = false)
	@Nullable
	private String locale;

	/**
	 * May stay null when no role element is read, which getValidatedRoles refuses.
	 */
	@XmlElement(name = "role", required = false)
	@Nullable
	private List<String> roles;

	/**
	 * Each new user gets a random UUID; the JAXB path overwrites it with the stored attribute when
	 * present.
	 */
	public OlapUserDefinition() {
		this.uuid = java.util.UUID.randomUUID().toString();
	}

	@Override
	public void beforeMarshal() {
	}

	@Override
	public void afterUnmarshal() {
		// Older XML without a uuid attribute still ends up with one after loading.
		if (uuid == null) {
			uuid = java.util.UUID.randomUUID().toString();
		}
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	@Nullable
	public String getName() {
		return name;
	}

	/**
	 * Null when no locale is set or the name matches no available locale.
	 */
	@Override
	@Nullable
	public Locale getLocale() {
		return locale == null ? null : CdLocaleUtils.fromName(locale);
	}

	@Override
	@Nullable
	public List<String> getRoles() {
		return roles;
	}

	/**
	 * Fails when the role list is not set, which validation reports first.
	 */
	@Override
	public List<String> getValidatedRoles() {
		if (roles == null) {
			throw new CdProgrammingException("internal error: missing user roles");
		}
		return roles;
	}

	@Override
	public boolean hasPassword() {
		// An empty password counts as none: both null and "" give false.
		return password != null && !password.isEmpty();
	}

	@Override
	public OlapValidator<OlapUserDefinitionValidationContext, OlapUserDefinitions, OlapUserDefinition> getValidator() {
		return new OlapUserDefinitionValidator();
	}

	@Override
	public String getContextVisualId() {
		// String.valueOf turns a missing name into "null", unlike toString, which gives "<null>".
		return String.valueOf(getName());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		OlapUserDefinition that = (OlapUserDefinition) o;

		// Each field is compared null-safely: two nulls match, a single null does not.
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		if (password != null ? !password.equals(that.password) : that.password != null) {
			return false;
		}
		if (locale != null ? !locale.equals(that.locale) : that.locale != null) {
			return false;
		}
		// List equality is ordered, so roles [a, b] and [b, a] make two users unequal.
		return roles != null ? roles.equals(that.roles) : that.roles == null;
	}

	@Override
	public int hashCode() {
		// The same four fields as equals, combined with the usual 31 multiplier, so equal users
		// hash alike.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (locale != null ? locale.hashCode() : 0);
		result = 31 * result + (roles != null ? roles.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return name == null ? "<null>" : name;
	}
}
