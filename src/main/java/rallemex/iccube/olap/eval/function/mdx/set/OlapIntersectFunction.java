/*
 * Intersects two sets, and the optional third argument, validated against ALL, keeps duplicates.
 * An MDX null in either argument gives the empty set. A neutral-element set acts as an identity,
 * so the other set is returned unchanged. In every other case the work is left to the first set's
 * intersect.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapIntersectFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "Intersect";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {

        @Override
        public boolean isOption(int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapIntersectFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The raw entity is fetched first so that MDX null can be detected before conversion; null
        // then maps to a Java null set.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        OlapTupleSet<? extends OlapTuple> set0 = arg0.isMdxNull() ? null : args.toSet(context, 0);

        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "set");
        OlapTupleSet<? extends OlapTuple> set1 = arg1.isMdxNull() ? null : args.toSet(context, 1);

        boolean retainDuplicate = false;
        // The option is evaluated before the null checks, so a third argument is still validated
        // even when the result will be empty.
        if (!args.isMissingArg(2)) {
            args.toOption(context, 2, OlapOption.ALL);
            retainDuplicate = true;
        }

        if (set0 == null || set1 == null) {
            return OlapSetFactory.empty();
        }
        // The other set is returned as is, so the ALL option has no effect in this case.
        if (set0.isNeutralElement()) {
            return set1;
        }
        if (set1.isNeutralElement()) {
            return set0;
        }
        // Error reporting goes through the call's error context, and retainDuplicate passes the
        // ALL choice on.
        return set0.intersect(args.getErrorContext(context), true, set1, retainDuplicate);
    }

}
