package rallemex.iccube.olap.eval.function.mdx.others;

/**
 * PatternMatchesContains(text, value [, CASE_SENSITIVE | CASE_INSENSITIVE]): true when the value contains the text, taken
 * literally rather than as a regular expression.
 */
public class OlapPatternMatchesContainsFunction extends OlapAbstractPatternMatchesFunction {
  public static final String NAME = "PatternMatchesContains";

  public OlapPatternMatchesContainsFunction() {
    super(NAME, ARGS);
  }

  /**
   * The whole value must match, so wildcards on both sides let any text surround the quoted text.
   */
  @Override
  protected String wrapQuotedPattern(String quotedPattern) {
    // (?s) lets the wildcard run over line breaks of the value.
    return "(?s).*" + quotedPattern + ".*";
  }
}
