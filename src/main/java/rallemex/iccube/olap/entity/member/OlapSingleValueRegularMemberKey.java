/*
 * A single-value key holding any Comparable with its input type. For string types it can produce a
 * case-insensitive upper-cased copy.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public class OlapSingleValueRegularMemberKey extends OlapSingleValueMemberKey {
    private final OlapBuilderInputType type;
    private final Comparable           value;

    OlapSingleValueRegularMemberKey(OlapBuilderInputType type, Comparable value) {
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
    public OlapMemberKey toUpperCase() {
        // Only string-typed keys are converted, e.g. "Paris" becomes a case-insensitive key
        // holding "PARIS" (upper-cased with the default locale). Any other type returns this key
        // unchanged.
        if (type.isString()) {
            String uc = value.toString().toUpperCase();
            return new OlapSingleValueRegularCaseInsensitiveMemberKey(type, uc);
        }

        return this;
    }
}
