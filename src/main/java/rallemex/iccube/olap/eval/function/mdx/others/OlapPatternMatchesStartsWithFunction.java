package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

/**
 * PatternMatchesStartsWith(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the value starts with the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesStartsWithFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesStartsWith";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
    @Override
    public boolean isOption(int pos) {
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

  public OlapPatternMatchesStartsWithFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    // (?s) lets the wildcard run over line breaks of the value.
    return "(?s)" + quotedPattern + ".*";
  }
}
