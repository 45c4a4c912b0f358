/*
 * Base64-encodes text's bytes and decodes them back for ICryptoEncoder, using no key, so decrypt
 * reverses encrypt.
 */
package rallemex.common.security;

import java.util.Base64;

public class Base64CryptoEncoder implements ICryptoEncoder {
    public Base64CryptoEncoder() throws SecurityException {
    }

    @Override
    public char getMarker() {
	return 0x2601;
    }

    @Override
    synchronized public String encrypt(String text) throws SecurityException {
	// Both byte conversions use the platform default charset, so decrypt restores text only under
	// that same charset.
	return new String(Base64.getEncoder().encode(text.getBytes()));
    }

    @Override
    synchronized public String decrypt(String password) throws SecurityException {
	return new String(Base64.getDecoder().decode(password));
    }
}
