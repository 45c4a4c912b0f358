// Stand-in for the outside licence library's obfuscated string: it holds the numbers it is given
// and decodes nothing. toString shows only those numbers.
package rallemex.iccube.de.schlichtherle.util;

import java.util.Arrays;

public final class ObfuscatedString {

    private final long[] obfuscated;

    public ObfuscatedString(long[] obfuscated) {
        this.obfuscated = obfuscated.clone();
    }

    @Override
    public String toString() {
        return "ObfuscatedString" + Arrays.toString(obfuscated);
    }
}
