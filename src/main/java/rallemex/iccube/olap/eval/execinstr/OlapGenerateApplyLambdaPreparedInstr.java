/*
 * Builds the evaluation node for a call taking a set, a lambda and an optional third argument. The
 * set tree is built first because its tuple dimensionality goes to the inherited
 * setupNodeFromSetDimensionality. When that returns a node, it is returned at once and the lambda
 * and third argument are never built. Otherwise the third argument is read at build time into a
 * delimiter string or a keep-duplicates flag, and both go to GFGenerateApplyLambdaNode next to the
 * built argument nodes.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenerateApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOptionNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapGenerateApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenerateApplyLambdaNode> {
	public OlapGenerateApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
	                                      OlapInstr[] functionCallArgInstrs,
	                                      OlapFunction function,
	                                      OlapPreparedInstr[] instrs,
	                                      GFApplyLambdaCallbackFactory<GFGenerateApplyLambdaNode> callbackFactory) {
		super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		int setArgNb = 0;
		GFNode set = instrs[setArgNb].buildGFTree(context, false);
		OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();

		GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
		if (node != null) return node;

		int lambdaArgNb = 1;
		OlapPreparedInstr lambdaInstr = instrs[lambdaArgNb];

		// The lambda is built for value evaluation only when it is an OlapLambdaPreparedInstr
		// whose expression is a tuple or literal; any other instruction in this position gets
		// false.
		boolean lambdaMarkedForValueEvaluation = lambdaInstr instanceof OlapLambdaPreparedInstr && ((OlapLambdaPreparedInstr) lambdaInstr).getExpr().isTupleOrLiteral();
		GFNode lambda = lambdaInstr.buildGFTree(context, lambdaMarkedForValueEvaluation);

		GFNode optionOrDelimiterN = null;
		String delimiter = null;
		Boolean keepDuplicate = null;

		// Optional third argument: either a string delimiter or the ALL option
		if (instrs.length == 3 && instrs[2] != null) {
			OlapPreparedInstr optionOrDelimiter = instrs[2];

			optionOrDelimiterN = optionOrDelimiter.buildGFTree(context, false);

			// For example, a string literal ", " sets delimiter to ", " and leaves keepDuplicate
			// null, while the ALL option sets keepDuplicate to true and leaves delimiter null. Any
			// other node, such as a numeric literal, throws a type mismatch for argument index 2
			// that names ALL as expected.
			if (optionOrDelimiterN instanceof GFLiteralNode && ((GFLiteralNode) optionOrDelimiterN).getValue() instanceof OlapAbstractStringEntity) {
				delimiter = ((OlapAbstractStringEntity) ((GFLiteralNode) optionOrDelimiterN).getValue()).value();
			}
			else if (optionOrDelimiterN instanceof GFOptionNode && ((GFOptionNode) optionOrDelimiterN).getOption() == OlapOption.ALL) {
				keepDuplicate = true;
			}
			else {
				throw new OlapFunctionEvaluationException(optionOrDelimiter.createErrorContext(), function.getName(), OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, 2, "ALL", optionOrDelimiter.typeForError());
			}
		}

		GFNode[] args;

		// The node's argument array has two or three entries depending on whether a third argument
		// was built, with set at index 0 and lambda at index 1 in both cases.
		if (optionOrDelimiterN != null) {
			args = new GFNode[] {set, lambda, optionOrDelimiterN};
		}
		else {
			args = new GFNode[] {set, lambda};
		}

		return new GFGenerateApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, delimiter, keepDuplicate);
	}
}
