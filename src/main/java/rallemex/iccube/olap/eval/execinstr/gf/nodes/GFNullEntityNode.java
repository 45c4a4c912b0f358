/*
 * Represents a literal MDX null in the evaluation tree. Evaluation ignores both the context and
 * the tuple evaluator and yields the shared null entity singleton. Source location and
 * drillthrough text are delegated to the wrapped identifier instruction. The node reports the zero
 * non-empty behavior, disables constrained evaluation and returns the dimensionality built for a
 * null entity, so any node combining it sees nothing that would add cells.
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
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFNullEntityNode extends GFNode
	{
	/**
	 * Identifier instruction the node was created from; it is read only for its location range and
	 * drillthrough MDX, never evaluated.
	 */
	private final OlapIdentifierInstr instr;

	public GFNullEntityNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr)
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
		// Zero behavior regardless of the factory context, since a null literal has no non-empty
		// cells to contribute.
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
		return OlapTupleDimensionalityFactory.createForNullEntity();
		}

	/**
	 * Returns the same singleton on every call, whatever the context, so no entity is allocated
	 * per evaluation.
	 */
	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		return OlapNullEntity.INSTANCE;
		}

	@Override
	public String toStringForDebugger()
		{
		return "NULL";
		}

	}
