/*
 * Base type for authorization statements. Each statement starts at a sign token, which isPlus and
 * isMinus test, and may carry an optional current. The current is never changed after
 * construction; attachCurrent instead delegates to a subclass copy. Subclasses supply the last
 * token, from which asMdx slices the statement's source text. isPP defaults to false, and
 * subclasses override it to mark preprocessor markers.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxAuthorizationStatement {

  protected final CdMdxToken plusMinusToken;

  @Nullable
  private final MdxAuthorizationCurrent current;

  protected MdxAuthorizationStatement(CdMdxToken plusMinusToken) {
    this.plusMinusToken = plusMinusToken;
    this.current = null;
  }

  protected MdxAuthorizationStatement(CdMdxToken plusMinusToken, @Nullable MdxAuthorizationCurrent current) {
    this.plusMinusToken = plusMinusToken;
    this.current = current;
  }

  public CdMdxToken getFirstToken() {
    return plusMinusToken;
  }

  public abstract CdMdxToken getLastToken();

  public abstract void getMdxExpressionChildren(List<MdxExpression> children);

  public boolean isPP() {
    return false;
  }

  public boolean isPlus() {
    // Compares by token kind, so a token that is neither PLUS nor MINUS makes both isPlus and
    // isMinus false.
    return CdMdxTokenKind.PLUS == plusMinusToken.getKind();
  }

  public boolean isMinus() {
    return CdMdxTokenKind.MINUS == plusMinusToken.getKind();
  }

  public abstract MdxExpression getMdxExpression();

  /**
   * Slices the full MDX source from the first token's offset to the end of the last token's
   * lexeme. For example, a first token at 10 and a last token "abc" at 20 give substring(10, 23).
   * Any runtime failure, such as offsets out of range, is logged and turns into "n/a".
   */
  public String asMdx() {
    try {
      CdMdxToken ftoken = getFirstToken();
      int begin = ftoken.getLocation().offset();
      CdMdxToken ltoken = getLastToken();
      int end = ltoken.getLocation().offset() + ltoken.getLexeme().length();
      String fullMdx = ftoken.getMdx();
      String mdx = fullMdx.substring(begin, end);
      return mdx;
    } catch (RuntimeException ex) {
      OlapLoggers.AUTHORIZATION.warn("could not retrieve the MDX expression for : " + getClass().getName(), ex);
      return "n/a";
    }
  }

  @Nullable
  public MdxAuthorizationCurrent getCurrent() {
    return current;
  }

  /**
   * Delegates to copyForCurrent; the subclasses shown return a new instance and leave the receiver
   * unchanged.
   */
  public MdxAuthorizationStatement attachCurrent(@Nullable MdxAuthorizationCurrent current) {
    return copyForCurrent(current);
  }

  protected abstract MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current);
}
