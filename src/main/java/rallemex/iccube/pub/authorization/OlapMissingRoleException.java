/*
 * Checked permissions exception that carries the role name that could not be resolved. The plain
 * message reads, for example, "unknown role [sales]", while the localized message translates the
 * "unknownRoleDefinition" key with the role name as its argument.
 */
package rallemex.iccube.pub.authorization;

import rallemex.iccube.babylon.OlapBabylonService;

public class OlapMissingRoleException extends OlapPermissionsException {

  private static final long serialVersionUID = 6_395_469_073_233_212_687L;
  private final String roleName;

  public OlapMissingRoleException(String userName, String roleName) {
    super(userName, "unknown role [" + roleName + "]");
    this.roleName = roleName;
  }

  public String getRoleName() {
    return roleName;
  }

  @Override
  public String getLocalizedMessage(OlapBabylonService babylon) {
    String message = babylon.translate("unknownRoleDefinition", roleName);
    return message;
  }

}
