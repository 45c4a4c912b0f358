/*
 * Binds the authorizedMeasureGroupNames root element to the entity-list behaviour inherited from
 * OlapRoleEntityListDefinition; it adds no state of its own.
 */
package rallemex.iccube.authorization.definition.measuregroup;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedMeasureGroupNames")
public class OlapRoleMeasureGroupEntityListDefinition extends OlapRoleEntityListDefinition {
	
	/**
	 * No-argument constructor for JAXB instantiation.
	 */
	public OlapRoleMeasureGroupEntityListDefinition() {
	}
	
	/**
	 * Forwards the list type and names unchanged to the superclass.
	 */
	public OlapRoleMeasureGroupEntityListDefinition(OlapRoleEntityListTypeDefinition type, String... names) {
		super(type, names);
	}
}
