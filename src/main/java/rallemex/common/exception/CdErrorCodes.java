/*
 * Registry from an error-code class to a Mapping of its static code fields. register builds a
 * mapping once per class. It reads every static field through CdClassUtils, and checks that each
 * value is unique within the class and starts with the given prefix. Both lookups throw
 * CdProgrammingException for a class that was never registered, so register must run first.
 */
package rallemex.common.exception;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of the error codes declared as static fields of error-code classes;
 * checks the uniqueness of the values and their prefix on registration.
 */
public abstract class CdErrorCodes {

    private static final Map<Class, Mapping> mappings = new HashMap<>();

    public static <T extends CdErrorCode> Collection<T> getAllErrorCodes(Class<T> clazz) {
        final Mapping<T> mapping = mappings.get(clazz);
        if (mapping == null) {
            throw new CdProgrammingException("Missing mappings for [" + clazz + "]!");
        }
        return mapping.getAllErrorCodes();
    }

    @Nullable
    public static <T extends CdErrorCode> T getErrorCode(Class<T> clazz, String name) {
        final Mapping<T> mapping = mappings.get(clazz);
        if (mapping == null) {
            throw new CdProgrammingException("Missing mappings for [" + clazz + "]!");
        }
        return mapping.getErrorCode(name);
    }

    /**
     * A repeat call for a class already registered does nothing, even with a different prefix; the
     * first prefix stays in force.
     */
    public static synchronized <T extends CdErrorCode> void register(Class<T> clazz, String prefix) {
        if (mappings.containsKey(clazz)) {
            return;
        }

        // If the Mapping constructor throws on a duplicate or on a missing prefix, nothing is
        // stored, so a later register call runs all the checks again.
        mappings.put(clazz, new Mapping<>(clazz, prefix));
    }

    /*
     * Can be extended by 'children' classes if needed.
     */
    static class Mapping<T extends CdErrorCode> {

        private final Class<T> clazz;
        private final List<T> errorCodes;
        private final Map<String, T> errorCodesByName;

        public Mapping(Class<T> clazz, String prefix) {
            this.errorCodes = new ArrayList<>();
            this.errorCodesByName = new HashMap<>();

            this.clazz = clazz;

            for (Field field : CdClassUtils.getAllDeclaredStaticFields(clazz, clazz)) {
                register(field, prefix);
            }
        }

        private void register(Field field, String prefix) {
            try {
                // The null receiver works because these are static fields.
                final T errorCode = (T) field.get(null);
                final String value = errorCode.getValue();

                // ensure uniqueness of value
                if (this.errorCodesByName.containsKey(value)) {
                    throw new CdProgrammingException("Duplicated error code value [" + field + "]!");
                }

                // ensure coherency with the prefix
                if (!value.startsWith(prefix)) {
                    throw new CdProgrammingException("Missing prefix [" + prefix + "] for the error code value [" + field + "]!");
                }

                // The list keeps the order in which the fields were returned, and getAllErrorCodes
                // hands out this same list rather than a copy.
                this.errorCodesByName.put(value, errorCode);
                this.errorCodes.add(errorCode);
            }
            catch (IllegalAccessException ex) {
                // The trace goes to standard error before the failure is rethrown wrapped, with
                // the original exception as its cause.
                ex.printStackTrace(System.err);
                throw new CdProgrammingException("Field [" + field + "] error!", ex);
            }
        }

        public Collection<T> getAllErrorCodes() {
            return this.errorCodes;
        }

        @Nullable
        public T getErrorCode(String name) {
            // Keyed by the code value, for example "COMMON_GENERAL_ERROR"; an unknown value
            // returns null.
            return this.errorCodesByName.get(name);
        }

    }

}
