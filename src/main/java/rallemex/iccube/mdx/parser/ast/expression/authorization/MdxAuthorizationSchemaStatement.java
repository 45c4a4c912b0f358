/*
 * Represents a single plus or minus grant on a schema, named by an identifier token. Its range
 * runs from the sign token to the name. It has no MDX expression: getMdxExpression throws, and it
 * contributes no children. copyForCurrent returns a new instance with the same tokens and the
 * given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationSchemaStatement extends MdxAuthorizationStatement {

  private CdMdxIdentifierToken name;

  public MdxAuthorizationSchemaStatement(CdMdxToken plusMinusToken, CdMdxIdentifierToken name) {
    super(plusMinusToken);
    this.name = name;
  }

  public MdxAuthorizationSchemaStatement(
    CdMdxToken plusMinusToken,
    CdMdxIdentifierToken name,
    MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.name = name;
  }

  @Override
  public CdMdxToken getLastToken() {
    return name;
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  public String getName() {
    return name.getIdentifier();
  }

  @Override
  public MdxExpression getMdxExpression() {
    // A schema statement holds only a name, so asking for an expression is treated as an internal
    // error.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for schema authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    return new MdxAuthorizationSchemaStatement(plusMinusToken, name, current);
  }
}
