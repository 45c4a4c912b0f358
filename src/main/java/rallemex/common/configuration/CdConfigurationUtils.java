/*
 * Expands ${...} variables in the string against JVM system properties, and against the
 * Interpolator's prefixed lookups, through a Log4j substitutor built anew on each call; a variable
 * with no value is left as written.
 */
package rallemex.common.configuration;

import org.apache.logging.log4j.core.lookup.ConfigurationStrSubstitutor;
import org.apache.logging.log4j.core.lookup.Interpolator;
import org.apache.logging.log4j.core.lookup.SystemPropertiesLookup;
import org.jetbrains.annotations.Nullable;

public abstract class CdConfigurationUtils {

    private CdConfigurationUtils() {
    }

    public static String substVars(@Nullable String value) {
        final ConfigurationStrSubstitutor substitutor = new ConfigurationStrSubstitutor(new Interpolator(new SystemPropertiesLookup()));
        final String valueS = substitutor.replace(value);
        return valueS;
    }

}
