/*
 * Concrete entity list bound to the authorizedPerspectiveNames XML element. It inherits all of its
 * checks and resolution, and the constructor drops null names through the parent. Because equality
 * uses getClass, it is never equal to a cube or measure-group list.
 */
package rallemex.iccube.authorization.definition.cube;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedPerspectiveNames")
public class OlapRolePerspectiveEntityListDefinition extends OlapRoleEntityListDefinition {
  public OlapRolePerspectiveEntityListDefinition() {
  }

  @SuppressWarnings("UnusedDeclaration")
  public OlapRolePerspectiveEntityListDefinition(OlapRoleEntityListTypeDefinition type,
                                                 String... names) {
    super(type, names);
  }
}
