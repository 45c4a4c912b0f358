/*
 * Specializes the common entity list for the authorizedSchemaNames element, adding only
 * constructors and an all() factory that pass through to the base type.
 */
package rallemex.iccube.authorization.definition.schema;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListDefinition;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authorizedSchemaNames")
public class OlapRoleSchemaEntityListDefinition
    extends
    OlapRoleEntityListDefinition
{
  public OlapRoleSchemaEntityListDefinition()
  {
  }

  public OlapRoleSchemaEntityListDefinition(final OlapRoleEntityListTypeDefinition type, final String... names)
  {
    super(type, names);
  }

  /**
   * Builds an ALL list with no names through the varargs constructor.
   */
  public static OlapRoleSchemaEntityListDefinition all()
  {
    return new OlapRoleSchemaEntityListDefinition(OlapRoleEntityListTypeDefinition.ALL);
  }
}
