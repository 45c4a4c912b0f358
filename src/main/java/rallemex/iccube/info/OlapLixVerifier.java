/*
 * Verifies license data, read from a file or given as raw bytes, and returns its content or null.
 * One static LicenseManager and the last license file are shared by all methods. Each verify entry
 * point clears the manager first, so doVerify builds a new one bound to the given source, and
 * verifyExpiryDate later reuses that manager. The entry points differ in how failures end: verify
 * exits the process or calls a fatal handler, while verifyOnChange and verifyOnRegister only log.
 * All public methods are synchronized on the class, which serializes access to the static fields.
 */
package rallemex.iccube.info;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.iccube.de.schlichtherle.license.CipherParam;
import rallemex.iccube.de.schlichtherle.license.DefaultLicenseParam;
import rallemex.iccube.de.schlichtherle.license.KeyStoreParam;
import rallemex.iccube.de.schlichtherle.license.LicenseManager;
import rallemex.iccube.de.schlichtherle.license.LicenseParam;
import rallemex.iccube.de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapLixVerifier {

    public static final Logger LOGGER = Logger.getLogger("icCube.general"); // NOI18N

    /**
     * Set by doVerify and reset to null by every verify entry point; while it is null,
     * verifyExpiryDate reports a fatal error.
     */
    private static LicenseManager lm;
    /**
     * Holds the last file passed to verify or verifyOnChange; verifyOnRegister leaves it
     * unchanged.
     */
    private static File licenseFile;

    public static File file() {
        return OlapLixVerifier.licenseFile;
    }

    @Nullable
    public static synchronized OlapLixContent verify(@Nullable CdFatalErrorHandler fatalErrorHandler, File lic, boolean assertValidityPeriod) {
        // Clearing the manager makes doVerify build a new one for this file instead of reusing one
        // bound to an earlier source.
        OlapLixVerifier.lm = null;
        OlapLixVerifier.licenseFile = lic;
        if (!OlapLixVerifier.licenseFile.exists()) {
            final String error = new ObfuscatedString(new long[] { -8882308731120787451L, -5452472846534817445L, 4774984984559932097L }).toString();
            if (fatalErrorHandler == null) {
                OlapLixVerifier.LOGGER.error(error);
                // Without a handler the process exits with status -2; the return below is reached
                // only when a handler returns normally.
                System.exit(-2);
            } else {
                fatalErrorHandler.handle(error, -2);
            }
            return null;
        }
        try {
            return OlapLixVerifier.doVerify(assertValidityPeriod, OlapLixVerifier.licenseFile);
        } catch (final Exception ex) {
            final String error = new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString();
            if (fatalErrorHandler == null) {
                OlapLixVerifier.LOGGER.error(error);
                OlapLixVerifier.LOGGER.error(ex.getLocalizedMessage());
                // Both the fixed message and the exception's localized message are logged before
                // the exit.
                System.exit(-2);
            } else {
                fatalErrorHandler.handle(error, -2);
            }
            return null;
        }
    }

    /**
     * Runs the same checks as verify but never exits or calls a handler: a missing file or a
     * failed verification is logged and yields null.
     */
    @Nullable
    public static synchronized OlapLixContent verifyOnChange(File lic, boolean assertValidityPeriod) {
        OlapLixVerifier.lm = null;
        OlapLixVerifier.licenseFile = lic;
        if (!OlapLixVerifier.licenseFile.exists()) {
            OlapLixVerifier.LOGGER.error(new ObfuscatedString(new long[] { -8882308731120787451L, -5452472846534817445L, 4774984984559932097L }).toString());
            return null;
        }
        try {
            return OlapLixVerifier.doVerify(assertValidityPeriod, OlapLixVerifier.licenseFile);
        } catch (final Exception ex) {
            OlapLixVerifier.LOGGER.error(new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString());
            final String message = ex.getMessage();
            // getMessage may be null, so the message is logged only when present.
            if (message != null) {
                OlapLixVerifier.LOGGER.error(message);
            }
            return null;
        }
    }

    /**
     * Verifies license bytes: the manager is rebuilt around them, and the validity period is
     * always asserted.
     */
    @Nullable
    public static synchronized OlapLixContent verifyOnRegister(byte[] lic) {
        OlapLixVerifier.lm = null;
        try {
            return OlapLixVerifier.doVerify(lic);
        } catch (final Exception ex) {
            final String error = new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString();
            OlapLixVerifier.LOGGER.error(error);
            OlapLixVerifier.LOGGER.error(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Revalidates the given content with the validity period asserted, using the manager left by
     * the last verify call. A missing manager, missing content or failed check goes to the handler
     * with status -2, so the handler must be non-null. The manager stays null if an earlier
     * doVerify failed before creating it.
     */
    public static synchronized void verifyExpiryDate(CdFatalErrorHandler fatalErrorHandler, @Nullable OlapLixContent lix) {
        if ((OlapLixVerifier.lm == null) || (lix == null)) {
            fatalErrorHandler.handle(new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString(), -2);
            return;
        }
        try {
            // assertValidityPeriod == true
            OlapLixVerifier.lm.validate(true, lix);
        } catch (final Exception ex) {
            OlapLixVerifier.LOGGER.error(new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString());
            OlapLixVerifier.LOGGER.error(ex.getLocalizedMessage());
            fatalErrorHandler.handle(new ObfuscatedString(new long[] { 3197561416441482040L, -3890094734801402401L, -982492658566057926L }).toString(), -2);
        }
    }

    /**
     * Copies the content's info map into a LinkedHashMap, keeping the order in which that map's
     * entries are iterated.
     */
    public static synchronized Map<String, String> createInfos(CdBabylonService babylon, OlapLixContent content) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final Map.Entry<String, String> entry : content.createInfos(babylon).entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    /**
     * Builds the manager only when none exists, from the key store parameters, the cipher
     * parameters and a fixed subject string, then verifies. Exceptions from either step propagate
     * to the calling entry point.
     */
    private static OlapLixContent doVerify(boolean assertValidityPeriod, File licenseFile) throws Exception {
        if (OlapLixVerifier.lm == null) {
            // Open and initialize the keyStore via the KeyStoreParam...
            final KeyStoreParam publicKeyStoreParam = new OlapLixVerifier.MyKeyStoreParam();

            // Initialize the cipher parameters...
            final CipherParam cipherParam = new OlapLixParams();

            final LicenseParam licenseParam = new DefaultLicenseParam( //
                    "icCube", //NOI18N
                    null,
                    publicKeyStoreParam, //
                    cipherParam);
            OlapLixVerifier.lm = new OlapLixVerifier.MyLicenseManager(licenseParam, licenseFile);
        }
        final OlapLixContent licenseContent = OlapLixVerifier.lm.verify(assertValidityPeriod);
        return licenseContent;
    }

    /**
     * Byte-array variant: the manager reads its key from the given array, and verification always
     * asserts the validity period.
     */
    private static OlapLixContent doVerify(byte[] lix) throws Exception {
        if (OlapLixVerifier.lm == null) {
            // Open and initialize the keyStore via the KeyStoreParam...
            final KeyStoreParam publicKeyStoreParam = new OlapLixVerifier.MyKeyStoreParam();

            // Initialize the cipher parameters...
            final CipherParam cipherParam = new OlapLixParams();

            final LicenseParam licenseParam = new DefaultLicenseParam( //
                    "icCube", //NOI18N
                    null,
                    publicKeyStoreParam, //
                    cipherParam);
            OlapLixVerifier.lm = new OlapLixVerifier.MyLicenseManagerEx(licenseParam, lix);
        }
        final OlapLixContent licenseContent = OlapLixVerifier.lm.verify(true); // assertValidityPeriod == true
        return licenseContent;
    }

    /**
     * License manager that loads the key from the file on each getLicenseKey call; an IOException
     * becomes a RuntimeException carrying only its message.
     */
    static class MyLicenseManager extends LicenseManager {

        private final File licenseFile;

        public MyLicenseManager(LicenseParam licenseParam, File licenseFile) {
            super(licenseParam);
            this.licenseFile = licenseFile;
        }

        @Override
        protected byte[] getLicenseKey() {
            try {
                return LicenseManager.loadLicenseKey(this.licenseFile);
            } catch (final IOException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }

    }

    /**
     * License manager that returns the stored byte array, uncopied, as the key.
     */
    static class MyLicenseManagerEx extends LicenseManager {

        private final byte[] lix;

        public MyLicenseManagerEx(LicenseParam licenseParam, byte[] lix) {
            super(licenseParam);
            this.lix = lix;
        }

        @Override
        protected byte[] getLicenseKey() {
            return this.lix;
        }

    }

    /**
     * Key store parameters: the stream comes from a class-path resource, and the alias and store
     * password are built from fixed long arrays; the key password is null.
     */
    static class MyKeyStoreParam implements KeyStoreParam {

        public InputStream getStream() throws IOException {
            String resourceName = new ObfuscatedString(new long[] { 8731528489593910106L, -1325383739413066374L }).toString();
            return this.getClass().getResourceAsStream(resourceName);
        }

        public String getAlias() {
            return new ObfuscatedString(new long[] { 3990143222332279930L, -1487332679989408527L }).toString();
        }

        public String getStorePwd() {
            return new ObfuscatedString(new long[] { -864596317563745720L, 8291699880285045981L, -3316134537886055397L }).toString();
        }

        public String getKeyPwd() {
            return null;
        }

    }

}
