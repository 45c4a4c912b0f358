/*
 * Represents a plus or minus grant over a set of tuples. It has optional modifiers: a target token
 * whose letters select dimensions, attributes or cells; a no-descendant token; and a measure group
 * list that may be negated. Optional parts are kept as nullable tokens, and the accessors turn
 * their presence into booleans. The set is the statement's only MDX expression and supplies its
 * last token. measureGroupNames converts the parsed identifiers into flat name objects on each
 * call. copyForCurrent passes every field unchanged into a new instance that carries the given
 * current.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatQualifiedMeasureGroupName;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxQualifiedMeasureGroupNameIdentifierExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationTuplesStatement extends MdxAuthorizationStatement {

  /**
   * Optional target selector whose lexeme letters D, A and C are tested case-insensitively.
   */
  @Nullable
  private CdMdxToken dc;

  @Nullable
  private CdMdxToken noDesc;

  /**
   * The tuple set the grant applies to; required, since getLastToken dereferences it.
   */
  private MdxExpression set;

  /**
   * Present when the measure group list is negated.
   */
  @Nullable
  private CdMdxToken measureGroupNamesMinusToken;

  @Nullable
  private List<MdxQualifiedMeasureGroupNameIdentifierExpression> measureGroupNamesExpression;

  public MdxAuthorizationTuplesStatement(
    CdMdxToken plusMinusToken,
    @Nullable CdMdxToken dc,
    @Nullable CdMdxToken noDesc,
    MdxExpression set,
    @Nullable CdMdxToken measureGroupNamesMinusToken,
    @Nullable List<MdxQualifiedMeasureGroupNameIdentifierExpression> measureGroupNamesExpression) {

    super(plusMinusToken);
    this.dc = dc;
    this.noDesc = noDesc;
    this.set = set;
    this.measureGroupNamesMinusToken = measureGroupNamesMinusToken;
    this.measureGroupNamesExpression = measureGroupNamesExpression;
  }

  protected MdxAuthorizationTuplesStatement(
    CdMdxToken plusMinusToken,
    CdMdxToken dc,
    CdMdxToken noDesc,
    MdxExpression set,
    CdMdxToken measureGroupNamesMinusToken,
    List<MdxQualifiedMeasureGroupNameIdentifierExpression> measureGroupNamesExpression,
    MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.dc = dc;
    this.noDesc = noDesc;
    this.set = set;
    this.measureGroupNamesMinusToken = measureGroupNamesMinusToken;
    this.measureGroupNamesExpression = measureGroupNamesExpression;
  }

  @Override
  public CdMdxToken getLastToken() {
    // The range ends with the set.
    return set.getLastToken();
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  /**
   * With no selector, the grant applies to dimensions, attributes and cells alike. Otherwise each
   * letter is checked, so lexeme "dc" becomes "DC" and selects dimensions and cells but not
   * attributes.
   */
  public boolean isForDimensions() {
    return dc == null || dc.getLexeme().toUpperCase().contains("D");
  }

  public boolean isForAttributes() {
    return dc == null || dc.getLexeme().toUpperCase().contains("A");
  }

  public boolean isForCells() {
    return dc == null || dc.getLexeme().toUpperCase().contains("C");
  }

  /**
   * Only the token's presence matters, not its text.
   */
  public boolean isNoDescendant() {
    return noDesc != null;
  }

  @Override
  public MdxExpression getMdxExpression() {
    return set;
  }

  /**
   * True when the measure group list carries a leading minus token.
   */
  public boolean measureGroupNamesMinus() {
    return measureGroupNamesMinusToken != null;
  }

  /**
   * Returns an immutable empty list when no list was parsed. Otherwise it builds a new list each
   * call, pairing each expression's cube name with its measure group name in order.
   */
  public List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames() {
    if (measureGroupNamesExpression == null) {
      return Collections.emptyList();
    }
    List<OlapRoleFlatQualifiedMeasureGroupName> names = new ArrayList<>();
    for (MdxQualifiedMeasureGroupNameIdentifierExpression expression : measureGroupNamesExpression) {
      names.add(
        new OlapRoleFlatQualifiedMeasureGroupName(
          expression.getCubeName(),
          expression.getMeasureGroupName()
        )
      );
    }
    return names;
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    return new MdxAuthorizationTuplesStatement(
      plusMinusToken,
      dc,
      noDesc,
      set,
      measureGroupNamesMinusToken,
      measureGroupNamesExpression,
      current
    );
  }
}
