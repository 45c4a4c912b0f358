/*
 * Creates random CSRF tokens and compares the token held in the session with the one a request
 * sends, letting any request token in the shared WHITE_LIST pass.
 */
package rallemex.iccube.pub.utils;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public abstract class ic3CSRFUtils {
    public static final String HTTP_HEADER_CSRF_TOKEN = "X-CSRF-TOKEN";

    public static final Set<String> WHITE_LIST = new HashSet<>();

    private static SecureRandom rnd = new SecureRandom();

    private ic3CSRFUtils() {
        rnd = new SecureRandom();
        rnd.nextBytes(new byte[4]);
    }

    public static String generate() {
        // 32 random bytes encode to a 44-character Base64 string, since 11 groups of up to 3 bytes
        // become 11 groups of 4 characters.
        final byte[] bytes = new byte[32];
        rnd.nextBytes(bytes);
        String token = Base64.encodeBase64String(bytes);
        return token;
    }

    public static boolean equals(String sessionToken, String requestToken) {
        // A whitelisted request token passes even when the session token is null; otherwise
        // sessionToken must be non-null.
        if (WHITE_LIST.contains(requestToken)) {
            return true;
        }
        return sessionToken.equals(requestToken);
    }

}
