/*
 * Finds an enum constant by name, ignoring case, and returns the first match in the given array.
 */
package rallemex.common.utils;

public abstract class CdEnumUtils {

    public static <T extends Enum<T>> T valueOf(T[] enumValues, String name) {
        Class<T> enumType = null;

        for (int idx = 0; idx < enumValues.length; idx++) {
            T enumValue = enumValues[idx];
            if (enumValue.name().equalsIgnoreCase(name)) {
                return enumValue;
            }

            // The type is recorded only for the error message; with an empty array it stays null.
            if (idx == 0) {
                enumType = (Class<T>) enumValue.getClass();
            }

        }

        throw new IllegalArgumentException("No enum const " + enumType + "." + name);
    }

}
