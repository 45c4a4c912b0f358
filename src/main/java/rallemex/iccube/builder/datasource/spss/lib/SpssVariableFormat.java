package rallemex.iccube.builder.datasource.spss.lib;

/**
 * Parses the inner format field of a variable record, containing information about
 * how big this fields values could get.
 *
 */
public class SpssVariableFormat {

  private final int decimalPlaces;
  private final int columnWidth;
  private final int type;

  /**
   * Unpacks one int into bytes: the low byte is decimal places, the next byte is column width, the
   * third is type; the top byte is dropped. For example 0x050A02 gives type 5, width 10 and 2
   * decimals.
   */
  SpssVariableFormat(int encodedFormat) {
    decimalPlaces = encodedFormat & 0xff;
    columnWidth = (encodedFormat >> 8) & 0xff;
    type = (encodedFormat >> 16) & 0xff;
  }

  public int getDecimalPlaces() {
    return decimalPlaces;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  public int getType() {
    return type;
  }

}
