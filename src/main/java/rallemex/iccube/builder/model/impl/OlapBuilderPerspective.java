/*
 * Holds a perspective bound to XML: a name, an optional description, a default flag, its
 * definition text and an optional cube id. The cube object is not serialized. It is set by the
 * four-argument constructor or by solveReference, which looks it up from getCubeId. getOlapCube
 * then finds the runtime cube in a schema by that linked cube's name, not by its id.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderCubeXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderPerspectivesValidator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "perspectives")
public class OlapBuilderPerspective implements IOlapBuilderPerspectiveDef {

	@SuppressWarnings("all")	public static final CdProperty NAME			= new CdReadWriteProperty(OlapBuilderPerspective.class, "name");
	@SuppressWarnings("all")	public static final CdProperty DESCRIPTION	= new CdReadWriteProperty(OlapBuilderPerspective.class, "description");
	@SuppressWarnings("all")	public static final CdProperty DEFINITION	= new CdReadWriteProperty(OlapBuilderPerspective.class, "definition");
	@SuppressWarnings("all")	public static final CdProperty IS_DEFAULT	= new CdReadWriteProperty(OlapBuilderPerspective.class, "isDefault");
	/**
	 * CUBE names the cubeId field but overrides getType to report OlapBuilderCubeXmlIdentifier, so
	 * this property is typed as a cube identifier rather than a plain String.
	 */
	@SuppressWarnings("all")	public static final CdProperty CUBE			= new CdReadWriteProperty(OlapBuilderPerspective.class, "cubeId") {  public Class<?> getType() { return OlapBuilderCubeXmlIdentifier.class; } };

	/*
	 * Storage
	 */

	@XmlAttribute(required = false,	name = "cubeId")
	private String cubeId;

	@XmlAttribute(required = true,	name = "name")
	private String name;

	@Nullable
	@XmlAttribute(required = false,	name = "description")
	private String description;

	/**
	 * A primitive boolean, so it is false whenever the XML leaves it out.
	 */
	@XmlAttribute(required = true,	name = "isDefault")
	private boolean isDefault;

	/**
	 * The perspective's definition text, stored as an element rather than an attribute.
	 */
	@XmlElement	 (required = true,	name = "definition")
	private String definition;

	/*
	 * Linkage
	 */

	@XmlTransient
	private @Nullable IOlapBuilderCubeDef cube;

	/*
	 * Factories
	 */

	public OlapBuilderPerspective() {

	}

	public OlapBuilderPerspective(String name, String definition, boolean isDefault) {

		// Builds a perspective with no cube, so both cube and cubeId are null.
		this(name, definition, isDefault, null);
	}

	public OlapBuilderPerspective(String name, String definition, boolean isDefault, @Nullable OlapBuilderCube cube) {

		this.name = name;
		this.definition = definition;
		this.isDefault = isDefault;

		this.cube = cube;
		// The id is copied once here; solveReference later changes cube but never cubeId.
		this.cubeId = cube != null ? cube.getId() : null;
	}

	/**
	 * Returns the perspective unchanged.
	 */
	public OlapBuilderPerspective setupForEmptyModel_2() {

		return this;
	}

	/*
	 * IOlapBuilderPerspectiveDef interface implementation
	 */

	@Override public String getName() {

		return name;
	}

	@Override public void setName(String name) {

		this.name = name;
	}

	@Override public @Nullable String getDescription() {

		return description;
	}

	@Override public boolean isDefault() {

		return isDefault;
	}

	@Override public @Nullable String getCubeId() {

		// Example: a cubeId of "" or "  " gives null, so solveReference asks the reference solver
		// for a null id.
		return CdStringUtils.isNullOrBlank(cubeId) ? null : cubeId;
	}

	@Override public @Nullable IOlapBuilderCubeDef getCube() {

		return cube;
	}

	@Override public String getDefinition() {

		return definition;
	}

	@Override public @Nullable OlapRegularCube getOlapCube(OlapNameContext nameContext, OlapSchema schema) {

		// Returns null when no cube is linked; otherwise the schema is searched using the linked
		// builder cube's name.
		return cube == null ? null : schema.lookupCubeByName(nameContext, cube.getName());
	}

	/*
	 * IOlapBuilderContext interface declaration
	 */

	@Override public String getContextVisualId() {

		return name;
	}

	@Override public OlapValidator getValidator() {

		// Returns a new validator on each call.
		return new OlapBuilderPerspectivesValidator();
	}

	/*
	 * Perspectives backend interface implementation
	 */

	@Override public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {

		// Overwrites cube with whatever the solver returns for the id, including when the id is
		// null; dataView is not used.
		cube = referenceSolver.getCube(getCubeId());
	}
}
