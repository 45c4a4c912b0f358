/*
 * Defines a fixed catalogue of MDX error-code objects, each held in a public static final field of
 * a subclass of CdErrorCode. Every constant is built once, during class initialization, by the
 * protected constructor. Each gets a string made of PREFIX followed by the field's own name, and
 * the constructor passes that string unchanged to the superclass. The constructor's parameter is
 * marked with the JetBrains @PropertyKey annotation for the resource bundle
 * rallemex.common.mdx.error.CdMdxErrorCode, so every code string is expected to be a key in that
 * bundle. The class declares no methods; callers simply refer to the constants by field.
 */
package rallemex.common.mdx.error;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * The MDX error codes.
 */
public class CdMdxErrorCode extends CdErrorCode {
    /**
     * Fixed version id for Java serialization. Java compares it when reading a serialized object,
     * so if it is changed, streams written with the old value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -9191316835214441502L;

    /**
     * This is a static final String set from a literal, so it is a compile-time constant. Each
     * PREFIX + "..." below folds into one literal; for example, PREFIX + "TIMEOUT" becomes
     * "MDX_TIMEOUT". Other classes that read PREFIX get the value copied in when they are
     * compiled, so changing it means recompiling them as well.
     */
    public static final String PREFIX = "MDX_";

    /**
     * Two codes outside the SCAN_ and PARSE_ groups, with strings "MDX_CANCELLED" and
     * "MDX_TIMEOUT". Each field is assigned once at class initialization and cannot be reassigned,
     * so every reference to CANCELLED anywhere reaches the same object.
     */
    public static final CdMdxErrorCode CANCELLED = new CdMdxErrorCode(PREFIX + "CANCELLED");
    public static final CdMdxErrorCode TIMEOUT = new CdMdxErrorCode(PREFIX + "TIMEOUT");

    /**
     * In the SCAN_ group each string is PREFIX, then SCAN_, then the rest of the field name;
     * SCAN_INVALID_NUMBER, for example, yields "MDX_SCAN_INVALID_NUMBER". Renaming a field does
     * not change its string, and changing a string requires the same new key in the resource
     * bundle, or the code will name a key the bundle lacks.
     */
    public static final CdMdxErrorCode SCAN_UNSUPPORTED_CHAR = new CdMdxErrorCode(PREFIX + "SCAN_UNSUPPORTED_CHAR");
    public static final CdMdxErrorCode SCAN_INVALID_PARAM = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_PARAM");
    public static final CdMdxErrorCode SCAN_INVALID_ANNOTATION = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_ANNOTATION");
    public static final CdMdxErrorCode SCAN_INVALID_PREPROCESSOR = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_PREPROCESSOR");
    public static final CdMdxErrorCode SCAN_INVALID_NUMBER = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_NUMBER");
    public static final CdMdxErrorCode SCAN_INVALID_SINGLE_STRING_END = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_SINGLE_STRING_END");
    public static final CdMdxErrorCode SCAN_INVALID_DOUBLE_STRING_END = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_DOUBLE_STRING_END");
    public static final CdMdxErrorCode SCAN_INVALID_AMP_DELIMITED_ID_START = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_AMP_DELIMITED_ID_START");
    public static final CdMdxErrorCode SCAN_INVALID_AMP_DELIMITED_ID_END = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_AMP_DELIMITED_ID_END");
    /**
     * The string "MDX_SCAN_INVALID_DELIMITED_ID_END" differs from the AMP_DELIMITED_ID_END string
     * on the line above, so the two remain separate keys with separate bundle entries.
     */
    public static final CdMdxErrorCode SCAN_INVALID_DELIMITED_ID_END = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_DELIMITED_ID_END");
    public static final CdMdxErrorCode SCAN_EMPTY_DELIMITED_ID = new CdMdxErrorCode(PREFIX + "SCAN_EMPTY_DELIMITED_ID");
    public static final CdMdxErrorCode SCAN_INVALID_EOL = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_EOL");
    public static final CdMdxErrorCode SCAN_INVALID_COMMENT_START = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_COMMENT_START");
    public static final CdMdxErrorCode SCAN_INVALID_MULTI_LINE_COMMENT_END = new CdMdxErrorCode(PREFIX + "SCAN_INVALID_MULTI_LINE_COMMENT_END");
    public static final CdMdxErrorCode SCAN_INCONSISTENCY_ERROR = new CdMdxErrorCode(PREFIX + "SCAN_INCONSISTENCY_ERROR");

