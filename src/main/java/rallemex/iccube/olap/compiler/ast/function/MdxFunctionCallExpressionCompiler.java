/*
 * Compiles an MDX function call into an instruction by one of three routes. Property notation
 * needs exactly one argument; it resolves an intrinsic member property and wraps the compiled
 * argument. Any other notation looks up the name as a regular function, and when none is found the
 * call becomes a by-name call to a declared function. A regular function may build its own
 * instruction. If it returns null, a generic single- or multi-argument call instruction is used,
 * chosen by how many compiled arguments there are.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.eval.function.OlapDeclaredFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapIntrinsicMemberPropertyCallInstr;
import rallemex.iccube.olap.eval.function.OlapMultiArgFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapSingleArgFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class MdxFunctionCallExpressionCompiler extends MdxEntityCompiler<MdxFunctionCallExpression> {

  @Override
  protected OlapInstr doCompile(OlapCompilationContext context, MdxFunctionCallExpression mdx) {
    MdxFunctionCallExpression.Notation notation = mdx.getNotation();

    if (MdxFunctionCallExpression.Notation.PROPERTY == notation) {
      // Any argument count other than one is reported as a programming exception, not a user
      // compilation error.
      if (mdx.getArgs().size() != 1) {
        throw new CdProgrammingException(
          "Property [" + mdx.getName() + "] call inconsistency."
        );
      }
      OlapIntrinsicMemberProperty property = context.getIntrinsicProperty(mdx.getName());
      // An unknown property name is a user-facing compilation error carrying
      // MEMBER_PROPERTY_UNKNOWN and the name.
      if (property == null) {
        throw new OlapCompilationException(
          context,
          OlapErrorCode.MEMBER_PROPERTY_UNKNOWN,
          mdx.getName()
        );
      }
      OlapInstr arg = compilePropertyCallArg(context, mdx.getArgs().get(0).getArg());

      return new OlapIntrinsicMemberPropertyCallInstr(
        createRange(mdx),
        property,
        arg
      );
    }
    // Regular functions are looked up first, so a declared function sharing a name with a regular
    // one is not reached through this method.
    OlapFunction function = context.lookupRegularFunction(mdx.getName());

    if (function == null) {
      return compileDeclaredFunction(context, createRange(mdx), toOlapNotation(notation), mdx);
    }
    OlapInstr[] args = compileArgs(context, function, mdx.getArgs());
    // asInstr lets the function supply its own instruction. A null result means falling back to
    // the generic call instructions below.
    OlapInstr instr = function.asInstr(context, createRange(mdx), toOlapNotation(notation), args);
    if (instr == null) {
      // Example: one compiled argument gives a single-arg instruction holding args[0]; zero or two
      // arguments give the multi-arg form holding the whole array.
      if (args.length == 1) {
        instr = compileAsSingleArg(context, mdx, notation, function, args);
      } else {
        instr = compileAsMultiArg(context, mdx, notation, function, args);
      }
    }

    return instr;
  }

  private OlapInstr compileAsSingleArg(
    OlapCompilationContext context, MdxFunctionCallExpression mdx, MdxFunctionCallExpression.Notation mdxNotation, OlapFunction function, OlapInstr[] args
  ) {
    return new OlapSingleArgFunctionCallInstr(
      createRange(mdx),
      toOlapNotation(mdxNotation),
      function,
      args[0]
    );
  }

  private OlapInstr compileAsMultiArg(
    OlapCompilationContext context, MdxFunctionCallExpression mdx, MdxFunctionCallExpression.Notation mdxNotation, OlapFunction function, OlapInstr[] args
  ) {
    return new OlapMultiArgFunctionCallInstr(
      createRange(mdx),
      toOlapNotation(mdxNotation),
      function,
      args
    );
  }

  private static OlapInstr compilePropertyCallArg(OlapCompilationContext context, MdxExpression mdx) {
    OlapInstr arg = context.compile(mdx);

    return arg;
  }

  /**
   * Only the postfixed and regular notations map. PROPERTY never reaches this method because its
   * branch returns earlier, and any other value throws.
   */
  private static OlapFunctionCallInstr.Notation toOlapNotation(MdxFunctionCallExpression.Notation mdxNotation) {
    switch (mdxNotation) {
      case FUNCTION_POSTFIXED:
        return OlapFunctionCallInstr.Notation.FUNCTION_POST_FIXED;
      case FUNCTION_REGULAR:
        return OlapFunctionCallInstr.Notation.FUNCTION_REGULAR;
      default:
        throw new CdProgrammingException(
          "MDX notation [" + mdxNotation + "] inconsistency."
        );
    }
  }

  /**
   * Arguments are compiled with no function object because no regular function matched. The
   * instruction keeps only the location, the notation, the call name and the compiled arguments.
   */
  private OlapInstr compileDeclaredFunction(OlapCompilationContext context, OlapInstrLocationRange location, OlapFunctionCallInstr.Notation mdxNotation, MdxFunctionCallExpression mdx) {
    OlapInstr[] args = compileArgs(context, null, mdx.getArgs());

    return new OlapDeclaredFunctionCallInstr(
      location,
      mdxNotation,
      mdx.getName(),
      args
    );
  }

}
