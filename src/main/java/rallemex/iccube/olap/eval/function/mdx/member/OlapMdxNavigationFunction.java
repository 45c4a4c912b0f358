/*
 * Abstract base shared by the member navigation functions in this package, forwarding name and
 * argument spec straight to OlapNonScalarEntityFunction.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public abstract class OlapMdxNavigationFunction extends OlapNonScalarEntityFunction {

    public OlapMdxNavigationFunction(String name, OlapFunctionArgs arguments) {
        super(name, arguments);
    }

}
