/*
 * Base of all error codes. Each instance holds a string value and the CRC32 checksum of that
 * value's UTF-8 bytes. The constructor records the checksum in one static map under a lock, and
 * throws if the number was already taken. asMessage first renders or translates the parameters,
 * then looks the value up in the bundle named after the concrete subclass, through that class's
 * loader.
 */
package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdBabylonUtils;
import rallemex.common.exception.programming.CdProgrammingException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * @see CdError
 */
public abstract class CdErrorCode implements Serializable {

    private static final long serialVersionUID = 7852268103345826850L;

    /**
     * Code/key/identifier to retrieve message resource, with its position and its parameters.
     */
    protected final String value;

    /**
     * Extra attribute added to avoid any numerical value to be not unique.
     * Should always be 'computed' and ensured the uniqueness.
     */
    private final long numericalValue;

    /**
     * Map to easily ensure the uniqueness of the checksum value.
     * Of course, this could fail - but will not occur usually...
     */
    private static final Map<Long, CdErrorCode> checksums = new HashMap<>();

    /**
     * Leaves string parameters untranslated (localizeParams is false).
     */
    public CdErrorCode(String value) {
        this(false, value);
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Lowercases, turns spaces into dashes and drops dots, so "Bad Value.X" becomes "bad-valuex".
     */
    public String getValueAsMdHref() {
        return this.value.toLowerCase().replace(" ", "-").replace(".", "");
    }

    public long getNumericalValue() {
        return numericalValue;
    }

    public String asMessage(CdBabylonService babylon, Serializable... params) {
        final Serializable[] localizedParams;

        // A nested CdError parameter becomes its own message rendered with the same babylon. A
        // string is translated only when localizeParams is set. Anything else passes unchanged,
        // and a null or empty array is handed on as it is.
        if (params != null && params.length > 0) {
            localizedParams = new Serializable[params.length];
            for (int idx = 0; idx < params.length; idx++) {
                final Serializable param = params[idx];
                if (param instanceof CdError) {
                    localizedParams[idx] = ((CdError) param).asMessage(babylon);
                }
                else if (param instanceof String && this.localizeParams) {
                    localizedParams[idx] = babylon.translate((String) param);
                }
                else {
                    localizedParams[idx] = param;
                }
            }
        }
        else {
            localizedParams = params;
        }

        // The runtime class decides the bundle, so a CdCommonErrorCode reads
        // "rallemex.common.exception.CdCommonErrorCode" even though this method is inherited.
        final String resourceBundleName = getClass().getName();
        final ClassLoader cl = getClass().getClassLoader();
        final Locale locale = babylon.getLocale();

        return CdBabylonUtils.translate(new HashSet<>(), locale, resourceBundleName, cl, getValue(), localizedParams);
    }

    @Override
    public String toString() {
        return this.value;
    }

    final protected boolean localizeParams;

    public CdErrorCode(boolean localizeParams, String value) {
        this.value = value;
        this.localizeParams = localizeParams;

        // The same text always yields the same number, so numericalValue stays stable from one run
        // to the next.
        final CRC32 crc32 = new CRC32();
        crc32.update(this.value.getBytes(StandardCharsets.UTF_8));
        this.numericalValue = crc32.getValue();

        // Locked because codes can be built from static initializers on several threads, and a
        // HashMap is not synchronized. Entries are never removed, so building the same value twice
        // throws, as does a different value whose checksum collides.
        synchronized (checksums) {
            final CdErrorCode errorCode = checksums.get(this.numericalValue);
            if (errorCode != null) {
                throw new CdProgrammingException("Duplicated error-code numerical value [" + errorCode + "]");
            }
            checksums.put(this.numericalValue, this);
        }
    }

}
