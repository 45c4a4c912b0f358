/*
 * Represents a calculated measure from a WITH clause: an optional cube name, the measure name and
 * identifier, its formula and its property list, plus a flag for whether it was defined at select
 * level. The span starts at the given first token and ends at the last property when properties
 * exist, otherwise at the end of the formula.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectMeasure extends MdxSelectWithClause {

  private final boolean definedAtSelectLevel;

  private final CdMdxToken firstToken;

  @Nullable
  private final String cubeName;
  private final String measureName;
  private final MdxIdentifierExpression id;

  private final MdxExpression formula;
  private final MdxSelectMeasureProperties properties;

  public MdxSelectMeasure(boolean definedAtSelectLevel,
                          CdMdxToken firstToken,
                          @Nullable String cubeName,
                          String measureName,
                          MdxIdentifierExpression id,
                          MdxExpression formula,
                          MdxSelectMeasureProperties properties) {
    this.definedAtSelectLevel = definedAtSelectLevel;
    this.firstToken = firstToken;
    this.cubeName = cubeName;
    this.measureName = measureName;
    this.id = id;
    this.formula = formula;
    this.properties = properties;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return firstToken;
  }

  @Override
  public CdMdxToken getLastToken() {
    // A non-null properties object is assumed to hold at least one property, since the last
    // element is read without a check.
    if (properties == null) {
      return formula.getLastToken();
    }

    List<MdxSelectMeasureProperty>
        xproperties =
        properties.getProperties();
    MdxSelectMeasureProperty property = xproperties.get(xproperties.size() - 1);
    return property.getLastToken();
  }

  public boolean isDefinedAtSelectLevel() {
    return definedAtSelectLevel;
  }

  @Nullable
  public String getCubeName() {
    return cubeName;
  }

  public String getMeasureName() {
    return measureName;
  }

  public MdxIdentifierExpression getId() {
    return id;
  }

  public MdxExpression getFormula() {
    return formula;
  }

  public MdxSelectMeasureProperties getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return id.toString() + " AS ...";
  }
}
