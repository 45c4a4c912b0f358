/*
 * Abstract member key identifying a member by one or several comparable values, each with an
 * optional builder input type. The create factories map a null value to a null key rather than a
 * key holding null. A one-element array collapses to a single-value key built from types[0], and
 * any other length gives a multi-value key. Keys are their own getKey, report isNoValue false and
 * isValueKey true by default, and leave comparison, hashing, equality and naming to subclasses.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapKeyIdentifiable;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.model.IResMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberKey<T extends OlapMemberKey> implements IResMemberKey, OlapKeyIdentifiable, Comparable<OlapMemberKey> {

  public static OlapMemberKey create(OlapBuilderInputType type, @Nullable Comparable value) {
    // Returning null here means callers must treat a missing value as having no key at all.
    if (value == null) {
      return null;
    }

    return new OlapSingleValueRegularMemberKey(type, value);
  }

  public static OlapMemberKey create(OlapBuilderInputType[] types, Comparable[] values) {
    // A null array yields no key; an empty array is not special-cased and goes to the multi-value
    // constructor.
    if (values == null) {
      return null;
    }

    // Only the first type is used for a single value, so types must have at least one element
    // whenever values does.
    if (values.length == 1) {
      return create(types[0], values[0]);
    }

    return new OlapMultiValueRegularMemberKey(types, values);
  }

  @Override
  public OlapMemberKey getKey() {
    return this;
  }

  /**
   * Derived from getValues, so the count always matches the subclass's value array.
   */
  public int getPartCount() {
    Comparable[] values = getValues();
    return values.length;
  }
  @Nullable public abstract OlapBuilderInputType[] getTypes();
  public abstract Comparable[] getValues();
  public abstract Comparable getValue();

  public abstract OlapScalarEntity asScalarEntity();
  public abstract OlapScalarEntity asScalarEntity(int index);

  @Override
  public abstract Object asJavaNativeValue();
  public abstract boolean isEquals(String value);

  public abstract boolean isEquals(String[] values);

  public abstract void appendUniqueName(StringBuilder sb);

  public abstract OlapEntityIdentifier asIdentifier();

  @Override
  public abstract int compareTo(OlapMemberKey other);

  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object obj);

  public abstract String asStringForDrillthrough();

  @Override
  public abstract String toString();

  @Override
  public boolean isNoValue() {
    return false;
  }

  @Override public abstract boolean isSingleValue();
  
  public boolean isValueKey() {
    return true;
  }
  public boolean isNoValueKey() {
    return false;
  }

  public abstract OlapMemberKey toUpperCase();
}
