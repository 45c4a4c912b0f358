/*
 * Extends the apply-lambda node with one extra argument, the tuple whose rank is sought, at an
 * argument index chosen by the caller. The child node is kept so tree walks reach it. The tuple
 * itself is read from the evaluated function arguments at call time.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFRankApplyLambdaNode extends GFApplyLambdaNode
	{
	/**
	 * Position used to read the tuple from the evaluated function arguments.
	 */
	private final int tupleToRankArgNb;
	private final GFNode tupleToRank;

	public GFRankApplyLambdaNode(boolean markedForValueEvaluation,
									OlapFunctionCallInstr functionCallInstr,
									OlapInstr[] functionCallArgInstrs,
									OlapFunction function,
									GFNode[] args,
									GFApplyLambdaCallbackFactory callbackFactory,
									@Nullable GFNode lambda,
									int setArgNb,
									GFNode set,
									int tupleToRankArgNb,
									GFNode tupleToRank)
		{
		super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);

		this.tupleToRankArgNb = tupleToRankArgNb;
		this.tupleToRank = tupleToRank;
		}

	@Override
	public void forEachNode(Consumer<GFNode> consumer)
		{
		super.forEachNode(consumer);

		// The tuple child is visited after the base nodes and, unlike the nullable lambda, without
		// a null check.
		tupleToRank.forEachNode(consumer);
		}

	/**
	 * Converts the argument at tupleToRankArgNb to a tuple; the result is nullable, so callers
	 * have to handle a missing tuple.
	 */
	public @Nullable OlapTuple getTupleToRank(GFContext context, GFFunctionArgs args)
		{
		OlapTuple tuple = args.toTuple(context, tupleToRankArgNb, true);
		return tuple;
		}

	}
