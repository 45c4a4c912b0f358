/*
 * Member kinds: regular, all, measure, formula, or unknown.
 */
package rallemex.iccube.olap.entity.properties.member;

public enum OlapMemberType {
    MDMEMBER_TYPE_UNKNOWN,
    MDMEMBER_TYPE_REGULAR,
    MDMEMBER_TYPE_ALL,
    MDMEMBER_TYPE_MEASURE,
    MDMEMBER_TYPE_FORMULA
}
