/*
 * Defines the fixed set of role-definition error codes as shared singletons, each built once
 * during class initialization from PREFIX and a name. Each value is marked with @PropertyKey as a
 * key of the resource bundle rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode, so
 * IDE inspections flag a key that has no entry there. Both constructors end in the two-argument
 * form, which hands a localizeParams flag and the key to OlapErrorCode. Only
 * APPLICATION_NOT_AUTHORIZED and APPLICATION_FEATURE_NOT_AUTHORIZED pass true. The constants are
 * grouped by the element a role names: schema, dimension, hierarchy, cube and perspective, measure
 * group, application, and MDX parsing and evaluation.
 */
package rallemex.iccube.authorization.errors;

import rallemex.iccube.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Extending OlapErrorCode lets these codes go anywhere the shared code type is expected, while the
 * narrower type lets role-definition errors and exceptions declare exactly this kind of code.
 */
public class OlapRoleDefinitionErrorCode extends OlapErrorCode {

    /**
     * Prepended to every key below, so each stored value is "ROLES_" followed by the constant's
     * own name. For example, FIELD_IS_NULL holds "ROLES_FIELD_IS_NULL". Changing the prefix
     * renames every key at once, and each bundle entry would have to follow. As a compile-time
     * constant String, it is folded into each initializer, so field order does not affect it.
     */
    public static final String PREFIX = "ROLES_";

