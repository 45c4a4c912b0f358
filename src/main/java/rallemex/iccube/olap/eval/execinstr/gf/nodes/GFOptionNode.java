/*
 * Wraps an already-resolved option keyword as a constant node. Evaluation returns the stored
 * option entity unchanged, and getOption exposes the same entity without going through evaluation.
 * Location and drillthrough MDX come from the originating instruction.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFOptionNode extends GFNode
	{
	private final OlapInstr     instr;
	/**
	 * Option entity returned by evaluate and getOption; the node has no child nodes.
	 */
	private final OlapOption    option;

	public GFOptionNode(boolean markedForValueEvaluation, OlapInstr instr, OlapOption option)
		{
		super(false);

		this.instr   = instr;
		this.option  = option;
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

	public OlapOption getOption()
		{
		return option;
		}

	@Override
	public boolean isConstrainedEnabled()
		{
		return false;
		}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality()
		{
		// Uses the dimensionality built for null entities rather than one derived from the option.
		return OlapTupleDimensionalityFactory.createForNullEntity();
		}

	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		return option;
		}

	@Override
	public String toStringForDebugger()
		{
		// Prints the option's own debugger text instead of a fixed label.
		return option.toStringForDebugger();
		}

	}
