/*
 * Lists the OLAP entity kinds, each tied to a short code, and maps a code back to its kind by a
 * linear scan over all constants.
 */
package rallemex.common.olap;

public enum OlapEntityType {
  SCHEMA("SA"),
  CUBE("CE"),
  DIMENSION("DN"),
  HIERARCHY("HY"),
  LEVEL("LL"),
  MEMBER("MR"),
  TUPLE("TE"),
  MEASURE_GROUP("MP"),
  MEASURE("ME"),
  REPORT_CALC_MEASURE("RCME"),
  REPORT_FOLDER("RPF"),
  REPORT("RP"),
  REPORT_SNAPSHOT("RPS"),

  OTHER("OT")
  ;

  private final String shortName;

  OlapEntityType(String shortName) {
    this.shortName = shortName;
  }

  /**
   * Both dimension members and measures count as members.
   */
  public boolean isMember() {
    return this == MEMBER || this == MEASURE;
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * Matching is exact and case-sensitive, so "RCME" gives REPORT_CALC_MEASURE while "rp" throws. A
   * null or unknown code matches no constant and ends in IllegalArgumentException.
   */
  public static OlapEntityType valueOfShortName(String shortNAme) {
    for (OlapEntityType entityType : values()) {
      if (entityType.getShortName().equals(shortNAme)) {
        return entityType;
      }
    }
    throw new IllegalArgumentException("No OlapEntityType for [" + shortNAme + "]");
  }
}
