/*
 * Checked permissions exception that carries the user-count limit. The plain message embeds the
 * count, for example "max. user count [10]", while the localized message translates the
 * "userCountExceeded" key with the count as its argument.
 */
package rallemex.iccube.pub.authorization;

import rallemex.iccube.babylon.OlapBabylonService;

public class OlapMaxUserExceededException extends OlapPermissionsException {

  private static final long serialVersionUID = 3_374_086_270_965_075_458L;
  private final int count;

  public OlapMaxUserExceededException(String userName, int count) {
    super(userName, "max. user count [" + count + "]");
    this.count = count;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String getLocalizedMessage(OlapBabylonService babylon) {
    String message = babylon.translate("userCountExceeded", count);
    return message;
  }

}
