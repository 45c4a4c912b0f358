/*
 * Holds a schema-scoped authorization block: a scope statement followed by a flat list of
 * statements that may contain FOREACH/ENDFOREACH and IF/ELSE/ENDIF markers. Instances are created
 * only through validate, which runs two independent linear passes over the list before building
 * the object. Each pass tracks at most one open block, using a nullable state and the token that
 * opened it, so a block left unclosed is reported at its opening token. The token range runs from
 * the scope's first token to the last statement's last token, and containsPP reports whether any
 * statement flags itself as preprocessor.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxPreProcessorTokenKind;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.util.ArrayList;
import java.util.List;

public class MdxAuthorizationSchemaExpressionPP extends MdxExpression {

  private final MdxAuthorizationSchemaScopeStatement scope;
  private final List<MdxAuthorizationStatement> statements;

  private MdxAuthorizationSchemaExpressionPP(
    MdxAuthorizationSchemaScopeStatement scope,
    List<MdxAuthorizationStatement> statements) {

    this.scope = scope;
    this.statements = statements;
  }

  public static MdxAuthorizationSchemaExpressionPP validate(
    MdxAuthorizationSchemaScopeStatement scope,
    List<MdxAuthorizationStatement> statements) throws MdxParserException {

    // The foreach pass runs first, so a list that breaks both rules reports the foreach error. For
    // example, FOREACH, IF fails here with IF_WITHIN_FOREACH before the IF pass ever runs.
    validateForEachSequences(statements);
    validateIfSequences(statements);

    return new MdxAuthorizationSchemaExpressionPP(scope, statements);
  }

  private static void validateForEachSequences(
    List<MdxAuthorizationStatement> statements) throws MdxParserException {

    CdMdxPreProcessorTokenKind currentPP = null;
    CdMdxToken currentToken = null;

    for (MdxAuthorizationStatement statement : statements) {
      if (statement instanceof MdxAuthorizationForEachStatement) {
        // Blocks cannot nest: a second FOREACH while one is still open throws at the new statement
        // rather than at the open one.
        if (currentPP != null) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH
          );
        }
        currentPP = CdMdxPreProcessorTokenKind.FOREACH;
        currentToken = statement.getFirstToken();
      } else if (statement instanceof MdxAuthorizationEndforeachStatement) {
        if (currentPP != CdMdxPreProcessorTokenKind.FOREACH) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH
          );
        }
        currentPP = null;
        currentToken = null;
      } else if (statement instanceof MdxAuthorizationIfStatement) {
        if (currentPP != null) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH
          );
        }
      }
    }

    // A FOREACH still open at the end of the list is reported at its own token; for example,
    // FOREACH followed by any other statement yields ENDFOREACH_MISSING.
    if (currentPP != null) {
      throw new MdxParserException(
        currentToken,
        CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING
      );
    }
  }

  private static void validateIfSequences(
    List<MdxAuthorizationStatement> statements) throws MdxParserException {

    CdMdxPreProcessorTokenKind currentPP = null;
    CdMdxToken currentToken = null;

    for (MdxAuthorizationStatement statement : statements) {
      if (statement instanceof MdxAuthorizationIfStatement) {
        if (currentPP != null) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF
          );
        }
        currentPP = CdMdxPreProcessorTokenKind.IF;
        currentToken = statement.getFirstToken();
      } else if (statement instanceof MdxAuthorizationElseStatement) {
        // ELSE is accepted only while the state is IF, so a second ELSE in the same block finds
        // the state ELSE and throws ELSE_WO_IF.
        if (currentPP != CdMdxPreProcessorTokenKind.IF) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF
          );
        }
        currentPP = CdMdxPreProcessorTokenKind.ELSE;
        currentToken = statement.getFirstToken();
      } else if (statement instanceof MdxAuthorizationEndifStatement) {
        // ENDIF closes both an IF block and an IF block that has moved to its ELSE part.
        if (currentPP != CdMdxPreProcessorTokenKind.IF && currentPP != CdMdxPreProcessorTokenKind.ELSE) {
          throw new MdxParserException(
            statement.getFirstToken(),
            CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF
          );
        }
        currentPP = null;
        currentToken = null;
      }
    }

    // An IF or ELSE that is never closed is reported at the most recent opening token, which is
    // the ELSE if one was seen.
    if (currentPP != null) {
      throw new MdxParserException(
        currentToken,
        CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING
      );
    }
  }

  @Override
  public CdMdxToken getFirstToken() {
    return scope.getFirstToken();
  }

  @Override
  protected CdMdxToken doGetLastToken() {
    // With no statements, the range ends at the scope statement.
    if (!statements.isEmpty()) {
      return statements.get(statements.size() - 1).getLastToken();
    }
    return scope.getLastToken();
  }

  @Override
  public List<MdxExpression> getChildren() {
    // Returns a fresh empty list, so the statements are not exposed as expression children.
    return new ArrayList<>();
  }

  public String getName() {
    return scope.getName();
  }

  public MdxAuthorizationSchemaScopeStatement getScope() {
    return scope;
  }

  public boolean containsPP() {
    for (MdxAuthorizationStatement statement : statements) {
      if (statement.isPP()) {
        return true;
      }
    }
    return false;
  }

  public List<MdxAuthorizationStatement> getStatements() {
    return statements;
  }
}
