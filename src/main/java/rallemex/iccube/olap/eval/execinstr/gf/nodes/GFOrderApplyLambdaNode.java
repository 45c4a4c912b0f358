/*
 * Extends the apply-lambda node with the two optional trailing arguments of an ordering call: a
 * general option at argument index 2 and an empty-handling option at index 3. The child nodes for
 * these are kept so tree walks reach them. Their values are read instead from the evaluated
 * function arguments supplied by the caller, so both getters need the GFFunctionArgs of the same
 * call.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFOrderApplyLambdaNode extends GFApplyLambdaNode
	{
	/**
	 * Always 2, set in the constructor; the empty-handling index 3 is written inline in
	 * excludeEmpty.
	 */
	private final int optionArgNb;
	private final @Nullable GFNode option;
	private final @Nullable GFNode     noEmptyOption;

	public GFOrderApplyLambdaNode(boolean markedForValueEvaluation,
									OlapFunctionCallInstr functionCallInstr,
									OlapInstr[] functionCallArgInstrs,
									OlapFunction function,
									GFNode[] args,
									GFApplyLambdaCallbackFactory callbackFactory,
									GFNode lambda,
									int setArgNb,
									GFNode set,
									@Nullable GFNode option,
									@Nullable GFNode noEmptyOption)
		{
		super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);

		this.noEmptyOption  = noEmptyOption;
		this.optionArgNb    = 2;
		this.option         = option;
		}

	@Override
	public void forEachNode(Consumer<GFNode> consumer)
		{
		super.forEachNode(consumer);

		// Both optional children are visited after the base nodes; a null child means that
		// argument was not given and is skipped.
		if( option != null )
			option.forEachNode(consumer);
		if( noEmptyOption != null )
			noEmptyOption.forEachNode(consumer);
		}

	/**
	 * Returns false when no empty-handling argument was supplied, so including empty tuples is the
	 * default. Otherwise it returns true only if argument 3 evaluates to EXCLUDEEMPTY, with
	 * INCLUDEEMPTY the other accepted value.
	 */
	public boolean excludeEmpty(GFContext context, GFFunctionArgs args)
		{
		if( noEmptyOption == null )
			return false;

		return args.toOptionalOption(context, 3, OlapOption.EXCLUDEEMPTY, OlapOption.INCLUDEEMPTY) == OlapOption.EXCLUDEEMPTY;
		}

	/**
	 * Returns null when the option argument is absent; otherwise evaluates argument 2, restricted
	 * to the options the caller lists as acceptable.
	 */
	public @Nullable OlapOption getEvaluatedOption(GFContext context, GFFunctionArgs args, OlapOption... expectedOptions)
		{
		if( option == null )
			return null;

		return args.toOptionalOption(context, optionArgNb, expectedOptions);

		}

	}
