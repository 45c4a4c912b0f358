/*
 * Singleton key for members that carry no key value, such as an all member built without a key. It
 * holds no values: getValues gives an empty array, scalar forms give the empty entity, and
 * operations needing a real value (getValue, unique name, identifier) throw a programming
 * exception.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class OlapNoValueMemberKey extends OlapMemberKey<OlapNoValueMemberKey> {
  /**
   * The only instance, since the constructor is private; callers test for it with ==, as the all
   * member does.
   */
  public static final OlapNoValueMemberKey INSTANCE = new OlapNoValueMemberKey();

  public static final int ORDER_LAST = 1;

  /**
   * Shared zero-length array returned by every getValues call.
   */
  private static final Comparable[] NO_VALUES = new Comparable[0];

  private OlapNoValueMemberKey() {
  }

  @Override
  public @Nullable OlapBuilderInputType[] getTypes() {
    return null;
  }

  @Override
  public Comparable[] getValues() {
    return NO_VALUES;
  }

  @Override
  public Comparable getValue() {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapScalarEntity asScalarEntity() {
    return OlapEmptyEntity.INSTANCE;
  }

  @Override
  public OlapScalarEntity asScalarEntity(int pos) {
    return OlapEmptyEntity.INSTANCE;
  }

  @Override
  public Object asJavaNativeValue() {
    return 0;
  }

  @Override
  public boolean isEquals(String value) {
    return false;
  }

  @Override
  public boolean isEquals(String[] values) {
    return false;
  }

  @Override
  public void appendUniqueName(StringBuilder sb) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapEntityIdentifier asIdentifier() {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public int compareTo(OlapMemberKey o) {
    // Example: compared with any other key it returns 1, so the no-value key sorts after it; only
    // the same instance gives 0.
    if (this == o) {
      return 0;
    }
    // we must always be after
    return 1;
  }

  @Override
  public @Nullable Object toTidyTableValue() {
    // Delegates to the empty entity, so tidy-table output matches asScalarEntity.
    OlapScalarEntity<?> entity = asScalarEntity();
    return entity.toTidyTableValue();
  }

  @Override
  public boolean equals(Object o) {
    return false;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public String asStringForDrillthrough() {
    return "n/a";
  }

  @Override
  public String toString() {
    return "NO-KEY.";
  }

  @Override
  public boolean isNoValue() {
    return true;
  }

  @Override
  public boolean isSingleValue() {
    return false;
  }

  @Override
  public boolean isValueKey() {
    return false;
  }

  @Override
  public boolean isNoValueKey() {
    return true;
  }

  @Override
  public OlapMemberKey toUpperCase() {
    return this;
  }

}
