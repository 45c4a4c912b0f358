/*
 * Represents a named set declared in a statement. Executing it does not evaluate the formula. It
 * records the declaration (cube, name, dynamic-evaluation flag, MDX text and formula) in the
 * statement execution context, to be used later by name. A name the context already holds is
 * reported as a duplicated named set. Execution returns the null entity because a declaration
 * produces no value of its own.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

public class OlapCreateSetSelectInstr extends OlapExecutedWithoutPreparedInstr<OlapSelectStatementExecutionContext> {

    /**
     * May be null; it is passed to the context unchanged.
     */
    @Nullable
    private final String cube;
    private final String name;
    private final boolean dynamicEvaluation;
    private final String mdx;
    private final OlapInstr formula;

    public OlapCreateSetSelectInstr(OlapInstrLocationRange range, @Nullable String cube, String name,
            boolean dynamicEvaluation, String mdx, OlapInstr formula) {
        super(range);
        this.cube = cube;
        this.name = name;
        this.dynamicEvaluation = dynamicEvaluation;
        this.mdx = mdx;
        this.formula = formula;
        this.formula.setParent(this);
    }

    @Override
    public String typeForError() {
        return "NAMED SET";
    }

    public String getName() {
        return name;
    }

    public OlapInstr getFormula() {
        return formula;
    }

    @Override
    public boolean isWorthProfiling() {
        // Always reports itself as worth profiling.
        return true;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapEntity doExecute(OlapSelectStatementExecutionContext context) {
        // The lookup runs before the add, so a second declaration with the same name in one
        // statement is reported under DUPLICATED_NAMED_SET with that name.
        if (context.containsStatementSetDeclaration(name)) {
            onInstrExecutionError(context, OlapErrorCode.DUPLICATED_NAMED_SET, name);
        }
        context.addStatementSetDeclaration(cube, name, dynamicEvaluation, mdx, formula);
        // The null entity stands for "no value".
        return OlapNullEntity.INSTANCE;
    }

    @Override
    public String toStringForDebugger() {
        return "WITH SET : " + name;
    }
}
