/*
 * The three ways an entity list selects names.
 */
package rallemex.iccube.authorization.definition.common;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapRoleEntityListTypeDefinition {
  ALL, SELECTION, ALL_MINUS_SELECTION
}
