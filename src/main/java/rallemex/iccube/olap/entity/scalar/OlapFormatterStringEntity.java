/*
 * A string entity whose text is the formatter's string image and which keeps the formatter itself.
 * Because it keeps the formatter, format can apply it to a cell value later.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.entity.properties.OlapFormatter;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import org.jetbrains.annotations.Nullable;

public class OlapFormatterStringEntity extends OlapAbstractStringEntity<OlapFormatterStringEntity> {

  private final OlapFormatter formatter;

  public OlapFormatterStringEntity(OlapFormatter formatter) {
    super(formatter.asStringImage());
    this.formatter = formatter;
  }

  @Override
  protected OlapFormatterStringEntity create(String value) {
    // The given text is ignored and the copy is rebuilt from the same formatter, so a derived
    // entity always shows the formatter's image rather than a new string.
    return new OlapFormatterStringEntity(formatter);
  }

  @Nullable
  public OlapScalarEntity format(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
    return formatter.format(context, cellValue);
  }

  @Override
  public OlapScalarEntity asConstant() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapFormatterStringEntity that = (OlapFormatterStringEntity) o;

    // Equality and hashing use only the formatter, not the string text held by the superclass.
    return formatter.equals(that.formatter);
  }

  @Override
  public int hashCode() {
    return formatter.hashCode();
  }
}
