/*
 * Marks the shared entity list with the XML root element authorizedHierarchyNames; the constructor
 * passes a list type and hierarchy names straight to OlapRoleEntityListDefinition.
 */
package rallemex.iccube.authorization.definition.hierarchy;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedHierarchyNames")
public class OlapRoleHierarchyEntityListDefinition extends OlapRoleEntityListDefinition {
	public OlapRoleHierarchyEntityListDefinition() {
	}

	public OlapRoleHierarchyEntityListDefinition(OlapRoleEntityListTypeDefinition type, String... hierarchyNames) {
		super(type, hierarchyNames);
	}
}
