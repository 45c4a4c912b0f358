/*
 * Defines the fixed set of error codes for user-definition problems. Each code wraps a string key
 * that the PropertyKey annotation ties to the resource bundle of this class's name.
 */
package rallemex.iccube.authentication.errors;

import rallemex.iccube.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class OlapUserDefinitionErrorCode extends OlapErrorCode {

    /**
     * Each code's key starts with this prefix, so the key for UNEXPECTED_ERROR is
     * "USERS_UNEXPECTED_ERROR", and these keys stay separate from the keys of other error
     * families.
     */
    public static final String PREFIX = "USERS_";

    /**
     * OlapUserDefinitionErrorManager uses this code when it wraps an unexpected RuntimeException
     * as an error.
     */
    public static final OlapUserDefinitionErrorCode UNEXPECTED_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "UNEXPECTED_ERROR");
    public static final OlapUserDefinitionErrorCode FIELD_IS_NULL = new OlapUserDefinitionErrorCode(PREFIX + "FIELD_IS_NULL");
    public static final OlapUserDefinitionErrorCode FIELD_IS_EMPTY = new OlapUserDefinitionErrorCode(PREFIX + "FIELD_IS_EMPTY");
    public static final OlapUserDefinitionErrorCode USER_DUPLICATED_NAME = new OlapUserDefinitionErrorCode(PREFIX + "USER_DUPLICATED_NAME");
    public static final OlapUserDefinitionErrorCode ROLES_UNDEFINED = new OlapUserDefinitionErrorCode(PREFIX + "ROLES_UNDEFINED");
    public static final OlapUserDefinitionErrorCode ROLE_UNDEFINED = new OlapUserDefinitionErrorCode(PREFIX + "ROLE_UNDEFINED");
    public static final OlapUserDefinitionErrorCode ROLE_DUPLICATED_NAME = new OlapUserDefinitionErrorCode(PREFIX + "ROLE_DUPLICATED_NAME");
    public static final OlapUserDefinitionErrorCode ROLE_UNKNOWN = new OlapUserDefinitionErrorCode(PREFIX + "ROLE_UNKNOWN");
    /**
     * Two setup codes are kept so a setup problem can be reported as either an ordinary error or a
     * fatal one.
     */
    public static final OlapUserDefinitionErrorCode AUTHENTICATION_SERVICE_SETUP_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "AUTHENTICATION_SERVICE_SETUP_ERROR");
    public static final OlapUserDefinitionErrorCode AUTHENTICATION_SERVICE_SETUP_FATAL_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "AUTHENTICATION_SERVICE_SETUP_FATAL_ERROR");

    private static final long serialVersionUID = -5328050192119923209L;

    /**
     * The constructor is protected, so new codes can come only from this class or its subclasses,
     * and each key should exist in the bundle named above.
     */
    protected OlapUserDefinitionErrorCode(@PropertyKey(resourceBundle = "rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode") String value) {
        super(value);
    }

}
