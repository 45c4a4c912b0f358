/*
 * Base for member keys that hold exactly one value. Subclasses supply only the type and the value.
 * From these this class derives the one-element arrays, the scalar conversion, the MDX unique-name
 * fragment, the identifier, ordering, equality and hashing. Equality and hashing look only at the
 * raw value, not at the type or the concrete subclass.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSingleValueMemberKey extends OlapMemberKey<OlapSingleValueMemberKey> {

    /**
     * Package-private, so only key classes in this package can extend it.
     */
    OlapSingleValueMemberKey() {
    }

    @Override
    public OlapBuilderInputType[] getTypes() {
        return new OlapBuilderInputType[] {
            getType()
        };
    }

    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public Comparable[] getValues() {
        return new Comparable[] {
            getValue()
        };
    }

    protected abstract OlapBuilderInputType getType();

    @Override
    public abstract Comparable getValue();

    @Override
    public OlapScalarEntity asScalarEntity() {
        OlapBuilderInputType type = getType();
        Comparable value = getValue();
        return type.toScalarEntity(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity(int pos) {
        // Only position 0, or a negative position, yields the value; e.g. pos 1 gives the empty
        // entity.
        if (pos > 0) {
            return OlapEmptyEntity.INSTANCE;
        }

        return asScalarEntity();
    }

    @Override
    public Object asJavaNativeValue() {
        Comparable value = getValue();
        return value;
    }

    @Override
    public boolean isEquals(String value) {
        // Compares the scalar string form case-sensitively; the case-insensitive subclass
        // overrides this.
        String thisValue = asScalarEntity().asString();
        return thisValue.equals(value);
    }

    @Override
    public boolean isEquals(String[] values) {
        // An array of values never matches a single-value key here, even an array of length one.
        return false;
    }

    @Override
    public void appendUniqueName(StringBuilder sb) {
        // Appends the escaped scalar string in key syntax, e.g. a scalar string of Paris gives
        // ".&[Paris]".
        sb.append(".&[").append(CdMdxUtils.escape(asScalarEntity().asString())).append("]");
    }

    @Override
    public OlapEntityIdentifier asIdentifier() {
        String svalue = CdMdxUtils.escape(asScalarEntity().asString());
        OlapEntityIdentifierKeyPart part = new OlapEntityIdentifierSingleValueKeyPart(svalue);
        return new OlapEntityIdentifier(part);
    }

    @Override
    public int compareTo(OlapMemberKey o) {
        // The no-value key always sorts after a single-value key. Otherwise the raw values are
        // compared directly, so both values must be mutually comparable.
        if (o == OlapNoValueMemberKey.INSTANCE) {
            return -1;
        }

        Comparable value = getValue();
        Comparable thatValue = o.getValue();
        return value.compareTo(thatValue);
    }

    @Override
    public @Nullable Object toTidyTableValue() {
        OlapScalarEntity<?> entity = asScalarEntity();
        return entity.toTidyTableValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!(o instanceof OlapSingleValueMemberKey)) {
            return false;
        }

        OlapSingleValueMemberKey that = (OlapSingleValueMemberKey) o;

        Comparable value = getValue();
        Comparable thatValue = that.getValue();
        // Null-aware value comparison; two keys with equal values but different input types are
        // equal.
        return value != null ? value.equals(thatValue) : thatValue == null;
    }

    @Override
    public int hashCode() {
        Comparable value = getValue();
        // Matches equals: the hash depends only on the value, with 0 for null.
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String asStringForDrillthrough() {
        Comparable value = getValue();
        // Expects a non-null value, unlike equals and hashCode, which accept null.
        return value.toString();
    }

    @Override
    public String toString() {
        Comparable value = getValue();
        return value.toString();
    }

    @Override
    public boolean isSingleValue() {
        return true;
    }
}
