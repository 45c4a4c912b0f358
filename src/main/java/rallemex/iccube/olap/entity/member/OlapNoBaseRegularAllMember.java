/*
 * Top 'all' member of a hierarchy without a base: it has no parent and keeps its own name, key and
 * property values instead of passing them to the superclass. It answers bitmap queries with the
 * shared OlapBitmap.getOne(), does no hollow tracking, and ends the upward walk of base hierarchy
 * children.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapScalarEntityFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapNoBaseRegularAllMember extends OlapNoBaseRegularMember {
  private static long SHALLOW_SIZE_OF = - 1;

  private final String name;
  private final OlapMemberKey key;
  private final OlapMemberPropertiesValues propertiesValues;

  protected OlapNoBaseRegularAllMember(OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key,
      @Nullable OlapMemberPropertiesValues propertiesValues) {
    // Parent, name, key and properties go to the superclass as null; this class serves them from
    // its own fields through the overrides below.
    super(context, level, null, null,
        null, null);

    // Example: a null or empty name gives DEFAULT_ALL_MEMBER_NAME, and a null key gives the
    // no-value key singleton.
    this.name = name == null || name.isEmpty() ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : name;
    this.key = key == null ? OlapNoValueMemberKey.INSTANCE : key;
    this.propertiesValues = propertiesValues;

    // Only a real key is registered in the level's data handler index; the no-value key, whether
    // given or defaulted, is not indexed.
    if (this.key != OlapNoValueMemberKey.INSTANCE) {
      level.getDataHandler().addIndex(this, name, key, null, getUniqueHierarchyMemberIndex(), null);
    }
  }

  @Override
  protected long shallowSizeOf() {
    return SHALLOW_SIZE_OF != - 1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected boolean mightBeHollow() {
    return false;
  }

  @Override
  public String getName(OlapNameContext ctx) {
    return ctx.getMemberName(this, this.name);
  }

  @Override
  protected boolean useDataHandler() {
    return false;
  }

  @Override
  public @Nullable OlapMember getParent() {
    return null;
  }

  @Override
  protected void setParent(OlapMember parent) {
    if (parent != null) {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  @Override
  public OlapMemberKey getKey() {
    return this.key;
  }

  @Override
  public Comparable getKeyValue() {
    // With no key, the no-value key object itself serves as the key value; when it is compared
    // with another key it sorts after it.
    return this.key == OlapNoValueMemberKey.INSTANCE ? this.key : super.getKeyValue();
  }

  @Override
  protected @Nullable OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter usersFilter, @Nullable OlapUserDefinedMemberProperty property) {
    if (this.propertiesValues == null) {
      return null;
    }

    // A missing properties object or an absent value both yield null; a present value is wrapped
    // by OlapScalarEntityFactory.
    Object valueAsJavaObject = propertiesValues.get(property);
    return valueAsJavaObject == null ? null : OlapScalarEntityFactory.create(valueAsJavaObject);
  }

  @Override
  protected @Nullable OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    if (propertiesValues == null) {
      return null;
    }

    final OlapUserDefinedMemberProperty property = propertiesValues.getProperty(propertyName);
    return getPropertyValue(memberFilter, property);
  }

  @Override
  public boolean hasUserDefinedProperty(String propName) {
    if (propertiesValues == null) {
      return false;
    }

    return propertiesValues.getProperty(propName) != null;
  }

  @Override
  public boolean isAll() {
    return true;
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(final OlapLevel level) {
    return false;
  }

  @Override
  public @Nullable OlapBitmap getBaseMemberBitmap() {
    return OlapBitmap.getOne();
  }

  @Override
  public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    return mainHierChild;
  }

}
