/*
 * Base for factories that build native-function instructions for one named module. The module name
 * is the key the repository registers it under, and isJava marks a factory that can also answer as
 * the JAVA module.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapModuleMethodCallInstrFactory {
    protected OlapModuleMethodCallInstrFactory() {
    }

    /**
     * False by default. A subclass returning true is also registered under JAVA if that name is
     * still free.
     */
    public boolean isJava() {
        return false;
    }

    public abstract String getModuleName();

    public abstract OlapInstr createNativeFunction(OlapCompilationContext context, OlapInstrLocationRange range, MdxFunctionNativeBodyExpression body, String name);
}
