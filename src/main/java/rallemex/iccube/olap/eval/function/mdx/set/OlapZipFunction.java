/*
 * Zips two to a thousand sets by position into one set of combined tuples. Each argument is first
 * turned into a reset iterator, and the context is marked for zip while a lookup-by-keys argument
 * is evaluated. Each round then takes one tuple from every iterator and joins them through
 * OlapTupleFactory. Rounds holding a lookup-by-key null member are dropped. Iteration ends once
 * any iterator runs out, so the result is at most as long as the shortest set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.member.OlapLookupByKeyNullMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public class OlapZipFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "Zip";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 1000);

    public OlapZipFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        List<OlapIterator<? extends OlapTuple>> iterators = new ArrayList<>();
        for (int argN = 0; argN < args.size(); argN++) {
            boolean lookupByKeys = args.isLookupByKeysCall(context, argN);
            if (lookupByKeys) {
                // The mark only spans this argument's evaluation, because the finally block clears
                // it before the next argument.
                context.markForZip();
            }

            try {
                OlapTupleSet<? extends OlapTuple> set = args.toSet(context, argN, false);
                OlapIterator<? extends OlapTuple> iter = set.getIterator(false);
                iter.reset();

                iterators.add(iter);
            } finally {
                // Runs even when toSet throws, and also for arguments that were never marked.
                context.unmarkForZip();
            }
        }

        List<OlapTuple> combined = new ArrayList<>();

        boolean iterationDone = false;
        while (true) {
            OlapTuple[] tuples = new OlapTuple[iterators.size()];

            boolean hasNullMember = false;
            for (int ii = 0; ii < iterators.size(); ii++) {
                OlapIterator<? extends OlapTuple> iter = iterators.get(ii);

                // Every iterator is advanced in each round, even after an earlier one has already
                // returned null.
                OlapTuple tuple = tuples[ii] = iter.next();
                if (tuple == null) {
                    iterationDone = true;
                }

                if (tuple instanceof OlapLookupByKeyNullMember) {
                    hasNullMember = true;
                }
            }

            // Example: sets of 3 and 5 tuples give at most 3 combined tuples, since the fourth
            // round finds the first iterator empty.
            if (iterationDone) {
                break;
            }

            // Example: {A, B, C} zipped with {X, key-null, Z} gives (A, X) and (C, Z); the middle
            // round is skipped but the iterators still move on.
            if (!hasNullMember) {
                OlapTuple joined = OlapTupleFactory.instance(
                    context,
                    context.getTupleDimensionalityCache(),
                    null,
                    tuples
                );

                combined.add(joined);
            }
        }

        return OlapSetFactory.instance(combined);
    }
}
