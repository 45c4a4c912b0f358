/*
 * Returns the current member of a hierarchy, or of a dimension's single hierarchy, in the
 * evaluation context. For an identifiable named set it instead returns the tuple being iterated,
 * or one member of it. An optional integer second argument is an index forwarded to the hierarchy
 * lookup and used to pick a tuple position; it is -1 when absent.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapCurrentMemberFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "CurrentMember";

    /**
     * One or two arguments; position 1 is declared as VALUE and other positions keep the default
     * type.
     */
    public static final OlapFunctionArgs ARGS =
            new OlapFunctionArgs(1, 2) {
                @Override
                public OlapFunctionArgumentType getType(int pos) {
                    switch (pos) {
                        case 1:
                            return OlapFunctionArgumentType.VALUE;
                        default:
                            return super.getType(pos);
                    }
                }
            };

    /**
     * Lets subclasses reuse this argument descriptor under another function name.
     */
    protected OlapCurrentMemberFunction(String name) {
        super(name, ARGS);
    }

    public OlapCurrentMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|namedSet");
        // -1 marks a missing index; the named-set branch checks isMissingArg again rather than
        // testing this value.
        int idx = args.isMissingArg(1) ?
                -1
                : args.toInteger(context, 1);

        if (arg0 instanceof OlapHierarchy) {
            return asNullable(getNullableCurrentMember(
                    context, args, idx, (OlapHierarchy) arg0));
        } else if (arg0 instanceof OlapDimension) {
            OlapHierarchy hierarchy = args.toOnlyHierarchy(
                    context, 0, (OlapDimension) arg0);
            return asNullable(getNullableCurrentMember(context, args, idx, hierarchy));
        } else if (arg0 instanceof OlapTupleSet && ((OlapTupleSet) arg0).isIdentifiable()) {
            OlapTupleSet set = (OlapTupleSet) arg0;
            OlapTuple tuple = args.getIteratedTuple(context, set);
            if (args.isMissingArg(1)) {
                return tuple;
            } else {
                // With a tuple of 3 members, indexes 0 to 2 return that member, while 3 or a
                // negative index such as -2 returns asNull.
                if (idx >= 0 && idx < tuple.getMemberCount()) {
                    return tuple.getMember(idx);
                } else {
                    return asNull();
                }
            }
        }
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension|namedSet", arg0.getFriendlyTypeName());
    }

    /**
     * Subclass hook; the index, -1 when missing, is forwarded unchanged.
     */
    protected OlapNonScalarEntity getNullableCurrentMember(GFContext context, GFFunctionArgs args, int idx, OlapHierarchy hierarchy) {
        return args.getNullableCurrentMember(context, hierarchy, idx);
    }
}
