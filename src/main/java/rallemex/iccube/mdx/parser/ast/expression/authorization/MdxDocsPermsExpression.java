/*
 * Represents a document permissions expression: an optional inherit statement followed by a list
 * of document permission statements. The constructor requires at least one of the two, which lets
 * the token accessors always find a boundary. The range starts at the inherit statement when one
 * is present, otherwise at the first statement. It ends at the last statement, or at the inherit
 * statement when there are no statements. The statements are not exposed as expression children.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxDocsPermsExpression extends MdxExpression {

  @Nullable
  private final MdxAuthorizationInheritStatement inherit;
  private final List<MdxAuthorizationDocsPermsStatement> statements;

  public MdxDocsPermsExpression(
    @Nullable MdxAuthorizationInheritStatement inherit,
    List<MdxAuthorizationDocsPermsStatement> statements) {
    this.inherit = inherit;
    this.statements = statements;
    // Rejects an expression that has neither part, so getFirstToken and doGetLastToken never see
    // both missing.
    if (inherit == null && statements.isEmpty()) {
      throw new RuntimeException("internal error: inconsistent docs perms expression");
    }
  }

  @Override
  public CdMdxToken getFirstToken() {
    if (inherit != null) {
      return inherit.getFirstToken();
    }
    // Safe to index here because the constructor check guarantees a non-empty list when inherit is
    // null.
    return statements.get(0).getFirstToken();
  }

  @Override
  protected CdMdxToken doGetLastToken() {
    if (!statements.isEmpty()) {
      return statements.get(statements.size() - 1).getLastToken();
    }
    // Reached only with an empty list, where the constructor check guarantees that inherit is
    // non-null.
    return inherit.getLastToken();
  }

  @Override
  public List<MdxExpression> getChildren() {
    return new ArrayList<>();
  }

  /**
   * Returns the inherit statement itself, or null when absent, rather than a boolean.
   */
  @Nullable
  public MdxAuthorizationInheritStatement isInherit() {
    return inherit;
  }

  public List<MdxAuthorizationDocsPermsStatement> getStatements() {
    return statements;
  }
}
