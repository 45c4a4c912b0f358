/*
 * Evaluates the WHERE clause of a statement by running the content node and converting the outcome
 * to a tuple set. It returns the null entity when the content is MDX null, and a type mismatch
 * error when the value cannot become a set. Its subtree gets a dedicated slicer tuple evaluator
 * built over the statement's own evaluator. Location, drillthrough text and dimensionality are
 * forwarded to the content.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFSlicerTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFSlicerNode extends GFNode
	{
	private final GFNode content;

	public GFSlicerNode(boolean markedForValueEvaluation, GFNode content)
		{
		super(false);

		this.content = content;
		}

	@Override
	public GFTupleEvaluator getTupleEvaluator(GFContext context)
		{
		// Creates a fresh slicer evaluator on each call rather than reusing one, wrapping the
		// tuple evaluator held by the statement execution context.
		OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
		GFStatementTupleEvaluator statementEvaluator = sContext.getTupleEvaluator();

		GFSlicerTupleEvaluator evaluator = new GFSlicerTupleEvaluator(statementEvaluator);
		return evaluator;
		}

	@Override
	public OlapInstrLocationRange getLocationRange()
		{
		return content.getLocationRange();
		}

	@Override
	public String getMdxForDrillthrough()
		{
		return content.getMdxForDrillthrough();
		}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality()
		{
		return content.getTupleDimensionality();
		}


	@Override
	public void forEachNode(Consumer<GFNode> consumer)
		{
		// Visits the base first, then the whole content subtree.
		super.forEachNode(consumer);
		content.forEachNode(consumer);
		}

	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		OlapEntity slicer = content.execute(context, evaluator);

		// A null slicer is passed through as the null singleton, not converted to an empty set.
		if( slicer.isMdxNull() )
			return OlapNullEntity.INSTANCE;

		// The set check and the conversion both use the prepare context; a value that cannot be
		// converted goes to the mismatch handler, whose result is cast to an entity.
		if( !slicer.isToSetApplicable(context.getPrepareContext()) )
			return (OlapEntity) onTypeMismatchError(context.getPrepareContext(), "slicer", slicer.getFriendlyTypeName());

		OlapTupleSet<? extends OlapTuple> res = slicer.toSet(context.getPrepareContext());
		return res;
		}

	@Override
	public String toStringForDebugger()
		{
		return "Where";
		}

	}
