/*
 * A single-value string key built by OlapSingleValueRegularMemberKey.toUpperCase with already
 * upper-cased text. It compares case-insensitively and is its own upper-case form.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public class OlapSingleValueRegularCaseInsensitiveMemberKey extends OlapSingleValueMemberKey {
    private final OlapBuilderInputType type;
    private final String               value;

    OlapSingleValueRegularCaseInsensitiveMemberKey(OlapBuilderInputType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    protected OlapBuilderInputType getType() {
        return type;
    }

    @Override
    public Comparable getValue() {
        return value;
    }

    @Override
    public boolean isEquals(String value) {
        // E.g. stored "PARIS" matches "paris"; the inherited equals and hashCode still compare the
        // exact stored text.
        return this.value.equalsIgnoreCase(value);
    }

    @Override
    public OlapMemberKey toUpperCase() {
        return this;
    }
}
