/*
 * A case-sensitive multi-value key. Its toUpperCase builds the case-insensitive variant, with the
 * string parts upper-cased and the other parts left as they are.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;

class OlapMultiValueRegularMemberKey extends OlapMultiValueMemberKey {
  private final OlapBuilderInputType[] types;
  private final Comparable[] values;
  
  OlapMultiValueRegularMemberKey(OlapBuilderInputType[] types, Comparable[] values) {
    // Fewer than two parts, or types and values of different lengths, throw a programming
    // exception.
    if (types.length <= 1) throw new CdProgrammingException("Inconsistent multi-value key creation!");
    if (types.length != values.length) throw new CdProgrammingException("Inconsistent multi-value key creation!");
    this.types = types;
    this.values = values;
  }
  
  @Override
  public OlapScalarEntity asScalarEntity() {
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
    // A key with no string parts is returned as is, without copying.
    if (Arrays.stream(types).noneMatch(OlapBuilderInputType::isString)) return this;
    // The values are copied so this key stays unchanged, and only the string parts are replaced.
    // For example, [7, "ab"] becomes a case-insensitive key [7, "AB"] that shares the same types
    // array.
    final Comparable[] nvalues = new Comparable[values.length];
    System.arraycopy(values, 0, nvalues, 0, values.length);
    for (int i = 0; i < types.length; i++) {
      if (types[i].isString()) {
        Comparable value = values[i];
        final String upperCase = value.toString().toUpperCase();
        nvalues[i] = upperCase;
      }
    }
    return new OlapMultiValueRegularCaseInsensitiveMemberKey(types, nvalues);
  }
}
