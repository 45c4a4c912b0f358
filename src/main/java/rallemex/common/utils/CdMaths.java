package rallemex.common.utils;

import org.jetbrains.annotations.Nullable;

public abstract class CdMaths {

    private CdMaths() {
    }

    /**
     * A null value counts as false.
     */
    public static boolean toBoolean(@Nullable Boolean value) {
        // Unboxing a null directly would throw NullPointerException.
        return value != null && value;
    }
}
