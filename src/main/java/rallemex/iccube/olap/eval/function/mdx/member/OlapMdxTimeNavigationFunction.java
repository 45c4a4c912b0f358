/*
 * Abstract subtype of OlapMdxNavigationFunction, extended here by ParallelPeriod, that only
 * forwards name and arguments to its parent.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.eval.function.OlapFunctionArgs;

public abstract class OlapMdxTimeNavigationFunction extends OlapMdxNavigationFunction {

    public OlapMdxTimeNavigationFunction(String name,
            OlapFunctionArgs arguments) {
        super(name, arguments);
    }

}
