package rallemex.iccube.pub.authorization;

import rallemex.iccube.babylon.OlapBabylonService;

/**
 * Checked failure telling that a user may not be given access (e.g. unknown role, too many users);
 * each kind gives its own message translated for the user.
 */
public abstract class OlapPermissionsException extends Exception {

    /**
     * Fixed value, so serialized instances stay readable as long as the serialized form does not
     * change.
     */
    private static final long serialVersionUID = -6140216232406004716L;

    private final String userName;

    protected OlapPermissionsException(String userName, String message) {
        super(message);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Unlike getLocalizedMessage(), this builds the message in the user's language through the
     * translation service.
     */
    public abstract String getLocalizedMessage(OlapBabylonService babylon);
}
