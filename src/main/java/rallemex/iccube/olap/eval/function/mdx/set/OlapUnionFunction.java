/*
 * Implements Union: each present argument is read in order as a set, an MDX null, or the option
 * ALL. At least two counted sets are required. The result is a lazy union from
 * OlapIteratorFactory.union, which keeps duplicates only when ALL was given.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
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

import java.util.ArrayList;
import java.util.List;

/*
SYNTAX
-------

Union(Set1, Set2[, ...][, ALL])
   Returns the union of the sets, optionally retaining duplicates.
*/
public class OlapUnionFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Union";

    /**
     * The declared arity allows a single argument, but evaluation then rejects it because it
     * counts fewer than two sets.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapUnionFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int setCount = 0;
        OlapOption flag = null;
        List<OlapTupleSet<? extends OlapTuple>> sets = new ArrayList<>();
        for (int idx = 0; idx < args.size(); idx++) {
            // Missing arguments are skipped and are not counted as sets.
            if (!args.isMissingArg(idx)) {
                OlapEntity arg = args.getNonMissingArgEntity(context, idx, "set|ALL");
                // An MDX null counts as a set but adds nothing to the list. Union(s, NULL)
                // therefore passes the count check with only s to combine.
                if (arg.isMdxNull()) {
                    setCount++;
                } else if (arg instanceof OlapOption) {
                    // must be the last one
                    if (flag != null) {
                        return args.onFunctionArgTypeMismatchError(context, idx, "set", arg.getFriendlyTypeName());
                    } else {
                        flag = (OlapOption) arg;
                        // Any option other than ALL is rejected.
                        if (OlapOption.ALL != flag) {
                            return args.onFunctionArgTypeMismatchError(context, idx,
                                    "ALL", flag.getFriendlyTypeName());
                        }
                    }
                } else {
                    // A set after the option is rejected, which keeps ALL last; an option followed
                    // only by missing arguments is still accepted.
                    if (flag != null) {
                        // not the last one !
                        return args.onFunctionArgTypeMismatchError(context, idx, "set", arg.getFriendlyTypeName());
                    }

                    // create the SET object
                    OlapTupleSet<? extends OlapTuple> set = args.toSet(context, idx);
                    sets.add(set);
                    setCount++;
                }
            }
        }

        // For example, Union(s) or Union(s, ALL) counts one set and fails with
        // UNEXPECTED_SET_COUNT.
        if (setCount <= 1) {
            return args.onFunctionError(context, OlapErrorCode.UNEXPECTED_SET_COUNT);
        }

        // Without ALL, flag stays null, so retainDuplicates is false.
        boolean retainDuplicates = OlapOption.ALL == flag;
        OlapIterator<? extends OlapTuple> union =
                OlapIteratorFactory.union(args.getErrorContext(context), sets, retainDuplicates);
        return OlapSetFactory.instance(union);
    }
}
