package rallemex.common.security;

/**
 * decrypt is expected to return the text that was passed to encrypt, and getMarker identifies the
 * encoder.
 */
public interface ICryptoEncoder {
    /**
     * Encoder character marker
     *
     * @return character
     */
    char getMarker();

    /**
     * Encode password
     *
     * @param password password
     * @return encrypted password
     */
    String encrypt(String password) throws SecurityException;

    /**
     * Decode password
     *
     * @param password password
     * @return clear text password
     */
    String decrypt(String password) throws SecurityException;
}
