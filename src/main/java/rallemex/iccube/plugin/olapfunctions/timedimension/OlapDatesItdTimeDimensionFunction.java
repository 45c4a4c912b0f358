/*
 * Builds the set of members on the given member's level that runs from the first member of that
 * level under the hierarchy root up to the given member. The set is wrapped in a compact iterator
 * unless the optional flag is false. When the level declares a key type, it must be a single date
 * type, or LEVEL_DATETIME_KEYTYPE_EXPECTED is reported. Null, MDX null and All members give an
 * empty set. When no root or start member is found, the result falls back to a set holding only
 * the given member.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.olapiterator.OlapCompactIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

import java.io.Serializable;
import java.util.Arrays;

public class OlapDatesItdTimeDimensionFunction extends OlapMdxTimeNavigationFunction {

    private static final String NAME = "DatesItd";
    /**
     * Argument 0 is the member and optional argument 1 is the compact flag.
     */
    private static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2);

    public OlapDatesItdTimeDimensionFunction() {
        super("dtDatesItd", ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapMember member = args.toMember(context, 0, true, true);
        if (member == null || member.isMdxNull() || member.isAll()) {
            return OlapSetFactory.empty();
        }

        // compact defaults to true when argument 1 is absent, so callers get a compact iterator
        // unless they pass false.
        boolean compact = args.toOptionalBoolean(context, 1, true);

        OlapLevel memberLevel = member.getLevel();
        OlapBuilderInputType[] keyType = memberLevel.getMemberKeyType();
        // A null key type skips both checks and the range is still built. A composite key (length
        // other than 1) or a single non-date key reports the level's unique name together with the
        // key types.
        if (keyType != null) {
            if (keyType.length != 1) {
                return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
                        new Serializable[]{memberLevel.getUniqueName(OlapNameContext.DEFAULT_VALUES), Arrays.toString(keyType)});
            }
            if (!keyType[0].isDateType()) {
                return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
                        new Serializable[]{memberLevel.getUniqueName(OlapNameContext.DEFAULT_VALUES), Arrays.toString(keyType)});
            }
        }

        // The same member filter is used for the root lookup, the descendant search and the range,
        // so all three see the same members.
        OlapMemberFilter filter = context.getMemberFilter();

        // without an All member, the first member of the first level serves as root
        OlapMember rootMember = member.getHierarchy().getAllMember();
        if (rootMember == null) {
            // The first member of the first level stands in for the missing All member.
            rootMember = member.getHierarchy().getFirstLevel().getMembers(filter).getIterator(false).next();
            if (rootMember == null) {
                return OlapSetFactory.instance(new OlapMember[]{member});
            }
        }
        // The first descendant of the root on the member's own level starts the range. For
        // example, on a month level whose first month is Jan 2020, with Mar 2020 as the member,
        // the range handed to createMemberRange runs from Jan 2020 to Mar 2020.
        OlapMember startMember = rootMember.getFirstDescendant(filter, memberLevel);
        if (startMember == null) {
            return OlapSetFactory.instance(new OlapMember[]{member});
        }

        OlapTupleSet set = memberLevel.createMemberRange(filter, startMember, member);
        // With compact, the set is wrapped in OlapCompactIterator with false; otherwise the tuple
        // set is returned unchanged.
        return compact ? OlapCompactIterator.newInstance(set, false) : set;
    }


}
