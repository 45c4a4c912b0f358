package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

/**
 * PatternMatchesEquals(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the whole value equals the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesEqualsFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesEquals";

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

  public OlapPatternMatchesEqualsFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    return quotedPattern;
  }
}
