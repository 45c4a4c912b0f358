/*
 * Represents a named script: an ordered list of statements that run one after another, with their
 * results collected into one script data set. setupExecutionContext must run first. It checks the
 * schema lock the statements need, except for builder runs, and then builds the context that
 * doExecute reads for each statement. The two phase builders split the statements by
 * requiresFacts. One keeps the statements that do not require facts, the other those that do.
 */
package rallemex.iccube.olap.eval.script;

import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptRegularDataSet;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.IExecuteStatementInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapScriptExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapScriptInstr
        extends OlapExecutedWithoutPreparedInstr<OlapScriptExecutionContext>
        implements IExecuteStatementInstr {

    private final String name;
    /**
     * Kept as given and returned as is by getStatements. The two-argument constructor starts from
     * an empty ArrayList.
     */
    private final List<OlapStatementInstr> statements;

    public OlapScriptInstr(final OlapInstrLocationRange range,
                           final String name) {
        this(range, name, new ArrayList<>());
    }

    public OlapScriptInstr(final OlapInstrLocationRange range,
                           final String name,
                           final List<OlapStatementInstr> statements) {
        // Both public constructors make this script the parent of each statement.
        this(range, name, statements, true);
    }

    private OlapScriptInstr(final OlapInstrLocationRange range,
                            final String name,
                            final List<OlapStatementInstr> statements,
                            final boolean addIntoParent) {
        super(range);

        this.name = name;
        this.statements = statements;

        // The phase builders pass false, so the filtered statements keep this full script as their
        // parent rather than being re-parented to the phase copy.
        if (addIntoParent) {
            for (OlapStatementInstr statement : statements) {
                statement.setParent(this);
            }
        }
    }

    @Override
    public String typeForError() {
        return "SCRIPT";
    }

    @Override
    public void accept(final OlapInstrVisitor v) {
        if (v.visit(this)) {
            for (OlapStatementInstr statement : statements) {
                statement.accept(v);
            }
        }
    }

    /**
     * Keeps the statements that do not require facts, in their original order. The result is an
     * empty script when every statement requires facts.
     */
    public OlapScriptInstr asBuilderPhaseI() {
        final List<OlapStatementInstr> phaseIstatement = new ArrayList<>();

        for (OlapStatementInstr statement : statements) {
            if (!statement.requiresFacts()) {
                phaseIstatement.add(statement);
            }
        }

        return new OlapScriptInstr(getLocationRange(), name, phaseIstatement, false);
    }

    /**
     * Complement of asBuilderPhaseI: keeps only the statements that require facts, in the same
     * order.
     */
    public OlapScriptInstr asBuilderPhaseII() {
        final List<OlapStatementInstr> phaseIIstatement = new ArrayList<>();

        for (OlapStatementInstr statement : statements) {
            if (statement.requiresFacts()) {
                phaseIIstatement.add(statement);
            }
        }

        return new OlapScriptInstr(getLocationRange(), name, phaseIIstatement, false);
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // An empty script needs no lock. Otherwise the mode is WRITE as soon as any statement
        // needs WRITE, and READ in all other cases. For example, READ, NONE, WRITE gives WRITE,
        // while NONE, NONE gives READ.
        if (statements.isEmpty()) {
            return IcCubeSchemaAccessLockMode.NONE;
        } else {
            for (OlapStatementInstr statement : statements) {
                if (statement.getSchemaAccessLockMode() == IcCubeSchemaAccessLockMode.WRITE) {
                    return IcCubeSchemaAccessLockMode.WRITE;
                }
            }

            return IcCubeSchemaAccessLockMode.READ;
        }
    }

    @Override
    public boolean isResultCacheEnabled() {
        // Script results are never cached.
        return false;
    }

    public OlapScriptExecutionContext setupExecutionContext(final OlapEngineRequestContext requestContext,
                                                            @Nullable final List<OlapProperty> properties,
                                                            @Nullable final OlapInstrExecListener instrExecutionListener,
                                                            final OlapSchema schema,
                                                            final boolean forUX,
                                                            final boolean forBuilder,
                                                            final boolean forPhaseI) {
        // The lock is asserted only when there is something to run and the run is not for the
        // builder. The assertion uses the combined mode of all statements.
        if (!statements.isEmpty() && !forBuilder) {
            IcCubeSchemaAccessLockMode mode = getSchemaAccessLockMode();

            requestContext.assertSchemaAccessLock(mode, schema.getName());
        }


        return new OlapScriptExecutionContext(requestContext, properties, instrExecutionListener,
                schema, forUX, forBuilder, forPhaseI);
    }

    @Override
    protected OlapResScriptDataSet doExecute(final OlapScriptExecutionContext context) {
        final List<OlapResStatementDataSet> statementResults = new ArrayList<>();

        for (final OlapStatementInstr statement : statements) {
            // The start time is taken per statement, before that statement's context is set up,
            // and is handed to its result.
            final long startMS = System.currentTimeMillis();
            try {
                OlapInstrExecutionContext statementExecutionContext = statement.setupExecutionContext(
                        context.getRequestContext(),
                        context.getProperties(),
                        context.getInstrExecListener(),
                        context.getSchema(),
                        context.isForBuilder()
                );

                // The phase flag is copied onto each statement context because the statement's
                // setup call takes no phase argument.
                statementExecutionContext.setIsForPhaseI(context.isForPhaseI());

                // The cast requires every statement's execution to return a statement data set.
                OlapResStatementDataSet statementResult = (OlapResStatementDataSet) statement.executeWithHousekeeping(statementExecutionContext);
                statementResult.setExecutionTimeMS(startMS);

                statementResults.add(statementResult);
            } catch (OlapException ex) {
                // Only OlapException is caught, and it becomes a result only for UX runs with more
                // than one statement. A single-statement or non-UX run rethrows it, so the caller
                // gets the exception and no partial script result. The error entry is appended
                // after the results already collected.
                if (context.isForUX() && statements.size() > 1) {
                    // report the error and stop executing the remaining statements
                    statementResults.add(new OlapResErrorMdxStatementDataSet(name, context.getSchema().getName(), ex));
                    break;
                } else {
                    throw ex;
                }
            }
        }

        // Results keep statement order. After a UX error the list ends with that error entry.
        return new OlapResScriptRegularDataSet(name, context.getSchema().getName(), statementResults);
    }

    public List<OlapStatementInstr> getStatements() {
        return statements;
    }

    @Override
    public String toStringForDebugger() {
        return "SCRIPT";
    }

}
