/*
 * Builds builder exceptions for a value that failed conversion for a column, filling the error
 * parameters with the column name, the value as text, its class name and the target type. Two
 * codes are used: the general one, and one that adds a cause text taken from a conversion
 * exception's message.
 */
package rallemex.iccube.builder.errors;

import rallemex.iccube.builder.type.IOlapBuilderInputTypeConverter;

//----------------------------------------------------------------------------------------------------------------------
public class OlapBuilderInputTypeConversionErrorException extends OlapBuilderErrorException {
//----------------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 6693186255647340669L;

    /**
     * Shared by the two constructors that report a cause; the cause text follows the target type
     * in the parameters.
     */
    private OlapBuilderInputTypeConversionErrorException(String columnName, String targetType, Object inputValue, String cause) {
        super(OlapBuilderErrorCode.TYPE_CONVERSION_GENERAL_ERROR_WITH_CAUSE, columnName, asString(inputValue), getClassName(inputValue), targetType, cause);
    }

    public OlapBuilderInputTypeConversionErrorException(String columnName, IOlapBuilderInputTypeConverter converter, Object inputValue) {
        super(OlapBuilderErrorCode.TYPE_CONVERSION_GENERAL_ERROR, columnName, asString(inputValue), getClassName(inputValue), getTargetType(converter));
    }

    public OlapBuilderInputTypeConversionErrorException(String columnName, IOlapBuilderInputTypeConverter converter, Object inputValue, Exception ex) {
        this(columnName, getTargetType(converter), inputValue, ex.getMessage());
    }

    /**
     * No converter is known here, so the target type is given as a dash.
     */
    public OlapBuilderInputTypeConversionErrorException(String columnName, String inputValue, Exception cause) {
        this(columnName, "-", inputValue, cause.getMessage());
    }

    private static String getTargetType(IOlapBuilderInputTypeConverter converter) {
        // A null converter gives an empty target type; otherwise it gives the simple class name of
        // the converter's type.
        return converter == null ? "" : converter.getType().getSimpleName();
    }

    private static String getClassName(Object inputValue) {
        // Strips the java.lang. prefix, so a Long value shows as Long while java.math.BigDecimal
        // keeps its full name; null gives an empty string.
        return inputValue == null ? "" : inputValue.getClass().getName().replace("java.lang.", "");
    }

    private static String asString(Object inputValue) {
        // Null becomes the text <null>, so the message still shows a value.
        return inputValue != null ? inputValue.toString() : "<null>";
    }

//----------------------------------------------------------------------------------------------------------------------
}
