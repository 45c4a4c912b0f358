/*
 * Implements LookupByKey. The first argument picks a hierarchy, either directly, through a
 * dimension, or through a level that also limits the search. The remaining arguments give a key to
 * resolve to a member. The key comes from a member's own key, from a measure's or calculated
 * member's value, from every member of a set (which makes the result a set), or from the scalar
 * arguments. The package-visible static helpers are shared with LookupByKeys. Lookups respect the
 * schema member filter.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Represents: <code>LookupByKey</code> function.
 * <br>
 */
public class OlapLookupByKeyFunction extends OlapMdxNavigationFunction
{
  public static final String NAME = "LookupByKey";

  /**
   * Takes at least two arguments with no upper bound: the target, then one or more key parts, then
   * possibly a trailing TYPED option.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE)
  {
  };

  public OlapLookupByKeyFunction()
  {
    super(NAME, ARGS);
  }

  /**
   * Always returns a one-element array. One scalar such as (7) gives a plain key, and two or more
   * such as (7, 3) give one composite key.
   */
  private static OlapMemberKey[] createKey(List<OlapScalarEntity> scalars, OlapDimension dimension)
  {
    if (scalars.size() == 1)
    {
      return new OlapMemberKey[] {createSingleKey(scalars.get(0), dimension)};
    }
    return new OlapMemberKey[] {createMultiKey(scalars, dimension)};
  }

  /**
   * The input type comes from the scalar's XMLA type, and the value is passed through the
   * dimension's key adaptation. asValue must yield a Comparable, or the cast fails.
   */
  static OlapMemberKey createSingleKey(OlapScalarEntity scalar, OlapDimension dimension)
  {
    OlapBuilderInputType inputType = OlapBuilderInputType.findByXmlaType(scalar.getXmlaType(null));
    Comparable convertedKeyValue = dimension.adaptKeyValue((Comparable) scalar.asValue());
    OlapMemberKey key = OlapMemberKey.create(inputType, convertedKeyValue);

    return key;
  }

