/*
 * Compiled form of a CREATE DRILLTHROUGH ACTION statement, holding the action's name, optional row
 * limit, return columns and optional target as parsed. Setup builds a dedicated execution context
 * whose properties are the engine's with the statement's layered over them. Execution passes the
 * stored values to the schema, which adds the action, and then reports the statement as applied.
 * In prepare mode execution returns a placeholder result and leaves the schema untouched.
 */
package rallemex.iccube.olap.eval.action;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.OlapResCreateDrillthroughActionBlankStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResCreateSetBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateDrillthroughActionInstr extends OlapCreateStatementInstr<OlapCreateDrillthroughActionStatementExecutionContext> {
   private final String name;
   /**
    * Null means the action carries no row limit.
    */
   private final @Nullable Long maxRows;
   private final List<OlapDrillthroughReturn> returns;
   /**
    * Null leaves the action without a measure-group target.
    */
   private final @Nullable OlapEntityIdentifier target;

   public OlapCreateDrillthroughActionInstr(
         OlapInstrLocationRange range,
         String name,
         @Nullable Long maxRows,
         List<OlapDrillthroughReturn> returns,
         @Nullable OlapEntityIdentifier target
   ) {
      super(range);

      this.name = name;
      this.maxRows = maxRows;
      this.returns = returns;
      this.target = target;
   }

   @Override
   public String toStringForDebugger() {
      return "CREATE DRILLTHROUGH ACTION : " + name;
   }

   @Override
   public String typeForError() {
      return "CREATE DRILLTHROUGH ACTION";
   }

   @Override
   public void accept(OlapInstrVisitor v) {
      // nothing to visit
   }

   @Override
   protected OlapCreateDrillthroughActionStatementExecutionContext doSetupExecutionContext(
         OlapEngineRequestContext requestContext,
         @Nullable List<OlapProperty> properties,
         @Nullable OlapInstrExecListener instrExecutionListener,
         OlapSchema schema
   ) {
      // Statement-level properties, possibly null, are layered over the engine properties.
      OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

      return new OlapCreateDrillthroughActionStatementExecutionContext(
            requestContext,
         props,
         instrExecutionListener,
         schema
      );
   }

   @Override
   protected OlapEntity doExecute(OlapCreateDrillthroughActionStatementExecutionContext context) {
      OlapSchema schema = context.getSchema();

      // Prepare mode stops before the schema is changed, and the placeholder names the statement
      // "preparing" instead of the action.
      if (context.isPrepareExecutionMode()) {
         return new OlapResCreateSetBlankStatementDataSet(schema.getName(), "?", "preparing");
      }

      // onScriptStatementApplied and the result below are reached only if this call returns
      // normally.
      schema.addDrillthroughActionIfNotContained(
            getLocationRange(),
            context.getSchemaPermissions(),
            name,
            maxRows,
            returns,
            target
      );

      onScriptStatementApplied(context, schema, true);

      return new OlapResCreateDrillthroughActionBlankStatementDataSet(schema.getName(), "?", name);
   }
}
