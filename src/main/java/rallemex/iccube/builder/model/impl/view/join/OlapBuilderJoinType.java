package rallemex.iccube.builder.model.impl.view.join;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The numbers in XmlEnumValue are the stored form and must not change; there is no value "3".
 */
@XmlType
@XmlEnum
public enum OlapBuilderJoinType {
  @XmlEnumValue("0")
  LEFT_WITH_LOOKUP_ON_RIGHT, // right table key unique value else fails -> 1 to 1 or 1 to N
  @XmlEnumValue("1")
  INNER_JOIN, // left with matching right table
  @XmlEnumValue("2")
  LEFT_JOIN, // all left and matching right table
  @XmlEnumValue("4")
  RIGHT_JOIN, // all right and matching left table
  @XmlEnumValue("5")
  FULL_JOIN; // all right and left

  /**
   * Left rows with no matching right key are dropped.
   */
  public boolean skipLeftOnMissingRight() {
    return this == INNER_JOIN
            || this == RIGHT_JOIN;
  }

  /**
   * Right rows that no left row matched are emitted once the left table is done.
   */
  public boolean fullRightTable() {
    return this == RIGHT_JOIN
            || this == FULL_JOIN;
  }

  /**
   * Only the lookup join treats a missing right key as an error, and it also requires each right
   * key to be unique.
   */
  public boolean errorOnMissingRight() {
    return this == LEFT_WITH_LOOKUP_ON_RIGHT;
  }

  public boolean singleKeyValueOnRight() {
    return this == LEFT_WITH_LOOKUP_ON_RIGHT;
  }
}
