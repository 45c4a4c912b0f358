/*
 * Builds direction-aware comparators for sorting dimension members by name, key or property value.
 * getComparator wraps the caller's string comparator, or natural String order when none is given,
 * in UsingExternalComparator. The *_UPPER kinds add upper-casing, and the DESC kinds invert the
 * sign. Keys go through the string comparator only when both hold a single String value; otherwise
 * they fall back to their own ordering.
 */
package rallemex.iccube.enums;

import rallemex.common.exception.programming.CdUnsupportedSwitchTypeException;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import jakarta.xml.bind.annotation.XmlEnum;

import java.util.Comparator;

@XmlEnum
public enum OlapMemberOrderKind {
    ASC,
    DESC,
    ASC_UPPER,
    DESC_UPPER;

    /**
     * Null selects case-sensitive String.compareTo; under ASC_UPPER, "b" and "B" then compare
     * equal.
     */
    public MemberComparator getComparator(Comparator<String> comparator) {
        if (comparator == null)
            return _get((o1, o2) -> o1.compareTo(o2));
        else
            return _get(comparator);
    }

    private MemberComparator _get(Comparator<String> comparator) {
        switch (this) {
            case ASC:
                return new UsingExternalComparator(comparator, true);
            case DESC:
                return new UsingExternalComparator(comparator, false);
            case ASC_UPPER:
                // toUpperCase() without an argument uses the default locale.
                return new UsingExternalComparator((o1, o2) -> comparator.compare(o1.toUpperCase(), o2.toUpperCase()), true);
            case DESC_UPPER:
                return new UsingExternalComparator((o1, o2) -> comparator.compare(o1.toUpperCase(), o2.toUpperCase()), false);
            default:
                // Reached only if a constant is added without a matching case.
                throw new CdUnsupportedSwitchTypeException(this);
        }
    }

    public boolean isDec() {
        return this == DESC || this == DESC_UPPER;
    }

    public boolean isAsc() {
        return this == ASC || this == ASC_UPPER;
    }

    public interface MemberComparator {
        int compare(String name1, String name2);
        int compare(OlapMemberKey key1, OlapMemberKey key2);
        int compare(OlapScalarEntity prop1, OlapScalarEntity prop2);
    }

    private static class UsingExternalComparator implements MemberComparator {
        private final Comparator<String> collator;
        private final boolean asc;

        private UsingExternalComparator(Comparator<String> collator, boolean asc) {
            this.collator = collator;
            this.asc = asc;
        }

        @Override
        public int compare(String name, String name2) {
            // Descending order just negates the ascending result.
            return asc ? collator.compare(name, name2) : -collator.compare(name, name2);
        }

        @Override
        public int compare(OlapMemberKey key, OlapMemberKey key1) {
            // Only single-value String keys pass through the collator and its case folding;
            // composite or non-String keys use OlapMemberKey.compareTo.
            if (key.isSingleValue() && key1.isSingleValue()) {
                Comparable value = key.getValue();
                Comparable value1 = key1.getValue();
                if (value instanceof String && value1 instanceof String)
                    return compare((String) value, (String) value1);
            }

            return asc ? key.compareTo(key1) : -key.compareTo(key1);
        }

        @Override
        public int compare(OlapScalarEntity prop1, OlapScalarEntity prop2) {
            // Property values are compared by OlapScalarOperators with the same collator and
            // negated for descending order.
            return asc ? OlapScalarOperators.compare(collator, prop1, prop2) : -OlapScalarOperators.compare(collator, prop1, prop2);
        }
    }
}
