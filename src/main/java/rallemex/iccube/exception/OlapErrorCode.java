/*
 * Declares the catalogue of error codes for the OLAP layer as a subclass of CdErrorCode, with one
 * public static final instance per distinct failure. Each instance is built once, during class
 * initialisation, from a key string that joins PREFIX with the code's name and is checked against
 * the resource bundle named in the constructor annotations. Callers refer to these shared
 * instances and never build new ones, since both constructors are protected. The only state each
 * code holds is what the two constructors forward to the superclass: the key and a localizeParams
 * flag, which is true for NOT_AUTHORIZED alone.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class OlapErrorCode extends CdErrorCode {

    /**
     * Pins the serialization version of this class, so instances written by Java serialization can
     * still be read back after members are added or reordered. Changing the number makes earlier
     * serialized forms unreadable.
     */
    private static final long serialVersionUID = 9107747937840337506L;

    public static final String PREFIX = "OLAP_";

    /**
     * The only code built through the two-argument constructor with localizeParams set to true.
     * Every other code passes through the one-argument constructor, which supplies false. How the
     * superclass uses the flag is decided there and not in this class.
     */
    public static final OlapErrorCode NOT_AUTHORIZED = new OlapErrorCode(true, PREFIX + "NOT_AUTHORIZED");

    public static final OlapErrorCode MDX_STATEMENT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "MDX_STATEMENT_TYPE_MISMATCH");
    public static final OlapErrorCode MDX_SCRIPT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "MDX_SCRIPT_TYPE_MISMATCH");
    public static final OlapErrorCode MDX_SCRIPT_WITH_SELECT = new OlapErrorCode(PREFIX + "MDX_SCRIPT_WITH_SELECT");
    /**
     * A single code for a cancelled evaluation, with key "OLAP_EVAL_CANCELLED". Like the codes
     * around it, it is a shared singleton created when the class is first initialised.
     */
    public static final OlapErrorCode EVAL_CANCELLED = new OlapErrorCode(PREFIX + "EVAL_CANCELLED");
    /**
     * The three SELECT_* codes use the keys "OLAP_SELECT_EVAL_UNEXPECTED_ERROR",
     * "OLAP_SELECT_EVAL_AXES_ERROR" and "OLAP_SELECT_MAX_CELL_COUNT". All three are built with
     * localizeParams false.
     */
    public static final OlapErrorCode SELECT_EVAL_UNEXPECTED_ERROR = new OlapErrorCode(PREFIX + "SELECT_EVAL_UNEXPECTED_ERROR");
    public static final OlapErrorCode SELECT_EVAL_AXES_ERROR = new OlapErrorCode(PREFIX + "SELECT_EVAL_AXES_ERROR");
    public static final OlapErrorCode SELECT_MAX_CELL_COUNT = new OlapErrorCode(PREFIX + "SELECT_MAX_CELL_COUNT");
    /**
     * UNARY_OPERATOR_SYNTAX_ERROR and BINARY_OPERATOR_SYNTAX_ERROR are separate keys. A message
     * change for one does not affect the other.
     */
    public static final OlapErrorCode UNARY_OPERATOR_SYNTAX_ERROR = new OlapErrorCode(PREFIX + "UNARY_OPERATOR_SYNTAX_ERROR");
    public static final OlapErrorCode BINARY_OPERATOR_SYNTAX_ERROR = new OlapErrorCode(PREFIX + "BINARY_OPERATOR_SYNTAX_ERROR");
    public static final OlapErrorCode RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH = new OlapErrorCode(PREFIX + "RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH");
    /**
     * The FUNCTION_* codes from here to TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY share the
     * "OLAP_FUNCTION_" key start, except that last one, which starts with "OLAP_TO_SET_".
     * FUNCTION_UNEXPECTED_ARGUMENT_COUNT and FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X are two distinct
     * keys. Each resolves to its own bundle entry, so the two must be kept apart when either
     * message is edited.
     */
    public static final OlapErrorCode FUNCTION_ARGUMENT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "FUNCTION_ARGUMENT_TYPE_MISMATCH");
    public static final OlapErrorCode FUNCTION_ARGUMENT_ERROR = new OlapErrorCode(PREFIX + "FUNCTION_ARGUMENT_ERROR");
    public static final OlapErrorCode FUNCTION_ARGUMENT_MISSING = new OlapErrorCode(PREFIX + "FUNCTION_ARGUMENT_MISSING");
    public static final OlapErrorCode FUNCTION_ARGUMENT_NULL = new OlapErrorCode(PREFIX + "FUNCTION_ARGUMENT_NULL");
    public static final OlapErrorCode FUNCTION_UNEXPECTED_ARGUMENT_COUNT = new OlapErrorCode(PREFIX + "FUNCTION_UNEXPECTED_ARGUMENT_COUNT");
    public static final OlapErrorCode FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X = new OlapErrorCode(PREFIX + "FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X");
    public static final OlapErrorCode FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL = new OlapErrorCode(PREFIX + "FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL");
    public static final OlapErrorCode FUNCTION_DIMENSION_WITH_NO_HIERARCHY = new OlapErrorCode(PREFIX + "FUNCTION_DIMENSION_WITH_NO_HIERARCHY");
    public static final OlapErrorCode FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY = new OlapErrorCode(PREFIX + "FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY");
    public static final OlapErrorCode TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY = new OlapErrorCode(PREFIX + "TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY");
    /**
     * Two of the CONST_FUNCTION codes exist in this class: this one here, and CONST_FUNCTION_USAGE
     * further down. They are different keys, "OLAP_CONST_FUNCTION_AS_NAMED_SET_USAGE" and
     * "OLAP_CONST_FUNCTION_USAGE".
     */
    public static final OlapErrorCode CONST_FUNCTION_AS_NAMED_SET_USAGE = new OlapErrorCode(PREFIX + "CONST_FUNCTION_AS_NAMED_SET_USAGE");
    public static final OlapErrorCode USER_JAVA_FUNCTION_EVALUATION_GENERAL = new OlapErrorCode(PREFIX + "USER_JAVA_FUNCTION_EVALUATION_GENERAL");
    /**
     * The four CUBE_* codes share the "OLAP_CUBE_" key start. CUBE_READ_ONLY, declared much later,
     * also begins with "OLAP_CUBE_" but is not part of this run.
     */
    public static final OlapErrorCode CUBE_UNKNOWN = new OlapErrorCode(PREFIX + "CUBE_UNKNOWN");
    public static final OlapErrorCode CUBE_UNKNOWN_SET = new OlapErrorCode(PREFIX + "CUBE_UNKNOWN_SET");
    public static final OlapErrorCode CUBE_UNKNOWN_FUNCTION = new OlapErrorCode(PREFIX + "CUBE_UNKNOWN_FUNCTION");
    public static final OlapErrorCode CUBE_DYNAMIC_SET_MISMATCH = new OlapErrorCode(PREFIX + "CUBE_DYNAMIC_SET_MISMATCH");
    /**
     * The DUPLICATED_* codes are not declared together. DUPLICATED_ACTION sits here, and the named
     * set, function, calc member and measure variants follow the drillthrough action codes.
     * DUPLICATED_SOLVE_ORDER and DUPLICATED_ITERATION appear further down. Declaration order has
     * no effect on the keys, so grouping is only for reading.
     */
    public static final OlapErrorCode DUPLICATED_ACTION = new OlapErrorCode(PREFIX + "DUPLICATED_ACTION");
    /**
     * The three DRILLTHROUGH_ACTION_TARGET_NAME_* keys differ only in their last part: "_ERROR",
     * "_MISSING_CUBE" and "_NO_CUBE".
     */
    public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_ERROR = new OlapErrorCode(PREFIX + "DRILLTHROUGH_ACTION_TARGET_NAME_ERROR");
    public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE");
    public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE");
    public static final OlapErrorCode DUPLICATED_NAMED_SET = new OlapErrorCode(PREFIX + "DUPLICATED_NAMED_SET");
    public static final OlapErrorCode DUPLICATED_FUNCTION = new OlapErrorCode(PREFIX + "DUPLICATED_FUNCTION");
    public static final OlapErrorCode DUPLICATED_CALC_MEMBER = new OlapErrorCode(PREFIX + "DUPLICATED_CALC_MEMBER");
    public static final OlapErrorCode DUPLICATED_MEASURE = new OlapErrorCode(PREFIX + "DUPLICATED_MEASURE");
    /**
     * Codes whose names start with CALC_MEASURE_ or CALC_MEMBER_ run from here through
     * CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP. SCALAR_ENTITY_TYPE_MISMATCH and
     * FUNCTION_STACK_OVERFLOW sit in the middle of this run. CALC_MEMBER_OVERWRITE_MEMBER,
     * CALC_MEASURE_MISSING_CUBE and CALC_MEASURE_MISSING_NAME are declared much later in the file.
     */
    public static final OlapErrorCode CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode(PREFIX + "CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP");
    public static final OlapErrorCode CALC_MEMBER_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode(PREFIX + "CALC_MEMBER_ASSOCIATED_MEASURE_GROUP");
    public static final OlapErrorCode CALC_MEMBER_DISPLAY_FOLDER = new OlapErrorCode(PREFIX + "CALC_MEMBER_DISPLAY_FOLDER");
    /**
     * CALC_MEMBER_STACK_OVERFLOW and FUNCTION_STACK_OVERFLOW are two distinct codes with separate
     * keys. Code that catches one cannot match the other by identity.
     */
    public static final OlapErrorCode CALC_MEMBER_STACK_OVERFLOW = new OlapErrorCode(PREFIX + "CALC_MEMBER_STACK_OVERFLOW");
    public static final OlapErrorCode FUNCTION_STACK_OVERFLOW = new OlapErrorCode(PREFIX + "FUNCTION_STACK_OVERFLOW");
    public static final OlapErrorCode SCALAR_ENTITY_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "SCALAR_ENTITY_TYPE_MISMATCH");
    public static final OlapErrorCode CALC_MEMBER_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "CALC_MEMBER_TYPE_MISMATCH");
    public static final OlapErrorCode CALC_MEMBER_MISSING_ENTITY = new OlapErrorCode(PREFIX + "CALC_MEMBER_MISSING_ENTITY");
    public static final OlapErrorCode CALC_MEMBER_ORPHAN = new OlapErrorCode(PREFIX + "CALC_MEMBER_ORPHAN");
    public static final OlapErrorCode CALC_MEMBER_LAST_LEVEL = new OlapErrorCode(PREFIX + "CALC_MEMBER_LAST_LEVEL");
    public static final OlapErrorCode CALC_MEMBER_ANCHOR_TYPE = new OlapErrorCode(PREFIX + "CALC_MEMBER_ANCHOR_TYPE");
    public static final OlapErrorCode CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP = new OlapErrorCode(PREFIX + "CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP");
    /**
     * A standalone code with key "OLAP_CELL_FORMATTER_CREATION_ERROR". It is unrelated by key to
     * the CELL_PROPERTY_* codes further down.
     */
    public static final OlapErrorCode CELL_FORMATTER_CREATION_ERROR = new OlapErrorCode(PREFIX + "CELL_FORMATTER_CREATION_ERROR");
    /**
     * The five SLICER_* codes here share the "OLAP_SLICER_" key start.
     * SLICER_AGGREGATE_TYPE_NOT_SUPPORTED, declared later, also starts with "OLAP_SLICER_" but is
     * kept apart from this run.
     */
    public static final OlapErrorCode SLICER_AGGREGATION_MEASURES = new OlapErrorCode(PREFIX + "SLICER_AGGREGATION_MEASURES");
    public static final OlapErrorCode SLICER_AGGREGATION_CALC_MEMBERS = new OlapErrorCode(PREFIX + "SLICER_AGGREGATION_CALC_MEMBERS");
    public static final OlapErrorCode SLICER_SET_CURRENT_MEMBER = new OlapErrorCode(PREFIX + "SLICER_SET_CURRENT_MEMBER");
    public static final OlapErrorCode SLICER_NULL_EVAL = new OlapErrorCode(PREFIX + "SLICER_NULL_EVAL");
    public static final OlapErrorCode SLICER_AXIS_MULTIPLE_HIERARCHY = new OlapErrorCode(PREFIX + "SLICER_AXIS_MULTIPLE_HIERARCHY");
    /**
     * MDX_ERROR_FUNCTION, MATRIX_ERROR and VECTOR_ERROR are three independent keys, built exactly
     * like the rest with localizeParams false.
     */
    public static final OlapErrorCode MDX_ERROR_FUNCTION = new OlapErrorCode(PREFIX + "MDX_ERROR_FUNCTION");
    public static final OlapErrorCode MATRIX_ERROR = new OlapErrorCode(PREFIX + "MATRIX_ERROR");
    public static final OlapErrorCode VECTOR_ERROR = new OlapErrorCode(PREFIX + "VECTOR_ERROR");
    /**
     * The axis codes use three key starts, "OLAP_AXIS_SELECT_", "OLAP_AXES_USAGE_ERROR" and
     * "OLAP_AXIS_SELECT_MULTIPLE_HIERARCHY". AXIS_SELECT_MULTIPLE_HIERARCHY and
     * SLICER_AXIS_MULTIPLE_HIERARCHY are different keys.
     */
    public static final OlapErrorCode AXIS_SELECT_SEQUENCE_ERROR = new OlapErrorCode(PREFIX + "AXIS_SELECT_SEQUENCE_ERROR");
    public static final OlapErrorCode AXES_USAGE_ERROR = new OlapErrorCode(PREFIX + "AXES_USAGE_ERROR");
    public static final OlapErrorCode AXIS_SELECT_MULTIPLE_HIERARCHY = new OlapErrorCode(PREFIX + "AXIS_SELECT_MULTIPLE_HIERARCHY");
    /**
     * The three MDX_* codes here are separate from the MDX_* statement and script codes at the top
     * of the constant list. MDX_FUNCTION_*, MDX_EXPRESSION_EXPECTED and MDX_IDENTIFIER_ERROR
     * appear further down.
     */
    public static final OlapErrorCode MDX_SESSION_MISMATCH = new OlapErrorCode(PREFIX + "MDX_SESSION_MISMATCH");
    public static final OlapErrorCode MDX_DEBUG_SESSION_MISMATCH = new OlapErrorCode(PREFIX + "MDX_DEBUG_SESSION_MISMATCH");
    public static final OlapErrorCode MDX_AXIS_FUNCTION_MISSING_AXIS = new OlapErrorCode(PREFIX + "MDX_AXIS_FUNCTION_MISSING_AXIS");
    /**
     * The name and the key use the same spelling here: the key is "OLAP_CONSTRAINED_VIOLATED".
     */
    public static final OlapErrorCode CONSTRAINED_VIOLATED = new OlapErrorCode(PREFIX + "CONSTRAINED_VIOLATED");
    /**
     * The four CELL_PROPERTY_* codes share the "OLAP_CELL_PROPERTY_" key start.
     * CELL_PROPERTY_UNKNOWN and CELL_PROPERTY_UNKNOWN_X each need their own bundle entry.
     */
    public static final OlapErrorCode CELL_PROPERTY_UNKNOWN = new OlapErrorCode(PREFIX + "CELL_PROPERTY_UNKNOWN");
    public static final OlapErrorCode CELL_PROPERTY_UNKNOWN_X = new OlapErrorCode(PREFIX + "CELL_PROPERTY_UNKNOWN_X");
    public static final OlapErrorCode CELL_PROPERTY_READ_ONLY = new OlapErrorCode(PREFIX + "CELL_PROPERTY_READ_ONLY");
    public static final OlapErrorCode CELL_PROPERTY_EVAL_ERROR = new OlapErrorCode(PREFIX + "CELL_PROPERTY_EVAL_ERROR");
    /**
     * Six TIDY_POST_PROCESSOR_* codes follow, all keyed under "OLAP_TIDY_POST_PROCESSOR_". The
     * other TIDY_* codes near the end of the list begin with "OLAP_TIDY_AXIS_" or
     * "OLAP_TIDY_ON_AXES_" instead.
     */
    public static final OlapErrorCode TIDY_POST_PROCESSOR_UNKNOWN = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_UNKNOWN");
    public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_CELL_ON_ERROR = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_NO_CELL_ON_ERROR");
    public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_MAX_ROW_COUNT_REACHED = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_NO_MAX_ROW_COUNT_REACHED");
    public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_PAGING = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_NO_PAGING");
    public static final OlapErrorCode TIDY_POST_PROCESSOR_UNEXPECTED_ARGS_COUNT = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_UNEXPECTED_ARGS_COUNT");
    public static final OlapErrorCode TIDY_POST_PROCESSOR_ERROR = new OlapErrorCode(PREFIX + "TIDY_POST_PROCESSOR_ERROR");
    /**
     * The CAT_* codes from here to CAT_CREATE_CHILD_IN_ADD_CHILDREN all share the "OLAP_CAT_" key
     * start. They are split informally into hierarchy, member and calc variants by the next word
     * in the name. CAT_EVAL_ERROR opens the run on its own.
     */
    public static final OlapErrorCode CAT_EVAL_ERROR = new OlapErrorCode(PREFIX + "CAT_EVAL_ERROR");
    public static final OlapErrorCode CAT_HIERARCHY_DELETE_SCOPE_MISMATCH = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_DELETE_SCOPE_MISMATCH");
    public static final OlapErrorCode CAT_HIERARCHY_DUPLICATED = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_DUPLICATED");
    public static final OlapErrorCode CAT_HIERARCHY_PROPERTY_UNKNOWN = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_PROPERTY_UNKNOWN");
    public static final OlapErrorCode CAT_MEMBER_PROPERTY_UNKNOWN = new OlapErrorCode(PREFIX + "CAT_MEMBER_PROPERTY_UNKNOWN");
    public static final OlapErrorCode CAT_MEMBER_TUPLES_INVALID = new OlapErrorCode(PREFIX + "CAT_MEMBER_TUPLES_INVALID");
    /**
     * The CAT_MEMBER_* codes start here, and the four after it cover the anchor cases.
     * CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER, CAT_MEMBER_ANCHOR_INVALID_HIERARCHY and
     * CAT_MEMBER_ANCHOR_INVALID_TYPE differ only after "INVALID_".
     */
    public static final OlapErrorCode CAT_MEMBER_WITH_CALC_MEMBER = new OlapErrorCode(PREFIX + "CAT_MEMBER_WITH_CALC_MEMBER");
    public static final OlapErrorCode CAT_MEMBER_ANCHOR_MISSING = new OlapErrorCode(PREFIX + "CAT_MEMBER_ANCHOR_MISSING");
    public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER = new OlapErrorCode(PREFIX + "CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER");
    public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_HIERARCHY = new OlapErrorCode(PREFIX + "CAT_MEMBER_ANCHOR_INVALID_HIERARCHY");
    public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_TYPE = new OlapErrorCode(PREFIX + "CAT_MEMBER_ANCHOR_INVALID_TYPE");
    /**
     * CAT_MEMBER_OVERWRITE_MEMBER and CALC_MEMBER_OVERWRITE_MEMBER are separate codes. Their keys
     * are "OLAP_CAT_MEMBER_OVERWRITE_MEMBER" and "OLAP_CALC_MEMBER_OVERWRITE_MEMBER".
     */
    public static final OlapErrorCode CAT_MEMBER_OVERWRITE_MEMBER = new OlapErrorCode(PREFIX + "CAT_MEMBER_OVERWRITE_MEMBER");
    public static final OlapErrorCode CAT_MEMBER_DROP_INVALID_TYPE = new OlapErrorCode(PREFIX + "CAT_MEMBER_DROP_INVALID_TYPE");
    /**
     * The CAT_HIERARCHY_* codes here continue those declared above at
     * CAT_HIERARCHY_DELETE_SCOPE_MISMATCH. All of them share the "OLAP_CAT_HIERARCHY_" key start.
     */
    public static final OlapErrorCode CAT_HIERARCHY_DIMENSION_MISMATCH = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_DIMENSION_MISMATCH");
    public static final OlapErrorCode CAT_HIERARCHY_DIMENSION_UNKNOWN = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_DIMENSION_UNKNOWN");
    public static final OlapErrorCode CAT_HIERARCHY_NAME_INVALID = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_NAME_INVALID");
    public static final OlapErrorCode CAT_HIERARCHY_MISMATCH = new OlapErrorCode(PREFIX + "CAT_HIERARCHY_MISMATCH");
    /**
     * Two CAT_CALC_* codes and CAT_CREATE_CHILD_IN_ADD_CHILDREN close the CAT_ run.
     * INVALID_ADD_CHILDREN, declared later, is a different key.
     */
    public static final OlapErrorCode CAT_CALC_WITH_CHILDREN = new OlapErrorCode(PREFIX + "CAT_CALC_WITH_CHILDREN");
    public static final OlapErrorCode CAT_CALC_SESSION = new OlapErrorCode(PREFIX + "CAT_CALC_SESSION");
    public static final OlapErrorCode CAT_CREATE_CHILD_IN_ADD_CHILDREN = new OlapErrorCode(PREFIX + "CAT_CREATE_CHILD_IN_ADD_CHILDREN");
    /**
     * The five MEMBER_PROPERTY_* codes share the "OLAP_MEMBER_PROPERTY_" key start.
     * MEMBER_PROPERTY_UNKNOWN here is not the same code as CAT_MEMBER_PROPERTY_UNKNOWN above,
     * because the two keys differ.
     */
    public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN = new OlapErrorCode(PREFIX + "MEMBER_PROPERTY_UNKNOWN");
    public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN_X = new OlapErrorCode(PREFIX + "MEMBER_PROPERTY_UNKNOWN_X");
    public static final OlapErrorCode MEMBER_PROPERTY_CONTEXT_SENSITIVE = new OlapErrorCode(PREFIX + "MEMBER_PROPERTY_CONTEXT_SENSITIVE");
    public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN_CONTEXT = new OlapErrorCode(PREFIX + "MEMBER_PROPERTY_UNKNOWN_CONTEXT");
    public static final OlapErrorCode MEMBER_PROPERTY_CONTEXT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "MEMBER_PROPERTY_CONTEXT_TYPE_MISMATCH");
    /**
     * PROPERTY_NOT_FOUND and PROPERTY_TYPE_MISMATCH, the latter declared further down, have no
     * shared key start beyond "OLAP_PROPERTY_". Keep both in mind when looking for
     * property-related codes.
     */
    public static final OlapErrorCode PROPERTY_NOT_FOUND = new OlapErrorCode(PREFIX + "PROPERTY_NOT_FOUND");
    public static final OlapErrorCode FUNCTION_AS_PARAMETER_DUPLICATED = new OlapErrorCode(PREFIX + "FUNCTION_AS_PARAMETER_DUPLICATED");
    /**
     * Three UNKNOWN_* codes follow. Other codes about unknown things name the subject first, such
     * as CUBE_UNKNOWN or JAVA_CLASS_UNKNOWN, so a search for "UNKNOWN_" alone misses them.
     */
    public static final OlapErrorCode UNKNOWN_MEASURE = new OlapErrorCode(PREFIX + "UNKNOWN_MEASURE");
    public static final OlapErrorCode UNKNOWN_DIMENSION_HIERARCHY = new OlapErrorCode(PREFIX + "UNKNOWN_DIMENSION_HIERARCHY");
    public static final OlapErrorCode UNKNOWN_ENTITY = new OlapErrorCode(PREFIX + "UNKNOWN_ENTITY");
    /**
     * DYNAMIC_CATEGORY_USAGE, CATEGORY_CYCLE and AGGREGATE_MULTI_TYPE are independent keys, each a
     * single shared instance.
     */
    public static final OlapErrorCode DYNAMIC_CATEGORY_USAGE = new OlapErrorCode(PREFIX + "DYNAMIC_CATEGORY_USAGE");
    public static final OlapErrorCode CATEGORY_CYCLE = new OlapErrorCode(PREFIX + "CATEGORY_CYCLE");
    public static final OlapErrorCode AGGREGATE_MULTI_TYPE = new OlapErrorCode(PREFIX + "AGGREGATE_MULTI_TYPE");
    /**
     * A standalone code with key "OLAP_TO_STR_MAX_SIZE". Its name holds no limit value, and no
     * size is stored in this class.
     */
    public static final OlapErrorCode TO_STR_MAX_SIZE = new OlapErrorCode(PREFIX + "TO_STR_MAX_SIZE");
    /**
     * Two MDX_FUNCTION_* codes follow, with keys "OLAP_MDX_FUNCTION_USAGE" and
     * "OLAP_MDX_FUNCTION_UNRESOLVED".
     */
    public static final OlapErrorCode MDX_FUNCTION_USAGE = new OlapErrorCode(PREFIX + "MDX_FUNCTION_USAGE");
    public static final OlapErrorCode MDX_FUNCTION_UNRESOLVED = new OlapErrorCode(PREFIX + "MDX_FUNCTION_UNRESOLVED");
    public static final OlapErrorCode EXTRACT_MISSING_HIERARCHY = new OlapErrorCode(PREFIX + "EXTRACT_MISSING_HIERARCHY");
    /**
     * INVALID_TUPLE_DIMENSIONALITY and NO_EMPTY_MEMBERS_DIMENSIONALITY_MISMATCH, declared later,
     * both mention dimensionality but are distinct keys.
     */
    public static final OlapErrorCode INVALID_TUPLE_DIMENSIONALITY = new OlapErrorCode(PREFIX + "INVALID_TUPLE_DIMENSIONALITY");
    /**
     * DUPLICATED_SOLVE_ORDER here and INVALID_SOLVE_ORDER below are two separate codes.
     */
    public static final OlapErrorCode DUPLICATED_SOLVE_ORDER = new OlapErrorCode(PREFIX + "DUPLICATED_SOLVE_ORDER");
    public static final OlapErrorCode CALC_MEMBER_OVERWRITE_MEMBER = new OlapErrorCode(PREFIX + "CALC_MEMBER_OVERWRITE_MEMBER");
    public static final OlapErrorCode MDX_EXPRESSION_EXPECTED = new OlapErrorCode(PREFIX + "MDX_EXPRESSION_EXPECTED");
    public static final OlapErrorCode MDX_IDENTIFIER_ERROR = new OlapErrorCode(PREFIX + "MDX_IDENTIFIER_ERROR");
    /**
     * The codes from CROSSJOIN_TYPE_MISMATCH to DRILLDOWN_INVALID_HIERARCHY are five independent
     * keys, each created through the one-argument constructor.
     */
    public static final OlapErrorCode CROSSJOIN_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "CROSSJOIN_TYPE_MISMATCH");
    public static final OlapErrorCode INVALID_DISTANCE_VALUE = new OlapErrorCode(PREFIX + "INVALID_DISTANCE_VALUE");
    public static final OlapErrorCode DIFFERENT_HIERARCHIES = new OlapErrorCode(PREFIX + "DIFFERENT_HIERARCHIES");
    public static final OlapErrorCode OUT_OF_RANGE = new OlapErrorCode(PREFIX + "OUT_OF_RANGE");
    public static final OlapErrorCode DRILLDOWN_INVALID_HIERARCHY = new OlapErrorCode(PREFIX + "DRILLDOWN_INVALID_HIERARCHY");
    /**
     * The three LEVEL_* codes that follow are distinct keys. LEVEL_DATETIME_KEYTYPE_EXPECTED and
     * LEVEL_DATETIME_EXPECTED_LEVEL_TYPE use the same words in a different order, so read the full
     * name when choosing one.
     */
    public static final OlapErrorCode LEVEL_DATETIME_KEYTYPE_EXPECTED = new OlapErrorCode(PREFIX + "LEVEL_DATETIME_KEYTYPE_EXPECTED");
    public static final OlapErrorCode LEVEL_TYPE_TIME_EXPECTED = new OlapErrorCode(PREFIX + "LEVEL_TYPE_TIME_EXPECTED");
    public static final OlapErrorCode LEVEL_DATETIME_EXPECTED_LEVEL_TYPE = new OlapErrorCode(PREFIX + "LEVEL_DATETIME_EXPECTED_LEVEL_TYPE");
    /**
     * The five TIME_MISSING_* codes share the "OLAP_TIME_MISSING_" key start.
     * TIME_MISSING_DEFAULT_HIERARCHY and TIME_MISSING_DEFAULT_HIERARCHY_X are separate entries in
     * the bundle.
     */
    public static final OlapErrorCode TIME_MISSING_DEFAULT_HIERARCHY = new OlapErrorCode(PREFIX + "TIME_MISSING_DEFAULT_HIERARCHY");
    public static final OlapErrorCode TIME_MISSING_DEFAULT_HIERARCHY_X = new OlapErrorCode(PREFIX + "TIME_MISSING_DEFAULT_HIERARCHY_X");
    public static final OlapErrorCode TIME_MISSING_DEFAULT_MEMBER = new OlapErrorCode(PREFIX + "TIME_MISSING_DEFAULT_MEMBER");
    public static final OlapErrorCode TIME_MISSING_CURRENT_MEMBER = new OlapErrorCode(PREFIX + "TIME_MISSING_CURRENT_MEMBER");
    public static final OlapErrorCode TIME_MISSING_LEVEL = new OlapErrorCode(PREFIX + "TIME_MISSING_LEVEL");
    /**
     * UNEXPECTED_SET_COUNT here is unrelated by key to SET_SIZE_MISMATCH, declared further down.
     */
    public static final OlapErrorCode UNEXPECTED_SET_COUNT = new OlapErrorCode(PREFIX + "UNEXPECTED_SET_COUNT");
    /**
     * AGGREGATION_NOT_SUPPORTED_FOR_TYPE, NO_AGGREGATION_FOR_COLUMN_TYPE and the later
     * AGGREGATE_TYPE_NOT_SUPPORTED are three different keys with similar names.
     */
    public static final OlapErrorCode AGGREGATION_NOT_SUPPORTED_FOR_TYPE = new OlapErrorCode(PREFIX + "AGGREGATION_NOT_SUPPORTED_FOR_TYPE");
    public static final OlapErrorCode NO_AGGREGATION_FOR_COLUMN_TYPE = new OlapErrorCode(PREFIX + "NO_AGGREGATION_FOR_COLUMN_TYPE");
    /**
     * The INVALID_* codes from here to INVALID_DESCRIPTION share the "OLAP_INVALID_" key start.
     * One of them builds its key from a shorter name than the field name, noted on that line.
     */
    public static final OlapErrorCode INVALID_SOLVE_ORDER = new OlapErrorCode(PREFIX + "INVALID_SOLVE_ORDER");
    public static final OlapErrorCode INVALID_CAPTION = new OlapErrorCode(PREFIX + "INVALID_CAPTION");
    public static final OlapErrorCode INVALID_DISPLAY_FOLDER = new OlapErrorCode(PREFIX + "INVALID_DISPLAY_FOLDER");
    public static final OlapErrorCode INVALID_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode(PREFIX + "INVALID_ASSOCIATED_MEASURE_GROUP");
    public static final OlapErrorCode INVALID_NON_EMPTY_BEHAVIOR = new OlapErrorCode(PREFIX + "INVALID_NON_EMPTY_BEHAVIOR");
    public static final OlapErrorCode INVALID_VISIBLE = new OlapErrorCode(PREFIX + "INVALID_VISIBLE");
    public static final OlapErrorCode INVALID_EMPTY_IS_ZERO = new OlapErrorCode(PREFIX + "INVALID_EMPTY_IS_ZERO");
    /**
     * The key is "OLAP_INVALID_CACHED", not "OLAP_INVALID_REQUEST_CACHED". The resource bundle
     * entry has to be looked up and edited under the shorter name.
     */
    public static final OlapErrorCode INVALID_REQUEST_CACHED = new OlapErrorCode(PREFIX + "INVALID_CACHED");
    public static final OlapErrorCode INVALID_SCOPE_ISOLATION = new OlapErrorCode(PREFIX + "INVALID_SCOPE_ISOLATION");
    public static final OlapErrorCode INVALID_AGGREGATION_TYPE = new OlapErrorCode(PREFIX + "INVALID_AGGREGATION_TYPE");
    public static final OlapErrorCode INVALID_ADD_CHILDREN = new OlapErrorCode(PREFIX + "INVALID_ADD_CHILDREN");
    public static final OlapErrorCode INVALID_ADD_DESCENDANTS = new OlapErrorCode(PREFIX + "INVALID_ADD_DESCENDANTS");
    /**
     * INVALID_DEFAULT_MEMBER_NAME and INVALID_DEFAULT_MEMBER_NAME_ALL are two keys. The second
     * only adds the "_ALL" suffix.
     */
    public static final OlapErrorCode INVALID_DEFAULT_MEMBER_NAME = new OlapErrorCode(PREFIX + "INVALID_DEFAULT_MEMBER_NAME");
    public static final OlapErrorCode INVALID_DEFAULT_MEMBER_NAME_ALL = new OlapErrorCode(PREFIX + "INVALID_DEFAULT_MEMBER_NAME_ALL");
    public static final OlapErrorCode INVALID_LEVEL_NAME_PATTERN = new OlapErrorCode(PREFIX + "INVALID_LEVEL_NAME_PATTERN");
    public static final OlapErrorCode INVALID_DESCRIPTION = new OlapErrorCode(PREFIX + "INVALID_DESCRIPTION");
    /**
     * PROPERTY_TYPE_MISMATCH and TYPE_MISMATCH are separate codes. The key "OLAP_TYPE_MISMATCH" is
     * the shortest of the mismatch keys, so it does not start any of the longer ones.
     */
    public static final OlapErrorCode PROPERTY_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "PROPERTY_TYPE_MISMATCH");
    public static final OlapErrorCode TYPE_MISMATCH = new OlapErrorCode(PREFIX + "TYPE_MISMATCH");
    /**
     * The four codes from DESCENDANTS_INVALID_LEVEL to MISSING_ROLLUP_HIERARCHY are independent
     * keys. Each is a single instance shared by every caller.
     */
    public static final OlapErrorCode DESCENDANTS_INVALID_LEVEL = new OlapErrorCode(PREFIX + "DESCENDANTS_INVALID_LEVEL");
    public static final OlapErrorCode NAMED_SET_NOT_IN_SCOPE = new OlapErrorCode(PREFIX + "NAMED_SET_NOT_IN_SCOPE");
    public static final OlapErrorCode CURRENT_ITERATED_TUPLE_USAGE = new OlapErrorCode(PREFIX + "CURRENT_ITERATED_TUPLE_USAGE");
    public static final OlapErrorCode MISSING_ROLLUP_HIERARCHY = new OlapErrorCode(PREFIX + "MISSING_ROLLUP_HIERARCHY");
    /**
     * AGGREGATE_TYPE_NOT_SUPPORTED and SLICER_AGGREGATE_TYPE_NOT_SUPPORTED differ only in the
     * "SLICER_" part after the prefix.
     */
    public static final OlapErrorCode AGGREGATE_TYPE_NOT_SUPPORTED = new OlapErrorCode(PREFIX + "AGGREGATE_TYPE_NOT_SUPPORTED");
    public static final OlapErrorCode SLICER_AGGREGATE_TYPE_NOT_SUPPORTED = new OlapErrorCode(PREFIX + "SLICER_AGGREGATE_TYPE_NOT_SUPPORTED");
    /**
     * SCHEMA_MISSING and SCHEMA_READ_ONLY, declared later, both begin with "OLAP_SCHEMA_".
     */
    public static final OlapErrorCode SCHEMA_MISSING = new OlapErrorCode(PREFIX + "SCHEMA_MISSING");
    /**
     * FACTLESS_CUBE_EVAL_TUPLE and FACTLESS_CUBE_EVAL_TUPLE_EX are two keys. The second only adds
     * "_EX".
     */
    public static final OlapErrorCode FACTLESS_CUBE_EVAL_TUPLE = new OlapErrorCode(PREFIX + "FACTLESS_CUBE_EVAL_TUPLE");
    public static final OlapErrorCode FACTLESS_CUBE_EVAL_TUPLE_EX = new OlapErrorCode(PREFIX + "FACTLESS_CUBE_EVAL_TUPLE_EX");
    /**
     * The DRILLTHROUGH_* codes from here to DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE share the
     * "OLAP_DRILLTHROUGH_" key start. DRILLTHROUGH_ACTION_TARGET_NAME_* above also falls under it.
     */
    public static final OlapErrorCode DRILLTHROUGH_NOT_AUTHORIZED = new OlapErrorCode(PREFIX + "DRILLTHROUGH_NOT_AUTHORIZED");
    public static final OlapErrorCode DRILLTHROUGH_INVALID_MAXROWS = new OlapErrorCode(PREFIX + "DRILLTHROUGH_INVALID_MAXROWS");
    public static final OlapErrorCode DRILLTHROUGH_UNKNOWN_RETURN_FUNCTION = new OlapErrorCode(PREFIX + "DRILLTHROUGH_UNKNOWN_RETURN_FUNCTION");
    /**
     * The key puts FUNCTION before UNEXPECTED,
     * "OLAP_DRILLTHROUGH_FUNCTION_UNEXPECTED_ARGUMENT_COUNT", while the field name puts UNEXPECTED
     * first. Search the bundle by the key string, not the field name.
     */
    public static final OlapErrorCode DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT = new OlapErrorCode(PREFIX + "DRILLTHROUGH_FUNCTION_UNEXPECTED_ARGUMENT_COUNT");
    public static final OlapErrorCode DRILLTHROUGH_FUNCTION_DIM_ARGUMENT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "DRILLTHROUGH_FUNCTION_DIM_ARGUMENT_TYPE_MISMATCH");
    public static final OlapErrorCode DRILLTHROUGH_KEY_PART_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "DRILLTHROUGH_KEY_PART_TYPE_MISMATCH");
    public static final OlapErrorCode DRILLTHROUGH_KEY_PART_INVALID_VALUE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_KEY_PART_INVALID_VALUE");
    public static final OlapErrorCode DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH");
    /**
     * DRILLTHROUGH_MULTI_CELL_WITH_MEASURES and DRILLTHROUGH_MULTI_CELL_WITH_MEASURE differ by a
     * single trailing "S". They are two different keys and two different instances.
     */
    public static final OlapErrorCode DRILLTHROUGH_MULTI_CELL_WITH_MEASURES = new OlapErrorCode(PREFIX + "DRILLTHROUGH_MULTI_CELL_WITH_MEASURES");
    public static final OlapErrorCode DRILLTHROUGH_MULTI_CELL_WITH_MEASURE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_MULTI_CELL_WITH_MEASURE");
    /**
     * The two DRILLTHROUGH_SINGLE_CELL_* codes pair with the MULTI_CELL ones above. They have
     * their own keys, ending in "_WITH_CALC_MEMBER" and "_WITH_CELL".
     */
    public static final OlapErrorCode DRILLTHROUGH_SINGLE_CELL_WITH_CALC_MEMBER = new OlapErrorCode(PREFIX + "DRILLTHROUGH_SINGLE_CELL_WITH_CALC_MEMBER");
    public static final OlapErrorCode DRILLTHROUGH_SINGLE_CELL_WITH_CELL = new OlapErrorCode(PREFIX + "DRILLTHROUGH_SINGLE_CELL_WITH_CELL");
    public static final OlapErrorCode DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE");
    public static final OlapErrorCode DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE = new OlapErrorCode(PREFIX + "DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE");
    /**
     * PERSPECTIVE_EVAL_UNEXPECTED_RESULT stands apart from the PERSPECTIVE_*_RENAME codes declared
     * further down. All of them start with "OLAP_PERSPECTIVE_".
     */
    public static final OlapErrorCode PERSPECTIVE_EVAL_UNEXPECTED_RESULT = new OlapErrorCode(PREFIX + "PERSPECTIVE_EVAL_UNEXPECTED_RESULT");
    /**
     * SCHEMA_READ_ONLY and CUBE_READ_ONLY are two keys with the same "_READ_ONLY" ending. Each is
     * built with localizeParams false.
     */
    public static final OlapErrorCode SCHEMA_READ_ONLY = new OlapErrorCode(PREFIX + "SCHEMA_READ_ONLY");
    public static final OlapErrorCode CUBE_READ_ONLY = new OlapErrorCode(PREFIX + "CUBE_READ_ONLY");
    /**
     * The four codes from SET_FORMULA_INFINITE_LOOP to CURRENT_CELL_VALUE_CONTEXT_ERROR are
     * independent keys. The two CALC_MEASURE_MISSING_* codes among them share the
     * "OLAP_CALC_MEASURE_MISSING_" start.
     */
    public static final OlapErrorCode SET_FORMULA_INFINITE_LOOP = new OlapErrorCode(PREFIX + "SET_FORMULA_INFINITE_LOOP");
    public static final OlapErrorCode CALC_MEASURE_MISSING_CUBE = new OlapErrorCode(PREFIX + "CALC_MEASURE_MISSING_CUBE");
    public static final OlapErrorCode CALC_MEASURE_MISSING_NAME = new OlapErrorCode(PREFIX + "CALC_MEASURE_MISSING_NAME");
    public static final OlapErrorCode CURRENT_CELL_VALUE_CONTEXT_ERROR = new OlapErrorCode(PREFIX + "CURRENT_CELL_VALUE_CONTEXT_ERROR");
    /**
     * A standalone code with key "OLAP_RGB_INVALID_VALUE". No valid range is held in this class.
     */
    public static final OlapErrorCode RGB_INVALID_VALUE = new OlapErrorCode(PREFIX + "RGB_INVALID_VALUE");
    /**
     * The codes from JAVA_MODULE_NOT_ACTIVE to NATIVE_METHOD_EXEC_ERROR use the "OLAP_JAVA_",
     * "OLAP_METHOD_" and "OLAP_NATIVE_METHOD_" key starts. METHOD_EXEC_ERROR and
     * NATIVE_METHOD_EXEC_ERROR are separate codes.
     */
    public static final OlapErrorCode JAVA_MODULE_NOT_ACTIVE = new OlapErrorCode(PREFIX + "JAVA_MODULE_NOT_ACTIVE");
    public static final OlapErrorCode JAVA_CLASS_UNKNOWN = new OlapErrorCode(PREFIX + "JAVA_CLASS_UNKNOWN");
    public static final OlapErrorCode METHOD_MODULE_NAME_INVALID = new OlapErrorCode(PREFIX + "METHOD_MODULE_NAME_INVALID");
    public static final OlapErrorCode METHOD_NAME_INVALID = new OlapErrorCode(PREFIX + "METHOD_NAME_INVALID");
    public static final OlapErrorCode METHOD_CLASS_UNKNOWN = new OlapErrorCode(PREFIX + "METHOD_CLASS_UNKNOWN");
    public static final OlapErrorCode METHOD_CLASS_AMBIGUOUS = new OlapErrorCode(PREFIX + "METHOD_CLASS_AMBIGUOUS");
    public static final OlapErrorCode METHOD_FIELD_UNKNOWN = new OlapErrorCode(PREFIX + "METHOD_FIELD_UNKNOWN");
    public static final OlapErrorCode METHOD_UNKNOWN = new OlapErrorCode(PREFIX + "METHOD_UNKNOWN");
    public static final OlapErrorCode METHOD_EXEC_ERROR = new OlapErrorCode(PREFIX + "METHOD_EXEC_ERROR");
    public static final OlapErrorCode METHOD_EXEC_PARAM_ERROR = new OlapErrorCode(PREFIX + "METHOD_EXEC_PARAM_ERROR");
    public static final OlapErrorCode NATIVE_METHOD_EXEC_ERROR = new OlapErrorCode(PREFIX + "NATIVE_METHOD_EXEC_ERROR");
    /**
     * HIERARCHY_MISSING_DEFAULT_MEMBER and TIME_MISSING_DEFAULT_MEMBER above are different keys.
     */
    public static final OlapErrorCode HIERARCHY_MISSING_DEFAULT_MEMBER = new OlapErrorCode(PREFIX + "HIERARCHY_MISSING_DEFAULT_MEMBER");
    /**
     * The two LANGUAGE_* and two COMMAND_* codes share the "OLAP_LANGUAGE_" and "OLAP_COMMAND_"
     * key starts.
     */
    public static final OlapErrorCode LANGUAGE_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "LANGUAGE_TYPE_MISMATCH");
    public static final OlapErrorCode LANGUAGE_IDENTIFIER_UNSUPPORTED = new OlapErrorCode(PREFIX + "LANGUAGE_IDENTIFIER_UNSUPPORTED");
    public static final OlapErrorCode COMMAND_UNKNOWN = new OlapErrorCode(PREFIX + "COMMAND_UNKNOWN");
    public static final OlapErrorCode COMMAND_PARAM_ERROR = new OlapErrorCode(PREFIX + "COMMAND_PARAM_ERROR");
    /**
     * The PERSPECTIVE_*_RENAME codes follow a pattern of DUPLICATED, MULTIPLE and EXISTING for
     * each of dimension, hierarchy and level, with keys such as
     * "OLAP_PERSPECTIVE_MULTIPLE_LEVEL_RENAME". Member renames break the pattern: there is one
     * DUPLICATED code, and the MULTIPLE and EXISTING codes each split into _LEVEL and _PARENT
     * variants.
     */
    public static final OlapErrorCode PERSPECTIVE_DUPLICATED_DIMENSION_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_DUPLICATED_DIMENSION_RENAME");
    public static final OlapErrorCode PERSPECTIVE_MULTIPLE_DIMENSION_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_MULTIPLE_DIMENSION_RENAME");
    public static final OlapErrorCode PERSPECTIVE_EXISTING_DIMENSION_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_EXISTING_DIMENSION_RENAME");
    public static final OlapErrorCode PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME");
    public static final OlapErrorCode PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME");
    public static final OlapErrorCode PERSPECTIVE_EXISTING_HIERARCHY_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_EXISTING_HIERARCHY_RENAME");
    public static final OlapErrorCode PERSPECTIVE_DUPLICATED_LEVEL_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_DUPLICATED_LEVEL_RENAME");
    public static final OlapErrorCode PERSPECTIVE_MULTIPLE_LEVEL_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_MULTIPLE_LEVEL_RENAME");
    public static final OlapErrorCode PERSPECTIVE_EXISTING_LEVEL_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_EXISTING_LEVEL_RENAME");
    /**
     * From here the member rename codes carry a _LEVEL or _PARENT suffix, except
     * PERSPECTIVE_DUPLICATED_MEMBER_RENAME. There is no plain PERSPECTIVE_MULTIPLE_MEMBER_RENAME
     * or PERSPECTIVE_EXISTING_MEMBER_RENAME code.
     */
    public static final OlapErrorCode PERSPECTIVE_DUPLICATED_MEMBER_RENAME = new OlapErrorCode(PREFIX + "PERSPECTIVE_DUPLICATED_MEMBER_RENAME");
    public static final OlapErrorCode PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL = new OlapErrorCode(PREFIX + "PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL");
    public static final OlapErrorCode PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL = new OlapErrorCode(PREFIX + "PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL");
    public static final OlapErrorCode PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT = new OlapErrorCode(PREFIX + "PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT");
    public static final OlapErrorCode PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT = new OlapErrorCode(PREFIX + "PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT");
    /**
     * A standalone code whose key is "OLAP_MISSING_MONITORING_BIGBROTHER".
     */
    public static final OlapErrorCode MISSING_MONITORING_BIGBROTHER = new OlapErrorCode(PREFIX + "MISSING_MONITORING_BIGBROTHER");
    /**
     * LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH and the two SUB_CUBE_UNEXPECTED_* codes are independent
     * keys. The SUB_CUBE pair differ only in CALCULATED_MEMBER versus MEASURE_MEMBER.
     */
    public static final OlapErrorCode LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH");
    public static final OlapErrorCode SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER = new OlapErrorCode(PREFIX + "SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER");
    public static final OlapErrorCode SUB_CUBE_UNEXPECTED_MEASURE_MEMBER = new OlapErrorCode(PREFIX + "SUB_CUBE_UNEXPECTED_MEASURE_MEMBER");
    /**
     * The codes from DATE_PARSING_ERROR to IMPERSONATION_ROLE_UNKNOWN are independent keys, each a
     * shared singleton.
     */
    public static final OlapErrorCode DATE_PARSING_ERROR = new OlapErrorCode(PREFIX + "DATE_PARSING_ERROR");
    public static final OlapErrorCode DEFINE_DEFAULT_MEMBER_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "DEFINE_DEFAULT_MEMBER_TYPE_MISMATCH");
    public static final OlapErrorCode IMPERSONATION_ROLE_UNKNOWN = new OlapErrorCode(PREFIX + "IMPERSONATION_ROLE_UNKNOWN");
    /**
     * The four ALERT_* codes share the "OLAP_ALERT_" key start. ALERT_MISSING_CUBE and
     * ALERT_CUBE_UNSPECIFIED are separate codes.
     */
    public static final OlapErrorCode ALERT_EVAL_ERROR = new OlapErrorCode(PREFIX + "ALERT_EVAL_ERROR");
    public static final OlapErrorCode ALERT_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "ALERT_TYPE_MISMATCH");
    public static final OlapErrorCode ALERT_MISSING_CUBE = new OlapErrorCode(PREFIX + "ALERT_MISSING_CUBE");
    public static final OlapErrorCode ALERT_CUBE_UNSPECIFIED = new OlapErrorCode(PREFIX + "ALERT_CUBE_UNSPECIFIED");
    /**
     * The codes from CONST_FUNCTION_USAGE to JAVA_NATIVE_FUNCTION_COMPILATION_ERROR are
     * independent keys. NATIVE_FUNCTION_ERROR and NATIVE_METHOD_EXEC_ERROR above are not the same
     * code.
     */
    public static final OlapErrorCode CONST_FUNCTION_USAGE = new OlapErrorCode(PREFIX + "CONST_FUNCTION_USAGE");
    public static final OlapErrorCode NON_EMPTY_BEHAVIOR_ERROR = new OlapErrorCode(PREFIX + "NON_EMPTY_BEHAVIOR_ERROR");
    public static final OlapErrorCode STATIC_FUNCTION_MISSING_CUBE = new OlapErrorCode(PREFIX + "STATIC_FUNCTION_MISSING_CUBE");
    public static final OlapErrorCode NATIVE_FUNCTION_ERROR = new OlapErrorCode(PREFIX + "NATIVE_FUNCTION_ERROR");
    public static final OlapErrorCode JAVA_NATIVE_FUNCTION_COMPILATION_ERROR = new OlapErrorCode(PREFIX + "JAVA_NATIVE_FUNCTION_COMPILATION_ERROR");
    /**
     * The four MEASURE_* codes share the "OLAP_MEASURE_" key start. The two MEASURE_FORMULA_*
     * codes differ only after "FORMULA_".
     */
    public static final OlapErrorCode MEASURE_MULTIPLE_MEASURE_GROUPS = new OlapErrorCode(PREFIX + "MEASURE_MULTIPLE_MEASURE_GROUPS");
    public static final OlapErrorCode MEASURE_MISSING_MEASURES = new OlapErrorCode(PREFIX + "MEASURE_MISSING_MEASURES");
    public static final OlapErrorCode MEASURE_FORMULA_NOT_SUPPORTED = new OlapErrorCode(PREFIX + "MEASURE_FORMULA_NOT_SUPPORTED");
    public static final OlapErrorCode MEASURE_FORMULA_MISSING_AGGREGATION = new OlapErrorCode(PREFIX + "MEASURE_FORMULA_MISSING_AGGREGATION");
    /**
     * The codes from CONTEXT_MEMBER_MULTIPLE_MEMBERS to IC3_RUN_MDX_ERROR are five independent
     * keys, all built with localizeParams false.
     */
    public static final OlapErrorCode CONTEXT_MEMBER_MULTIPLE_MEMBERS = new OlapErrorCode(PREFIX + "CONTEXT_MEMBER_MULTIPLE_MEMBERS");
    public static final OlapErrorCode DEBUGGER_SCRIPT_ERROR = new OlapErrorCode(PREFIX + "DEBUGGER_SCRIPT_ERROR");
    public static final OlapErrorCode NEUTRAL_ELEMENT_MISMATCH = new OlapErrorCode(PREFIX + "NEUTRAL_ELEMENT_MISMATCH");
    public static final OlapErrorCode UNEXPECTED_TUPLE_EVALUATION = new OlapErrorCode(PREFIX + "UNEXPECTED_TUPLE_EVALUATION");
    public static final OlapErrorCode IC3_RUN_MDX_ERROR = new OlapErrorCode(PREFIX + "IC3_RUN_MDX_ERROR");
    /**
     * SET_MATERIALIZATION_LIMIT and TIDY_AXIS_MATERIALIZATION_LIMIT are separate codes with
     * separate bundle entries.
     */
    public static final OlapErrorCode SET_MATERIALIZATION_LIMIT = new OlapErrorCode(PREFIX + "SET_MATERIALIZATION_LIMIT");
    /**
     * The TIDY_* codes here share the "OLAP_TIDY_" key start with the TIDY_POST_PROCESSOR_* codes
     * above. TIDY_AXIS_MATERIALIZATION_LIMIT and TIDY_AXIS_MATERIALIZATION_LIMIT_NE are two keys.
     * The three *_SIZE_ERROR codes are also distinct: AXIS_0, AXIS_MEASURES and AXIS_0_MEASURES.
     */
    public static final OlapErrorCode TIDY_ON_AXES_NOT_SUPPORTED = new OlapErrorCode(PREFIX + "TIDY_ON_AXES_NOT_SUPPORTED");
    public static final OlapErrorCode TIDY_AXIS_MATERIALIZATION_LIMIT = new OlapErrorCode(PREFIX + "TIDY_AXIS_MATERIALIZATION_LIMIT");
    public static final OlapErrorCode TIDY_AXIS_MATERIALIZATION_LIMIT_NE = new OlapErrorCode(PREFIX + "TIDY_AXIS_MATERIALIZATION_LIMIT_NE");
    public static final OlapErrorCode TIDY_AXIS_0_NOT_MATERIALIZED = new OlapErrorCode(PREFIX + "TIDY_AXIS_0_NOT_MATERIALIZED");
    public static final OlapErrorCode TIDY_AXIS_MEASURES_NOT_MATERIALIZED = new OlapErrorCode(PREFIX + "TIDY_AXIS_MEASURES_NOT_MATERIALIZED");
    public static final OlapErrorCode TIDY_AXIS_0_SIZE_ERROR = new OlapErrorCode(PREFIX + "TIDY_AXIS_0_SIZE_ERROR");
    public static final OlapErrorCode TIDY_AXIS_MEASURES_SIZE_ERROR = new OlapErrorCode(PREFIX + "TIDY_AXIS_MEASURES_SIZE_ERROR");
    public static final OlapErrorCode TIDY_AXIS_0_MEASURES_SIZE_ERROR = new OlapErrorCode(PREFIX + "TIDY_AXIS_0_MEASURES_SIZE_ERROR");
    /**
     * The codes from REGEX_ERROR to DUPLICATED_ITERATION are four independent keys. The key for
     * DEPRECATED is simply "OLAP_DEPRECATED".
     */
    public static final OlapErrorCode REGEX_ERROR = new OlapErrorCode(PREFIX + "REGEX_ERROR");
    public static final OlapErrorCode DEPRECATED = new OlapErrorCode(PREFIX + "DEPRECATED");
    public static final OlapErrorCode TUPLE_LIST_COUNT = new OlapErrorCode(PREFIX + "TUPLE_LIST_COUNT");
    public static final OlapErrorCode DUPLICATED_ITERATION = new OlapErrorCode(PREFIX + "DUPLICATED_ITERATION");
    /**
     * The three TABLE_AGGR_* codes share the "OLAP_TABLE_AGGR_" key start.
     */
    public static final OlapErrorCode TABLE_AGGR_MISSING = new OlapErrorCode(PREFIX + "TABLE_AGGR_MISSING");
    public static final OlapErrorCode TABLE_AGGR_MEASURE_UNKNOWN = new OlapErrorCode(PREFIX + "TABLE_AGGR_MEASURE_UNKNOWN");
    public static final OlapErrorCode TABLE_AGGR_MEASURE_TYPE_MISMATCH = new OlapErrorCode(PREFIX + "TABLE_AGGR_MEASURE_TYPE_MISMATCH");
    /**
     * The four codes from SET_SIZE_MISMATCH to NO_EMPTY_MEMBERS_DIMENSIONALITY_MISMATCH are
     * independent keys. UNEXPECTED_CALC_MEMBER differs from SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER
     * above.
     */
    public static final OlapErrorCode SET_SIZE_MISMATCH = new OlapErrorCode(PREFIX + "SET_SIZE_MISMATCH");
    public static final OlapErrorCode REGULAR_MEASURE_MISMATCH = new OlapErrorCode(PREFIX + "REGULAR_MEASURE_MISMATCH");
    public static final OlapErrorCode UNEXPECTED_CALC_MEMBER = new OlapErrorCode(PREFIX + "UNEXPECTED_CALC_MEMBER");
    public static final OlapErrorCode NO_EMPTY_MEMBERS_DIMENSIONALITY_MISMATCH = new OlapErrorCode(PREFIX + "NO_EMPTY_MEMBERS_DIMENSIONALITY_MISMATCH");
    public static final OlapErrorCode TPP_DIMENSION_PROPERTIES_ARG_MISMATCH = new OlapErrorCode(PREFIX + "TPP_DIMENSION_PROPERTIES_ARG_MISMATCH");
    public static final OlapErrorCode TPP_DIMENSION_PROPERTIES_HIERARCHY_UNKNOWN = new OlapErrorCode(PREFIX + "TPP_DIMENSION_PROPERTIES_HIERARCHY_UNKNOWN");
    public static final OlapErrorCode TPP_DIMENSION_PROPERTIES_PROPERTY_UNKNOWN = new OlapErrorCode(PREFIX + "TPP_DIMENSION_PROPERTIES_PROPERTY_UNKNOWN");

    /**
     * Used by every code except NOT_AUTHORIZED, and passes false for localizeParams. The
     * annotation lets the IDE check that the given key exists in the named bundle. A key built
     * from PREFIX must therefore stay a compile-time constant for that check to apply. Being
     * protected, the constructor is reachable only from this package and from subclasses.
     */
    protected OlapErrorCode(@PropertyKey(resourceBundle = "rallemex.iccube.exception.OlapErrorCode") String err) {
        this(false, err);
    }

    /**
     * Forwards both arguments unchanged to CdErrorCode, which keeps them. This class adds no state
     * or checks of its own, so an empty or null key reaches the superclass as is.
     */
    protected OlapErrorCode(boolean localizeParams, @PropertyKey(resourceBundle = "rallemex.iccube.exception.OlapErrorCode") String err) {
        super(localizeParams, err);
    }
}
