/*
 * Defines the builder's catalogue of error codes as shared constants. Each public static final
 * field holds one OlapBuilderErrorCode, created once when the class is initialised. Its property
 * name is PREFIX joined to an upper-case suffix, so XML_ERROR carries the key BUILDER_XML_ERROR.
 * The protected constructor passes that key to OlapErrorCode, and its @PropertyKey annotation ties
 * the key to the resource bundle rallemex.iccube.builder.errors.OlapBuilderErrorCode. Code
 * elsewhere refers to these fields instead of building codes itself. A new code therefore needs a
 * field here plus a matching entry in that bundle.
 */
package rallemex.iccube.builder.errors;

import rallemex.iccube.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Extending OlapErrorCode lets a builder code go anywhere the shared error-code type is accepted,
 * while its keys stay in a bundle of its own. Because the constructor is protected, only
 * subclasses and code in this package can create further instances; everything else uses the
 * fields below.
 */
public class OlapBuilderErrorCode extends OlapErrorCode {

	/**
	 * The prefix.
	 */
	public static final String PREFIX = "BUILDER_";

	/*
	 * User Validation Errors (Publish Cube Errors)
	 */
	public static final OlapBuilderErrorCode INCR_LOAD_NOT_AUTH = new OlapBuilderErrorCode(
			PREFIX + "INCR_LOAD_NOT_AUTH");
	/**
	 * Its key is BUILDER_INCR_LOAD_LIMIT_NOT_AUTH. This is a separate instance from
	 * INCR_LOAD_NOT_AUTH, so a handler can tell the two cases apart by which field it was given,
	 * with no need to parse the key text.
	 */
	public static final OlapBuilderErrorCode INCR_LOAD_LIMIT_NOT_AUTH = new OlapBuilderErrorCode(
			PREFIX + "INCR_LOAD_LIMIT_NOT_AUTH");
	/**
	 * Gets the key BUILDER_AGGR_FACTS_ON_ANCESTORS. Like every field here, it is built during
	 * static initialisation, in textual order, before any code can read the class's static fields.
	 */
	public static final OlapBuilderErrorCode AGGR_FACTS_ON_ANCESTORS = new OlapBuilderErrorCode(
			PREFIX + "AGGR_FACTS_ON_ANCESTORS");

