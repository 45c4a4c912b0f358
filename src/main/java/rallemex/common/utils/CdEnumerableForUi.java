/*
 * Value offered with a list of choices; asString returns that value, another object's toString, or
 * null.
 */
package rallemex.common.utils;

import java.util.List;

public interface CdEnumerableForUi {

    String getValue();

    List<String> getPossibleValues();

    static String asString(Object value) {
        if (value instanceof CdEnumerableForUi cdEnumerable) {
            return cdEnumerable.getValue();
        }

        return value == null ? null : value.toString();
    }

}
