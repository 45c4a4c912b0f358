/*
 * Implements a two-to-three-argument match test that checks whether a value string fully matches
 * argument 0, with an optional case option, returning an MDX boolean or empty. Argument 0 is
 * always taken as literal text: quoteRawPattern escapes it, the subclass's wrapQuotedPattern wraps
 * the escaped text, and completeQuotedPattern may prepend a case-insensitive flag. When argument 0
 * is a string literal, asInstr compiles the regex once at compile time and passes it on as a
 * pattern literal. Otherwise evalForCluster builds and applies the regex on every evaluation.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapPatternStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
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
import rallemex.iccube.olap.eval.option.OlapOptionInstr;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractPatternMatchesFunction extends OlapScalarEntityFunction {
  /**
   * (text, value [, CASE_SENSITIVE | CASE_INSENSITIVE])
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
    @Override
    public boolean isOption(int pos) {
      // Only position 2, the case option, is parsed as an option keyword rather than an
      // expression.
      return pos == 2;
    }

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      return switch (pos) {
        case 0, 1 -> OlapFunctionArgumentType.VALUE;
        default -> super.getType(pos);
      };
    }
  };

  protected OlapAbstractPatternMatchesFunction(String name, OlapFunctionArgs argsInfo) {
    super(name, argsInfo);
  }

  @Override
  public @Nullable OlapInstr asInstr(
    OlapCompilationContext context,
    OlapInstrLocationRange location,
    OlapFunctionCallInstr.Notation mdxNotation,
    OlapInstr[] args
  ) {
    try {
      // Precompiling is only possible when the pattern is known at compile time; any other first
      // argument goes straight to the generic instruction.
      if (args.length > 0 && args[0] instanceof OlapStringLiteralInstr) {
        String pattern = ((OlapStringLiteralInstr)args[0]).getValue().value();
        // TODO regexp translation ?
        String patternQ = quoteRawPattern(pattern);
        @Nullable OlapOption option = null;
        if (args.length > 2 && args[2] instanceof OlapOptionInstr) {
          option = ((OlapOptionInstr)args[2]).getOption();
          // Options other than the two case options are rejected here; the exception is caught
          // below and only disables the precompiled path.
          if (!option.equals(OlapOption.CASE_INSENSITIVE) && !option.equals(OlapOption.CASE_SENSITIVE)) {
            throw new RuntimeException("invalid option [" + option + "]");
          }
        }
        String patternX = completeQuotedPattern(option, patternQ);
        Pattern regexp = Pattern.compile(patternX);

        OlapPatternLiteralInstr regexpI = new OlapPatternLiteralInstr(args[0].getLocationRange(), regexp);
        // The new call carries just the compiled pattern and the value; the option is already
        // baked into the regex through its inline flag.
        OlapInstr[] argsN = { regexpI, args[1] };

        return new OlapMultiArgFunctionCallInstr(location, mdxNotation, this, argsN);
      }
    } catch (RuntimeException ignored) {
      OlapLoggers.MDX_EVALUATION.warn("[mdx] could not optimize " + getName() + "()", ignored);
    }
    return super.asInstr(context, location, mdxNotation, args);
  }

  protected String quoteRawPattern(String pattern) {
    return Pattern.quote(pattern);
  }

  protected String completeQuotedPattern(@Nullable OlapOption option, String quotedPattern) {
    // For example the raw text a.b is quoted by Pattern.quote as \Qa.b\E; with CASE_INSENSITIVE
    // the result is (?i) followed by the wrapped form, so AB and ab match alike.
    if (option == OlapOption.CASE_INSENSITIVE) {
      return "(?i)" + wrapQuotedPattern(quotedPattern);
    }
    return wrapQuotedPattern(quotedPattern);
  }

  /**
   * Subclasses decide how the escaped literal is embedded in the full regex, since the match must
   * cover the whole value.
   */
  protected abstract String wrapQuotedPattern(String quotedPattern);

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "string");
    if (arg0.isMdxNull()) {
      return asEmpty();
    }
    // A pattern entity already carries a compiled regex, so it is used directly instead of being
    // rebuilt from text.
    if (arg0 instanceof OlapPatternStringEntity) {
      return evalForClusterP(context, args, ((OlapPatternStringEntity)arg0).getPattern());
    }
    String pattern = args.toString(context, 0);
    // The value is read with the trailing flag set to true, which lets it come back as null; null
    // yields an empty result rather than false.
    String value = args.toString(context, 1, true);
    if (value == null) {
      return asEmpty();
    }
    @Nullable OlapOption option = args.toOptionalOption(context, 2, OlapOption.CASE_SENSITIVE, OlapOption.CASE_INSENSITIVE);
    // TODO regexp translation ?
    String patternQ = quoteRawPattern(pattern);
    String patternX = completeQuotedPattern(option, patternQ);
    // String.matches compiles patternX on each call and needs the whole value to match, not just a
    // substring.
    boolean matches = value.matches(patternX);
    return OlapBooleanEntity.value(matches);
  }

  /**
   * Shares the null-value rule with evalForCluster, but reuses the given compiled pattern through
   * a full-string match.
   */
  protected OlapScalarEntity evalForClusterP(GFContext context, GFFunctionArgs args, Pattern regexp) {
    String value = args.toString(context, 1, true);
    if (value == null) {
      return asEmpty();
    }
    boolean matches = regexp.matcher(value).matches();
    return OlapBooleanEntity.value(matches);
  }
}
