/*
 * Converts passwords to and from a prefixed encrypted form using AESCryptoEncoder. Encoding always
 * writes the current prefix. Decoding picks the decryption routine that matches the prefix found,
 * and returns a string with neither prefix unchanged, so plain values pass straight through.
 */
package rallemex.common.utils;

import rallemex.common.security.AESCryptoEncoder;

public abstract class CdPasswordUtils {

    /**
     * Prefix of the previous obfuscation method.
     */
    public static final String __OBFUSCATE_OLD = "OBF:";

    /**
     * Prefix of the current obfuscation method.
     */
    public static final String __OBFUSCATE = "OBF2:";

    public static String obfuscate(String pwd) {
        AESCryptoEncoder encoder = new AESCryptoEncoder();
        return __OBFUSCATE + encoder.encrypt(pwd);
    }

    public static String deObfuscate(String pwd) {
        if (pwd.startsWith(__OBFUSCATE_OLD)) {
            AESCryptoEncoder encoder = new AESCryptoEncoder();
            return encoder.decryptOld(pwd.substring(__OBFUSCATE_OLD.length()));
        } else if (pwd.startsWith(__OBFUSCATE)) {
            AESCryptoEncoder encoder = new AESCryptoEncoder();
            return encoder.decrypt(pwd.substring(__OBFUSCATE.length()));
        } else {
            return pwd;
        }

    }
}
