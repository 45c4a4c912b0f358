/*
 * Maps each concrete MdxEntity class to the single compiler that turns it into an OlapInstr. The
 * constructor registers a fixed list of compilers, and each compiler's key is read from the type
 * argument of its generic superclass rather than passed in. compile looks up the compiler by the
 * entity's exact runtime class and calls it with the context, so nested entities can be compiled
 * through that context. Lookup does not walk an entity's superclasses or interfaces, so a subclass
 * of a registered entity class has no compiler unless it is registered itself. A malformed or
 * duplicate registration throws CdProgrammingException during construction.
 */
package rallemex.iccube.olap.compiler;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.action.MdxCreateDrillthroughActionExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.command.MdxExecCommandStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateCalcMemberStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateCategoryHierarchyStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateCategoryMemberStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateFunctionStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateMeasureStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateSetStatementExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxDefineDefaultMemberStatementCompiler;
import rallemex.iccube.olap.compiler.ast.create.MdxSetTableAggregatorStatementExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropActionStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropAllStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropCalcMemberStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropCategoryHierarchyStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropCategoryMemberStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropFunctionStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropMeasureStatementCompiler;
import rallemex.iccube.olap.compiler.ast.drop.MdxDropSetStatementCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxDeclaredFunctionArgumentCallExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxFunctionCallExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxFunctionLongArgArrayWrapperExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxFunctionNameExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxFunctionStringArgArrayWrapperExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxNoFunctionArgExpressionExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxSetItemOperatorExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.id.MdxIdentifierExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxAsNamedSetExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxDoubleLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxFalseLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxLongLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxNullLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxStringLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.literal.MdxTrueLiteralExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.method.MdxObjectMethodCallExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.operator.MdxBinaryOperatorCallExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.operator.MdxUnaryOperatorCallExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.option.MdxOptionExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.scase.MdxSearchCaseExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.scase.MdxSimpleCaseExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.script.MdxScriptExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateCalcMemberExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateMeasureExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateSetSelectExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxDrillthroughQueryCompiler;
import rallemex.iccube.olap.compiler.ast.select.MdxSelectQueryCompiler;
import rallemex.iccube.olap.compiler.ast.set.MdxExistingSetExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.set.MdxSetExpressionCompiler;
import rallemex.iccube.olap.compiler.ast.tuple.MdxTupleOrParenExpressionCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class OlapCompilerRepository {
  /**
   * Raw Class keys are compared by exact class. The map is filled only by the constructor through
   * the private register, so it does not change afterwards.
   */
  private final Map<Class, MdxEntityCompiler> compilers = new HashMap<>();

  public OlapCompilerRepository() {
    // Registration order does not affect lookup because each key may appear once; two compilers
    // for the same entity class make construction fail.
    this
        .register(new MdxNativeFunctionExpressionCompiler())
        .register(new MdxAsNamedSetExpressionCompiler())
        .register(new MdxBinaryOperatorCallExpressionCompiler())
        .register(new MdxCreateMeasureExpressionCompiler())
        .register(new MdxCreateCalcMemberExpressionCompiler())
        .register(new MdxCreateDrillthroughActionExpressionCompiler())
        .register(new MdxSearchCaseExpressionCompiler())
        .register(new MdxSimpleCaseExpressionCompiler())
        .register(new MdxDoubleLiteralExpressionCompiler())
        .register(new MdxFalseLiteralExpressionCompiler())
        .register(new MdxFunctionCallExpressionCompiler())
        .register(new MdxFunctionLongArgArrayWrapperExpressionCompiler())
        .register(new MdxFunctionStringArgArrayWrapperExpressionCompiler())
        .register(new MdxDeclaredFunctionArgumentCallExpressionCompiler())
        .register(new MdxFunctionNameExpressionCompiler())
        .register(new MdxObjectMethodCallExpressionCompiler())
        .register(new MdxIdentifierExpressionCompiler())
        .register(new MdxLongLiteralExpressionCompiler())
        .register(new MdxCreateSetSelectExpressionCompiler())
        .register(new MdxNoFunctionArgExpressionExpressionCompiler())
        .register(new MdxNullLiteralExpressionCompiler())
        .register(new MdxOptionExpressionCompiler())
        .register(new MdxDrillthroughQueryCompiler())
        .register(new MdxSelectQueryCompiler())
        .register(new MdxSetExpressionCompiler())
        .register(new MdxExistingSetExpressionCompiler())
        .register(new MdxSetItemOperatorExpressionCompiler())
        .register(new MdxStringLiteralExpressionCompiler())
        .register(new MdxTrueLiteralExpressionCompiler())
        .register(new MdxTupleOrParenExpressionCompiler())
        .register(new MdxUnaryOperatorCallExpressionCompiler())
        .register(new MdxDefineDefaultMemberStatementCompiler())
        .register(new MdxCreateCategoryHierarchyStatementCompiler())
        .register(new MdxCreateCategoryMemberStatementCompiler())
        .register(new MdxCreateCalcMemberStatementCompiler())
        .register(new MdxCreateMeasureStatementCompiler())
        .register(new MdxCreateSetStatementExpressionCompiler())
        .register(new MdxSetTableAggregatorStatementExpressionCompiler())
        .register(new MdxCreateFunctionStatementCompiler())
        .register(new MdxDropAllStatementCompiler())
        .register(new MdxDropActionStatementCompiler())
        .register(new MdxDropCategoryHierarchyStatementCompiler())
        .register(new MdxDropCategoryMemberStatementCompiler())
        .register(new MdxDropCalcMemberStatementCompiler())
        .register(new MdxDropMeasureStatementCompiler())
        .register(new MdxDropSetStatementCompiler())
        .register(new MdxDropFunctionStatementCompiler())
        .register(new MdxExecCommandStatementCompiler())
        .register(new MdxScriptExpressionCompiler())
    ;
  }

  @SuppressWarnings("unchecked")
  public OlapInstr compile(OlapCompilationContext context, MdxEntity mdx) {
    // The key is the runtime class of mdx, so mdx must be non-null; the context's compileOptional
    // handles null before getting here.
    final MdxEntityCompiler compiler = get(mdx.getClass());
    return compiler.compile(context, mdx);
  }

  @SuppressWarnings("unchecked")
  protected MdxEntityCompiler get(Class<? extends MdxEntity> clazz) {
    // An unregistered class throws instead of returning null, so callers of get never need a null
    // check.
    final MdxEntityCompiler compiler = this.compilers.get(clazz);
    if (compiler == null) {
      throw new CdProgrammingException("Missing MDX compiler for [" + clazz.getSimpleName() + "]");
    }
    return compiler;
  }

  /**
   * Returns this so the constructor can chain all registrations in one expression.
   */
  private OlapCompilerRepository register(MdxEntityCompiler compiler) {
    doRegisterWithSuperClass(compiler);
    return this;
  }

  private void doRegisterWithSuperClass(MdxEntityCompiler compiler) {
    final Class<? extends MdxEntityCompiler> clazz = compiler.getClass();
    // Only the direct superclass is inspected, e.g. a compiler declared as extending a base class
    // with the type argument SomeEntity is keyed by SomeEntity. A superclass written without type
    // arguments comes back as a plain Class and is rejected.
    final Type superType = clazz.getGenericSuperclass();
    if (!(superType instanceof ParameterizedType paramType)) {
      throw new CdProgrammingException("Could not register MDX compiler for [" + clazz.getSimpleName() + "]");
    }

    // Exactly one type argument is required, because it alone names the entity class to key on.
    final Type[] args = paramType.getActualTypeArguments();
    if (args.length != 1) {
      throw new CdProgrammingException("Could not register MDX compiler for [" + clazz.getSimpleName() + "]");
    }

    final Type typeArg = args[0];
    // The argument must be a plain class; a type variable, wildcard or parameterized type such as
    // SomeEntity<X> is not a Class and is rejected.
    if (!(typeArg instanceof Class argClass)) {
      throw new CdProgrammingException("Could not register MDX compiler for [" + clazz.getSimpleName() + "]");
    }

    // The key must be MdxEntity or one of its subtypes, since compile looks it up with
    // mdx.getClass().
    if (!MdxEntity.class.isAssignableFrom(argClass)) {
      throw new CdProgrammingException("Could not register MDX compiler for [" + clazz.getSimpleName() + "]");
    }

    // Only the entity class read from the type argument becomes the key; the compiler's own class
    // is not stored as one.
    doRegister(argClass, compiler);
  }

  private void doRegister(Class clazz, MdxEntityCompiler compiler) {
    // The duplicate check keeps a later compiler from silently replacing an earlier one for the
    // same entity class.
    if (this.compilers.containsKey(clazz)) {
      throw new CdProgrammingException("Inconsistent MDX compiler [" + compiler.getClass().getSimpleName() + "] indexing [" + clazz.getSimpleName() + "]");
    }

    this.compilers.put(clazz, compiler);
  }
}
