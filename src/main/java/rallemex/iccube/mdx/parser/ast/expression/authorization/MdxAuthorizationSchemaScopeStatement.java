/*
 * Represents the scope line of a schema authorization block, identified by a name token. Its range
 * runs from the leading token passed to the constructor up to the name. It carries no MDX
 * expression: getMdxExpression throws, and it adds no children. copyForCurrent rebuilds it with
 * the same tokens plus the given current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

public class MdxAuthorizationSchemaScopeStatement extends MdxAuthorizationStatement {

  private CdMdxIdentifierToken name;

  /**
   * The range token is stored as the base class's first token.
   */
  public MdxAuthorizationSchemaScopeStatement(CdMdxToken rangeToken, CdMdxIdentifierToken name) {
    super(rangeToken);
    this.name = name;
  }

  protected MdxAuthorizationSchemaScopeStatement(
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
    // Callers must not request an expression from a scope statement; doing so fails immediately.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for schema scope authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    return new MdxAuthorizationSchemaScopeStatement(plusMinusToken, name, current);
  }
}
