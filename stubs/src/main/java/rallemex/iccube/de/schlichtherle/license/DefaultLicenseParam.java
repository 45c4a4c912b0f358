// Stand-in for the outside licence library's default licence parameters.
package rallemex.iccube.de.schlichtherle.license;

import java.util.prefs.Preferences;

public class DefaultLicenseParam implements LicenseParam {

    /**
     * Every argument is discarded, unlike the library's.
     */
    public DefaultLicenseParam(String subject, Preferences preferences, KeyStoreParam keyStoreParam, CipherParam cipherParam) {
    }
}
