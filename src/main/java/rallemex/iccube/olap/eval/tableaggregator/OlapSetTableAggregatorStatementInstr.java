/*
 * Executes a statement that attaches a named table aggregator to a measure of the schema's first
 * cube. Setup builds an execution context whose properties are the engine properties overridden by
 * any localized ones. Execution then resolves the measure through an MDX entity lookup, fetches
 * the aggregator by name from the engine's repository and stores it on the measure. The measure is
 * resolved before the aggregator is fetched, so an unknown measure is reported even when the
 * aggregator name is also wrong. The result is a blank data set naming the schema and the
 * aggregator.
 */
package rallemex.iccube.olap.eval.tableaggregator;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.result.OlapResCreateSetBlankStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregatorFactory;
import rallemex.iccube.olap.eval.facts.aggregation.table.OlapTableAggregatorRepository;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapSetTableAggregatorEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSetTableAggregatorStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * {@code OlapSetTableAggregatorStatementInstr} represents the instruction of a SET TABLE_AGGREGATOR
 * statement.
 */
public class OlapSetTableAggregatorStatementInstr extends OlapCreateStatementInstr<OlapSetTableAggregatorStatementExecutionContext>
{
  /**
   * Name used to look up the aggregator in the engine's repository; it is also passed in every
   * error report and in the result.
   */
  private final String aggrName;
  /**
   * MDX identifier of the target measure, resolved against the first cube only when the statement
   * executes, not at construction.
   */
  private final OlapEntityIdentifier measureId;
  
  public OlapSetTableAggregatorStatementInstr (OlapInstrLocationRange range, String aggrName, OlapEntityIdentifier measureId)
  {
    super(range);
    this.aggrName = aggrName;
    this.measureId = measureId;
  }
  
  @Override
  public String typeForError ()
  {
    return "CREATE SET_TABLE_AGGREGATOR";
  }
  
  @Override
  public void accept (OlapInstrVisitor v)
  {
    if (v.visit(this))
    {
    }
  }
  
  /**
   * Localized properties take precedence over the engine-wide ones through override, and the
   * merged set is what the execution context sees.
   */
  @Override
  protected OlapSetTableAggregatorStatementExecutionContext doSetupExecutionContext (OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> localizedProperties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema)
  {
    OlapProperties props = requestContext.getOlapEngineProperties().override(localizedProperties);
    return new OlapSetTableAggregatorStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
  }
  
  @Override
  protected OlapEntity doExecute (OlapSetTableAggregatorStatementExecutionContext context)
  {
    OlapSchema schema = context.getSchema();
    // Only the first cube of the schema is searched for the measure.
    OlapRegularCube cube = schema.getFirstCube();
    OlapMeasureMember measure = lookupMeasure(context, cube);
    OlapEngineComponent engine = context.getRequestContext().getOlapEngineComponent();
    OlapTableAggregatorRepository repository = engine.getTableAggregationRepository();
    IOlapFactTableAggregatorFactory tableAggregator = repository.lookupAggregator(aggrName);
    // An aggregator name not found in the repository leaves the measure unchanged, and the outcome
    // of onInstrExecutionError with TABLE_AGGR_MISSING is returned instead.
    if (tableAggregator == null)
      return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.TABLE_AGGR_MISSING, aggrName);
    // The aggregator is stored on the measure member found in the cube, not on the execution
    // context.
    measure.setTableAggregator(tableAggregator);
    // The result names the schema and the aggregator; the second argument is passed as the literal
    // "?".
    return new OlapResCreateSetBlankStatementDataSet(schema.getName(), "?", aggrName);
  }
  
  @Override
  public String toStringForDebugger ()
  {
    return "CREATE TABLE_AGGREGATOR : " + aggrName;
  }

  /**
   * Looks up measureId as a cube entity through an evaluation context built over the cube, then
   * separates three outcomes: a measure member is returned, an MDX null entity means nothing
   * matched (TABLE_AGGR_MEASURE_UNKNOWN), and any other entity is a type mismatch reported with
   * its friendly type name.
   */
  private OlapMeasureMember lookupMeasure (OlapSetTableAggregatorStatementExecutionContext context, OlapRegularCube cube)
  {
    OlapEvaluationContext eContext = new OlapSetTableAggregatorEvaluationContext(context, cube);
    OlapNonScalarEntity entity = eContext.lookupEntityByMdxIdentifier(eContext.getNameContext(), OlapMdxEntityLookupKinds.CUBE_ENTITY, measureId);
    if (entity instanceof OlapMeasureMember measure)
      return measure;
    // Reached only for non-measure entities. Entity is dereferenced here, so the lookup must
    // return an entity object (an MDX null one when nothing matches) rather than Java null.
    if (entity.isMdxNull())
      return (OlapMeasureMember) onInstrExecutionError(context, OlapErrorCode.TABLE_AGGR_MEASURE_UNKNOWN, aggrName, measureId.asMdxString());
    return (OlapMeasureMember) onInstrExecutionError(context, OlapErrorCode.TABLE_AGGR_MEASURE_TYPE_MISMATCH, aggrName, measureId.asMdxString(), entity.getFriendlyTypeName());
  }
}
