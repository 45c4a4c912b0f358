/*
 * Evaluates Except: it returns the first set minus the tuples of the second, computed by the first
 * set's except method. The optional third argument decides whether duplicates are retained. A
 * missing or MDX-null first set short-circuits to the empty set, and a missing second set is
 * replaced by the empty set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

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

public class OlapExceptFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Except";

    /**
     * Built with 2 and 3; position 2 is the option, and all positions keep the base type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isOption(final int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapExceptFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        boolean retainDuplicates;
        // Duplicates are dropped by default; giving the third argument, which is passed to
        // toOption with ALL, turns retention on.
        if (args.isMissingArg(2)) {
            retainDuplicates = false;
        } else {
            args.toOption(context, 2, OlapOption.ALL);
            retainDuplicates = true;
        }

        OlapTupleSet<? extends OlapTuple> firstAsSet = args.toSet(context, 0, true);
        // A null or MDX-null first set gives the empty set, whatever the second set holds.
        if (firstAsSet == null || firstAsSet.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        OlapTupleSet<? extends OlapTuple> secondAsSet = args.toSet(context, 1, true);
        // A null second set is replaced by the empty set, so except always receives a set rather
        // than null.
        secondAsSet = secondAsSet == null ? OlapSetFactory.empty() : secondAsSet;
        return firstAsSet.except(args.getErrorContext(context), true, secondAsSet, retainDuplicates);
    }
}