	/*
	 * XML Builder Errors
	 */
	public static final OlapBuilderErrorCode XML_ERROR = new OlapBuilderErrorCode(
			PREFIX + "XML_ERROR");
	/**
	 * The key is BUILDER_FIELD_IS_NULL. Renaming this field in Java leaves the key unchanged,
	 * because only the string literal feeds the key; the bundle entry has to be renamed
	 * separately.
	 */
	public static final OlapBuilderErrorCode FIELD_IS_NULL = new OlapBuilderErrorCode(
			PREFIX + "FIELD_IS_NULL");
	public static final OlapBuilderErrorCode INVALID_JAVA_REGEXP = new OlapBuilderErrorCode(
			PREFIX + "INVALID_JAVA_REGEXP");
	/**
	 * Its key is BUILDER_FIELD_IS_EMPTY. It is a separate instance from FIELD_IS_NULL, so a null
	 * value and an empty value can be reported under different bundle messages.
	 */
	public static final OlapBuilderErrorCode FIELD_IS_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "FIELD_IS_EMPTY");
	/**
	 * The key is BUILDER_MISSING_ENTITY. MISSING_OR_UNKNOWN_ENTITY just below uses a different
	 * key, so the two can carry different message text.
	 */
	public static final OlapBuilderErrorCode MISSING_ENTITY = new OlapBuilderErrorCode(
			PREFIX + "MISSING_ENTITY");
	/**
	 * The key is BUILDER_MISSING_OR_UNKNOWN_ENTITY, a string that is distinct from
	 * MISSING_ENTITY's key even though the two names share a prefix.
	 */
	public static final OlapBuilderErrorCode MISSING_OR_UNKNOWN_ENTITY = new OlapBuilderErrorCode(
			PREFIX + "MISSING_OR_UNKNOWN_ENTITY");

	/*
	 * Schema Errors
	 */
	public static final OlapBuilderErrorCode SCHEMA_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_NAME_INVALID");
	/**
	 * The key is BUILDER_SCHEMA_GROUP_NAME_INVALID, the group-name counterpart of
	 * SCHEMA_NAME_INVALID above.
	 */
	public static final OlapBuilderErrorCode SCHEMA_GROUP_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_GROUP_NAME_INVALID");

	/**
	 * The key string here is BUILDER_SCHEMA_CALC_MEMBER_MISSING_CUBE, which does not include the
	 * NAME_ part of the field name. The bundle entry must therefore use that shorter key, not the
	 * field name with BUILDER_ in front.
	 */
	public static final OlapBuilderErrorCode SCHEMA_CALC_MEMBER_NAME_MISSING_CUBE = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_CALC_MEMBER_MISSING_CUBE");
	/**
	 * Its key is BUILDER_SCHEMA_CALC_MEMBER_NAME_DUPLICATED. Here the suffix matches the field
	 * name exactly, unlike the constant just above.
	 */
	public static final OlapBuilderErrorCode SCHEMA_CALC_MEMBER_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_CALC_MEMBER_NAME_DUPLICATED");

	/**
	 * Its key is BUILDER_SCHEMA_FUNCTION_NAME_DUPLICATED, the key the bundle must contain for this
	 * instance to resolve a message.
	 */
	public static final OlapBuilderErrorCode SCHEMA_FUNCTION_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_FUNCTION_NAME_DUPLICATED");

	/**
	 * The key is BUILDER_SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR. Like the other fields, it is final, so
	 * the instance bound to this name cannot be swapped at run time.
	 */
	public static final OlapBuilderErrorCode SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR");

	/**
	 * The key is BUILDER_SCHEMA_NAMED_SET_NAME_DUPLICATED. It sits alongside the calculated-member
	 * and function duplicate codes above, each with its own key.
	 */
	public static final OlapBuilderErrorCode SCHEMA_NAMED_SET_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_NAMED_SET_NAME_DUPLICATED");

	/**
	 * Its key is BUILDER_DIMENSION_DUPLICATED. DIMENSION_ID_DUPLICATED below has a different key,
	 * so the two cases produce separate messages.
	 */
	public static final OlapBuilderErrorCode DIMENSION_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_DUPLICATED");

	public static final OlapBuilderErrorCode DIMENSION_ID_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_ID_DUPLICATED");

	/**
	 * Its key is BUILDER_SCHEMA_DIMENSION_DEFAULT_TIME_DIM_NOT_UNIQUE, a suffix of forty-four
	 * characters joined to the eight-character prefix.
	 */
	public static final OlapBuilderErrorCode SCHEMA_DIMENSION_DEFAULT_TIME_DIM_NOT_UNIQUE = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_DIMENSION_DEFAULT_TIME_DIM_NOT_UNIQUE");

	/*
	 * CSV Definition Errors
	 */
	public static final OlapBuilderErrorCode CSV_DATA_TABLE_FIELD_ONE_CHARACTER = new OlapBuilderErrorCode(
			PREFIX + "CSV_DATA_TABLE_FIELD_ONE_CHARACTER");

	/**
	 * The key is BUILDER_CSV_DATA_TABLE_SAME_FIELD, kept distinct from
	 * CSV_DATA_TABLE_FIELD_ONE_CHARACTER just above.
	 */
	public static final OlapBuilderErrorCode CSV_DATA_TABLE_SAME_FIELD = new OlapBuilderErrorCode(
			PREFIX + "CSV_DATA_TABLE_SAME_FIELD");

	/*
	 * Data Source Errors
	 */
	public static final OlapBuilderErrorCode DATASOURCE_NOT_AUTH = new OlapBuilderErrorCode(
			PREFIX + "DATASOURCE_NOT_AUTH");
	/**
	 * Its key is BUILDER_DATASOURCE_NAME_DUPLICATED. DATASOURCE_NAME_EMPTY below is a separate
	 * instance, so an empty name and a repeated name map to different bundle entries.
	 */
	public static final OlapBuilderErrorCode DATASOURCE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "DATASOURCE_NAME_DUPLICATED");
	/**
	 * The key is BUILDER_DATASOURCE_NAME_EMPTY.
	 */
	public static final OlapBuilderErrorCode DATASOURCE_NAME_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "DATASOURCE_NAME_EMPTY");
	/**
	 * Its key is BUILDER_DATASOURCE_HAS_NO_TABLES.
	 */
	public static final OlapBuilderErrorCode DATASOURCE_HAS_NO_TABLES = new OlapBuilderErrorCode(
			PREFIX + "DATASOURCE_HAS_NO_TABLES");

	/*
	 * Data Table Errors
	 */
	public static final OlapBuilderErrorCode DATATABLE_ID_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "DATATABLE_ID_DUPLICATED");
	/**
	 * The key is BUILDER_DATATABLE_NAME_DUPLICATED, the name-based counterpart of
	 * DATATABLE_ID_DUPLICATED just above.
	 */
	public static final OlapBuilderErrorCode DATATABLE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "DATATABLE_NAME_DUPLICATED");

	/*
	 * OlapCube Errors
	 */
	public static final OlapBuilderErrorCode CUBE_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "CUBE_NAME_INVALID");
	/**
	 * Its key is BUILDER_CUBE_NAME_DUPLICATED. Together with CUBE_NAME_INVALID above, it separates
	 * a malformed cube name from a repeated one.
	 */
	public static final OlapBuilderErrorCode CUBE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "CUBE_NAME_DUPLICATED");
	/**
	 * The key is BUILDER_CUBE_WITHOUT_DIMENSIONS, paired with CUBE_WITHOUT_FACTS just below under
	 * a different key.
	 */
	public static final OlapBuilderErrorCode CUBE_WITHOUT_DIMENSIONS = new OlapBuilderErrorCode(
			PREFIX + "CUBE_WITHOUT_DIMENSIONS");
	public static final OlapBuilderErrorCode CUBE_WITHOUT_FACTS = new OlapBuilderErrorCode(
			PREFIX + "CUBE_WITHOUT_FACTS");

	/**
	 * Its key is BUILDER_FACTS_NAME_DUPLICATED; note the plural FACTS in the key, unlike the FACT_
	 * keys further down.
	 */
	public static final OlapBuilderErrorCode FACTS_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "FACTS_NAME_DUPLICATED");

	/**
	 * The key is BUILDER_SCHEMA_DIMENSION_CUBE_NAME_DUPLICATED, a separate entry from
	 * SCHEMA_DIMENSION_NAME_DUPLICATED below.
	 */
	public static final OlapBuilderErrorCode SCHEMA_DIMENSION_CUBE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_DIMENSION_CUBE_NAME_DUPLICATED");

	public static final OlapBuilderErrorCode SCHEMA_DIMENSION_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "SCHEMA_DIMENSION_NAME_DUPLICATED");

	/**
	 * Its key is BUILDER_MANY_TO_MANY_NAME_DUPLICATED.
	 */
	public static final OlapBuilderErrorCode MANY_TO_MANY_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "MANY_TO_MANY_NAME_DUPLICATED");

	/**
	 * The key is BUILDER_MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE.
	 */
	public static final OlapBuilderErrorCode MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE = new OlapBuilderErrorCode(
			PREFIX + "MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE");
	public static final OlapBuilderErrorCode CUBE_FACT_MEASURE_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_MEASURE_MANDATORY");
	/**
	 * Its key is BUILDER_CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR.
	 * MEASURE_CELL_PROPERTIES_INVALID further down uses a different key for the measure-level
	 * case.
	 */
	public static final OlapBuilderErrorCode CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR");

	public static final OlapBuilderErrorCode CUBE_MEASURE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "CUBE_MEASURE_NAME_DUPLICATED");

	/**
	 * The key here is BUILDER_FACT_MEASURE_GROUP_DUPLICATED, without the CUBE_ part of the field
	 * name, so bundle lookups must use that shorter form.
	 */
	public static final OlapBuilderErrorCode CUBE_FACT_MEASURE_GROUP_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "FACT_MEASURE_GROUP_DUPLICATED");

	/**
	 * Its key is BUILDER_DIMENSION_ID_IS_EMPTY.
	 */
	public static final OlapBuilderErrorCode DIMENSION_ID_IS_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_ID_IS_EMPTY");
	public static final OlapBuilderErrorCode DIMENSION_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_NAME_INVALID");
	public static final OlapBuilderErrorCode DIMENSION_WITH_NO_HIERARCHIES = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_WITH_NO_HIERARCHIES");
	/**
	 * The key is BUILDER_DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES, the opposite case to
	 * DIMENSION_WITH_NO_DEFAULT_HIERARCHY below; each has its own bundle entry.
	 */
	public static final OlapBuilderErrorCode DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES");

	public static final OlapBuilderErrorCode DIMENSION_WITH_NO_DEFAULT_HIERARCHY = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_WITH_NO_DEFAULT_HIERARCHY");

	/**
	 * Its key is BUILDER_DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR.
	 * DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL follows under a different key.
	 */
	public static final OlapBuilderErrorCode DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR");
	public static final OlapBuilderErrorCode DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL");

	/**
	 * The key is BUILDER_HIERARCHY_NAME_DUPLICATED. ATTRIBUTE_NAME_DUPLICATED and
	 * HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED cover their cases under separate keys.
	 */
	public static final OlapBuilderErrorCode HIERARCHY_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_NAME_DUPLICATED");
	public static final OlapBuilderErrorCode ATTRIBUTE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "ATTRIBUTE_NAME_DUPLICATED");

	/**
	 * Its key is BUILDER_HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED.
	 */
	public static final OlapBuilderErrorCode HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED");

	public static final OlapBuilderErrorCode HIERARCHY_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_NAME_INVALID");

	/**
	 * The key is BUILDER_HIERARCHY_NO_LEVEL.
	 */
	public static final OlapBuilderErrorCode HIERARCHY_NO_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_NO_LEVEL");

	/**
	 * Its key is BUILDER_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE. It is one of three
	 * default-member codes here, each with a distinct suffix: UNEXPECTED_TYPE, NOT_FOUND and
	 * PARSE_ERROR.
	 */
	public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE");
	public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_DEFAULT_MEMBER_NOT_FOUND");
	public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR");

	/**
	 * The key is BUILDER_PARENT_CHILD_HIER_PARENT_ID_MISMATCH, where HIER is abbreviated in both
	 * the field and the key.
	 */
	public static final OlapBuilderErrorCode PARENT_CHILD_HIER_PARENT_ID_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "PARENT_CHILD_HIER_PARENT_ID_MISMATCH");
	public static final OlapBuilderErrorCode PARENT_CHILD_SORTED = new OlapBuilderErrorCode(
			PREFIX + "PARENT_CHILD_SORTED");

	/**
	 * Its key is BUILDER_PARENT_CHILD_ROOT_UNIQUE.
	 */
	public static final OlapBuilderErrorCode PARENT_CHILD_ROOT_UNIQUE = new OlapBuilderErrorCode(
			PREFIX + "PARENT_CHILD_ROOT_UNIQUE");

	/**
	 * The key is BUILDER_TIME_HIERARCHY_INVALID_LEVEL_ORDER. The two TIME_HIERARCHY codes that
	 * follow share this prefix but have keys of their own.
	 */
	public static final OlapBuilderErrorCode TIME_HIERARCHY_INVALID_LEVEL_ORDER = new OlapBuilderErrorCode(
			PREFIX + "TIME_HIERARCHY_INVALID_LEVEL_ORDER");
	public static final OlapBuilderErrorCode TIME_HIERARCHY_RELATIVE_KEY_NOT_FOR_DEFAULT_HIER = new OlapBuilderErrorCode(
			PREFIX + "TIME_HIERARCHY_RELATIVE_KEY_NOT_FOR_DEFAULT_HIER");
	public static final OlapBuilderErrorCode TIME_HIERARCHY_INVALID_DATE_FORMAT = new OlapBuilderErrorCode(
			PREFIX + "TIME_HIERARCHY_INVALID_DATE_FORMAT");

	/**
	 * Its key is BUILDER_TIME_DIMENSION_FROM_AFTER_TO_DATE.
	 */
	public static final OlapBuilderErrorCode TIME_DIMENSION_FROM_AFTER_TO_DATE = new OlapBuilderErrorCode(
			PREFIX + "TIME_DIMENSION_FROM_AFTER_TO_DATE");

	/**
	 * The key is BUILDER_TIME_DIMENSION_WEEKLEVEL_NOT_COMPATIBLE_WITH_LEVELS, where WEEKLEVEL is
	 * written as one word in both the field and the key.
	 */
	public static final OlapBuilderErrorCode TIME_DIMENSION_WEEKLEVEL_NOT_COMPATIBLE_WITH_LEVELS = new OlapBuilderErrorCode(
			PREFIX + "TIME_DIMENSION_WEEKLEVEL_NOT_COMPATIBLE_WITH_LEVELS");

	public static final OlapBuilderErrorCode TIME_DIMENSION_COLUMN_TYPE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "TIME_DIMENSION_COLUMN_TYPE_ERROR");

	/**
	 * Its key is BUILDER_TIME_WIZARD_COLUMN_NOT_DATETIME, separate from
	 * TIME_DIMENSION_COLUMN_TYPE_ERROR just above.
	 */
	public static final OlapBuilderErrorCode TIME_WIZARD_COLUMN_NOT_DATETIME = new OlapBuilderErrorCode(
			PREFIX + "TIME_WIZARD_COLUMN_NOT_DATETIME");

	public static final OlapBuilderErrorCode ALL_MEMBER_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "ALL_MEMBER_NAME_INVALID");

	/**
	 * The key is BUILDER_RANGED_DIMENSION_IMPLIES_LEVEL_ORDER_BY_KEY. It begins a run of RANGED_
	 * codes whose keys differ only after that shared start.
	 */
	public static final OlapBuilderErrorCode RANGED_DIMENSION_IMPLIES_LEVEL_ORDER_BY_KEY = new OlapBuilderErrorCode(
			PREFIX + "RANGED_DIMENSION_IMPLIES_LEVEL_ORDER_BY_KEY");
	public static final OlapBuilderErrorCode RANGED_DIMENSION_IMPLIES_LEVEL_WITH_SIMPLE_KEY = new OlapBuilderErrorCode(
			PREFIX + "RANGED_DIMENSION_IMPLIES_LEVEL_WITH_SIMPLE_KEY");
	public static final OlapBuilderErrorCode RANGED_DIMENSION_LEVELS_SHOULD_HAVE_SAME_KEY_TYPE = new OlapBuilderErrorCode(
			PREFIX + "RANGED_DIMENSION_LEVELS_SHOULD_HAVE_SAME_KEY_TYPE");

	/**
	 * Its key is BUILDER_RANGED_DIMENSION_NOT_SUPPORTED_FOR_PATH_HIERARCHY.
	 */
	public static final OlapBuilderErrorCode RANGED_DIMENSION_NOT_SUPPORTED_FOR_PATH_HIERARCHY = new OlapBuilderErrorCode(
			PREFIX + "RANGED_DIMENSION_NOT_SUPPORTED_FOR_PATH_HIERARCHY");

	/**
	 * The key is BUILDER_RANGED_HIERARCHY_MEMBERS_WRONG_ORDER. RANGED_HIERARCHY_INVALID_INTERVAL
	 * follows under its own key.
	 */
	public static final OlapBuilderErrorCode RANGED_HIERARCHY_MEMBERS_WRONG_ORDER = new OlapBuilderErrorCode(
			PREFIX + "RANGED_HIERARCHY_MEMBERS_WRONG_ORDER");
	public static final OlapBuilderErrorCode RANGED_HIERARCHY_INVALID_INTERVAL = new OlapBuilderErrorCode(
			PREFIX + "RANGED_HIERARCHY_INVALID_INTERVAL");

	/**
	 * Its key is BUILDER_ALL_LEVEL_NAME_INVALID, distinct from ALL_MEMBER_NAME_INVALID above and
	 * LEVEL_NAME_INVALID below.
	 */
	public static final OlapBuilderErrorCode ALL_LEVEL_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "ALL_LEVEL_NAME_INVALID");

	public static final OlapBuilderErrorCode LEVEL_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_NAME_INVALID");

	/**
	 * The key is BUILDER_ORDER_BY_COLUMN_NOT_YET_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode ORDER_BY_COLUMN_NOT_YET_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "ORDER_BY_COLUMN_NOT_YET_SUPPORTED");

	public static final OlapBuilderErrorCode LEVEL_MISSING_ORDER_COLUMN = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_MISSING_ORDER_COLUMN");
	public static final OlapBuilderErrorCode LEVEL_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_NAME_DUPLICATED");
	public static final OlapBuilderErrorCode LEVEL_COLUMN_NAME_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_COLUMN_NAME_MANDATORY");
	/**
	 * Its key is BUILDER_LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE.
	 */
	public static final OlapBuilderErrorCode LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE");

	public static final OlapBuilderErrorCode LEVEL_NAME_PATTERN_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_NAME_PATTERN_NAME_INVALID");

	/**
	 * The key is BUILDER_MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED");

	public static final OlapBuilderErrorCode BASE_MEMBER_MISSING = new OlapBuilderErrorCode(
			PREFIX + "BASE_MEMBER_MISSING");

	/**
	 * Its key is BUILDER_MEMBER_PROPERTY_MISMATCH. It opens a run of MEMBER_ codes with separate
	 * keys for a missing name, a missing key and the attribute cases.
	 */
	public static final OlapBuilderErrorCode MEMBER_PROPERTY_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_PROPERTY_MISMATCH");
	public static final OlapBuilderErrorCode MEMBER_WITH_SPACE_NAME = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITH_SPACE_NAME");
	public static final OlapBuilderErrorCode MEMBER_WITHOUT_NAME = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITHOUT_NAME");
	public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_NOT_UNIQUE = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_ATTRIBUTE_NOT_UNIQUE");
	public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_NOT_DEFINED = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_ATTRIBUTE_NOT_DEFINED");
	public static final OlapBuilderErrorCode MEMBER_WITHOUT_KEY = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITHOUT_KEY");

	/**
	 * The key is BUILDER_MEMBER_WITHOUT_NAME_PARENT_CHILD, separate from the plain
	 * MEMBER_WITHOUT_NAME above.
	 */
	public static final OlapBuilderErrorCode MEMBER_WITHOUT_NAME_PARENT_CHILD = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITHOUT_NAME_PARENT_CHILD");

	public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_ATTRIBUTE_NAME_INVALID");

	/**
	 * Its key is BUILDER_MEMBER_ATTRIBUTE_VALUE_MANDATORY, paired with
	 * MEMBER_ATTRIBUTE_VALUE_MISSING under a different key.
	 */
	public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_VALUE_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_ATTRIBUTE_VALUE_MANDATORY");

	public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_VALUE_MISSING = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_ATTRIBUTE_VALUE_MISSING");

	public static final OlapBuilderErrorCode PROPERTY_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_NAME_INVALID");

	/**
	 * The key is BUILDER_PROPERTY_NAME_INTRINSIC_ONE. ATTRIBUTE_NAME_INTRINSIC_ONE below is the
	 * attribute counterpart.
	 */
	public static final OlapBuilderErrorCode PROPERTY_NAME_INTRINSIC_ONE = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_NAME_INTRINSIC_ONE");

	public static final OlapBuilderErrorCode ATTRIBUTE_NAME_INTRINSIC_ONE = new OlapBuilderErrorCode(
			PREFIX + "ATTRIBUTE_NAME_INTRINSIC_ONE");

	public static final OlapBuilderErrorCode PROPERTY_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_NAME_DUPLICATED");

	/**
	 * Its key is BUILDER_PROPERTY_TYPE_MISMATCH.
	 */
	public static final OlapBuilderErrorCode PROPERTY_TYPE_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_TYPE_MISMATCH");

	public static final OlapBuilderErrorCode PROPERTY_VALUE_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_VALUE_MANDATORY");

	public static final OlapBuilderErrorCode PROPERTY_VALUE_MISSING = new OlapBuilderErrorCode(
			PREFIX + "PROPERTY_VALUE_MISSING");

	/**
	 * The key is BUILDER_MEASURE_NAME_INVALID. It starts a run of MEASURE_ codes, each resolving
	 * its message through its own BUILDER_MEASURE_ key.
	 */
	public static final OlapBuilderErrorCode MEASURE_NAME_INVALID = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_NAME_INVALID");

	public static final OlapBuilderErrorCode MEASURE_KEY_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_KEY_MANDATORY");

	public static final OlapBuilderErrorCode MEASURE_VALUE_TYPE_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_VALUE_TYPE_MANDATORY");

	/**
	 * Its key is BUILDER_MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED");

	public static final OlapBuilderErrorCode MEASURE_SUPPORTS_ONLY_NUMBERS = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_SUPPORTS_ONLY_NUMBERS");

	/**
	 * The key is BUILDER_MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE, distinct from the
	 * data-type variant just below.
	 */
	public static final OlapBuilderErrorCode MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE");

	public static final OlapBuilderErrorCode MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE");

	public static final OlapBuilderErrorCode MEASURE_AGGREGATION_TYPE_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_AGGREGATION_TYPE_MANDATORY");

	/**
	 * Its key is BUILDER_MEASURE_MISSING_COLUMN.
	 */
	public static final OlapBuilderErrorCode MEASURE_MISSING_COLUMN = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_MISSING_COLUMN");

	public static final OlapBuilderErrorCode MEASURE_CELL_PROPERTIES_INVALID = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_CELL_PROPERTIES_INVALID");

	/**
	 * The key is BUILDER_FACT_MISSING_FROM_COLUMN_IN_DIMENSION. Its mirror,
	 * FACT_MISSING_TO_COLUMN_IN_FACT, follows under its own key.
	 */
	public static final OlapBuilderErrorCode FACT_MISSING_FROM_COLUMN_IN_DIMENSION = new OlapBuilderErrorCode(
			PREFIX + "FACT_MISSING_FROM_COLUMN_IN_DIMENSION");

	public static final OlapBuilderErrorCode FACT_MISSING_TO_COLUMN_IN_FACT = new OlapBuilderErrorCode(
			PREFIX + "FACT_MISSING_TO_COLUMN_IN_FACT");

	public static final OlapBuilderErrorCode FACT_FROM_COLUMN_IS_NULL = new OlapBuilderErrorCode(
			PREFIX + "FACT_FROM_COLUMN_IS_NULL");

	public static final OlapBuilderErrorCode FACT_TO_COLUMN_IS_NULL = new OlapBuilderErrorCode(
			PREFIX + "FACT_TO_COLUMN_IS_NULL");

	/**
	 * Its key is BUILDER_FACT_INCOMPATIBLE_COLUMNS_TYPES. The _NO_KEY variant below is a separate
	 * instance, so the message can differ depending on whether a key is involved.
	 */
	public static final OlapBuilderErrorCode FACT_INCOMPATIBLE_COLUMNS_TYPES = new OlapBuilderErrorCode(
			PREFIX + "FACT_INCOMPATIBLE_COLUMNS_TYPES");

	public static final OlapBuilderErrorCode FACT_INCOMPATIBLE_COLUMNS_TYPES_NO_KEY = new OlapBuilderErrorCode(
			PREFIX + "FACT_INCOMPATIBLE_COLUMNS_TYPES_NO_KEY");

	/**
	 * The key is BUILDER_FACT_AGGREGATION_SUM_ON_CELL_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode FACT_AGGREGATION_SUM_ON_CELL_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "FACT_AGGREGATION_SUM_ON_CELL_NOT_SUPPORTED");
	public static final OlapBuilderErrorCode FACT_AGGREGATION_UPDATE_ON_CELL_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "FACT_AGGREGATION_UPDATE_ON_CELL_NOT_SUPPORTED");

	public static final OlapBuilderErrorCode FACT_WITHOUT_DIMENSIONS = new OlapBuilderErrorCode(
			PREFIX + "FACT_WITHOUT_DIMENSIONS");

	/**
	 * Its key is BUILDER_FACT_LINKS_ARRAY_TYPE_NOT_SUPPORTED_FOR_MULTIPLE_COLS.
	 */
	public static final OlapBuilderErrorCode FACT_LINKS_ARRAY_TYPE_NOT_SUPPORTED_FOR_MULTIPLE_COLS = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_ARRAY_TYPE_NOT_SUPPORTED_FOR_MULTIPLE_COLS");

	/**
	 * The key is BUILDER_FACT_LINKS_MISMATCH_FROM_TO_KEY_COUNT. Note FACT_LINKS here versus
	 * FACT_LINK in the singular-named codes a little further down; both forms are used as written.
	 */
	public static final OlapBuilderErrorCode FACT_LINKS_MISMATCH_FROM_TO_KEY_COUNT = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_MISMATCH_FROM_TO_KEY_COUNT");
	public static final OlapBuilderErrorCode FACT_LINKS_RANGE_MISSING_FROM_TO = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_RANGE_MISSING_FROM_TO");
	public static final OlapBuilderErrorCode FACT_LINKS_MISSING = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_MISSING");
	public static final OlapBuilderErrorCode FACT_LINKS_MISSING_FROM = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_MISSING_FROM");
	public static final OlapBuilderErrorCode FACT_LINKS_MISSING_TO = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_MISSING_TO");

	public static final OlapBuilderErrorCode FACT_LINK_TO_NO_MATCHING_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINK_TO_NO_MATCHING_LEVEL");
	/**
	 * Its key is BUILDER_FACT_LINK_FROM_TO_NEEDS_INDEXING_BY_RAGE_DIMENSION. The bundle entry must
	 * use this exact spelling, because the lookup matches the key string character for character.
	 */
	public static final OlapBuilderErrorCode FACT_LINK_FROM_TO_NEEDS_INDEXING_BY_RAGE_DIMENSION = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINK_FROM_TO_NEEDS_INDEXING_BY_RAGE_DIMENSION");
	public static final OlapBuilderErrorCode FACT_LINK_FROM_TO_MISMATCH_KEY_SIZE = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINK_FROM_TO_MISMATCH_KEY_SIZE");
	public static final OlapBuilderErrorCode FACT_LINK_BRIDGE_MISMATCH_KEY = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINK_BRIDGE_MISMATCH_KEY");

	/**
	 * The key is BUILDER_FACT_LINKS_MISSING_LEVELS.
	 */
	public static final OlapBuilderErrorCode FACT_LINKS_MISSING_LEVELS = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_MISSING_LEVELS");
	public static final OlapBuilderErrorCode FACT_LINKS_LEVELS_MULTIPLE_LEVELS = new OlapBuilderErrorCode(
			PREFIX + "FACT_LINKS_LEVELS_MULTIPLE_LEVELS");

	/**
	 * Its key is BUILDER_FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND.
	 */
	public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND");

	/**
	 * The key is BUILDER_CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION. It heads four
	 * CUBE_FACT codes; the other three all carry M2M in their keys.
	 */
	public static final OlapBuilderErrorCode CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION");
	public static final OlapBuilderErrorCode CUBE_FACT_M2M_MISSING_ONE_FROM_DIMENSION = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_M2M_MISSING_ONE_FROM_DIMENSION");
	public static final OlapBuilderErrorCode CUBE_FACT_M2M_MISSING_REFERENCED_DIMENSION = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_M2M_MISSING_REFERENCED_DIMENSION");
	/**
	 * Its key is BUILDER_CUBE_FACT_M2M_DEFINING_CYCLE.
	 */
	public static final OlapBuilderErrorCode CUBE_FACT_M2M_DEFINING_CYCLE = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACT_M2M_DEFINING_CYCLE");

	/**
	 * The key is BUILDER_HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED. It begins the
	 * header-related codes, most of which share the HEADER_ prefix; EMPTY_HEADER puts the word
	 * last.
	 */
	public static final OlapBuilderErrorCode HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED");

	public static final OlapBuilderErrorCode HEADER_INCORRECT_SYNTAX_FOR_COLUMN = new OlapBuilderErrorCode(
			PREFIX + "HEADER_INCORRECT_SYNTAX_FOR_COLUMN");

	public static final OlapBuilderErrorCode HEADER_UNKNOWN_ANNOTATION = new OlapBuilderErrorCode(
			PREFIX + "HEADER_UNKNOWN_ANNOTATION");

	public static final OlapBuilderErrorCode HEADER_UNEXPECTED_ANNOTATION = new OlapBuilderErrorCode(
			PREFIX + "HEADER_UNEXPECTED_ANNOTATION");

	/**
	 * Its key is BUILDER_EMPTY_HEADER.
	 */
	public static final OlapBuilderErrorCode EMPTY_HEADER = new OlapBuilderErrorCode(
			PREFIX + "EMPTY_HEADER");

	/**
	 * The key is BUILDER_HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, a separate entry from
	 * HEADER_INCORRECT_SYNTAX_FOR_COLUMN above.
	 */
	public static final OlapBuilderErrorCode HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR = new OlapBuilderErrorCode(
			PREFIX + "HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR");

	public static final OlapBuilderErrorCode HEADER_DATA_MEAS_COLUMN_INVALID_TOKENS = new OlapBuilderErrorCode(
			PREFIX + "HEADER_DATA_MEAS_COLUMN_INVALID_TOKENS");
	/**
	 * Its key is BUILDER_HEADER_DATA_COLUMN_NAME_TOO_LONG, paired with the TOO_SHORT code below.
	 */
	public static final OlapBuilderErrorCode HEADER_DATA_COLUMN_NAME_TOO_LONG = new OlapBuilderErrorCode(
			PREFIX + "HEADER_DATA_COLUMN_NAME_TOO_LONG");

	public static final OlapBuilderErrorCode HEADER_DATA_COLUMN_NAME_TOO_SHORT = new OlapBuilderErrorCode(
			PREFIX + "HEADER_DATA_COLUMN_NAME_TOO_SHORT");
	public static final OlapBuilderErrorCode HEADER_UNSUPPORTED_SYNTAX_FOR_KEY_COLUMN = new OlapBuilderErrorCode(
			PREFIX + "HEADER_UNSUPPORTED_SYNTAX_FOR_KEY_COLUMN");

	/**
	 * The key is BUILDER_HEADER_NOT_CORRECT_NUMBER_OF_COLUMNS.
	 */
	public static final OlapBuilderErrorCode HEADER_NOT_CORRECT_NUMBER_OF_COLUMNS = new OlapBuilderErrorCode(
			PREFIX + "HEADER_NOT_CORRECT_NUMBER_OF_COLUMNS");

	/**
	 * Its key is BUILDER_LINE_TABLE_READER_ERROR. It is one of four LINE_TABLE_ codes, covering
	 * reader, header, process-line and IO cases.
	 */
	public static final OlapBuilderErrorCode LINE_TABLE_READER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "LINE_TABLE_READER_ERROR");
	public static final OlapBuilderErrorCode LINE_TABLE_HEADER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "LINE_TABLE_HEADER_ERROR");
	public static final OlapBuilderErrorCode LINE_TABLE_ON_PROCESS_LINE = new OlapBuilderErrorCode(
			PREFIX + "LINE_TABLE_ON_PROCESS_LINE");
	public static final OlapBuilderErrorCode LINE_TABLE_IO_ERROR = new OlapBuilderErrorCode(
			PREFIX + "LINE_TABLE_IO_ERROR");

	/**
	 * The key is BUILDER_UNSUPPORTED_AGGREGATION_TYPE_FOR_MEASURE.
	 */
	public static final OlapBuilderErrorCode UNSUPPORTED_AGGREGATION_TYPE_FOR_MEASURE = new OlapBuilderErrorCode(
			PREFIX + "UNSUPPORTED_AGGREGATION_TYPE_FOR_MEASURE");
	public static final OlapBuilderErrorCode UNSUPPORTED_FORMAT_TYPE_FOR_MEASURE = new OlapBuilderErrorCode(
			PREFIX + "UNSUPPORTED_FORMAT_TYPE_FOR_MEASURE");

	/**
	 * Its key is BUILDER_TABLE_ID_IS_EMPTY. It begins the TABLE_ codes, whose keys all start
	 * BUILDER_TABLE_.
	 */
	public static final OlapBuilderErrorCode TABLE_ID_IS_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "TABLE_ID_IS_EMPTY");

	public static final OlapBuilderErrorCode TABLE_NAME_IS_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "TABLE_NAME_IS_EMPTY");

	public static final OlapBuilderErrorCode TABLE_HAS_NO_COLUMNS = new OlapBuilderErrorCode(
			PREFIX + "TABLE_HAS_NO_COLUMNS");

	/**
	 * The key is BUILDER_TABLE_DUPLICATED_COLUMN_NAME. DATATABLE_WITH_DUPLICATED_COLUMNS further
	 * down has a different key.
	 */
	public static final OlapBuilderErrorCode TABLE_DUPLICATED_COLUMN_NAME = new OlapBuilderErrorCode(
			PREFIX + "TABLE_DUPLICATED_COLUMN_NAME");

	public static final OlapBuilderErrorCode TABLE_COLUMN_NAME_IS_EMPTY = new OlapBuilderErrorCode(
			PREFIX + "TABLE_COLUMN_NAME_IS_EMPTY");
	public static final OlapBuilderErrorCode TABLE_COLUMN_TYPE_NOT_DEFINED = new OlapBuilderErrorCode(
			PREFIX + "TABLE_COLUMN_TYPE_NOT_DEFINED");
	/**
	 * Its key is BUILDER_TABLE_COLUMN_INVALID_NULL_OBJECT.
	 */
	public static final OlapBuilderErrorCode TABLE_COLUMN_INVALID_NULL_OBJECT = new OlapBuilderErrorCode(
			PREFIX + "TABLE_COLUMN_INVALID_NULL_OBJECT");

	/**
	 * The key is BUILDER_TABLE_INCR_COLUMN_STRATEGY_MANDATORY. The NULL and INVALID variants
	 * follow under their own keys.
	 */
	public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_STRATEGY_MANDATORY = new OlapBuilderErrorCode(
			PREFIX + "TABLE_INCR_COLUMN_STRATEGY_MANDATORY");
	public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_NULL = new OlapBuilderErrorCode(
			PREFIX + "TABLE_INCR_COLUMN_NULL");

	public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_INVALID = new OlapBuilderErrorCode(
			PREFIX + "TABLE_INCR_COLUMN_INVALID");

	/**
	 * Its key is BUILDER_EMPTY_SQL_STATEMENT, distinct from EMPTY_PARTITIONS_SQL_STATEMENT below.
	 */
	public static final OlapBuilderErrorCode EMPTY_SQL_STATEMENT = new OlapBuilderErrorCode(
			PREFIX + "EMPTY_SQL_STATEMENT");

	public static final OlapBuilderErrorCode EMPTY_PARTITIONS_SQL_STATEMENT = new OlapBuilderErrorCode(
			PREFIX + "EMPTY_PARTITIONS_SQL_STATEMENT");

	/**
	 * The key is BUILDER_INCREMENTAL_SQL_MISSING_PARAM.
	 */
	public static final OlapBuilderErrorCode INCREMENTAL_SQL_MISSING_PARAM = new OlapBuilderErrorCode(
			PREFIX + "INCREMENTAL_SQL_MISSING_PARAM");

	/**
	 * Its key is BUILDER_TABLE_NOT_FOUND, kept apart from TABLE_MISSING just below.
	 */
	public static final OlapBuilderErrorCode TABLE_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "TABLE_NOT_FOUND");
	public static final OlapBuilderErrorCode TABLE_MISSING = new OlapBuilderErrorCode(
			PREFIX + "TABLE_MISSING");

	/**
	 * The key is BUILDER_MISSED_COLUMN_IN_DATASOURCE.
	 */
	public static final OlapBuilderErrorCode MISSED_COLUMN_IN_DATASOURCE = new OlapBuilderErrorCode(
			PREFIX + "MISSED_COLUMN_IN_DATASOURCE");
	public static final OlapBuilderErrorCode COLUMN_HAS_INCORRECT_TYPE = new OlapBuilderErrorCode(
			PREFIX + "COLUMN_HAS_INCORRECT_TYPE");
	/**
	 * Its key is BUILDER_OFFLINE_COLUMN_HAS_INCORRECT_TYPE, the OFFLINE_ counterpart of
	 * COLUMN_HAS_INCORRECT_TYPE above.
	 */
	public static final OlapBuilderErrorCode OFFLINE_COLUMN_HAS_INCORRECT_TYPE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_COLUMN_HAS_INCORRECT_TYPE");
	public static final OlapBuilderErrorCode DATATABLE_VALIDATION_FAILED = new OlapBuilderErrorCode(
			PREFIX + "DATATABLE_VALIDATION_FAILED");
	public static final OlapBuilderErrorCode NOT_MEASURE_COLUMN = new OlapBuilderErrorCode(
			PREFIX + "NOT_MEASURE_COLUMN");
	public static final OlapBuilderErrorCode DB_TYPE_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "DB_TYPE_NOT_SUPPORTED");
	/**
	 * The key is BUILDER_UNEXPECTED_ERROR.
	 */
	public static final OlapBuilderErrorCode UNEXPECTED_ERROR = new OlapBuilderErrorCode(
			PREFIX + "UNEXPECTED_ERROR");
	public static final OlapBuilderErrorCode JAVA_VIEW_ERROR = new OlapBuilderErrorCode(
			PREFIX + "JAVA_VIEW_ERROR");

	/**
	 * Its key is BUILDER_TYPE_CONVERSION_GENERAL_ERROR. The _WITH_CAUSE variant below has its own
	 * key, so its bundle text can differ.
	 */
	public static final OlapBuilderErrorCode TYPE_CONVERSION_GENERAL_ERROR = new OlapBuilderErrorCode(
			PREFIX + "TYPE_CONVERSION_GENERAL_ERROR");
	public static final OlapBuilderErrorCode TYPE_CONVERSION_GENERAL_ERROR_WITH_CAUSE = new OlapBuilderErrorCode(
			PREFIX + "TYPE_CONVERSION_GENERAL_ERROR_WITH_CAUSE");
	/**
	 * The key is BUILDER_ROOT_ANNOTATION_MISSED.
	 */
	public static final OlapBuilderErrorCode ROOT_ANNOTATION_MISSED = new OlapBuilderErrorCode(
			PREFIX + "ROOT_ANNOTATION_MISSED");
	public static final OlapBuilderErrorCode UNKNOWN_CLASS_TO_BUILDER_FRAMEWORK = new OlapBuilderErrorCode(
			PREFIX + "UNKNOWN_CLASS_TO_BUILDER_FRAMEWORK");
	public static final OlapBuilderErrorCode CLASS_WITH_DUPLICATED_ROOT_NAME = new OlapBuilderErrorCode(
			PREFIX + "CLASS_WITH_DUPLICATED_ROOT_NAME");
	public static final OlapBuilderErrorCode CLASS_SHOULD_EXTEND_FRAMEWORK_CLASS = new OlapBuilderErrorCode(
			PREFIX + "CLASS_SHOULD_EXTEND_FRAMEWORK_CLASS");
	/**
	 * Its key is BUILDER_CUBE_CLASS_WAS_NOT_FOUND. It begins five CUBE_CLASS_ codes, each with its
	 * own key.
	 */
	public static final OlapBuilderErrorCode CUBE_CLASS_WAS_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "CUBE_CLASS_WAS_NOT_FOUND");
	public static final OlapBuilderErrorCode CUBE_CLASS_NOT_IMPLEMENT_FRAMEWORK_INTERFACE = new OlapBuilderErrorCode(
			PREFIX + "CUBE_CLASS_NOT_IMPLEMENT_FRAMEWORK_INTERFACE");
	public static final OlapBuilderErrorCode CUBE_CLASS_INSTANTIATION_EXCEPTION = new OlapBuilderErrorCode(
			PREFIX + "CUBE_CLASS_INSTANTIATION_EXCEPTION");
	public static final OlapBuilderErrorCode CUBE_CLASS_HAS_NO_DEFAULT_ACCESSIBLE_CONSTRUCTOR = new OlapBuilderErrorCode(
			PREFIX + "CUBE_CLASS_HAS_NO_DEFAULT_ACCESSIBLE_CONSTRUCTOR");
	public static final OlapBuilderErrorCode CUBE_CLASS_CONSTRUCTION_ERROR = new OlapBuilderErrorCode(
			PREFIX + "CUBE_CLASS_CONSTRUCTION_ERROR");
	/**
	 * The key is BUILDER_IO_ERROR.
	 */
	public static final OlapBuilderErrorCode IO_ERROR = new OlapBuilderErrorCode(
			PREFIX + "IO_ERROR");
	public static final OlapBuilderErrorCode NATIVE_FUNCTION_ERROR = new OlapBuilderErrorCode(
			PREFIX + "NATIVE_FUNCTION_ERROR");

	/**
	 * Its key is BUILDER_CONNECTION_CLOSED.
	 */
	public static final OlapBuilderErrorCode CONNECTION_CLOSED = new OlapBuilderErrorCode(
			PREFIX + "CONNECTION_CLOSED");
	public static final OlapBuilderErrorCode DATA_PROCESSING_FAILED = new OlapBuilderErrorCode(
			PREFIX + "DATA_PROCESSING_FAILED");
	public static final OlapBuilderErrorCode FAILED_TO_LOAD_COLUMNS_FOR_TABLE = new OlapBuilderErrorCode(
			PREFIX + "FAILED_TO_LOAD_COLUMNS_FOR_TABLE");
	public static final OlapBuilderErrorCode FAILED_TO_LOAD_TABLES_FROM_DATASOURCE = new OlapBuilderErrorCode(
			PREFIX + "FAILED_TO_LOAD_TABLES_FROM_DATASOURCE");
	/**
	 * The key is BUILDER_DATATABLE_FOR_ID_NOT_FOUND_IN_DATASOURCE.
	 * CUBE_FOR_ID_NOT_FOUND_IN_DATASOURCE below follows the same FOR_ID pattern.
	 */
	public static final OlapBuilderErrorCode DATATABLE_FOR_ID_NOT_FOUND_IN_DATASOURCE = new OlapBuilderErrorCode(
			PREFIX + "DATATABLE_FOR_ID_NOT_FOUND_IN_DATASOURCE");
	public static final OlapBuilderErrorCode CUBE_FOR_ID_NOT_FOUND_IN_DATASOURCE = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FOR_ID_NOT_FOUND_IN_DATASOURCE");
	public static final OlapBuilderErrorCode DATATABLE_WITH_DUPLICATED_COLUMNS = new OlapBuilderErrorCode(
			PREFIX + "DATATABLE_WITH_DUPLICATED_COLUMNS");

	/**
	 * Its key is BUILDER_DIMENSION_FOR_ID_NOT_FOUND_IN_SCHEMA. Here the key ends in SCHEMA, not
	 * DATASOURCE as in the two above.
	 */
	public static final OlapBuilderErrorCode DIMENSION_FOR_ID_NOT_FOUND_IN_SCHEMA = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_FOR_ID_NOT_FOUND_IN_SCHEMA");
	public static final OlapBuilderErrorCode MANY_TO_MANY_FOR_ID_NOT_FOUND_IN_SCHEMA = new OlapBuilderErrorCode(
			PREFIX + "MANY_TO_MANY_FOR_ID_NOT_FOUND_IN_SCHEMA");
	/**
	 * The key is BUILDER_JDBC_DRIVER_NOT_FOUND. It is one of four JDBC_ codes, each with its own
	 * key.
	 */
	public static final OlapBuilderErrorCode JDBC_DRIVER_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "JDBC_DRIVER_NOT_FOUND");
	public static final OlapBuilderErrorCode JDBC_DRIVER_CANNOT_BE_INSTANTIATED = new OlapBuilderErrorCode(
			PREFIX + "JDBC_DRIVER_CANNOT_BE_INSTANTIATED");
	public static final OlapBuilderErrorCode JDBC_CONNECTION_CANNOT_BE_CREATED = new OlapBuilderErrorCode(
			PREFIX + "JDBC_CONNECTION_CANNOT_BE_CREATED");
	public static final OlapBuilderErrorCode JDBC_INVALID_PARAMS = new OlapBuilderErrorCode(
			PREFIX + "JDBC_INVALID_PARAMS");
	/**
	 * Its key is BUILDER_FILE_NOT_EXISTS. It begins the file and directory path codes, which use
	 * separate keys for missing, wrong-kind and filtered paths.
	 */
	public static final OlapBuilderErrorCode FILE_NOT_EXISTS = new OlapBuilderErrorCode(
			PREFIX + "FILE_NOT_EXISTS");
	public static final OlapBuilderErrorCode DIRECTORY_NOT_EXISTS = new OlapBuilderErrorCode(
			PREFIX + "DIRECTORY_NOT_EXISTS");
	public static final OlapBuilderErrorCode FILE_EXPECTED_FOR_THE_PROVIDED_PATH = new OlapBuilderErrorCode(
			PREFIX + "FILE_EXPECTED_FOR_THE_PROVIDED_PATH");
	public static final OlapBuilderErrorCode DIRECTORY_EXPECTED_FOR_THE_PROVIDED_PATH = new OlapBuilderErrorCode(
			PREFIX + "DIRECTORY_EXPECTED_FOR_THE_PROVIDED_PATH");
	public static final OlapBuilderErrorCode DIRECTORY_EXPECTED_GOT_FILE = new OlapBuilderErrorCode(
			PREFIX + "DIRECTORY_EXPECTED_GOT_FILE");
	/**
	 * The key is BUILDER_PATH_WITH_DOT_DOT.
	 */
	public static final OlapBuilderErrorCode PATH_WITH_DOT_DOT = new OlapBuilderErrorCode(
			PREFIX + "PATH_WITH_DOT_DOT");
	public static final OlapBuilderErrorCode DEFINITION_FILE_NOT_EXIST = new OlapBuilderErrorCode(
			PREFIX + "DEFINITION_FILE_NOT_EXIST");
	public static final OlapBuilderErrorCode NO_FILES_FOUND_FOR_FILTER = new OlapBuilderErrorCode(
			PREFIX + "NO_FILES_FOUND_FOR_FILTER");
	public static final OlapBuilderErrorCode NOT_A_FILE_WAS_FOUND_FOR_THE_PATH = new OlapBuilderErrorCode(
			PREFIX + "NOT_A_FILE_WAS_FOUND_FOR_THE_PATH");
	/**
	 * Its key is BUILDER_COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL.
	 * INVALID_COLUMN_SEPARATOR and INVALID_COMMENT_MARKER follow as separate instances.
	 */
	public static final OlapBuilderErrorCode COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL = new OlapBuilderErrorCode(
			PREFIX + "COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL");
	public static final OlapBuilderErrorCode INVALID_COLUMN_SEPARATOR = new OlapBuilderErrorCode(
			PREFIX + "INVALID_COLUMN_SEPARATOR");
	public static final OlapBuilderErrorCode INVALID_COMMENT_MARKER = new OlapBuilderErrorCode(
			PREFIX + "INVALID_COMMENT_MARKER");
	public static final OlapBuilderErrorCode DEFAULT_HIERARCHY_EXPECTED = new OlapBuilderErrorCode(
			PREFIX + "DEFAULT_HIERARCHY_EXPECTED");

	/**
	 * The key is BUILDER_FACTS_MEASURE_KEY_NOT_FOUND.
	 */
	public static final OlapBuilderErrorCode FACTS_MEASURE_KEY_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "FACTS_MEASURE_KEY_NOT_FOUND");
	public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "FACTS_MEMBER_KEY_NOT_FOUND");
	/**
	 * Its key is BUILDER_FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL, a different entry from
	 * FACTS_MEMBER_KEY_NOT_FOUND just above.
	 */
	public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL");
	public static final OlapBuilderErrorCode FACTS_MEMBER_M2M_UNRESOLVED = new OlapBuilderErrorCode(
			PREFIX + "FACTS_FACTS_MEMBER_M2M_UNRESOLVED");

	/**
	 * The key is BUILDER_FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE.
	 */
	public static final OlapBuilderErrorCode FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE = new OlapBuilderErrorCode(
			PREFIX + "FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE");

	public static final OlapBuilderErrorCode LEVEL_PROPERTY_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_PROPERTY_NOT_FOUND");

	public static final OlapBuilderErrorCode FACT_INDEX_EMPTY_DIMENSION = new OlapBuilderErrorCode(
			PREFIX + "FACT_INDEX_EMPTY_DIMENSION");

	/**
	 * Its key is BUILDER_FOREIGN_KEY_NULL_IN_FACTS.
	 */
	public static final OlapBuilderErrorCode FOREIGN_KEY_NULL_IN_FACTS = new OlapBuilderErrorCode(
			PREFIX + "FOREIGN_KEY_NULL_IN_FACTS");

	public static final OlapBuilderErrorCode LEVEL_PATTERN_DUPLICATED_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_PATTERN_DUPLICATED_LEVEL");

	/**
	 * The key is BUILDER_MEMBER_KEY_NOT_UNIQUE_IN_LEVEL. The FACT_INDEXING_LEVEL variant below has
	 * its own key.
	 */
	public static final OlapBuilderErrorCode MEMBER_KEY_NOT_UNIQUE_IN_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_KEY_NOT_UNIQUE_IN_LEVEL");

	public static final OlapBuilderErrorCode MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL");

	public static final OlapBuilderErrorCode MEMBER_NAME_NOT_UNIQUE_IN_LEVEL = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_NAME_NOT_UNIQUE_IN_LEVEL");

	/**
	 * Its key is BUILDER_MEMBER_WITH_SAME_KEY_IN_PARENT, paired with the same-name variant below.
	 */
	public static final OlapBuilderErrorCode MEMBER_WITH_SAME_KEY_IN_PARENT = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITH_SAME_KEY_IN_PARENT");

	public static final OlapBuilderErrorCode MEMBER_WITH_SAME_NAME_IN_PARENT = new OlapBuilderErrorCode(
			PREFIX + "MEMBER_WITH_SAME_NAME_IN_PARENT");

	/**
	 * The key is BUILDER_CUBE_FACTORY_FILE_COLUMNS_DEF_MDX_ERROR.
	 */
	public static final OlapBuilderErrorCode CUBE_FACTORY_FILE_COLUMNS_DEF_MDX_ERROR = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACTORY_FILE_COLUMNS_DEF_MDX_ERROR");
	public static final OlapBuilderErrorCode CUBE_FACTORY_FILE_COLUMNS_WITHOUT_MEASURES = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACTORY_FILE_COLUMNS_WITHOUT_MEASURES");
	public static final OlapBuilderErrorCode CUBE_FACTORY_FILE_COLUMNS_WITHOUT_DIMENSIONS = new OlapBuilderErrorCode(
			PREFIX + "CUBE_FACTORY_FILE_COLUMNS_WITHOUT_DIMENSIONS");

	/**
	 * Its key is BUILDER_HTTP_UNKNOWN_HOST. The keys of the six HTTP codes from here through
	 * HTTP_URI_WRONG_STATUS_CODE all begin BUILDER_HTTP_.
	 */
	public static final OlapBuilderErrorCode HTTP_UNKNOWN_HOST = new OlapBuilderErrorCode(
			PREFIX + "HTTP_UNKNOWN_HOST");
	public static final OlapBuilderErrorCode HTTP_EXCEPTION = new OlapBuilderErrorCode(
			PREFIX + "HTTP_EXCEPTION");
	public static final OlapBuilderErrorCode HTTP_IO_EXCEPTION = new OlapBuilderErrorCode(
			PREFIX + "HTTP_IO_EXCEPTION");

	/**
	 * The key is BUILDER_HTTP_IO_PORT_OUT_OF_RANGE_EXCEPTION.
	 */
	public static final OlapBuilderErrorCode HTTP_IO_PORT_OUT_OF_RANGE_EXCEPTION = new OlapBuilderErrorCode(
			PREFIX + "HTTP_IO_PORT_OUT_OF_RANGE_EXCEPTION");

	public static final OlapBuilderErrorCode HTTP_URI_EXCEPTION = new OlapBuilderErrorCode(
			PREFIX + "HTTP_URI_EXCEPTION");

	public static final OlapBuilderErrorCode HTTP_URI_WRONG_STATUS_CODE = new OlapBuilderErrorCode(
			PREFIX + "HTTP_URI_WRONG_STATUS_CODE");

	/**
	 * Its key is BUILDER_PATH_HIERARCHY_INVALID_MEMBER_SEPARATOR.
	 */
	public static final OlapBuilderErrorCode PATH_HIERARCHY_INVALID_MEMBER_SEPARATOR = new OlapBuilderErrorCode(
			PREFIX + "PATH_HIERARCHY_INVALID_MEMBER_SEPARATOR");

	public static final OlapBuilderErrorCode DUPLICATE_COLUMNS_IN_THE_DIMENSION_TABLE = new OlapBuilderErrorCode(
			PREFIX + "DUPLICATE_COLUMNS_IN_THE_DIMENSION_TABLE");

	/**
	 * The key is BUILDER_FACTS_ADDING_NULL_MARKER.
	 */
	public static final OlapBuilderErrorCode FACTS_ADDING_NULL_MARKER = new OlapBuilderErrorCode(
			PREFIX + "FACTS_ADDING_NULL_MARKER");

	/**
	 * Its key is BUILDER_DIMENSION_NO_HIERARCHY, a separate entry from
	 * DIMENSION_WITH_NO_HIERARCHIES higher up.
	 */
	public static final OlapBuilderErrorCode DIMENSION_NO_HIERARCHY = new OlapBuilderErrorCode(
			PREFIX + "DIMENSION_NO_HIERARCHY");

	public static final OlapBuilderErrorCode HIERARCHY_NO_DEFAULT_MEMBER = new OlapBuilderErrorCode(
			PREFIX + "HIERARCHY_NO_DEFAULT_MEMBER");

	public static final OlapBuilderErrorCode LEVEL_NO_MEMBER = new OlapBuilderErrorCode(
			PREFIX + "LEVEL_NO_MEMBER");

	/**
	 * The key is BUILDER_MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR. It begins five MEASURE_ROLLUP_
	 * codes, each with its own key.
	 */
	public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR");
	public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_NOT_FOUND = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_ROLLUP_HIERARCHY_NOT_FOUND");
	public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING");
	public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE");
	public static final OlapBuilderErrorCode MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY = new OlapBuilderErrorCode(
			PREFIX + "MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY");

	/**
	 * Its key is BUILDER_CHAR_ENCODING_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode CHAR_ENCODING_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "CHAR_ENCODING_NOT_SUPPORTED");

	/**
	 * The key is BUILDER_WRONG_PARTITION_STRATEGY.
	 */
	public static final OlapBuilderErrorCode WRONG_PARTITION_STRATEGY = new OlapBuilderErrorCode(
			PREFIX + "WRONG_PARTITION_STRATEGY");

	/**
	 * Its key is BUILDER_OFFLINE_WRITE_EXISTING_SCHEMA_ZIP_FILE. It opens the OFFLINE_ codes,
	 * split into WRITE and READ keys.
	 */
	public static final OlapBuilderErrorCode OFFLINE_WRITE_EXISTING_SCHEMA_ZIP_FILE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_EXISTING_SCHEMA_ZIP_FILE");

	public static final OlapBuilderErrorCode OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE");
	public static final OlapBuilderErrorCode OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE_VERSION = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE_VERSION");

	/**
	 * The key is BUILDER_OFFLINE_READ_MISSING_SCHEMA_ZIP_FILE.
	 */
	public static final OlapBuilderErrorCode OFFLINE_READ_MISSING_SCHEMA_ZIP_FILE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_READ_MISSING_SCHEMA_ZIP_FILE");

	public static final OlapBuilderErrorCode OFFLINE_READ_SCHEMA_ZIP_FILE_NOT_FILE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_READ_SCHEMA_ZIP_FILE_NOT_FILE");
	public static final OlapBuilderErrorCode OFFLINE_READ_SCHEMA_ZIP_FILE_NOT_DIRECTORY = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_READ_SCHEMA_ZIP_FILE_NOT_DIRECTORY");

	public static final OlapBuilderErrorCode OFFLINE_READ_MISSING_TABLE_FILE = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_READ_MISSING_TABLE_FILE");

	public static final OlapBuilderErrorCode OFFLINE_READ_TABLE_FILE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_READ_TABLE_FILE_ERROR");

	/**
	 * Its key is BUILDER_OFFLINE_WRITE_TABLE_FILE_CREATE_ERROR. The header, write and close
	 * variants that follow have separate keys.
	 */
	public static final OlapBuilderErrorCode OFFLINE_WRITE_TABLE_FILE_CREATE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_TABLE_FILE_CREATE_ERROR");
	public static final OlapBuilderErrorCode OFFLINE_WRITE_TABLE_FILE_CREATE_HEADER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_TABLE_FILE_CREATE_HEADER_ERROR");

	public static final OlapBuilderErrorCode OFFLINE_WRITE_TABLE_FILE_WRITE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_TABLE_FILE_WRITE_ERROR");
	public static final OlapBuilderErrorCode OFFLINE_WRITE_TABLE_FILE_CLOSE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_TABLE_FILE_CLOSE_ERROR");
	/**
	 * The key is BUILDER_OFFLINE_WRITE_FILE_CLOSE_ERROR. It has no TABLE_ segment, which sets it
	 * apart from the table-file close code above.
	 */
	public static final OlapBuilderErrorCode OFFLINE_WRITE_FILE_CLOSE_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_WRITE_FILE_CLOSE_ERROR");

	public static final OlapBuilderErrorCode OFFLINE_PARTITION_ERROR = new OlapBuilderErrorCode(
			PREFIX + "OFFLINE_PARTITION_ERROR");

	/**
	 * Its key is BUILDER_PERSPECTIVE_DEFINITION_PARSER_ERROR. The SCANNER variant below has its
	 * own key.
	 */
	public static final OlapBuilderErrorCode PERSPECTIVE_DEFINITION_PARSER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_DEFINITION_PARSER_ERROR");

	public static final OlapBuilderErrorCode PERSPECTIVE_DEFINITION_SCANNER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_DEFINITION_SCANNER_ERROR");

	public static final OlapBuilderErrorCode PERSPECTIVE_NAME_DUPLICATED = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_NAME_DUPLICATED");

	/**
	 * The key is BUILDER_PERSPECTIVE_WITH_MULTIPLE_DEFAULTS.
	 */
	public static final OlapBuilderErrorCode PERSPECTIVE_WITH_MULTIPLE_DEFAULTS = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_WITH_MULTIPLE_DEFAULTS");

	public static final OlapBuilderErrorCode PERSPECTIVE_NON_DEFAULT_MISSING_CUBE = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_NON_DEFAULT_MISSING_CUBE");
	public static final OlapBuilderErrorCode PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH");
	public static final OlapBuilderErrorCode PERSPECTIVE_DEFAULT_WITH_CUBE = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_DEFAULT_WITH_CUBE");

	/**
	 * Its key is BUILDER_PERSPECTIVE_NOT_LICENSED.
	 */
	public static final OlapBuilderErrorCode PERSPECTIVE_NOT_LICENSED = new OlapBuilderErrorCode(
			PREFIX + "PERSPECTIVE_NOT_LICENSED");

	/**
	 * The key is BUILDER_LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH. The four LOCALIZATION_ codes cover
	 * a type mismatch and a name error for both the key column and the locale column.
	 */
	public static final OlapBuilderErrorCode LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH");
	public static final OlapBuilderErrorCode LOCALIZATION_KEY_COLUMN_NAME_ERROR = new OlapBuilderErrorCode(
			PREFIX + "LOCALIZATION_KEY_COLUMN_NAME_ERROR");
	
	public static final OlapBuilderErrorCode LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH");
	public static final OlapBuilderErrorCode LOCALIZATION_LOCALE_COLUMN_NAME_ERROR = new OlapBuilderErrorCode(
			PREFIX + "LOCALIZATION_LOCALE_COLUMN_NAME_ERROR");

	/**
	 * Its key is BUILDER_COLORS_COLUMN_MISSING.
	 */
	public static final OlapBuilderErrorCode COLORS_COLUMN_MISSING = new OlapBuilderErrorCode(
			PREFIX + "COLORS_COLUMN_MISSING");
	public static final OlapBuilderErrorCode COLORS_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "COLORS_COLUMN_TYPE_MISMATCH");

	/**
	 * The key is BUILDER_MERGE_UNEXPECTED_ERROR. It begins five MERGE_ codes with separate keys.
	 */
	public static final OlapBuilderErrorCode MERGE_UNEXPECTED_ERROR = new OlapBuilderErrorCode(
			PREFIX + "MERGE_UNEXPECTED_ERROR");

	public static final OlapBuilderErrorCode MERGE_UNSUPPORTED_ERROR = new OlapBuilderErrorCode(
			PREFIX + "MERGE_UNSUPPORTED_ERROR");

	public static final OlapBuilderErrorCode MERGE_VALIDATION_ERROR = new OlapBuilderErrorCode(
			PREFIX + "MERGE_VALIDATION_ERROR");

	public static final OlapBuilderErrorCode MERGE_CONSISTENCY_ERROR = new OlapBuilderErrorCode(
			PREFIX + "MERGE_CONSISTENCY_ERROR");

	public static final OlapBuilderErrorCode MERGE_MISSING_HOST_SCHEMA = new OlapBuilderErrorCode(
			PREFIX + "MERGE_MISSING_HOST_SCHEMA");

	/**
	 * Its key is BUILDER_LOAD_PARTITIONS_MISSING_INCR_LOAD.
	 */
	public static final OlapBuilderErrorCode LOAD_PARTITIONS_MISSING_INCR_LOAD = new OlapBuilderErrorCode(
			PREFIX + "LOAD_PARTITIONS_MISSING_INCR_LOAD");

	/**
	 * The key is BUILDER_TABLE_PARTITION_NOT_LICENSED, the table counterpart of
	 * FACT_PARTITION_NOT_LICENSED below.
	 */
	public static final OlapBuilderErrorCode TABLE_PARTITION_NOT_LICENSED = new OlapBuilderErrorCode(
			PREFIX + "TABLE_PARTITION_NOT_LICENSED");

	public static final OlapBuilderErrorCode TABLE_PARTITION_NOT_SUPPORTED = new OlapBuilderErrorCode(
			PREFIX + "TABLE_PARTITION_NOT_SUPPORTED");

	public static final OlapBuilderErrorCode TABLE_PARTITION_COLUMN_INVALID = new OlapBuilderErrorCode(
			PREFIX + "TABLE_PARTITION_COLUMN_INVALID");

	/**
	 * Its key is BUILDER_TABLE_PARTITIONING_WITH_INCR_LOAD.
	 */
	public static final OlapBuilderErrorCode TABLE_PARTITIONING_WITH_INCR_LOAD = new OlapBuilderErrorCode(
			PREFIX + "TABLE_PARTITIONING_WITH_INCR_LOAD");

	public static final OlapBuilderErrorCode FACT_PARTITION_NOT_LICENSED = new OlapBuilderErrorCode(
			PREFIX + "FACT_PARTITION_NOT_LICENSED");

	/**
	 * The key is BUILDER_FACT_PARTITION_LEVEL_NAME_MISMATCH.
	 */
	public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_NAME_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "FACT_PARTITION_LEVEL_NAME_MISMATCH");

	public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH = new OlapBuilderErrorCode(
			PREFIX + "FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH");

	public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_NAME_ERROR = new OlapBuilderErrorCode(
			PREFIX + "FACT_PARTITION_LEVEL_NAME_ERROR");

	/**
	 * Its key is BUILDER_DERIVED_HIERARCHY_INCR_LOAD_MULTI_POINTS.
	 */
	public static final OlapBuilderErrorCode DERIVED_HIERARCHY_INCR_LOAD_MULTI_POINTS = new OlapBuilderErrorCode(
			PREFIX + "DERIVED_HIERARCHY_INCR_LOAD_MULTI_POINTS");

	/**
	 * The key is BUILDER_UNRESOLVED_ROWS_MAX. The multiple-listener variant follows under its own
	 * key.
	 */
	public static final OlapBuilderErrorCode UNRESOLVED_ROWS_MAX = new OlapBuilderErrorCode(
			PREFIX + "UNRESOLVED_ROWS_MAX");
	public static final OlapBuilderErrorCode UNRESOLVED_ROWS_MULTIPLE_LISTENER_ERROR = new OlapBuilderErrorCode(
			PREFIX + "UNRESOLVED_ROWS_MULTIPLE_LISTENER_ERROR");

	/**
	 * Its key is BUILDER_TABLE_CACHE_CREATE_FILE_ERROR. From here on, the lines break after PREFIX
	 * + instead of before it, but the result is the same constant concatenation.
	 */
	public static final OlapBuilderErrorCode TABLE_CACHE_CREATE_FILE_ERROR = new OlapBuilderErrorCode(PREFIX +
			"TABLE_CACHE_CREATE_FILE_ERROR");

	public static final OlapBuilderErrorCode TABLE_CACHE_MISSING_FILE_ERROR = new OlapBuilderErrorCode(PREFIX +
			"TABLE_CACHE_MISSING_FILE_ERROR");

	public static final OlapBuilderErrorCode TABLE_CACHE_WRITE_ERROR = new OlapBuilderErrorCode(PREFIX +
			"TABLE_CACHE_WRITE_ERROR");

	public static final OlapBuilderErrorCode TABLE_CACHE_READ_ERROR = new OlapBuilderErrorCode(PREFIX +
			"TABLE_CACHE_READ_ERROR");

	public static final OlapBuilderErrorCode TABLE_CACHE_CLOSE_FILE_ERROR = new OlapBuilderErrorCode(PREFIX +
			"TABLE_CACHE_CLOSE_FILE_ERROR");

	/**
	 * The key is BUILDER_TIMEZONE_INVALID.
	 */
	public static final OlapBuilderErrorCode TIMEZONE_INVALID = new OlapBuilderErrorCode(PREFIX +
			"TIMEZONE_INVALID");

	public static final OlapBuilderErrorCode LOAD_PARTITIONS_SCHEMA_NO_PARTITION = new OlapBuilderErrorCode(PREFIX +
			"LOAD_PARTITIONS_SCHEMA_NO_PARTITION");

	/**
	 * This key is BUILDER_LOAD_UNKNOWN_TABLE, which leaves out the PARTITIONS_ part of the field
	 * name, so the bundle entry must use that shorter key.
	 */
	public static final OlapBuilderErrorCode LOAD_PARTITIONS_UNKNOWN_TABLE = new OlapBuilderErrorCode(PREFIX +
			"LOAD_UNKNOWN_TABLE");

	public static final OlapBuilderErrorCode LOAD_PARTITIONS_TABLE_NO_PARTITION = new OlapBuilderErrorCode(PREFIX +
			"LOAD_PARTITIONS_TABLE_NO_PARTITION");

	public static final OlapBuilderErrorCode LOAD_PARTITIONS_FACTS_NO_PARTITION = new OlapBuilderErrorCode(PREFIX +
			"LOAD_PARTITIONS_FACTS_NO_PARTITION");

	public static final OlapBuilderErrorCode LOAD_PARTITIONS_ERROR = new OlapBuilderErrorCode(PREFIX +
			"LOAD_PARTITIONS_ERROR");

	/**
	 * Its key is BUILDER_PARTITION_KEY_NULL_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode PARTITION_KEY_NULL_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX +
			"PARTITION_KEY_NULL_NOT_SUPPORTED");

	public static final OlapBuilderErrorCode PARTITION_KEY_MISSING = new OlapBuilderErrorCode(PREFIX +
			"PARTITION_KEY_MISSING");

	/**
	 * The key is BUILDER_LOAD_MEASURE_GROUP_MISSING_FACTS. It begins six LOAD_MEASURE_GROUP_
	 * codes, each with its own key.
	 */
	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_MISSING_FACTS = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_MISSING_FACTS");

	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_UNKNOWN_FACTS = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_UNKNOWN_FACTS");

	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_UNKNOWN_CUBE = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_UNKNOWN_CUBE");

	/**
	 * Its key is BUILDER_LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS. The M2M and DIMENSION usage
	 * variants follow.
	 */
	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS");

	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_M2M = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_DUPLICATED_USAGE_M2M");

	public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION = new OlapBuilderErrorCode(PREFIX +
			"LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION");

	/**
	 * The key is BUILDER_DATA_VIEW_CYCLE. DATA_VIEW_CYCLE_EX is a separate instance with its own
	 * key.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_CYCLE = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_CYCLE");

	public static final OlapBuilderErrorCode DATA_VIEW_CYCLE_EX = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_CYCLE_EX");

	public static final OlapBuilderErrorCode DATA_VIEW_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_NAME_DUPLICATED");

	public static final OlapBuilderErrorCode DATA_VIEW_ID_DUPLICATED = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_ID_DUPLICATED");

	/**
	 * Its key is BUILDER_DATA_VIEW_PARTITION_TABLES.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_PARTITION_TABLES = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_PARTITION_TABLES");

	public static final OlapBuilderErrorCode DATA_VIEW_UNION_COL_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_UNION_COL_MISMATCH");

	/**
	 * The key is BUILDER_DATA_VIEW_JS_NOT_AVAILABLE. It is distinct from the JS and Java
	 * NOT_ACTIVATED codes below.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_JS_NOT_AVAILABLE = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JS_NOT_AVAILABLE");

	public static final OlapBuilderErrorCode DATA_VIEW_JS_NOT_ACTIVATED = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JS_NOT_ACTIVATED");

	public static final OlapBuilderErrorCode DATA_VIEW_JAVA_NOT_ACTIVATED = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JAVA_NOT_ACTIVATED");

	public static final OlapBuilderErrorCode DATA_VIEW_JS_ERROR = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JS_ERROR");

	public static final OlapBuilderErrorCode DATA_VIEW_JS_COLS = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JS_COLS");

	/**
	 * Its key is BUILDER_DATA_VIEW_CACHED_TABLE_COLLISSION. The bundle must use this exact
	 * spelling for the lookup to match.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_CACHED_TABLE_COLLISSION = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_CACHED_TABLE_COLLISSION");

	public static final OlapBuilderErrorCode DATA_VIEW_JS_INVALID_COLUMN_NAME = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_JS_INVALID_COLUMN_NAME");

	/**
	 * The key is BUILDER_DATA_VIEW_SORT_PARENTCHILD_SIZE. It is one of three SORT_PARENTCHILD
	 * codes, with SIZE, TYPE_MISMATCH and MISSING_MISMATCH suffixes.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_SORT_PARENTCHILD_SIZE = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_SORT_PARENTCHILD_SIZE");

	public static final OlapBuilderErrorCode DATA_VIEW_SORT_PARENTCHILD_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_SORT_PARENTCHILD_TYPE_MISMATCH");

	public static final OlapBuilderErrorCode DATA_VIEW_SORT_PARENTCHILD_MISSING_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_SORT_PARENTCHILD_MISSING_MISMATCH");

	/**
	 * Its key is BUILDER_DATA_VIEW_WRONG_DEPTH.
	 */
	public static final OlapBuilderErrorCode DATA_VIEW_WRONG_DEPTH = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_WRONG_DEPTH");

	public static final OlapBuilderErrorCode DATA_VIEW_ROW2COLS_COLNAMES_SORTED = new OlapBuilderErrorCode(PREFIX +
			"DATA_VIEW_ROW2COLS_COLNAMES_SORTED");

	/**
	 * The key is BUILDER_DATA_GROUP_BY_INVALID_AGGREGATION. The two DATA_GROUP_ codes after it
	 * drop the BY_.
	 */
	public static final OlapBuilderErrorCode DATA_GROUP_BY_INVALID_AGGREGATION = new OlapBuilderErrorCode(PREFIX +
			"DATA_GROUP_BY_INVALID_AGGREGATION");

	public static final OlapBuilderErrorCode DATA_GROUP_DUPLICATED_AGGREGATIONS = new OlapBuilderErrorCode(PREFIX +
			"DATA_GROUP_DUPLICATED_AGGREGATIONS");

	public static final OlapBuilderErrorCode DATA_GROUP_AGGREGATIONS_SIZE_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"DATA_GROUP_AGGREGATIONS_SIZE_MISMATCH");

	/**
	 * Its key is BUILDER_RENAME_VIEW_NEW_NAMES_NOT_UNIQUE.
	 */
	public static final OlapBuilderErrorCode RENAME_VIEW_NEW_NAMES_NOT_UNIQUE = new OlapBuilderErrorCode(PREFIX +
			"RENAME_VIEW_NEW_NAMES_NOT_UNIQUE");

	public static final OlapBuilderErrorCode RENAME_VIEW_NAME_COL = new OlapBuilderErrorCode(PREFIX +
			"RENAME_VIEW_NAME_COL");
	
	/**
	 * The key is BUILDER_JOIN_VIEW_NOT_SAME_SIZE, paired with JOIN_VIEW_NOT_SAME_TYPE under its
	 * own key.
	 */
	public static final OlapBuilderErrorCode JOIN_VIEW_NOT_SAME_SIZE = new OlapBuilderErrorCode(PREFIX +
			"JOIN_VIEW_NOT_SAME_SIZE");

	public static final OlapBuilderErrorCode JOIN_VIEW_NOT_SAME_TYPE = new OlapBuilderErrorCode(PREFIX +
			"JOIN_VIEW_NOT_SAME_TYPE");

	/**
	 * Its key is BUILDER_BACKUP_ERROR. BACKUP_ERROR_DETAILS is a separate entry, so the bundle can
	 * hold two different texts.
	 */
	public static final OlapBuilderErrorCode BACKUP_ERROR = new OlapBuilderErrorCode(PREFIX +
			"BACKUP_ERROR");
	
	public static final OlapBuilderErrorCode BACKUP_ERROR_DETAILS = new OlapBuilderErrorCode(PREFIX +
			"BACKUP_ERROR_DETAILS");
	
	/**
	 * The key is BUILDER_LOAD_SCHEMA_CANCEL_REQUEST_TIMEOUT.
	 */
	public static final OlapBuilderErrorCode LOAD_SCHEMA_CANCEL_REQUEST_TIMEOUT = new OlapBuilderErrorCode(PREFIX +
			"LOAD_SCHEMA_CANCEL_REQUEST_TIMEOUT");

	/**
	 * Its key is BUILDER_HIERARCHY_TIME_LINE_NOT_TIME.
	 */
	public static final OlapBuilderErrorCode HIERARCHY_TIME_LINE_NOT_TIME = new OlapBuilderErrorCode(PREFIX +
			"HIERARCHY_TIME_LINE_NOT_TIME");

	public static final OlapBuilderErrorCode HIERARCHY_TIME_LINE_LEVELS_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"HIERARCHY_TIMEL_INE_LEVELS_MISMATCH");
	
	/**
	 * The key is BUILDER_JDK_NOT_INSTALLED.
	 */
	public static final OlapBuilderErrorCode JDK_NOT_INSTALLED = new OlapBuilderErrorCode(PREFIX +
			"JDK_NOT_INSTALLED");
	
	/**
	 * Its key is BUILDER_JAVA_VIEW_ERROR_EVALUATING_ROW, separate from JAVA_VIEW_ERROR higher up.
	 */
	public static final OlapBuilderErrorCode JAVA_VIEW_ERROR_EVALUATING_ROW = new OlapBuilderErrorCode(PREFIX +
			"JAVA_VIEW_ERROR_EVALUATING_ROW");
	
	public static final OlapBuilderErrorCode JAVA_INTERFACE_ERROR = new OlapBuilderErrorCode(PREFIX +
			"JAVA_INTERFACE_ERROR");
	
	/**
	 * The key is BUILDER_MONGODB_ERROR. MONGODB_JSON_ERROR below has its own key.
	 */
	public static final OlapBuilderErrorCode MONGODB_ERROR = new OlapBuilderErrorCode(PREFIX +
			"MONGODB_ERROR");
	
	public static final OlapBuilderErrorCode MONGODB_JSON_ERROR = new OlapBuilderErrorCode(PREFIX +
			"MONGODB_JSON_ERROR");
	
	/**
	 * Its key is BUILDER_FACT_LINKS_TYPE_MISMATCH.
	 */
	public static final OlapBuilderErrorCode FACT_LINKS_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"FACT_LINKS_TYPE_MISMATCH");

	public static final OlapBuilderErrorCode FACT_LINKS_TYPE_ON_ERROR = new OlapBuilderErrorCode(PREFIX +
			"FACT_LINKS_TYPE_ON_ERROR");

	/**
	 * The key is BUILDER_TABLE_COLUMNS_MISMATCH.
	 */
	public static final OlapBuilderErrorCode TABLE_COLUMNS_MISMATCH = new OlapBuilderErrorCode(PREFIX +
			"TABLE_COLUMNS_MISMATCH");
	
	/**
	 * Its key is BUILDER_RANGE_PARTITION_NOT_SUPPORTED.
	 */
	public static final OlapBuilderErrorCode RANGE_PARTITION_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX +
			"RANGE_PARTITION_NOT_SUPPORTED");
	
	/**
	 * The key is BUILDER_MALFORMED_JSON_EXCEPTION. JSON_FILE_WITH_ERROR below is a separate
	 * instance.
	 */
	public static final OlapBuilderErrorCode MALFORMED_JSON_EXCEPTION = new OlapBuilderErrorCode(PREFIX +
			"MALFORMED_JSON_EXCEPTION");
	
	public static final OlapBuilderErrorCode JSON_FILE_WITH_ERROR = new OlapBuilderErrorCode(PREFIX +
			"JSON_FILE_WITH_ERROR");
	
	/**
	 * The constructor.
	 *
	 * @param propertyName the property name.
	 */
	protected OlapBuilderErrorCode(@PropertyKey(resourceBundle = "rallemex.iccube.builder.errors.OlapBuilderErrorCode") String propertyName) {
		// Hands the full key, for example BUILDER_XML_ERROR, to OlapErrorCode unchanged; this
		// constructor adds no state of its own. The @PropertyKey annotation lets IDE tooling check
		// at edit time that each constant literal passed here names an entry in the bundle. It has
		// no effect at run time, so a missing entry would not stop the class from loading.
		super(propertyName);
	}

	/**
	 * This field serves Java serialisation if OlapErrorCode is serialisable. Changing the value
	 * would make instances written earlier fail to deserialise against this class.
	 */
	private static final long serialVersionUID = 2385593693194798005L;
}
