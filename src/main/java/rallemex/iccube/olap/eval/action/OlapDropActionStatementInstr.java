/*
 * Compiled form of DROP ACTION with one or more names, run under a write lock on the schema.
 * Execution checks drop authorization first, then returns a placeholder in prepare mode. Otherwise
 * it removes each named action through the schema in list order, reports the statement as applied
 * and returns a result naming the requested actions as one comma-separated string.
 */
package rallemex.iccube.olap.eval.action;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDropActionBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropActionStatementInstr extends OlapScriptCommandStatementInstr<OlapDropActionStatementExecutionContext> {
   private final List<String> names;

   public OlapDropActionStatementInstr(OlapInstrLocationRange range, List<String> names) {
      super(range);

      this.names = names;
   }

   @Override
   public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
      // Write access because execution changes the schema's actions.
      return IcCubeSchemaAccessLockMode.WRITE;
   }

   @Override
   public String typeForError() {
      return "DROP ACTION";
   }

   @Override
   public void accept(OlapInstrVisitor v) {
      v.visit(this);
   }

   @Override
   protected OlapDropActionStatementExecutionContext doSetupExecutionContext(
         OlapEngineRequestContext requestContext,
         @Nullable List<OlapProperty> properties,
         @Nullable OlapInstrExecListener instrExecutionListener,
         OlapSchema schema
   ) {
      OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

      return new OlapDropActionStatementExecutionContext(
            requestContext,
            props,
            instrExecutionListener,
            schema
      );
   }

   @Override
   protected OlapEntity doExecute(OlapDropActionStatementExecutionContext context) {
      // Authorization runs before the prepare-mode return, so preparing a drop still fails for a
      // caller without drop rights.
      assertAuthorizationForDropStatement(context);

      OlapSchema schema = context.getSchema();

      if (context.isPrepareExecutionMode()) {
         return new OlapResDropActionBlankStatementDataSet(schema.getName(), "?", "preparing");
      }

      // Names are removed one at a time; if one removal throws, those before it stay removed.
      for (String name : names) {
         schema.removeAction(context.getErrorLocation(), context.getSchemaPermissions(), name);
      }

      onScriptStatementApplied(context, schema, true);

      return new OlapResDropActionBlankStatementDataSet(schema.getName(), "?", getActionNames());
   }

   /**
    * Example: names A and B give "A,B", and an empty list gives an empty string; it echoes the
    * requested names, not those actually found.
    */
   private String getActionNames() {
      StringBuilder sb = new StringBuilder();

      for (String name : names) {
         if (!sb.isEmpty()) {
            sb.append(",");
         }

         sb.append(name);
      }

      return sb.toString();
   }

   @Override
   public String toStringForDebugger() {
      return "DROP ACTION : " + names.toString();
   }
}
