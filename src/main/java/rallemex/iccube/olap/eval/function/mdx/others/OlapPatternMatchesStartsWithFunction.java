package rallemex.iccube.olap.eval.function.mdx.others;

/**
 * PatternMatchesStartsWith(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the value starts with the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesStartsWithFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesStartsWith";

  public OlapPatternMatchesStartsWithFunction() {
    super(NAME, ARGS);
  }

  /**
   * The whole value must match, so only a trailing wildcard is needed and the quoted text must
   * open the value.
   */
  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    // (?s) lets the wildcard run over line breaks of the value.
    return "(?s)" + quotedPattern + ".*";
  }
}
