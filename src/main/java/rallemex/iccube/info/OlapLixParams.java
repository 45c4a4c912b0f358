/*
 * Supplies the key password cipher parameter, which is built on each call from a fixed long array.
 */
package rallemex.iccube.info;

import rallemex.iccube.de.schlichtherle.license.CipherParam;
import rallemex.iccube.de.schlichtherle.util.ObfuscatedString;

public class OlapLixParams implements CipherParam {

	public String getKeyPwd() {
		return new ObfuscatedString(new long[] {
				-2963698978598540502L, 7775927974454999493L, -3879140224981721356L }).toString();
	}

}
