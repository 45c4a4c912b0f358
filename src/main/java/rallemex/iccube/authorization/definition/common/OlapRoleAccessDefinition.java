package rallemex.iccube.authorization.definition.common;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Values are ordered from the least restrictive to the most restrictive: the ordinal is used for comparisons.
 */
@XmlEnum
public enum OlapRoleAccessDefinition {
  /**
   * Declaration order matters: READ must stay before WRITE because the ordinal comparison below
   * relies on it.
   */
  READ, WRITE;

  public String asRoleValue() {
    return this == READ ? "R" : "W";
  }

  /**
   * Example: READ.isLessRestrictiveOrSame(WRITE) is true and WRITE.isLessRestrictiveOrSame(READ)
   * is false.
   */
  public boolean isLessRestrictiveOrSame(OlapRoleAccessDefinition other) {
    return ordinal() <= other.ordinal();
  }
}
