/*
 * Represents a named set declared in a WITH clause: the SET keyword token, the set identifier, its
 * formula, a dynamic-evaluation flag and optional properties. The cube and set names come from the
 * identifier, and getMdx renders the formula back to MDX text. The display folder and description
 * are read through the properties and are null when there are no properties.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectNamedSet extends MdxSelectWithClause {

  private final CdMdxToken set;
  private final MdxNamedSetIdentifierExpression id;
  private final MdxExpression formula;
  private final boolean dynamicEvaluation;

  @Nullable
  private final MdxSelectSetProperties properties;

  public MdxSelectNamedSet(CdMdxToken set,
                           MdxNamedSetIdentifierExpression id,
                           MdxExpression formula,
                           boolean dynamicEvaluation,
                           @Nullable MdxSelectSetProperties properties) {
    this.set = set;
    this.id = id;
    this.formula = formula;
    this.dynamicEvaluation = dynamicEvaluation;
    this.properties = properties;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return set;
  }

  @Override
  public CdMdxToken getLastToken() {
    // The properties carry their own closing token, so when they exist the span ends there rather
    // than at the formula.
    if (properties != null) {
      return properties.getLastToken();
    }
    return formula.getLastToken();
  }

  public MdxNamedSetIdentifierExpression getId() {
    return id;
  }

  @Nullable
  public String getCubeName() {
    return id.getCubeName();
  }

  public String getSetName() {
    return id.getSetName();
  }

  public String getMdx() {
    return formula.asMdx();
  }

  public MdxExpression getFormula() {
    return formula;
  }

  public boolean isDynamicEvaluation() {
    return dynamicEvaluation;
  }

  @Nullable
  public String getDisplayFolder() {
    if (properties == null) {
      return null;
    }
    return properties.getDisplayFolder();
  }

  @Nullable
  public String getDescription() {
    if (properties == null) {
      return null;
    }
    return properties.getDescription();
  }

  @Override
  public String toString() {
    return id.toString() + " AS ...";
  }
}