  static OlapMemberKey createMultiKey(List<OlapScalarEntity> scalars, OlapDimension dimension)
  {
    OlapBuilderInputType[] inputTypes = new OlapBuilderInputType[scalars.size()];
    Comparable[] convertedKeyValues = new Comparable[scalars.size()];
    for (int idx = 0; idx < scalars.size(); idx++)
    {
      OlapScalarEntity scalar = scalars.get(idx);
      OlapBuilderInputType inputType = OlapBuilderInputType.findByXmlaType(scalar.getXmlaType(null));
      Comparable convertedKeyValue = dimension.adaptKeyValue((Comparable) scalar.asValue());
      inputTypes[idx] = inputType;
      convertedKeyValues[idx] = convertedKeyValue;
    }
    OlapMemberKey key = OlapMemberKey.create(inputTypes, convertedKeyValues);

    return key;
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level");
    // TYPED is looked for only in the last position and only when there are at least three
    // arguments, so a two-argument call never reads its key as an option. When TYPED is set, key
    // values skip the per-level conversion.
    boolean typed = (args.size() > 2 &&
                     args.toOptionalOptionX(context, args.size() - 1, OlapOption.TYPED) == OlapOption.TYPED);

    boolean isSet = false;
    OlapHierarchy hierarchy;
    OlapLevel level = null;
    // A dimension must resolve to its one hierarchy. A level fixes the hierarchy and also limits
    // the search to that level, while a dimension or hierarchy leaves level null so that every
    // level is searched.
    if (arg0 instanceof OlapDimension)
    {
      hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
    }
    else if (arg0 instanceof OlapHierarchy)
    {
      hierarchy = (OlapHierarchy) arg0;
    }
    else if (arg0 instanceof OlapLevel)
    {
      level = (OlapLevel) arg0;
      hierarchy = level.getHierarchy();
    }
    else
    {
      return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension|level", arg0.getFriendlyTypeName());
    }
    OlapMemberKey[] key = null;

    OlapEntity sec = args.getNonMissingArgEntity(context, 1, "member");

    // A measure or calculated member is evaluated, and its scalar value becomes the key. An MDX
    // null value returns the null result before any lookup.
    if (sec instanceof OlapMeasureMember || sec instanceof OlapCalculatedMember)
    {
      OlapScalarEntity value = args.toValue(context, 1, "scalar");
      if (value.isMdxNull())
      {
        return asNull();
      }
      key = createKey(List.of(value), hierarchy.getDimension());
    }
    else if (sec instanceof OlapMember)
    {
      OlapMember member = (OlapMember) sec;
      key = new OlapMemberKey[] {member.getKey()};
    }
    else
    {
      // Otherwise the argument is tried as a set. Each tuple must be a single member, and the keys
      // are collected in set order. isSet makes the result a set of the members found.
      OlapTupleSet<? extends OlapTuple> toSet = args.toSetIfApplicable(context, 1);

      if (toSet != null)
      {
        List<OlapMemberKey> keys = new ArrayList<>();
        OlapIterator<? extends OlapTuple> tuples = toSet.getIterator(false);
        tuples.reset();

        OlapTuple tuple;
        while ((tuple = tuples.next()) != null)
        {
          if (tuple instanceof OlapMember)
          {
            OlapMember member = (OlapMember) tuple;
            keys.add(member.getKey());
          }
          else
          {
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "member-set", arg0.getFriendlyTypeName());
          }
        }
        key = keys.toArray(new OlapMemberKey[keys.size()]);
        isSet = true;
      }
    }
    // key is still null when the second argument matched none of the forms above; the keys are
    // then built from the scalar arguments.
    if (key == null)
    {
      key = createKey(getKeys(context, args, typed), hierarchy.getDimension());
    }
    return lookupByKey(context, args, hierarchy, level, key, typed, isSet);
  }

  /**
   * Reads arguments from index 1 to the end, leaving out a trailing TYPED option. For example,
   * LookupByKey(h, 7, 3, TYPED) has size 4, which drops to 3, so it yields 7 and 3.
   */
  private static List<OlapScalarEntity> getKeys(GFContext context, GFFunctionArgs args, boolean typed)
  {
    List<OlapScalarEntity> keys = new ArrayList<>();

    int size = args.size() - (typed ? 1 : 0);
    for (int idx = 1; idx < size; idx++)
    {
      OlapScalarEntity key = args.asScalar(context, idx);
      keys.add(key);
    }
    return keys;
  }

  /**
   * When asSet is false, only key[0] is looked up and its result is returned as is. When asSet is
   * true, each key is looked up in turn and only results that are members are kept, so misses drop
   * out of the set.
   */
  static OlapNonScalarEntity lookupByKey(
    GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy, @Nullable OlapLevel level, OlapMemberKey[] key,
    boolean typed, boolean asSet)
  {
    if (!asSet)
    {
      return lookupByKey(context, args, hierarchy, level, key[0], typed);
    }
    List<OlapMember> members = new ArrayList<>();
    for (int ii = 0; ii < key.length; ii++)
    {
      OlapEntity member = lookupByKey(context, args, hierarchy, level, key[ii], typed);
      if (member instanceof OlapMember)
      {
        members.add((OlapMember) member);
      }
    }
    return OlapSetFactory.instance(members);
  }

  static OlapNonScalarEntity lookupByKey(
    GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy, @Nullable OlapLevel olapLevel, OlapMemberKey key,
    boolean typed)
  {
    OlapMember[] foundMember = new OlapMember[1];
    Object keyValue = key.asJavaNativeValue();

    IOlapSchemaPermission schemaPermissions = args.getSchemaPermissionsWithoutPerspective(context);
    OlapMemberFilter memberFilter = schemaPermissions.getDimensionsPermissions(args.getCube(context)).getMemberFilter();

    // Hierarchies without range indexing are scanned level by level in hierarchy order, and the
    // first member the filter accepts wins. Hierarchies with range indexing do a single range
    // lookup.
    if (!hierarchy.canIndexByRange())
    {
      for (OlapLevel level : hierarchy.getLevels())
      {
        if (olapLevel == null || olapLevel == level)
        {
          // The All level is skipped, as is any level whose key types cannot take the value.
          if (level.isAll())
          {
            continue;
          }

          Object actualKeyValue = convertLevelForKey(level, keyValue, typed);
          if (actualKeyValue == null)
          {
            continue;
          }
          // The callback returns false to stop at the first candidate the filter accepts, and true
          // to keep going past rejected candidates.
          level.forEachMatchingKeyValue(
            args.getErrorContext(context),
            actualKeyValue,
            candidate -> {
              if (memberFilter == null || memberFilter.isAccepting(candidate))
              {
                foundMember[0] = candidate;
                return false;
              }
              return true;
            });
          if (foundMember[0] != null)
          {
            break;
          }
        }
      }
    }
    else
    {
      // The conversion uses the last level's key types even when olapLevel names another level.
      Object actualKeyValue = convertLevelForKey(hierarchy.getLastLevel(), keyValue, typed);
      if (actualKeyValue == null)
      {
        return asNullableEx(context, hierarchy, null);
      }
      OlapMember[] members = hierarchy.lookupMemberByRange(olapLevel, actualKeyValue);

      // No match, or an ambiguous match of several members, counts as not found.
      if (members.length != 1)
      {
        return asNullableEx(context, hierarchy, null);
      }

      // A match the filter rejects is replaced by a neighbouring member that the filter accepts.
      foundMember[0] = getFilteredMember(members[0], memberFilter);
    }

    return asNullableEx(context, hierarchy, foundMember[0]);
  }

  /**
   * A missing member becomes the null result, except in zip evaluation, where the hierarchy's
   * lookup-by-key null member is returned instead.
   */
  @Nullable
  private static OlapNonScalarEntity asNullableEx(GFContext context, OlapHierarchy hierarchy, @Nullable OlapMember member)
  {
    if (member == null)
    {
      if (!context.isForZip())
      {
        return asNull();
      }
      return OlapMemberFactory.createLookupByKeyNullMember(hierarchy);
    }
    return member;
  }

  /**
   * Returns the member unchanged when it is null, when there is no filter, or when the filter
   * accepts it. Otherwise it tries the previous accepted member, then the next one, and returns
   * null if neither exists.
   */
  @Nullable
  private static OlapMember getFilteredMember(
    OlapMember memberToFilter,
    OlapMemberFilter memberFilter)
  {
    OlapMember member = memberToFilter;
    if (member != null && memberFilter != null && !memberFilter.isAccepting(member))
    {
      member = member.getPrevMember(memberFilter);
      if (member == null)
      {
        member = memberToFilter.getNextMember(memberFilter);
      }
    }
    return member;
  }

  /**
   * Converts a key value to the level's key types so that it can be matched. Typed keys pass
   * through untouched. Returns null, meaning the level is skipped, when the level has no key type,
   * when a composite key's length differs from the number of key types, or when any conversion
   * throws.
   */
  @Nullable
  private static Object convertLevelForKey(OlapLevel level, Object keyValue, boolean typed)
  {
    if (typed)
    {
      return keyValue;
    }
    OlapBuilderInputType[] keyType = level.getMemberKeyType();
    if (keyType == null)
    {
      return null;
    }
    try
    {
      if (keyValue.getClass().isArray())
      {
        if (keyType.length != Array.getLength(keyValue))
        {
          return null;
        }
        Comparable[] values = new Comparable[keyType.length];
        for (int i = 0; i < keyType.length; i++)
        {
          OlapBuilderInputType type = keyType[i];
          values[i] = type.getTypeConverter().toJavaNativeValue(NAME, Array.get(keyValue, i));
        }
        return values;
      }
      // A non-array key is converted with the first key type only.
      return keyType[0].getTypeConverter().toJavaNativeValue(NAME, keyValue);
    }
    catch (Exception ex)
    {
      return null;
    }
  }
}
