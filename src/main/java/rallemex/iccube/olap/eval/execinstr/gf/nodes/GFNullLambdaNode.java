/*
 * Stands for a null lambda argument and evaluates to the shared null entity singleton without
 * touching the context or the tuple evaluator. Location and drillthrough MDX come from the wrapped
 * null-lambda instruction. Like the null entity node, it reports zero non-empty behavior,
 * constrained evaluation disabled and null-entity dimensionality, so it behaves as a plain null
 * value wherever it is placed.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapNullLambdaInstr;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFNullLambdaNode extends GFNode
	{
	/**
	 * Null-lambda instruction kept only so location and drillthrough text can point back to the
	 * source.
	 */
	private final OlapNullLambdaInstr instr;

	public GFNullLambdaNode(boolean markedForValueEvaluation, OlapNullLambdaInstr instr)
		{
		super(markedForValueEvaluation);

		this.instr = instr;
		}

	@Override
	public OlapInstrLocationRange getLocationRange()
		{
		return instr.getLocationRange();
		}

	@Override
	public String getMdxForDrillthrough()
		{
		return instr.getMdxForDrillthrough();
		}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException
		{
		return S_NonEmptyBehavior.zero();
		}

	@Override
	public boolean isConstrainedEnabled()
		{
		return false;
		}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality()
		{
		// Uses the dimensionality the factory builds for null entities, not one derived from the
		// instruction.
		return OlapTupleDimensionalityFactory.createForNullEntity();
		}

	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		// Yields the null singleton on each call; no lambda body exists to run.
		return OlapNullEntity.INSTANCE;
		}

	@Override
	public String toStringForDebugger()
		{
		return "NULL";
		}

	}
