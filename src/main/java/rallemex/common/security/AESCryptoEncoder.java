package rallemex.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the passwords written in configuration files: AES-GCM with a key built in the code
 * and a random IV, the result in Base64. This hides a password from a casual reader of the file,
 * it does not protect it from someone who has the code.
 */
public class AESCryptoEncoder {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public AESCryptoEncoder() throws SecurityException {
        try {
            // The key is the first 16 bytes of a SHA-256 over a fixed string, so AES-128 and
            // identical on every install: a value written by one install decrypts on any other.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest("rallemex.common.security.AESCryptoEncoder".getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException ex) {
            throw new SecurityException(ex);
        }
    }

    public String encrypt(String password) throws SecurityException {
        try {
            // A fresh random IV per call, so the same password gives a different text each time;
            // GCM needs an IV that is never reused with the same key.
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout: the 12-byte IV, then the ciphertext with its 16-byte tag. An 8-byte password
            // gives 36 bytes, which is 48 Base64 chars.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new SecurityException(ex);
        }
    }

    public String decrypt(String password) throws SecurityException {
        try {
            final byte[] bytes = Base64.getDecoder().decode(password);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A text that was altered, or is shorter than the IV, fails here or in doFinal. Bad
            // Base64 raises IllegalArgumentException; all of these are wrapped in
            // SecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new SecurityException(ex);
        }
    }

    /**
     * Reads the previous obfuscation, Jetty's "OBF:" format (without its prefix): groups of four
     * base-36 digits, one per byte, a 'U' marking a byte written in its upper half.
     */
    public String decryptOld(String password) throws SecurityException {
        try {
            // Each byte takes at least four chars, so length / 2 always has room; only the first
            // length bytes are used.
            final byte[] bytes = new byte[password.length() / 2];
            int length = 0;
            for (int ii = 0; ii < password.length(); ii += 4) {
                if (password.charAt(ii) == 'U') {
                    // A 'U' group is five chars long: skipping the 'U' plus the loop's += 4 lands
                    // on the next group.
                    ii++;
                    final int value = Integer.parseInt(password.substring(ii, ii + 4), 36);
                    bytes[length++] = (byte) (value >> 8);
                } else {
                    final int value = Integer.parseInt(password.substring(ii, ii + 4), 36);
                    bytes[length++] = (byte) ((value / 256 + value % 256 - 254) / 2);
                }
            }
            return new String(bytes, 0, length, StandardCharsets.UTF_8);
        } catch (RuntimeException ex) {
            throw new SecurityException(ex);
        }
    }
}
