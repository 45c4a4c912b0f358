/*
 * Wraps a top-level SELECT so that running it collects the fact rows behind the evaluated cells
 * and returns them as a drillthrough data set. Setup first checks that drillthrough is allowed on
 * the schema. It then builds a SELECT execution context from the request properties and wraps it
 * in a drillthrough context that carries the capped row limit and the RETURN list. Execution
 * validates the row limit, sets up each RETURN and runs the SELECT with that context. It then
 * turns the collection held by the context into the result. Annotations and visiting are delegated
 * to the wrapped SELECT, results may be cached and the schema is locked only for reading.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.common.exception.ICdException;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapMdxStatementInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapCubeExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapDrillthroughStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The top-level {@link OlapDrillthroughInstr} container, decorating a {@link #select} instr.
 * <p>
 * The {@link OlapDrillthroughReturn} list is used to determine DRILLTHROUGH RETURN(s) to be materialised.
 * </p>
 */
public class OlapDrillthroughInstr extends OlapMdxStatementInstr<OlapDrillthroughStatementExecutionContext>
{
    /**
     * Row limit as written in the statement. A negative value is rejected only at execution by
     * assertMaxRowsValue, and the value is lowered to the tidy max row count when the execution
     * context is built.
     */
    private final int maxRows;
    private final OlapTopLevelSelectInstr select;
    private final List<OlapDrillthroughReturn> returns;

    /**
     * @param locationRange The TOP 'location range'.
     * @param maxRows       The max rows number to collect.
     * @param select        The decorated SELECT statement.
     * @param returns  The DRILLTHROUGH RETURN list
     */
    public OlapDrillthroughInstr(final OlapInstrLocationRange locationRange, final int maxRows, final OlapTopLevelSelectInstr select, final List<OlapDrillthroughReturn> returns)
    {
        super(locationRange);
        this.maxRows = maxRows;
        this.select = select;
        this.returns = returns;
        select.setParent(this);
    }

    @Override
    public @Nullable MdxAnnotation[] getAnnotations()
    {
        return select.getAnnotations();
    }

    @Override
    public boolean isResultCacheEnabled()
    {
        return true;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode()
    {
        return IcCubeSchemaAccessLockMode.READ;
    }

    @Override
    public String typeForError()
    {
        return "DRILLTHROUGH";
    }

    @Override
    public void accept(final OlapInstrVisitor v)
    {
        // The wrapped SELECT is visited only when the visitor's visit of this node returns true,
        // so a visitor can skip the whole subtree.
        if (v.visit(this))
            select.accept(v);
    }

    @Override
    protected OlapDrillthroughStatementExecutionContext doSetupExecutionContext(final OlapEngineRequestContext requestContext, final @Nullable List<OlapProperty> properties, final @Nullable OlapInstrExecListener instrExecutionListener, final OlapSchema schema)
    {
        /*
         * Check drill-through denied on schema
         */
        if (requestContext.isDrillthroughDenied(schema))
            throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.DRILLTHROUGH_NOT_AUTHORIZED, schema.getName());

        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        OlapCube cube = select.getExistingCube(requestContext, schema);

        // The drillthrough context wraps this SELECT context, so the tidy row cap below is read
        // from it before the wrap.
        OlapSelectStatementExecutionContext selectExecutionContext = new OlapSelectStatementExecutionContext(requestContext, props, select.getAnnotations(), null, false, false, schema, cube);

        /*
         * "MAX_ROWS" is capped by the tidy max row count
         */
        int tidyMaxRowCount = selectExecutionContext.getTidyMaxRowCount();
        // Example: MAX_ROWS 10000 with a tidy max of 1000 gives 1000. A negative MAX_ROWS such as
        // -5 stays -5 through min and is rejected later by assertMaxRowsValue in doExecute.
        int maxRows = Math.min(tidyMaxRowCount, this.maxRows);

        return new OlapDrillthroughStatementExecutionContext(selectExecutionContext, maxRows, returns);
    }

    @Override
    protected OlapEntity doExecute(final OlapDrillthroughStatementExecutionContext context)
    {
        /*
         * Check maxRows
         */
        assertMaxRowsValue(context);

        /*
         * Setup returns
         */
        OlapEvaluationContext evaluationContext = new OlapCubeExpressionEvaluationContext(context);
        // Every RETURN is set up against a cube evaluation context before the SELECT executes, so
        // setup is done before any row is collected.
        for (OlapDrillthroughReturn drillthroughReturn : returns)
            drillthroughReturn.setup(evaluationContext);

        /*
         * Execute with drill-through collection creation
         */
        OlapResStatementDataSet res = (OlapResStatementDataSet) select.execute(context);

        /*
         * Statement-level exception: the result is returned as is
         */
        ICdException resError = res.getException();
        // A statement-level error is returned unchanged as the result, and no drillthrough data
        // set is built.
        if (resError != null)
            return res;

        /*
         * Cell error: thrown
         */
        OlapException cellError = res.getCellError();
        // A cell error is not returned as a result; it is thrown and aborts the drillthrough.
        if (cellError != null)
            throw cellError;

        OlapDrillthroughCollection collection = context.getCollection();
        // After a SELECT with no error, the context must hold a collection; if it is null, that is
        // an internal error.
        if (collection == null)
            throw new RuntimeException("internal error : missing DRILLTHROUGH collection");

        /*
         * Tidy infos
         */
        Integer tidyMaxRowCount = null;
        Boolean tidyMaxRowCountReached = null;
        // Tidy row-count info exists only on the tidy data set type. For any other result, both
        // values stay null and are passed on as null.
        if (res instanceof OlapResSelectStatementDataSetT) {
            OlapResSelectStatementDataSetT dataSet = (OlapResSelectStatementDataSetT) res;
            tidyMaxRowCount = dataSet.getTidyMaxRowCount();
            tidyMaxRowCountReached = dataSet.isTidyMaxRowCountReached();
        }

        // The result combines the collection, the cube name used for MDX audit, the MDX text of
        // this statement's location range and the tidy info.
        return new OlapResDrillthroughStatementDataSet(context, res.getCubeNameForMdxAudit(), getLocationRange().mdx(), collection, tidyMaxRowCount, tidyMaxRowCountReached);
    }
    private void assertMaxRowsValue(final OlapDrillthroughStatementExecutionContext context)
    {
        // Zero is accepted. Only a negative value fails, and the error reports the value that was
        // given.
        if (maxRows < 0)
            throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.DRILLTHROUGH_INVALID_MAXROWS, maxRows);
    }

    @Override
    public String toStringForDebugger()
    {
        return "DRILLTHROUGH ...";
    }
}
