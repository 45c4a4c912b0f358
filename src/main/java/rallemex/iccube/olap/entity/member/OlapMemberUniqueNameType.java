package rallemex.iccube.olap.entity.member;

/**
 * How the unique name of a member is built. The tidy table sends the key and name based kinds as a
 * number (see getTidyTableValue), from which the reader builds the unique name again; the X_ kinds
 * are always sent as the unique name itself.
 */
public enum OlapMemberUniqueNameType {
  /**
   * level unique name + .&[key]
   */
  LEVEL_KEY(1),
  /**
   * level unique name + .[name]
   */
  LEVEL_NAME(2),
  /**
   * parent unique name + .&[key]
   */
  PARENT_KEY(3),
  /**
   * parent unique name + .[name]
   */
  PARENT_NAME(4),
  /**
   * The X_ kinds share -1 to mark that they are never sent as a number.
   */
  X_ALL(-1),
  X_OTHER(-1),
  X_MEASURE(-1),
  X_CALC_DEFINED(-1),
  X_CALC_MEASURE(-1);

  private final int tidyTableValue;

  OlapMemberUniqueNameType(int tidyTableValue) {
    this.tidyTableValue = tidyTableValue;
  }

  public int getTidyTableValue() {
    return tidyTableValue;
  }

  public static OlapMemberUniqueNameType fromTidyTableValue(int value) {
    for (OlapMemberUniqueNameType type : values()) {
      // Excluding -1 keeps the X_ kinds from being returned, so fromTidyTableValue(-1) throws like
      // any unknown value.
      if (type.tidyTableValue == value && value != -1) {
        return type;
      }
    }
    throw new IllegalArgumentException("unexpected member unique name type [" + value + "]");
  }
}
