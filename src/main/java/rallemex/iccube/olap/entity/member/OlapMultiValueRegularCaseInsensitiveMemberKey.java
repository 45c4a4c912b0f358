/*
 * A multi-value key whose string parts match ignoring case, as produced by the regular key's
 * toUpperCase. The constructor needs at least two parts and equal-length types and values, and it
 * stores both arrays as given.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;

class OlapMultiValueRegularCaseInsensitiveMemberKey extends OlapMultiValueMemberKey {
  private final OlapBuilderInputType[] types;
  private final Comparable[] values;
  
  OlapMultiValueRegularCaseInsensitiveMemberKey(OlapBuilderInputType[] types, Comparable[] values) {
    if (types.length <= 1) throw new CdProgrammingException("Inconsistent multi-value key creation!");
    if (types.length != values.length) throw new CdProgrammingException("Inconsistent multi-value key creation!");
    this.types = types;
    this.values = values;
  }

  @Override
  public boolean isEquals(String[] values) {
    if (getValues().length != values.length) return false;
    for (int idx = 0; idx < values.length; idx++) {
      // String-typed parts compare ignoring case, so "abc" matches "ABC"; other parts must match
      // the exact scalar string form.
      if (types[idx].isString()) {
        if (!this.values[idx].toString().equalsIgnoreCase(values[idx])) return false;
      }
      else {
        String thisValue = asScalarEntity(idx).asString();
        if (!thisValue.equals(values[idx])) return false;
      }
    }
    return true;
  }
  
  @Override
  public OlapScalarEntity asScalarEntity() {
    // Exposes the whole key as one vector entity over the values list.
    return new OlapComparableVectorEntity(Arrays.asList(values), true);
  }
  
  @Override
  public OlapBuilderInputType[] getTypes() {
    return types;
  }

  @Override
  public Comparable[] getValues() {
    return values;
  }

  @Override
  public OlapMemberKey toUpperCase() {
    // The key already holds upper-cased strings, so it returns itself.
    return this;
  }
}
