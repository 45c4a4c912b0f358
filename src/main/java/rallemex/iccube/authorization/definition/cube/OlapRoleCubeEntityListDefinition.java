/*
 * Concrete entity list bound to the authorizedCubeNames XML element. All behaviour is inherited,
 * and the constructor applies the parent's dropping of null names. Because of getClass-based
 * equality, an instance never equals another list subclass with the same content.
 */
package rallemex.iccube.authorization.definition.cube;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedCubeNames")
public class OlapRoleCubeEntityListDefinition extends OlapRoleEntityListDefinition {
  public OlapRoleCubeEntityListDefinition() {
  }

  public OlapRoleCubeEntityListDefinition(OlapRoleEntityListTypeDefinition type,
                                          String... names) {
    super(type, names);
  }
}
