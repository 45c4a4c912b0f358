// Stand-in for the outside licence library's licence manager. It always refuses: verify and
// validate throw as they do when no valid licence is installed, whatever key, file, date or
// setting is given.
package rallemex.iccube.de.schlichtherle.license;

import rallemex.iccube.info.OlapLixContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class LicenseManager {

    protected LicenseManager(LicenseParam licenseParam) {
    }

    protected abstract byte[] getLicenseKey();

    public static byte[] loadLicenseKey(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public OlapLixContent verify(boolean assertValidityPeriod) throws Exception {
        // The key is fetched but never checked, unlike the library's manager.
        getLicenseKey();
        throw new Exception("no valid licence: this build holds no licence manager");
    }

    public void validate(boolean assertValidityPeriod, OlapLixContent content) throws Exception {
        throw new Exception("no valid licence: this build holds no licence manager");
    }
}
