package rallemex.common.xml;

import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdPasswordUtils;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * Passwords are written obfuscated ("OBF2:..."). The text read is kept as the encrypted form, so
 * a password written in clear, or as a ${name} parameter, is written back as it was.
 */
public class CdPasswordXmlAdapter extends XmlAdapter<String, CdPassword> {

    @Override
    @Nullable
    public CdPassword unmarshal(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // The raw text is kept as the encrypted form, so marshal writes back exactly what was
        // read.
        return new CdPassword(unmarshalVariable(value), value);
    }

    @Override
    @Nullable
    public String marshal(@Nullable CdPassword password) {
        if (password == null) {
            return null;
        }
        if (password.encrypted != null) {
            return password.encrypted;
        }
        return password.clear != null ? CdPasswordUtils.obfuscate(password.clear) : null;
    }

    /**
     * Replaces the ${name} parameters of the value, then reads an obfuscated result in clear.
     */
    @Nullable
    public static String unmarshalVariable(@Nullable String value) {
        final String replaced = CdXmlParametersUtils.replace(value);
        return replaced != null ? CdPasswordUtils.deObfuscate(replaced) : null;
    }
}
