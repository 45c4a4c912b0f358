/*
 * Orders a set by hierarchy through the set's own hierarchize. The optional second argument is an
 * option that, once validated against POST, switches on post-order. A first argument that resolves
 * to null yields the empty set rather than MDX null.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapHierarchizeFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "Hierarchize";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {

        @Override
        public boolean isOption(int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapHierarchizeFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }

        boolean post;
        // toOption is called for its check against POST, and its outcome is not read, so any
        // second argument that passes that call sets post to true.
        if (!args.isMissingArg(1)) {
            args.toOption(context, 1, OlapOption.POST);
            post = true;
        } else {
            post = false;
        }
        // With post false the set's default ordering is requested.
        return set.hierarchize(post);
    }

}
