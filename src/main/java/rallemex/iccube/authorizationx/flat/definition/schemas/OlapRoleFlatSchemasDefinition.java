/*
 * Holds a role's schema-permission text as a JAXB-mapped schemasNG element, together with the
 * parsed profile that answers schema-access questions. The text comes from the constructor, the
 * setter or setupConstrainedDefaultValues. getValidator returns a validator that parses the text
 * and stores the resulting OlapRoleFlatSchemasProfile through setValidatedDefinition. Only after
 * that can getValidatedDefinition and isSchemaAuthorized be used, since both throw while the
 * profile is absent. Equality and hashing consider only the text.
 */
package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemasNG")
public class OlapRoleFlatSchemasDefinition
	implements
	IOlapRoleSchemasDefinition<OlapRoleFlatSchemasDefinition>,
	IOlapRoleConstraintDefaultValueDefinition,
	IOlapRoleNamedDefinition {

	public static final CdProperty DEFINITION = new CdReadWriteProperty(OlapRoleFlatSchemasDefinition.class, "definition");

	@XmlElement(name = "definition", required = true)
	private String definition;

	/**
	 * Not marshalled by JAXB, so a definition read from XML starts without a profile and must be
	 * validated before any schema check. It stays null until the validator succeeds.
	 */
	@XmlTransient
	@Nullable
	private OlapRoleFlatSchemasProfile validatedDefinition;

	public OlapRoleFlatSchemasDefinition() {
	}

	public OlapRoleFlatSchemasDefinition(String definition) {
		this.definition = definition;
	}

	@Override
	public IOlapRoleSchemasDefinition<OlapRoleFlatSchemasDefinition> copy() {
		// Only the text is carried over, so the copy has no validated profile and must be
		// validated again.
		return new OlapRoleFlatSchemasDefinition(this.definition);
	}

	@Override
	public String getName() {
		return "Schemas";
	}

	/**
	 * Gives a placeholder label for display when no text was set, whereas getDefinition returns
	 * the raw null.
	 */
	public String getDefinitionForUX() {
		if (this.definition == null) {
			return "n/a (schemas perms.)";
		}
		return this.definition;
	}

	@Override
	public void setupConstrainedDefaultValues(@Nullable Object owner) {
		// Overwrites any existing text with a fixed header of lines starting with -- followed by a
		// +schemaAccess statement.
		String flatDefinition = "-- --------------------------------------------------------------------------------------------- \n"
			+ "-- Please refer to the following page for more details: \n"
			+ "--   https://docs.example/?topic=server.user_guide.security.schema_permissions \n"
			+ "-- --------------------------------------------------------------------------------------------- \n"
			+ " \n";

		if (owner instanceof OlapRoleDefinition role && role.isFullControl()) {
			this.definition = flatDefinition + "+schemaAccess W\n";
		}
		else {
			this.definition = flatDefinition + "+schemaAccess W\n";
		}
	}

	@Override
	public String getContextVisualId() {
		return "Schemas";
	}

	@Override
	public String getDefinition() {
		return this.definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	@Override
	public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleFlatSchemasDefinition> getValidator() {
		return new OlapRoleFlatSchemasDefinitionValidator();
	}

	/**
	 * Lets the validator skip re-parsing a definition that already has a profile.
	 */
	public boolean hasValidatedDefinition() {
		return this.validatedDefinition != null;
	}

	public OlapRoleFlatSchemasProfile getValidatedDefinition() {
		if (this.validatedDefinition == null) {
			throw new RuntimeException("internal error: invalid (or missing validated) authorization definition");
		}
		return this.validatedDefinition;
	}

	public void setValidatedDefinition(@Nullable OlapRoleFlatSchemasProfile validatedDefinition) {
		this.validatedDefinition = validatedDefinition;
	}

	@Override
	public boolean isSchemaAuthorized(String schema) {
		if (this.validatedDefinition == null) {
			// Schema checks need a successful validation first; a parse error leaves the profile
			// null and ends up here.
			throw new RuntimeException("internal error: invalid (or missing validated) authorization definition");
		}
		return this.validatedDefinition.isSchemaAuthorized(schema);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		OlapRoleFlatSchemasDefinition that = (OlapRoleFlatSchemasDefinition) o;
		// The validated profile is left out, so two definitions with the same text are equal
		// whether or not either has been validated.
		return definition != null ? definition.equals(that.definition) : that.definition == null;
	}

	@Override
	public int hashCode() {
		return definition != null ? definition.hashCode() : 0;
	}

}
