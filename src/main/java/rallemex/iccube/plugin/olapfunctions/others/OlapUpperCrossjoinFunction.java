/*
 * Builds an upper-triangle crossjoin. Each tuple at position i of the first set is joined with
 * each tuple at a position j greater than i in the second set, producing two-part tuples in loop
 * order. With one argument the set is joined with itself, yielding each pair of distinct positions
 * once. An MDX null in either set argument returns an empty set before any joining.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public class OlapUpperCrossjoinFunction extends OlapNonScalarEntityFunction
{
    public static final String NAME = "UpperCrossjoin";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2);

    public OlapUpperCrossjoinFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        OlapListTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0).asTupleList();

        OlapListTupleSet<? extends OlapTuple> set2;
        if (args.size() == 2) {
            OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "set");
            if (arg1.isMdxNull()) {
                return OlapSetFactory.empty();
            }
            set2 = args.toSet(context, 1).asTupleList();
        } else {
            // With one set {a, b, c}, the result is (a,b), (a,c), (b,c): no (a,a) and no (b,a).
            set2 = set1;
        }

        List<OlapTuple> newList = new ArrayList<>();
        for (int i = 0; i < set1.size(); i++) {
            OlapTuple tuple1 = set1.getItem(i);
            // The inner index starts past i even when a separate second set is given, so {a, b}
            // with {x, y, z} gives (a,y), (a,z), (b,z).
            for (int j = i + 1; j < set2.size(); j++) {
                OlapTuple tuple2 = set2.getItem(j);

                OlapTuple newTuple = OlapTupleFactory.instance(args.getErrorContext(context),
                        args.getTupleDimensionalityCache(context), null, new OlapTuple[] { tuple1, tuple2 });
                newList.add(newTuple);
            }
        }

        return OlapSetFactory.instance(newList);
    }
}
