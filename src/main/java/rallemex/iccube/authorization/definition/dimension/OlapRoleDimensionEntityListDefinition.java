/*
 * Marks the shared entity list with the XML root element authorizedDimensionNames; the constructor
 * passes a list type and dimension names straight to OlapRoleEntityListDefinition.
 */
package rallemex.iccube.authorization.definition.dimension;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedDimensionNames")
public class OlapRoleDimensionEntityListDefinition extends OlapRoleEntityListDefinition {
	public OlapRoleDimensionEntityListDefinition() {
	}

	public OlapRoleDimensionEntityListDefinition(OlapRoleEntityListTypeDefinition type, String... names) {
		super(type, names);
	}
}
