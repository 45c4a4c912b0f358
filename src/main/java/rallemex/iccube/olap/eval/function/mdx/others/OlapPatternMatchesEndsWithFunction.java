package rallemex.iccube.olap.eval.function.mdx.others;

/**
 * PatternMatchesEndsWith(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the value ends with the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesEndsWithFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesEndsWith";

  public OlapPatternMatchesEndsWithFunction() {
    super(NAME, ARGS);
  }

  /**
   * The whole value must match, so only a leading wildcard is needed and the quoted text must
   * close the value.
   */
  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    // (?s) lets the wildcard run over line breaks of the value.
    return "(?s).*" + quotedPattern;
  }
}
