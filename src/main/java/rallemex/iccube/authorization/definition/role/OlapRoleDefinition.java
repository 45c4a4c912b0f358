/*
 * Defines a JAXB-bound role: a uuid, name, optional description, a fullControl flag and four
 * optional permission sections. The schemas section may hold either of two element classes.
 * Dashboards and docs definitions are parsed on demand into volatile cached profiles. Their
 * setters, setupForEmptyModel and setUpdated reset those caches, so the next validated getter
 * parses again. When fullControl is true, the UX description methods return a fixed text and
 * equals and hashCode skip the permission sections. A uuid is generated at construction and again
 * after unmarshalling if none is present; equals and hashCode never look at it.
 */
package rallemex.iccube.authorization.definition.role;

import rallemex.common.bean.IEmptyable;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.role.OlapRoleDefinitionValidator;
import rallemex.iccube.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;
import rallemex.iccube.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinitionParser;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsDefinition;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsDefinitionParser;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "role")
public class OlapRoleDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleDefinitions, OlapRoleDefinition>,
	IEmptyable<OlapRoleDefinition>, IOlapRoleNamedDefinition, IOlapBuilderJaxbListener {
	
	public static final CdProperty UUID = new CdReadWriteProperty(OlapRoleDefinition.class, "uuid");
	public static final CdProperty NAME = new CdReadWriteProperty(OlapRoleDefinition.class, "name");
	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapRoleDefinition.class, "description");
	public static final CdProperty FULL_CONTROL = new CdReadWriteProperty(OlapRoleDefinition.class, "fullControl");
	public static final CdProperty APPLICATIONS = new CdReadWriteProperty(OlapRoleDefinition.class, "applicationsPermissions");
	public static final CdProperty SCHEMAS = new CdReadWriteProperty(OlapRoleDefinition.class, "schemasPermissions");
	public static final CdProperty DASHBOARDS = new CdReadWriteProperty(OlapRoleDefinition.class, "dashboardsPermissions");
	public static final CdProperty DOCS = new CdReadWriteProperty(OlapRoleDefinition.class, "docsPermissions");
	
	/**
	 * Optional in XML; afterUnmarshal assigns a random one when it is still null after reading.
	 */
	@XmlAttribute(name = "uuid", required = false)
	@Nullable
	private String uuid;
	
	@XmlAttribute(name = "name", required = true)
	@Nullable
	private String name;
	
	@XmlAttribute(name = "description", required = false)
	@Nullable
	private String description;
	
	/**
	 * A primitive, so it is false unless a constructor, setAsFullControl or the XML sets it.
	 */
	@XmlAttribute(name = "fullControl", required = true)
	private boolean fullControl;
	
	@XmlElement(name = "applications", required = false)
	@Nullable
	private OlapRoleApplicationsDefinition applicationsPermissions;
	
	/**
	 * Accepts either schemas element class; getSchemaPermsDefinitionForUX uses instanceof to tell
	 * them apart.
	 */
	@XmlElementRefs({
		@XmlElementRef(type = OlapRoleSchemasDefinition.class, required = false),
		@XmlElementRef(type = OlapRoleFlatSchemasDefinition.class, required = false)
	})
	@Nullable
	private IOlapRoleSchemasDefinition schemasPermissions;
	
	@XmlElementRefs(@XmlElementRef(type = OlapRoleFlatDashboardsDefinition.class, required = false))
	@Nullable
	private IOlapRoleDashboardsDefinition dashboardsPermissions;
	
	/**
	 * Derived from dashboardsPermissions and not marshalled; volatile makes a profile cached by
	 * one thread visible to the others.
	 */
	@XmlTransient
	@Nullable
	private volatile OlapRoleFlatDashboardsProfile validatedDashboardsPermissions;
	
	@XmlElementRefs({@XmlElementRef(type = OlapRoleFlatDocsDefinition.class, required = false)})
	@Nullable
	private IOlapRoleDocsDefinition docsPermissions;
	
	@XmlTransient
	@Nullable
	private volatile OlapRoleFlatDocsProfile validatedDocsPermissions;
	
	/**
	 * Transient flag that is not marshalled; setting it also resets both parsed-profile caches.
	 */
	@XmlTransient
	private boolean updated;
	
	/**
	 * When the XML carries a uuid attribute, JAXB overwrites the value generated here.
	 */
	public OlapRoleDefinition() {
		this.uuid = java.util.UUID.randomUUID().toString();
	}
	
	public OlapRoleDefinition(String name) {
		this(name, false);
	}
	
	public OlapRoleDefinition(String name, boolean fullControl) {
		this.uuid = java.util.UUID.randomUUID().toString();
		this.name = name;
		this.fullControl = fullControl;
	}
	
	/**
	 * Used by copy; like every constructor here, it generates a new uuid instead of taking one.
	 */
	protected OlapRoleDefinition(
		@Nullable String name, @Nullable String description, boolean fullControl,
		@Nullable OlapRoleApplicationsDefinition applicationsPermissions,
		@Nullable IOlapRoleSchemasDefinition schemasPermissions,
		@Nullable IOlapRoleDashboardsDefinition dashboardsPermissions,
		@Nullable IOlapRoleDocsDefinition docsPermissions) {
		
		this.uuid = java.util.UUID.randomUUID().toString();
		this.name = name;
		this.description = description;
		this.fullControl = fullControl;
		this.applicationsPermissions = applicationsPermissions;
		this.schemasPermissions = schemasPermissions;
		this.dashboardsPermissions = dashboardsPermissions;
		this.docsPermissions = docsPermissions;
	}
	
	@Override
	public void beforeMarshal() {
	}
	
	@Override
	public void afterUnmarshal() {
		// Guarantees a non-null uuid after unmarshalling, for any instance whose uuid ended up
		// null.
		if (uuid == null) {
			uuid = java.util.UUID.randomUUID().toString();
		}
	}
	
	// NB: on FULL_CONTROL = true, no more use of applicationsPermissions, schemasPermissions & dashboardPermissions & docsPermissions
	@Override
	public OlapRoleDefinition setupForEmptyModel() {
		// Turns off full control and installs default sections through
		// setupConstrainedDefaultValues(null); the schemas, dashboards and docs sections are
		// always the flat variants.
		fullControl = false;
		
		applicationsPermissions = new OlapRoleApplicationsDefinition();
		applicationsPermissions.setupConstrainedDefaultValues(null);
		
		OlapRoleFlatSchemasDefinition schemas = new OlapRoleFlatSchemasDefinition();
		schemas.setupConstrainedDefaultValues(null);
		schemasPermissions = schemas;
		
		OlapRoleFlatDashboardsDefinition dashboards = new OlapRoleFlatDashboardsDefinition();
		dashboards.setupConstrainedDefaultValues(null);
		dashboardsPermissions = dashboards;
		// Resetting the cache matters here: a profile parsed from the previous dashboards
		// definition would otherwise be returned.
		validatedDashboardsPermissions = null;
		
		OlapRoleFlatDocsDefinition docs = new OlapRoleFlatDocsDefinition();
		docs.setupConstrainedDefaultValues(null);
		docsPermissions = docs;
		validatedDocsPermissions = null;
		
		return this;
	}
	
	@Override
	@Nullable
	public String getName() {
		return name;
	}
	
	@Nullable
	public String getDescription() {
		return description;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	public boolean isFullControl() {
		return fullControl;
	}
	
	public void setAsFullControl() {
		fullControl = true;
	}
	
	/**
	 * The fullControl check comes first, so a full-control role reports the fixed text whatever
	 * its schemas section holds; a legacy OlapRoleSchemasDefinition gets its own n/a message, and
	 * null or any other type gets plain "n/a".
	 */
	public String getSchemaPermsDefinitionForUX() {
		if (fullControl) {
			return "full-control (schemas)";
		}
		
		if (schemasPermissions instanceof OlapRoleSchemasDefinition) {
			return "n/a (deprecated UI schemas perms. definition)";
		}
		
		if (schemasPermissions instanceof OlapRoleFlatSchemasDefinition) {
			return ((OlapRoleFlatSchemasDefinition) schemasPermissions).getDefinitionForUX();
		}
		
		return "n/a";
	}
	
	/**
	 * Same order as the schemas variant; any dashboards value that is not an
	 * OlapRoleFlatDashboardsDefinition, null included, gives "n/a".
	 */
	public String getDashboardsDefinitionForUX() {
		if (fullControl) {
			return "full-control (dashboards)";
		}
		
		if (dashboardsPermissions instanceof OlapRoleFlatDashboardsDefinition) {
			return ((OlapRoleFlatDashboardsDefinition) dashboardsPermissions).getDefinitionForUX();
		}
		
		return "n/a";
	}
	
	/**
	 * Same order as the schemas variant; any docs value that is not an OlapRoleFlatDocsDefinition,
	 * null included, gives "n/a".
	 */
	public String getDocsDefinitionForUX() {
		if (fullControl) {
			return "full-control (docs)";
		}
		
		if (docsPermissions instanceof OlapRoleFlatDocsDefinition) {
			return ((OlapRoleFlatDocsDefinition) docsPermissions).getDefinitionForUX();
		}
		
		return "n/a";
	}
	
	@Nullable
	public OlapRoleApplicationsDefinition getApplicationsPermissions() {
		return applicationsPermissions;
	}
	
	public void setApplicationsPermissions(OlapRoleApplicationsDefinition applicationsPermissions) {
		this.applicationsPermissions = applicationsPermissions;
	}
	
	/**
	 * Throws CdProgrammingException instead of returning null, for callers that require the
	 * section, such as after setupForEmptyModel has filled it.
	 */
	public OlapRoleApplicationsDefinition getValidatedApplicationsPermissions() {
		if (applicationsPermissions == null) {
			throw new CdProgrammingException("internal error: missing application permissions");
		}
		
		return applicationsPermissions;
	}
	
	@Nullable
	public IOlapRoleSchemasDefinition getSchemasPermissions() {
		return schemasPermissions;
	}
	
	public void setSchemasPermissions(IOlapRoleSchemasDefinition schemasPermissions) {
		this.schemasPermissions = schemasPermissions;
	}
	
	/**
	 * Same contract as getValidatedApplicationsPermissions, applied to the schemas section.
	 */
	public IOlapRoleSchemasDefinition getValidatedSchemasPermissions() {
		if (schemasPermissions == null) {
			throw new CdProgrammingException("internal error: missing schemas permissions");
		}
		
		return schemasPermissions;
	}
	
	/**
	 * Wraps the raw text in a flat definition, while null removes the section; the cache reset
	 * makes the next getValidatedDashboardsPermissions parse the new text.
	 */
	public void setDashboardsPermissions(@Nullable String dashboardsPermissions) {
		this.dashboardsPermissions = dashboardsPermissions != null ? new OlapRoleFlatDashboardsDefinition(dashboardsPermissions) : null;
		validatedDashboardsPermissions = null;
	}
	
	public OlapRoleFlatDashboardsProfile getValidatedDashboardsPermissions() {
		if (validatedDashboardsPermissions != null) {
			return validatedDashboardsPermissions;
		}
		
		if (dashboardsPermissions == null) {
			// A missing definition still yields a cached profile built from an empty-string
			// definition, so this getter never returns null.
			return validatedDashboardsPermissions = new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition(""));
		} else {
			// The parser receives the role name together with the definition; its result is cached
			// until a setter or setUpdated resets it.
			return validatedDashboardsPermissions = OlapRoleFlatDashboardsDefinitionParser.parse(name, dashboardsPermissions);
		}
	}
	
	/**
	 * Same wrapping and cache reset as setDashboardsPermissions, for the docs section.
	 */
	public void setDocsPermissions(@Nullable String docsPermissions) {
		this.docsPermissions = docsPermissions != null ? new OlapRoleFlatDocsDefinition(docsPermissions) : null;
		validatedDocsPermissions = null;
	}
	
	@Nullable
	public OlapRoleFlatDocsProfile getValidatedDocsPermissions() {
		if (validatedDocsPermissions != null) {
			return validatedDocsPermissions;
		}
		
		if (docsPermissions == null) {
			// Unlike the dashboards case, an absent docs definition gives null and nothing is
			// cached, so each call checks again.
			return null;
		} else {
			return validatedDocsPermissions = OlapRoleFlatDocsDefinitionParser.parse(name, docsPermissions);
		}
	}
	
	@Override
	public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinitions, OlapRoleDefinition> getValidator() {
		return new OlapRoleDefinitionValidator();
	}
	
	@Override
	public String getContextVisualId() {
		return String.valueOf(getName());
	}
	
	public boolean isUpdated() {
		return updated;
	}
	
	/**
	 * Both caches are reset whatever value is passed, so even setUpdated(false) forces the next
	 * validated getters to parse again.
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
		
		validatedDashboardsPermissions = null;
		validatedDocsPermissions = null;
	}
	
	/**
	 * Each non-null section is duplicated through its own copy(); the result has a new uuid,
	 * updated set to false and empty profile caches.
	 */
	public OlapRoleDefinition copy() {
		return new OlapRoleDefinition(
			name, description, fullControl,
			applicationsPermissions != null ? applicationsPermissions.copy() : null,
			schemasPermissions != null ? schemasPermissions.copy() : null,
			dashboardsPermissions != null ? dashboardsPermissions.copy() : null,
			docsPermissions != null ? docsPermissions.copy() : null);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		OlapRoleDefinition that = (OlapRoleDefinition) o;
		
		// uuid, updated and the cached profiles take no part in equality.
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		if (description != null ? !description.equals(that.description) : that.description != null) {
			return false;
		}
		if (fullControl != that.fullControl) {
			return false;
		}
		
		// For example, two full-control roles with the same name and description but different
		// schemas sections are equal.
		if (!fullControl) {
			// NB: if full control, ignore following attributes
			
			if (applicationsPermissions != null ? !applicationsPermissions.equals(that.applicationsPermissions) : that.applicationsPermissions != null) {
				return false;
			}
			if (schemasPermissions != null ? !schemasPermissions.equals(that.schemasPermissions) : that.schemasPermissions != null) {
				return false;
			}
			if (dashboardsPermissions != null ? !dashboardsPermissions.equals(that.dashboardsPermissions) : that.dashboardsPermissions != null) {
				return false;
			}
			if (docsPermissions != null ? !docsPermissions.equals(that.docsPermissions) : that.docsPermissions != null) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (fullControl ? 1 : 0);
		// same attributes as equals(): permissions are ignored under full control
		if (!fullControl) {
			result = 31 * result + (applicationsPermissions != null ? applicationsPermissions.hashCode() : 0);
			result = 31 * result + (schemasPermissions != null ? schemasPermissions.hashCode() : 0);
			result = 31 * result + (dashboardsPermissions != null ? dashboardsPermissions.hashCode() : 0);
			result = 31 * result + (docsPermissions != null ? docsPermissions.hashCode() : 0);
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Name "Sales" with description "EU" gives "Sales [EU]"; a null name gives "<null>" and
		// leaves out the description.
		return name == null ? "<null>" : name + (description != null ? " [" + description + "]" : "");
	}
}
