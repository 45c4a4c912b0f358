/*
 * Permissions exception thrown when an on-the-fly role description is rejected; it carries the
 * user name and a plain message.
 */
package rallemex.iccube.pub.role;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.pub.authorization.OlapPermissionsException;

public class OlapOnTheFlyRoleDescriptionException extends OlapPermissionsException
{
  private static final long serialVersionUID = -8653100314484636220L;

  public OlapOnTheFlyRoleDescriptionException(String userName, String message)
  {
    super(userName, message);
  }

  @Override
  public String getLocalizedMessage(OlapBabylonService babylon)
  {
    // The babylon service is ignored, so the plain message is returned untranslated.
    return getMessage();
  }
}