    /**
     * The PARSE_ group is the largest here and follows the same pattern; PARSE_MISSING_CUBE, for
     * example, gives "MDX_PARSE_MISSING_CUBE". Nothing in this class checks that two fields hold
     * different strings, so a new code needs a string not already used anywhere in this file.
     */
    public static final CdMdxErrorCode PARSE_NOT_SUPPORTED = new CdMdxErrorCode(PREFIX + "PARSE_NOT_SUPPORTED");
    public static final CdMdxErrorCode PARSE_EXCEL_DOT_MEMBERS = new CdMdxErrorCode(PREFIX + "PARSE_EXCEL_DOT_MEMBERS");
    public static final CdMdxErrorCode PARSE_EXCEL_FILTER_HELPER_SET = new CdMdxErrorCode(PREFIX + "PARSE_EXCEL_FILTER_HELPER_SET");
    public static final CdMdxErrorCode PARSE_MISSING = new CdMdxErrorCode(PREFIX + "PARSE_MISSING");
    public static final CdMdxErrorCode PARSE_MISSING_OPTION = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_OPTION");
    public static final CdMdxErrorCode PARSE_MISSING_CUBE = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CUBE");
    public static final CdMdxErrorCode PARSE_MISSING_WITH_SELECT = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_WITH_SELECT");
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CELL_PROPERTIES");
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES_ID = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CELL_PROPERTIES_ID");
    /**
     * Its string differs from that of PARSE_MISSING_CELL_PROPERTIES_ID only by the trailing _X.
     * The two are therefore separate keys and separate objects, and each needs its own bundle
     * entry.
     */
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES_ID_X = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CELL_PROPERTIES_ID_X");
    public static final CdMdxErrorCode PARSE_MISSING_MEMBER_SET_WITH = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_MEMBER_SET_WITH");
    public static final CdMdxErrorCode PARSE_MISSING_EXPRESSION = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_EXPRESSION");
    public static final CdMdxErrorCode PARSE_MISSING_FUNCTION_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_FUNCTION_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_MISSING_IDENTIFIER = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_IDENTIFIER");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_END_OF_STATEMENT = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_END_OF_STATEMENT");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_STATEMENT = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_STATEMENT");
    /**
     * As with the cell-properties pair above, "MDX_PARSE_UNEXPECTED_STATEMENT_X" and
     * "MDX_PARSE_UNEXPECTED_STATEMENT" are distinct keys, so one cannot be used where the other is
     * expected.
     */
    public static final CdMdxErrorCode PARSE_UNEXPECTED_STATEMENT_X = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_STATEMENT_X");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_EMPTY_STATEMENT = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_EMPTY_STATEMENT");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_RETURN_NAME = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_RETURN_NAME");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_RETURN_ID = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_RETURN_ID");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_WITH_SUB_SELECTED = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_WITH_SUB_SELECTED");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_ANNOTATION = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_ANNOTATION");
    public static final CdMdxErrorCode PARSE_UNKNOWN_ANNOTATION = new CdMdxErrorCode(PREFIX + "PARSE_UNKNOWN_ANNOTATION");
    public static final CdMdxErrorCode PARSE_USER_ANNOTATION_MISSING_ROLE_NAME = new CdMdxErrorCode(PREFIX + "PARSE_USER_ANNOTATION_MISSING_ROLE_NAME");
    /**
     * The five codes from here down to the BOOL variant differ only in their middle words. Each
     * forms its own key, running from "MDX_PARSE_MISSING_PARAM_FOR_ANNOTATION" to
     * "MDX_PARSE_MISSING_BOOL_VALUE_FOR_ANNOTATION_PARAM".
     */
    public static final CdMdxErrorCode PARSE_MISSING_PARAM_FOR_ANNOTATION = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_PARAM_FOR_ANNOTATION");
    public static final CdMdxErrorCode PARSE_MISSING_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_VALUE_FOR_ANNOTATION_PARAM");
    public static final CdMdxErrorCode PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM");
    public static final CdMdxErrorCode PARSE_MISSING_INT_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_INT_VALUE_FOR_ANNOTATION_PARAM");
    public static final CdMdxErrorCode PARSE_MISSING_BOOL_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_BOOL_VALUE_FOR_ANNOTATION_PARAM");
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_UNKNOWN = new CdMdxErrorCode(PREFIX + "PARSE_PROP_ANNOTATION_UNKNOWN");
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_READ_ONLY = new CdMdxErrorCode(PREFIX + "PARSE_PROP_ANNOTATION_READ_ONLY");
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_PROP_ANNOTATION_TYPE");
    public static final CdMdxErrorCode PARSE_INVALID_NAME_SET_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_NAME_SET_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_MEASURE_GROUP_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_MEASURE_GROUP_NAME");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_MEASURE_GROUP_NAMES = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_MEASURE_GROUP_NAMES");
    public static final CdMdxErrorCode PARSE_ITEM_MISSING_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_ITEM_MISSING_PARAM");
    public static final CdMdxErrorCode PARSE_ITEM_EXTRA_PARAM = new CdMdxErrorCode(PREFIX + "PARSE_ITEM_EXTRA_PARAM");
    public static final CdMdxErrorCode PARSE_ITEM_UNKNOWN_FUNCTION = new CdMdxErrorCode(PREFIX + "PARSE_ITEM_UNKNOWN_FUNCTION");
    /**
     * PARSE_DUPLICATED_FUNCTION puts DUPLICATED before FUNCTION, while the argument and property
     * codes further down put it last. Each string copies its own field name, so looking one up
     * needs the exact word order.
     */
    public static final CdMdxErrorCode PARSE_DUPLICATED_FUNCTION = new CdMdxErrorCode(PREFIX + "PARSE_DUPLICATED_FUNCTION");
    public static final CdMdxErrorCode PARSE_CONST_FUNCTION_ARGS = new CdMdxErrorCode(PREFIX + "PARSE_CONST_FUNCTION_ARGS");
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_MULTI_PART_ID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_NAME_MULTI_PART_ID");
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_DELIMITED_ID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_NAME_DELIMITED_ID");
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_NAME_KEY");
    public static final CdMdxErrorCode PARSE_FUNCTION_CUBE = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_CUBE");
    public static final CdMdxErrorCode PARSE_FUNCTION_CACHED = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_CACHED");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_DELIMITED_ID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_NAME_DELIMITED_ID");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_NAME_KEY");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_TYPE_KEY = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_TYPE_KEY");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_INVALID = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_NAME_INVALID");
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_DUPLICATED = new CdMdxErrorCode(PREFIX + "PARSE_FUNCTION_ARG_DUPLICATED");
    public static final CdMdxErrorCode PARSE_PROPERTY_DUPLICATED = new CdMdxErrorCode(PREFIX + "PARSE_PROPERTY_DUPLICATED");
    public static final CdMdxErrorCode PARSE_INVALID_ACTION_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_ACTION_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY");
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_HIERARCHY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CATEGORY_HIERARCHY_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY");
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_NAME");
    public static final CdMdxErrorCode PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME");
    /**
     * The CALC_MEMBER codes mirror the CATEGORY_MEMBER codes above them word for word apart from
     * that segment. For example, "MDX_PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME" and
     * "MDX_PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME" are different keys.
     */
    public static final CdMdxErrorCode PARSE_INVALID_CALC_MEMBER_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CALC_MEMBER_NAME_KEY");
    public static final CdMdxErrorCode PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_MISSING_SET_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_SET_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_SET_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_SET_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_MISSING_DIM_PROPERTIES = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_DIM_PROPERTIES");
    public static final CdMdxErrorCode PARSE_INVALID_PROPERTY_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_PROPERTY_NAME_KEY");
    public static final CdMdxErrorCode PARSE_MISSING_AXIS_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_AXIS_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_AXIS_NUMBER = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_AXIS_NUMBER");
    public static final CdMdxErrorCode PARSE_INVALID_AXIS_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_AXIS_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_CUBE_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_CUBE_NAME_KEY");
    /**
     * The three PARSE_INVALID_ID codes share a stem but yield three keys:
     * "MDX_PARSE_INVALID_ID_EOF", "MDX_PARSE_INVALID_ID_KEYWORD" and "MDX_PARSE_INVALID_ID".
     */
    public static final CdMdxErrorCode PARSE_INVALID_ID_EOF = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_ID_EOF");
    public static final CdMdxErrorCode PARSE_INVALID_ID_KEYWORD = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_ID_KEYWORD");
    public static final CdMdxErrorCode PARSE_INVALID_ID = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_ID");
    public static final CdMdxErrorCode PARSE_EMPTY_CASE = new CdMdxErrorCode(PREFIX + "PARSE_EMPTY_CASE");

    /**
     * These two strings are distinct from the similarly named PARSE_MISSING_FUNCTION_PROPERTY_NAME
     * above and from PARSE_MISSING_FUNC_PROPERTY_NAME and PARSE_INVALID_FUNC_PROPERTY_NAME further
     * down. None of these four or more codes can stand in for another in a bundle lookup.
     */
    public static final CdMdxErrorCode PARSE_UNKNOWN_FUNCTION_PROPERTY = new CdMdxErrorCode(PREFIX + "PARSE_UNKNOWN_FUNCTION_PROPERTY");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME");

    /**
     * Three TIDY_POST_PROCESSOR codes, with strings such as
     * "MDX_PARSE_UNKNOWN_TIDY_POST_PROCESSOR". The TIDY_PAGING codes at the end of the class form
     * a separate set with their own keys.
     */
    public static final CdMdxErrorCode PARSE_UNKNOWN_TIDY_POST_PROCESSOR = new CdMdxErrorCode(PREFIX + "PARSE_UNKNOWN_TIDY_POST_PROCESSOR");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_TIDY_POST_PROCESSOR_NAME = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_TIDY_POST_PROCESSOR_NAME");
    public static final CdMdxErrorCode PARSE_MISSING_TIDY_POST_PROCESSOR_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_TIDY_POST_PROCESSOR_NAME");

    /**
     * A single code with string "MDX_PARSE_EMPTY_TUPLE". It is unrelated by key to
     * PARSE_EMPTY_CASE above, even though both follow the PARSE_EMPTY_ pattern.
     */
    public static final CdMdxErrorCode PARSE_EMPTY_TUPLE = new CdMdxErrorCode(PREFIX + "PARSE_EMPTY_TUPLE");

    /**
     * The PARSE_AUTHORIZATION_ group has fifteen constants, one per line, and every string begins
     * "MDX_PARSE_AUTHORIZATION_". Codes added to this set keep that stem only if their field names
     * do, since each string is written out by hand.
     */
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_NAME = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_NAME");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE");
    /**
     * PARSE_AUTHORIZATION_MISSING_RW and PARSE_AUTHORIZATION_MISSING_READ_WRITE give two different
     * keys, "MDX_PARSE_AUTHORIZATION_MISSING_RW" and "MDX_PARSE_AUTHORIZATION_MISSING_READ_WRITE".
     * Each needs its own resource-bundle entry.
     */
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_MISSING_RW = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_MISSING_RW");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_MISSING_READ_WRITE = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_MISSING_READ_WRITE");
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_MINUS = new CdMdxErrorCode(PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_MINUS");

    /**
     * Five perspective codes. The first four put UNEXPECTED before PERSPECTIVE, while the last
     * puts PERSPECTIVE first, giving "MDX_PARSE_PERSPECTIVE_INVALID_TYPE". Each string still
     * copies its own field name exactly.
     */
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME");
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR = new CdMdxErrorCode(PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR");
    public static final CdMdxErrorCode PARSE_PERSPECTIVE_INVALID_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_PERSPECTIVE_INVALID_TYPE");

    /**
     * Three script-file codes with strings "MDX_PARSE_SCRIPT_FILE_NOT_FOUND",
     * "MDX_PARSE_SCRIPT_FILE_ENCODING_ERROR" and "MDX_PARSE_SCRIPT_FILE_IO_ERROR".
     */
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_NOT_FOUND = new CdMdxErrorCode(PREFIX + "PARSE_SCRIPT_FILE_NOT_FOUND");
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_ENCODING_ERROR = new CdMdxErrorCode(PREFIX + "PARSE_SCRIPT_FILE_ENCODING_ERROR");
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_IO_ERROR = new CdMdxErrorCode(PREFIX + "PARSE_SCRIPT_FILE_IO_ERROR");

    /**
     * The CREATE pair here and the DROP pair below use matching suffixes, _UNEXPECTED_EMPTY and
     * _UNEXPECTED_TYPE. This gives four distinct keys, such as "MDX_PARSE_CREATE_UNEXPECTED_TYPE"
     * and "MDX_PARSE_DROP_UNEXPECTED_TYPE".
     */
    public static final CdMdxErrorCode PARSE_CREATE_UNEXPECTED_EMPTY = new CdMdxErrorCode(PREFIX + "PARSE_CREATE_UNEXPECTED_EMPTY");
    public static final CdMdxErrorCode PARSE_CREATE_UNEXPECTED_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_CREATE_UNEXPECTED_TYPE");

    public static final CdMdxErrorCode PARSE_DROP_UNEXPECTED_EMPTY = new CdMdxErrorCode(PREFIX + "PARSE_DROP_UNEXPECTED_EMPTY");
    public static final CdMdxErrorCode PARSE_DROP_UNEXPECTED_TYPE = new CdMdxErrorCode(PREFIX + "PARSE_DROP_UNEXPECTED_TYPE");

    /**
     * PARSE_INVALID_METHOD_ARG and the two FUNC_PROPERTY codes follow it. The FUNC_ spelling makes
     * their keys differ from the FUNCTION_ spelling used earlier, so
     * "MDX_PARSE_MISSING_FUNC_PROPERTY_NAME" is not the same key as
     * "MDX_PARSE_MISSING_FUNCTION_PROPERTY_NAME".
     */
    public static final CdMdxErrorCode PARSE_INVALID_METHOD_ARG = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_METHOD_ARG");
    public static final CdMdxErrorCode PARSE_MISSING_FUNC_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MISSING_FUNC_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_INVALID_FUNC_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_INVALID_FUNC_PROPERTY_NAME");

    /**
     * Five measure codes put MEASURE straight after PARSE_, as in
     * "MDX_PARSE_MEASURE_INVALID_NAME". Earlier groups put the qualifier after INVALID or MISSING,
     * so the word order of each field must be kept when referring to its key.
     */
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MEASURE_INVALID_NAME");
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_NAME_KEY = new CdMdxErrorCode(PREFIX + "PARSE_MEASURE_INVALID_NAME_KEY");
    public static final CdMdxErrorCode PARSE_MEASURE_MISSING_PROPERTIES = new CdMdxErrorCode(PREFIX + "PARSE_MEASURE_MISSING_PROPERTIES");
    public static final CdMdxErrorCode PARSE_MEASURE_MISSING_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MEASURE_MISSING_PROPERTY_NAME");
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_PROPERTY_NAME = new CdMdxErrorCode(PREFIX + "PARSE_MEASURE_INVALID_PROPERTY_NAME");

    /**
     * The last three constants, for tidy paging, with strings such as
     * "MDX_PARSE_TIDY_PAGING_NOT_LAST". Static fields are initialized in the order written, so
     * these objects are created after all the others when the class is first initialized.
     */
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_DUPLICATED = new CdMdxErrorCode(PREFIX + "PARSE_TIDY_PAGING_DUPLICATED");
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_NOT_LAST = new CdMdxErrorCode(PREFIX + "PARSE_TIDY_PAGING_NOT_LAST");
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_NOT_ENOUGH_AXES = new CdMdxErrorCode(PREFIX + "PARSE_TIDY_PAGING_NOT_ENOUGH_AXES");

    // constructors =====================================================

    protected CdMdxErrorCode(@PropertyKey(resourceBundle = "rallemex.common.mdx.error.CdMdxErrorCode") String value) {
        // The constructor is protected, so outside this package new codes can only come from a
        // subclass calling super. The @PropertyKey annotation on the parameter lets
        // JetBrains-aware tools check the given value against the
        // rallemex.common.mdx.error.CdMdxErrorCode bundle. The value goes to CdErrorCode
        // unchanged, and this class adds no instance fields of its own.
        super(value);
    }
}