    /**
     * The generic fallback code. OlapRoleDefinitionErrorManager.createUnexpectedError pairs it
     * with the RuntimeException it receives, passed as the single parameter.
     */
    public static final OlapRoleDefinitionErrorCode UNEXPECTED_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "UNEXPECTED_ERROR");
    public static final OlapRoleDefinitionErrorCode FIELD_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "FIELD_IS_NULL");
    public static final OlapRoleDefinitionErrorCode FIELD_IS_EMPTY = new OlapRoleDefinitionErrorCode(PREFIX + "FIELD_IS_EMPTY");
    /**
     * A role-level duplicate-name key, kept separate from SCHEMA_PERMISSION_DUPLICATED_NAME
     * further down, so the two map to different bundle entries.
     */
    public static final OlapRoleDefinitionErrorCode ROLE_DUPLICATED_NAME = new OlapRoleDefinitionErrorCode(PREFIX + "ROLE_DUPLICATED_NAME");
    public static final OlapRoleDefinitionErrorCode FLAT_AUTH_INVALID = new OlapRoleDefinitionErrorCode(PREFIX + "FLAT_AUTH_INVALID");
    /**
     * FLAT_AUTH_INVALID and FLAT_AUTH_INVALID_X are two distinct keys. The _X suffix is part of
     * the key, so each needs its own bundle entry.
     */
    public static final OlapRoleDefinitionErrorCode FLAT_AUTH_INVALID_X = new OlapRoleDefinitionErrorCode(PREFIX + "FLAT_AUTH_INVALID_X");

    /* SCHEMA */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL");
    /**
     * The schema group sets the shape the dimension, hierarchy, cube and measure-group groups
     * repeat. It starts with an AUTHORIZED_..._NAMES_TYPE_IS_NULL and AUTHORIZED_..._NAME_UNKNOWN
     * pair, followed by ..._PERMISSION_ codes. Because each key is built from the constant name,
     * keeping the names parallel keeps the keys parallel.
     */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_SCHEMA_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_SCHEMA_NAME_UNKNOWN");

    /**
     * Schema is the only group with a PERMISSION_DUPLICATED_NAME code. The dimension, hierarchy,
     * cube and measure-group groups each define just NOT_AUTHORIZED and NAME_UNKNOWN for
     * permissions.
     */
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_DUPLICATED_NAME = new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_DUPLICATED_NAME");

    /* DIMENSION */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_DIMENSION_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_DIMENSION_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_DIMENSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_DIMENSION_NAME_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode DIMENSION_PERMISSION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode DIMENSION_PERMISSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_PERMISSION_NAME_UNKNOWN");

    /**
     * Dimension, hierarchy and measure group each end with an EMPTY_RESOLVED_AUTHORIZED_... code.
     * Schema and cube have none.
     */
    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS = new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS");

    /* HIERARCHY */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_HIERARCHY_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_HIERARCHY_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_HIERARCHY_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_HIERARCHY_NAME_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode HIERARCHY_PERMISSION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode HIERARCHY_PERMISSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_PERMISSION_NAME_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_HIERARCHIES = new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_HIERARCHIES");

    /* CUBE */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_CUBE_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_CUBE_NAME_UNKNOWN");

    /**
     * Perspectives sit in the cube group and get only the AUTHORIZED_ pair, with no PERMISSION_
     * codes of their own.
     */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_PERSPECTIVE_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_PERSPECTIVE_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_PERSPECTIVE_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_PERSPECTIVE_NAME_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode CUBE_PERMISSION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode CUBE_PERMISSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_PERMISSION_NAME_UNKNOWN");

    /* MEASURE GROUP */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_MEASURE_GROUP_NAMES_TYPE_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_MEASURE_GROUP_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_MEASURE_GROUP_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_MEASURE_GROUP_NAME_UNKNOWN");

    /**
     * Here NAME_UNKNOWN is declared before NOT_AUTHORIZED, the reverse of the other groups.
     * Declaration order changes neither the keys nor the values.
     */
    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_PERMISSION_NAME_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_PERMISSION_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_PERMISSION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_PERMISSION_NOT_AUTHORIZED");

    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_MEASURE_GROUPS = new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_MEASURE_GROUPS");

    /* APPLICATION */
    public static final OlapRoleDefinitionErrorCode APP_MISSING_FEATURES = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_FEATURES");
    /**
     * Application codes carry an APP_ part inside the name, so their keys read "ROLES_APP_...".
     * The APPLICATION_ codes in the generic group below are separate keys and do not use that
     * short form.
     */
    public static final OlapRoleDefinitionErrorCode APP_MISSING_FEATURE_NAME = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_FEATURE_NAME");
    public static final OlapRoleDefinitionErrorCode APP_MISSING_PERMISSION = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_PERMISSION");
    public static final OlapRoleDefinitionErrorCode APP_UNEXPECTED_FEATURE = new OlapRoleDefinitionErrorCode(PREFIX + "APP_UNEXPECTED_FEATURE");
    public static final OlapRoleDefinitionErrorCode APP_MULTI_SELECT_FEATURE = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MULTI_SELECT_FEATURE");

    /* MISC */
    public static final OlapRoleDefinitionErrorCode DIMENSION_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_UNKNOWN");
    /**
     * These ..._UNKNOWN codes have no AUTHORIZED_ or PERMISSION_ part, so they are separate keys
     * from the similarly named codes in the groups above. For example, CUBE_UNKNOWN is distinct
     * from AUTHORIZED_CUBE_NAME_UNKNOWN.
     */
    public static final OlapRoleDefinitionErrorCode CUBE_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode PERSPECTIVE_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "PERSPECTIVE_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode PERSPECTIVE_WITH_DENIED_CUBE = new OlapRoleDefinitionErrorCode(PREFIX + "PERSPECTIVE_WITH_DENIED_CUBE");
    public static final OlapRoleDefinitionErrorCode HIERARCHY_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_UNKNOWN");

    /* MDX PARSE ERRORS */
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR");
    /**
     * Parse codes cover the same targets as the evaluation codes below: hierarchy default member,
     * hierarchy members, and measure-group allowed and denied cells. MISSING_CELLS exists only on
     * the parse side.
     */
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_HIERARCHY_MEMBERS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_HIERARCHY_MEMBERS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_MISSING_CELLS = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_MISSING_CELLS");

    /* MDX EVAL ERRORS */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR");
    /**
     * Evaluation codes split each hierarchy target into finer outcomes. The default member has
     * ERROR, UNEXPECTED_HIERARCHY, TYPE_MISMATCH and NOT_AUTHORIZED, and members has the same set
     * without NOT_AUTHORIZED.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_HIERARCHY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_HIERARCHY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_TYPE_MISMATCH = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_ERROR");
    /**
     * Allowed and denied cells each get TYPE_MISMATCH, ERROR and EMPTY. There is no
     * UNEXPECTED_HIERARCHY variant for cells.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TYPE_MISMATCH = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_EMPTY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_EMPTY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TYPE_MISMATCH = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_EMPTY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_EMPTY");
    /**
     * The tuple codes come in an allowed set and a denied set of five each: NULL, INVALID,
     * NON_EXIST, MEASURE and DIMENSIONALITY, in the same order. The two sets mirror each other key
     * for key apart from ALLOWED versus DENIED.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NULL");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_INVALID = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_INVALID");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NON_EXIST = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NON_EXIST");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_MEASURE = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_MEASURE");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_DIMENSIONALITY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_DIMENSIONALITY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NULL");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_INVALID = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_INVALID");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NON_EXIST = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NON_EXIST");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_MEASURE = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_MEASURE");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_DIMENSIONALITY = new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_DIMENSIONALITY");

    /* GENERIC */
    public static final OlapRoleDefinitionErrorCode APPLICATIONS_PERMISSIONS_SETUP_FATAL_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "APPLICATIONS_PERMISSIONS_SETUP_FATAL_ERROR");
    /**
     * Both setup codes use the one-argument constructor, so their localizeParams flag is false.
     */
    public static final OlapRoleDefinitionErrorCode APPLICATIONS_PERMISSIONS_SETUP_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "APPLICATIONS_PERMISSIONS_SETUP_ERROR");
    /**
     * One of only two codes built with localizeParams true. The flag is handed unchanged to
     * OlapErrorCode, which decides what it means.
     */
    public static final OlapRoleDefinitionErrorCode APPLICATION_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(true, PREFIX + "APPLICATION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode APPLICATION_FEATURE_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(true, PREFIX + "APPLICATION_FEATURE_NOT_AUTHORIZED");
    /**
     * Passing false explicitly gives the same flag as the one-argument constructor used by most
     * codes.
     */
    public static final OlapRoleDefinitionErrorCode QUERY_NOT_AUTHORIZED = new OlapRoleDefinitionErrorCode(false, PREFIX + "QUERY_NOT_AUTHORIZED");

    /**
     * Fixes the serialization stream identifier. Changing it makes instances written with the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = -5328050192119923209L;

    /**
     * Delegates with localizeParams false, so every code declared with a bare key gets false.
     * Being protected, it can be called only from this class, its subclasses and classes in this
     * package.
     */
    protected OlapRoleDefinitionErrorCode(@PropertyKey(resourceBundle = "rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode") String value) {
        this(false, value);
    }

    protected OlapRoleDefinitionErrorCode(boolean localizeParams, @PropertyKey(resourceBundle = "rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode") String value) {
        super(localizeParams, value);
    }
}
