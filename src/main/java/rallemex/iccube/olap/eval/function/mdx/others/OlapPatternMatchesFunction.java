/*
 * Tests whether a string, the second argument, fully matches a regular expression, the first
 * argument, and returns a boolean scalar. When the pattern is a string literal, asInstr compiles
 * it once while the query is compiled and swaps in a pattern literal instruction. evalForCluster
 * then sees an OlapPatternStringEntity and reuses the compiled Pattern; otherwise it compiles the
 * pattern on each call through String.matches. Both paths require the whole string to match.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapPatternStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapMultiArgFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.literal.OlapPatternLiteralInstr;
import rallemex.iccube.olap.eval.literal.OlapStringLiteralInstr;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

public class OlapPatternMatchesFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "PatternMatches";

  public OlapPatternMatchesFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public @Nullable OlapInstr asInstr(OlapCompilationContext context, OlapInstrLocationRange location,
                                OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args)
  {
    try {
      // The optimization applies only when exactly two arguments are given and the pattern is a
      // string literal; any other call falls through to the generic instruction.
      if (args.length == 2 && args[0] instanceof OlapStringLiteralInstr) {
        Pattern regexp = Pattern.compile(((OlapStringLiteralInstr)args[0]).getValue().value());

        OlapPatternLiteralInstr regexpI = new OlapPatternLiteralInstr(args[0].getLocationRange(), regexp);

        OlapInstr[] argsN = { regexpI, args[1] };

        return new OlapMultiArgFunctionCallInstr(location, mdxNotation, this, argsN);
      }
    }
    catch (PatternSyntaxException ex) {
      OlapLoggers.MDX_EVALUATION.warn("[mdx] could not optimize PatternMatches()", ex);
      // An invalid literal pattern fails compilation with REGEX_ERROR rather than falling back to
      // the generic path.
      throw new OlapEvaluationException(location, OlapErrorCode.REGEX_ERROR, ex.getMessage());
    }
    catch (RuntimeException ex) {
      // Any other runtime error is only logged, and the generic instruction is built below.
      OlapLoggers.MDX_EVALUATION.warn("[mdx] could not optimize PatternMatches()", ex);
    }

    return super.asInstr(context, location, mdxNotation, args);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "string");

    // A precompiled pattern skips compiling the regular expression on each evaluation.
    if (arg0 instanceof OlapPatternStringEntity) {
      return evalForClusterP(context, args, ((OlapPatternStringEntity)arg0).getPattern());
    }

    String regexp = args.toString(context, 0);
    String value = args.toString(context, 1);

    // an invalid regexp is reported as an evaluation error
    try {
      // String.matches compiles the pattern on each call and needs the whole value to match, so
      // "ab" against "a" is false.
      boolean matches = value.matches(regexp);
      return OlapBooleanEntity.value(matches);
    }
    catch (PatternSyntaxException ex) {
      throw new OlapEvaluationException(context.getErrorLocation(), OlapErrorCode.REGEX_ERROR, ex.getMessage());
    }
  }

  protected OlapScalarEntity evalForClusterP(GFContext context, GFFunctionArgs args, Pattern regexp)
  {
    String value = args.toString(context, 1);
    // matcher().matches() needs the whole value to match, the same rule as String.matches in the
    // non-compiled path.
    boolean matches = regexp.matcher(value).matches();
    return OlapBooleanEntity.value(matches);
  }

  /**
   * Exactly two arguments, both of them values.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2)
  {
    @Override
    public OlapFunctionArgumentType getType(int pos)
    {
      return switch (pos) {
        case 0, 1 -> OlapFunctionArgumentType.VALUE;
        default -> super.getType(pos);
      };
    }
  };
}
