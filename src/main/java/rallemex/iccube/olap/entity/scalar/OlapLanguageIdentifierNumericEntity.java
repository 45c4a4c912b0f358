/*
 * A numeric cell value holding a language identifier's position, typed with the XMLA type of the
 * LANGUAGE intrinsic cell property. The identifier itself is kept for getId and for display.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;

public class OlapLanguageIdentifierNumericEntity extends OlapNumericEntity {

  private final CdLanguageIdentifier id;

  public OlapLanguageIdentifierNumericEntity(CdLanguageIdentifier id) {
    super(OlapIntrinsicCellProperties.LANGUAGE.getXmlaType(), id.getPosition(), true);
    this.id = id;
  }

  public CdLanguageIdentifier getId() {
    return id;
  }

  @Override
  public String toString() {
    return id.toString();
  }

  @Override
  public String toStringForDebugger() {
    // Joins the stored numeric value with the identifier's name, position, language code and
    // country code.
    return "ID: " + value + "[" + id.name() + "][" + id.getPosition() + "][" + id.getLanguageCode() + "][" + id.getCountryCode() + "]";
  }
}
