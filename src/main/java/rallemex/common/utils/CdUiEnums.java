package rallemex.common.utils;

/**
 * Helper for enumers and their use in UI.
 *
 */
public interface CdUiEnums {

    /**
     * Marker interfaces that carry no methods.
     */
    interface CdEnumSelect extends CdUiEnums {
    }

    interface CdEnumActionable extends CdUiEnums {
    }

    interface CdEnumRadio extends CdUiEnums {
    }

}
