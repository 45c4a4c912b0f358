/*
 * Implements LookupByKeys, which resolves many keys against one hierarchy and returns the set of
 * members found, reusing the LookupByKey helpers. The first argument selects the hierarchy or
 * level, as in LookupByKey. The keys come from one of three forms: a STR_NUMBERS option followed
 * by a string of comma-separated integers, an array literal as the second argument, or a list of
 * scalar arguments, where a list scalar gives a composite key. Keys that match no member are left
 * out of the result.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.collection.CdActionStoppable;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapListScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Represents: <code>LookupByKeys</code> function.
 * <br>
 */
public class OlapLookupByKeysFunction extends OlapMdxNavigationFunction
{
  public static final String NAME = "LookupByKeys";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE)
  {
  };

  public OlapLookupByKeysFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level");

    OlapHierarchy hierarchy;
    OlapLevel level = null;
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

    // When the second argument is the STR_NUMBERS option, the third argument is read as the number
    // string and the other forms are not tried.
    boolean withStrNumbers = args.toOptionalOptionX(context, 1, OlapOption.STR_NUMBERS) != null;

    if (withStrNumbers)
    {
      String str = args.toString(context, 2);
      return evalForClusterWithStrNumbers(context, args, hierarchy, level, str);
    }

    // Builds one key per argument after the first; for example, LookupByKeys(h, -1, -2, -3) builds
    // three keys.
    OlapMemberKey[] key = new OlapMemberKey[args.size() - 1];

    //_CalcBand(f376)= LookupByKeys([KeyAll],-1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12);
    for (int ii = 0; ii < key.length; ii++)
    {
      OlapScalarEntity scalar = args.asScalar(context, ii + 1);
      // An array wrapper is honoured only as the first key argument. It then supplies all the
      // keys, and no further arguments are read.
      if (scalar instanceof OlapArgArrayWrapperScalarEntity && ii == 0)
      {
        return evalForClusterWithArgArrayWrapper(context, args, hierarchy, level, ((OlapArgArrayWrapperScalarEntity) scalar).asValue());
      }
      else if (scalar instanceof OlapListScalarEntity)
      {
        OlapScalarEntity[] scalars = ((OlapListScalarEntity) scalar).asValue();
        key[ii] = OlapLookupByKeyFunction.createMultiKey(Arrays.asList(scalars), hierarchy.getDimension());
      }
      else
      {
        key[ii] = OlapLookupByKeyFunction.createSingleKey(scalar, hierarchy.getDimension());
      }
    }

    // typed is false, so each key is converted to the level's key types, and asSet is true, so the
    // result is always a set.
    return OlapLookupByKeyFunction.lookupByKey(context, args, hierarchy, level, key, false, true);
  }

  private OlapNonScalarEntity evalForClusterWithArgArrayWrapper(
    GFContext context,
    GFFunctionArgs args,
    OlapHierarchy hierarchy,
    @Nullable OlapLevel level,
    OlapScalarEntity[] values)
  {
    OlapMemberKey[] key;
    key = new OlapMemberKey[values.length];

    //_CalcBand(f376)= LookupByKeys([KeyAll],[-1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12]);
    for (int ii = 0; ii < values.length; ii++)
    {
      OlapScalarEntity value = values[ii];
      key[ii] = OlapLookupByKeyFunction.createSingleKey(value, hierarchy.getDimension());
    }

    return OlapLookupByKeyFunction.lookupByKey(context, args, hierarchy, level, key, false, true);
  }

  /**
   * Each number is looked up as soon as it is parsed, with no key array built. The action always
   * returns true, so the whole string is consumed.
   */
  private OlapNonScalarEntity evalForClusterWithStrNumbers(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy, OlapLevel level, String str)
  {
    List<OlapMember> members = new ArrayList<>();
    forEachNumber(
      str,
      scalar -> {
        OlapMemberKey key = OlapLookupByKeyFunction.createSingleKey(scalar, hierarchy.getDimension());
        OlapNonScalarEntity entity = OlapLookupByKeyFunction.lookupByKey(context, args, hierarchy, level, key, false);
        if (entity instanceof OlapMember)
        {
          members.add((OlapMember) entity);
        }
        return true;
      });

    return OlapSetFactory.instance(members);
  }

  /**
   * Parses decimal longs between commas and passes each one to action until the action returns
   * false. Empty fields are skipped: for example, "1,,3," yields 1 and 3. A field that is not a
   * valid long makes Long.parseLong throw NumberFormatException.
   */
  private static void forEachNumber(String str, CdActionStoppable<OlapScalarEntity> action)
  {
    int start, end;
    for (start = 0; (end = str.indexOf(",", start)) != -1; start = end + 1)
    {
      if (end > start)
      {
        long val = Long.parseLong(str, start, end, 10);
        if (!action.apply(new OlapNumericEntity(val)))
        {
          return;
        }
      }
    }
    // The text after the last comma, or the whole string when it has no comma, is the final field.
    // Its action result is ignored because nothing follows.
    if (start < str.length())
    {
      long val = Long.parseLong(str, start, str.length(), 10);
      action.apply(new OlapNumericEntity(val));
    }
  }
}
