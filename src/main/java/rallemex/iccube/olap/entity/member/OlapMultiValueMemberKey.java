/*
 * A member key made of several typed values, whose types and values arrays come from subclasses
 * through getTypes and getValues. Each conversion walks these arrays by position, turning each
 * value into a scalar entity through its type. Equality, hashing and ordering use only the values
 * array, never the types. A unique name joins the escaped values as .&[a]&[b].
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdArrays;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

abstract class OlapMultiValueMemberKey extends OlapMemberKey<OlapMultiValueMemberKey> {
  @Override
  public Comparable getValue() {
    // The values array is wrapped in CdComparableArray, so the whole key compares as one value.
    return new CdComparableArray(getValues());
  }
  
  @Override
  public OlapScalarEntity asScalarEntity(int pos) {
    // An out-of-range position yields the empty entity instead of throwing.
    if (pos < 0 || pos >= getValues().length) return OlapEmptyEntity.INSTANCE;
    return getTypes()[pos].toScalarEntity(getValues()[pos]);
  }

  @Override
  public Object asJavaNativeValue() {
    return getValues();
  }

  @Override
  public boolean isEquals(String value) {
    // A single string never equals a multi-value key.
    return false;
  }

  @Override
  public boolean isEquals(String[] values) {
    // A length mismatch is false; otherwise each part's string form must match exactly, position
    // by position.
    if (getValues().length != values.length) return false;
    for (int idx = 0; idx < values.length; idx++) {
      String thisValue = asScalarEntity(idx).asString();
      if (!thisValue.equals(values[idx])) return false;
    }
    return true;
  }
  
  @Override
  public void appendUniqueName(StringBuilder sb) {
    for (int idx = 0; idx < getValues().length; idx++) {
      // Values 7 and "A" produce ".&[7]&[A]", with each part escaped for MDX.
      sb.append(idx == 0 ? ".&[" : "&[").append(CdMdxUtils.escape(asScalarEntity(idx).asString())).append("]");
    }
  }
  
  @Override
  public OlapEntityIdentifier asIdentifier() {
    String[] keys = new String[getValues().length];
    for (int idx = 0; idx < getValues().length; idx++) {
      keys[idx] = CdMdxUtils.escape(asScalarEntity(idx).asString());
    }
    OlapEntityIdentifierMultiValueKeyPart part = new OlapEntityIdentifierMultiValueKeyPart(keys);
    return new OlapEntityIdentifier(part);
  }

  @Override
  public int compareTo(OlapMemberKey o) {
    // This key sorts before the no-value key; any other key is compared element by element through
    // CdArrays.
    if (o == OlapNoValueMemberKey.INSTANCE) return -1;
    return CdArrays.compareTo(getValues(), o.getValues());
  }
  
  @Override
  public @Nullable Object toTidyTableValue() {
    OlapBuilderInputType[] types = getTypes();
    Comparable[] values = getValues();
    // The result is null when types are missing or their count differs from the values; otherwise
    // it is a list of each part's tidy-table value.
    if (types == null || types.length != values.length) return null;
    List<Object> keys = new ArrayList<>();
    for (int ii = 0; ii < values.length; ii++) {
      OlapBuilderInputType type = types[ii];
      Comparable<?> value = values[ii];
      OlapScalarEntity<?> entity = type.toScalarEntity(value);
      keys.add(entity.toTidyTableValue());
    }
    return keys;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    // Keys with equal values but different types are equal, which matches hashCode.
    if (!(o instanceof OlapMultiValueMemberKey that)) return false;
    return Arrays.equals(getValues(), that.getValues());
  }
  
  @Override
  public int hashCode() {
    return getValues() != null ? Arrays.hashCode(getValues()) : 0;
  }

  @Override
  public String asStringForDrillthrough() {
    return Arrays.toString(getValues());
  }

  @Override
  public String toString() {
    return Arrays.toString(getValues()) + "-" + Arrays.toString(getTypes());
  }

  @Override
  public boolean isSingleValue() {
    return false;
  }
}
