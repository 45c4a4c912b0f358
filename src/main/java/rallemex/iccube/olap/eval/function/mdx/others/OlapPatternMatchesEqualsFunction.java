package rallemex.iccube.olap.eval.function.mdx.others;

/**
 * PatternMatchesEquals(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the whole value equals the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesEqualsFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesEquals";

  public OlapPatternMatchesEqualsFunction() {
    super(NAME, ARGS);
  }

  /**
   * No wildcard is added, so the whole value must match the quoted text alone.
   */
  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    return quotedPattern;
  }
}
