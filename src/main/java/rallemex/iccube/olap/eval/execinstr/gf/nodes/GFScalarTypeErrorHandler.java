/*
 * Callback that turns a value of the wrong type into a scalar result, given an exception context
 * for reporting; a lambda can supply it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;

@FunctionalInterface
public interface GFScalarTypeErrorHandler
	{
	OlapScalarEntity onTypeError(IOlapEvaluationExceptionContext context, OlapEntity val);

	}
