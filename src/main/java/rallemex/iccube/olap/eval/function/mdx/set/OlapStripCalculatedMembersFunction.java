/*
 * Implements StripCalculatedMembers, which returns its set argument without the tuples that hold a
 * calculated member. An MDX null argument yields an empty set. Any other argument is turned into a
 * set, and its iterator is wrapped with a shared stateless filter, so tuples are tested only as
 * the result is iterated.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapStripCalculatedMembersFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "StripCalculatedMembers";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapStripCalculatedMembersFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // check firstArg as SET
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        // A null set is not an error here; it gives an empty result.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        // create the SET object
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
        // The wrapped iterator is not read at this point, so no tuple is checked until the result
        // set is iterated.
        OlapIterator<? extends OlapTuple> filtered = OlapIteratorFactory.filter(set.getIterator(false),
                RemoveCalculatedIteratorFilter.INSTANCE);
        return OlapSetFactory.instance(filtered);
    }

    /**
     * The filter keeps no state, so one shared INSTANCE is enough, and newInstance can return that
     * same object.
     */
    private static class RemoveCalculatedIteratorFilter implements OlapAbstractIteratorFilter<OlapTuple> {
        public static RemoveCalculatedIteratorFilter INSTANCE = new RemoveCalculatedIteratorFilter();

        @Override
        public boolean accept(OlapTuple tuple) {
            int memberCount = tuple.getMemberCount();
            // Returns false at the first calculated member found. A tuple such as (Year 2020,
            // calculated Total) is therefore dropped, while a tuple with no members passes.
            for (int idx = 0; idx < memberCount; idx++) {
                OlapMember member = tuple.getMember(idx);
                if (member.isCalculated()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            return this;
        }
    }
}
