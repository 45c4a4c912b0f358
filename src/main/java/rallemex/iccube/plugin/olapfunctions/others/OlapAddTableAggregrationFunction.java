/*
 * Attaches a table aggregator to a measure member, or detaches it. evalForCluster reads the member
 * and a name, and resolves the name through the engine's table aggregator repository, which it
 * reaches from the request context. It then stores the result on the measure. The member itself is
 * the function result, so the call can stand where a member is expected. Members that are not
 * measures pass through untouched.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregatorFactory;
import rallemex.iccube.olap.eval.facts.aggregation.table.OlapTableAggregatorRepository;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.io.Serializable;

/**
 * 
 * <p> The function has two parameters: the measure and the name of the table aggregator to look up;
 * a blank name removes the table aggregator of the measure.
 * 
 */
public class OlapAddTableAggregrationFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "AddTableAggregation";
	/**
	 * Exactly two arguments are allowed. Position 1, the aggregator name, is read as a value;
	 * position 0 keeps the parent's default type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				case 1:
					return OlapFunctionArgumentType.VALUE;
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapAddTableAggregrationFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		// collect arguments
		OlapMember member = args.toMember(context, 0);
		String className = args.toString(context, 1);
		
		// A member that is not a measure is returned as is, with no error and no change.
		if (member instanceof OlapMeasureMember) {
			OlapMeasureMember measureMember = (OlapMeasureMember) member;
			OlapEngineComponent engine = context.getRequestContext().getOlapEngineComponent();
			OlapTableAggregatorRepository repository = engine.getTableAggregationRepository();
			// A null or blank name clears the aggregator without any repository lookup.
			if (CdStringUtils.isNullOrBlank(className)) {
				measureMember.setTableAggregator(null);
			} else {
				IOlapFactTableAggregatorFactory tableAggregator = repository.lookupAggregator(className);
				// An unknown name ends the call through the function error path, with
				// TABLE_AGGR_MISSING and the name as its parameter. The measure keeps whatever
				// aggregator it had before.
				if (tableAggregator == null) {
					return onFunctionError(context, OlapErrorCode.TABLE_AGGR_MISSING, new Serializable[]{className});
				}
				measureMember.setTableAggregator(tableAggregator);
			}
		}
		// measureMember is the same object as member, so the returned member already carries the
		// aggregator change.
		return member;
	}
}
