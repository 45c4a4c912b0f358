/*
 * Makes key lookups on a level ignore case by upper-casing string key values, both when members
 * are indexed and when keys are searched, then handing off to NewOlapMemoryLevelMember. Keys
 * stored through addIndex and keys returned by getKey are upper-cased. The overridden lookup paths
 * pass their input through convertKey or convertKeyComparable first, so the searched values take
 * the same form as the stored ones.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdVisitor;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewOlapMemoryLevelMemberCaseInsensitive extends NewOlapMemoryLevelMember {

  protected NewOlapMemoryLevelMemberCaseInsensitive(OlapLevel level) {
    super(level);
  }

  @Override
  public int addIndex(OlapMember member, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties, int uniqueHierarchyMemberIndex, @Nullable OlapMember parent) {
    // Stored keys are upper-cased so that a lookup value converted by convertKey matches them; a
    // null key passes through as null.
    OlapMemberKey upperCaseKey = toUpperCase(key);
    return super.addIndex(member, name, upperCaseKey, memberProperties, uniqueHierarchyMemberIndex, parent);
  }

  @Override
  public boolean isStringKeyUpperCase() {
    return true;
  }

  @Override
  public OlapMemberKey getKey(int dataHandlerIdx) {
    // The key handed back is in the same upper-case form that the lookup methods below convert
    // their inputs to.
    return toUpperCase(super.getKey(dataHandlerIdx));
  }

  @Nullable
  private OlapMemberKey toUpperCase(@Nullable OlapMemberKey key) {
    if (key == null) {
      return null;
    }
    return key.toUpperCase();
  }

  @Override
  public void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext context, Object memberKeyValue, CdVisitor<OlapMember> visitor) {
    // Upper-cased before delegating so that a mixed-case key value such as "abc" still visits
    // members stored under "ABC".
    Object key = convertKey(memberKeyValue);
    super.forEachMatchingKeyValue(context, key, visitor);
  }

  @Override
  public OlapMember lookupMemberByKeyValue(Object memberKeyArray) {
    Object key = convertKey(memberKeyArray);
    return super.lookupMemberByKeyValue(key);
  }

  @NotNull
  private Object convertKey(Object memberKeyArray) {
    // Requires a non-null value. An array is treated as a Comparable[] of key parts, and only its
    // String parts are upper-cased, so {"abc", 5} becomes {"ABC", 5}. Any other object is turned
    // into its string and upper-cased, so an Integer 5 becomes the String "5".
    return memberKeyArray.getClass().isArray()
        ? Arrays.stream((Comparable[]) memberKeyArray)
        .map(v -> (v instanceof String) ? v.toString().toUpperCase() : v)
        .toArray(Comparable[]::new)
        : memberKeyArray.toString().toUpperCase();
  }

  @NotNull
  private Comparable convertKeyComparable(Comparable memberKeyArray) {
    // The same conversion applied to the CdComparableArray form of a key: it builds a new array
    // with the String parts upper-cased, and any other Comparable becomes its upper-cased string.
    return (memberKeyArray instanceof CdComparableArray comparableArray)
        ? new CdComparableArray(
        comparableArray.stream()
            .map(v -> (v instanceof String) ? v.toString().toUpperCase() : v)
            .toArray(Comparable[]::new))
        : memberKeyArray.toString().toUpperCase();
  }

  @Override
  @Nullable
  protected Object asKeyValue(OlapEntityIdentifierKeyPart key, OlapBuilderInputType[] types) {
    Object keyValue = super.asKeyValue(key, types);
    // Key parts taken from an identifier are converted here so that identifier resolution compares
    // against the upper-cased stored keys.
    return convertKey(keyValue);
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByKey4Check(OlapMember parentMember, Comparable memberKeyCdArray, String hintMemberName) {
    Comparable toUpper = convertKeyComparable(memberKeyCdArray);
    return super.lookupMemberByKey4Check(parentMember, toUpper, hintMemberName);
  }

}
