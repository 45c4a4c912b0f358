/*
 * Declares the error codes of the configuration as constants, each built from PREFIX and its own
 * name. These constants are what OlapConfigurationError and OlapConfigurationException take, and
 * OlapServerConfiguration.validate raises COMPONENT_IS_MISSING. The protected constructor lets
 * subclasses declare more codes in the same way.
 */
package rallemex.iccube.configuration;

import rallemex.iccube.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Error codes for the server configuration (icCube.xml, properties and plugins); each key also
 * names an entry in the resource bundle given on the constructor.
 */
public class OlapConfigurationErrorCode extends OlapErrorCode {

    /**
     * Codes are serializable through OlapErrorCode, so they can travel with the errors that carry
     * them.
     */
    private static final long serialVersionUID = -2316004719850733146L;

    /**
     * Every code starts with this prefix, so GENERAL_ERROR becomes the key "CONFIGURATION_GENERAL_ERROR".
     */
    public static final String PREFIX = "CONFIGURATION_";

    /**
     * Every value is PREFIX plus the constant's own name; a new code must follow this rule and
     * have a matching entry in the bundle.
     */
    public static final OlapConfigurationErrorCode GENERAL_ERROR = new OlapConfigurationErrorCode(PREFIX + "GENERAL_ERROR");
    public static final OlapConfigurationErrorCode IO_ERROR = new OlapConfigurationErrorCode(PREFIX + "IO_ERROR");
    public static final OlapConfigurationErrorCode XML_ERROR = new OlapConfigurationErrorCode(PREFIX + "XML_ERROR");
    /**
     * Raised by OlapServerConfiguration.validate with the name of the missing XML element,
     * "directories" or "olapEngineComponentConfiguration", as its parameter.
     */
    public static final OlapConfigurationErrorCode COMPONENT_IS_MISSING = new OlapConfigurationErrorCode(PREFIX + "COMPONENT_IS_MISSING");
    public static final OlapConfigurationErrorCode INVALID_DIRECTORY = new OlapConfigurationErrorCode(PREFIX + "INVALID_DIRECTORY");
    /**
     * The PROPERTY_ codes cover properties that are missing, given twice, unknown, failing or of
     * the wrong type.
     */
    public static final OlapConfigurationErrorCode PROPERTY_IS_MISSING = new OlapConfigurationErrorCode(PREFIX + "PROPERTY_IS_MISSING");
    public static final OlapConfigurationErrorCode PROPERTY_IS_DUPLICATED = new OlapConfigurationErrorCode(PREFIX + "PROPERTY_IS_DUPLICATED");
    public static final OlapConfigurationErrorCode PROPERTY_IS_UNKNOWN = new OlapConfigurationErrorCode(PREFIX + "PROPERTY_IS_UNKNOWN");
    public static final OlapConfigurationErrorCode PROPERTY_ON_ERROR = new OlapConfigurationErrorCode(PREFIX + "PROPERTY_ON_ERROR");
    public static final OlapConfigurationErrorCode PROPERTY_TYPE_ERROR = new OlapConfigurationErrorCode(PREFIX + "PROPERTY_TYPE_ERROR");
    /**
     * The codes from DUPLICATED_PLUGIN_NAME to INIT_METHOD_ERROR concern Java classes named in the
     * configuration, their constructor without arguments and their init method.
     */
    public static final OlapConfigurationErrorCode DUPLICATED_PLUGIN_NAME = new OlapConfigurationErrorCode(PREFIX + "DUPLICATED_PLUGIN_NAME");
    public static final OlapConfigurationErrorCode INVALID_JAVA_CLASS_NAME = new OlapConfigurationErrorCode(PREFIX + "INVALID_JAVA_CLASS_NAME");
    public static final OlapConfigurationErrorCode CLASS_NOT_EXTENDING_OTHER_CLASS = new OlapConfigurationErrorCode(PREFIX + "CLASS_NOT_EXTENDING_OTHER_CLASS");
    public static final OlapConfigurationErrorCode CLASS_FAILED_ON_EMPTY_CONSTRUCTOR = new OlapConfigurationErrorCode(PREFIX + "CLASS_FAILED_ON_EMPTY_CONSTRUCTOR");
    public static final OlapConfigurationErrorCode CLASS_CONSTRUCTOR_ILLEGAL_ACCESS = new OlapConfigurationErrorCode(PREFIX + "CLASS_CONSTRUCTOR_ILLEGAL_ACCESS");
    public static final OlapConfigurationErrorCode MISSING_INIT_METHOD = new OlapConfigurationErrorCode(PREFIX + "MISSING_INIT_METHOD");
    public static final OlapConfigurationErrorCode INIT_METHOD_ERROR = new OlapConfigurationErrorCode(PREFIX + "INIT_METHOD_ERROR");
    /**
     * The REP_ codes concern the repository of MDX functions: an empty name, a function added
     * twice and an internal error.
     */
    public static final OlapConfigurationErrorCode REP_EMPTY_MDX_FUNCTION_NAME = new OlapConfigurationErrorCode(PREFIX + "REP_EMPTY_MDX_FUNCTION_NAME");
    public static final OlapConfigurationErrorCode REP_FUNCTION_ALREADY_IN_REPOSITORY = new OlapConfigurationErrorCode(PREFIX + "REP_FUNCTION_ALREADY_IN_REPOSITORY");
    public static final OlapConfigurationErrorCode REP_INTERNAL_ERROR = new OlapConfigurationErrorCode(PREFIX + "REP_INTERNAL_ERROR");

    protected OlapConfigurationErrorCode(@PropertyKey(resourceBundle = "rallemex.iccube.configuration.OlapConfigurationErrorCode") String value) {
        super(value);
    }
}
