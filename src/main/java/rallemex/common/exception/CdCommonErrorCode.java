/*
 * Declares the common error codes as shared constants, each built once when the class initializes.
 * Every value starts with PREFIX and is also the key of its message in the resource bundle named
 * after this class, which CdErrorCode.asMessage loads by runtime class name.
 */
package rallemex.common.exception;

import org.jetbrains.annotations.PropertyKey;

/**
 * Common error codes; messages are looked up in the resource bundle named after this class.
 */
public class CdCommonErrorCode extends CdErrorCode {

    private static final long serialVersionUID = -5665640928520680593L;
    /**
     * When CdErrorCodes.register is given this prefix, any constant whose value lacks it makes
     * that registration throw.
     */
    public static final String PREFIX = "COMMON_";

    public final static CdCommonErrorCode PROGRAMMING_ERROR = new CdCommonErrorCode("COMMON_PROGRAMMING_ERROR");

    /**
     * Generic error
     */
    public final static CdCommonErrorCode GENERAL_ERROR = new CdCommonErrorCode("COMMON_GENERAL_ERROR");

    public final static CdCommonErrorCode CLASS_WITHOUT_DEFAULT_CONSTRUCTOR = new CdCommonErrorCode("COMMON_CLASS_WITHOUT_DEFAULT_CONSTRUCTOR");

    public final static CdCommonErrorCode UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR = new CdCommonErrorCode("COMMON_UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR");

    public final static CdCommonErrorCode IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS = new CdCommonErrorCode("COMMON_IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS");

    public final static CdCommonErrorCode ACCESS_TO_THE_CONSTRUCTOR_DENIED = new CdCommonErrorCode("COMMON_ACCESS_TO_THE_CONSTRUCTOR_DENIED");

    public final static CdCommonErrorCode TYPE_CANNOT_BE_INSTANTIATED = new CdCommonErrorCode("COMMON_TYPE_CANNOT_BE_INSTANTIATED");

    public final static CdCommonErrorCode FIELD_VALUE_CANNOT_BE_SET = new CdCommonErrorCode("COMMON_FIELD_VALUE_CANNOT_BE_SET");

    public final static CdCommonErrorCode FIELD_VALUE_CANNOT_BE_GET = new CdCommonErrorCode("COMMON_FIELD_VALUE_CANNOT_BE_GET");


    /**
     * Package-private, so common codes can only be added from this package. Building a second code
     * with an already used value throws in the CdErrorCode constructor.
     */
    CdCommonErrorCode(@PropertyKey(resourceBundle = "rallemex.common.exception.CdCommonErrorCode") String code) {
        super(code);
    }

}
