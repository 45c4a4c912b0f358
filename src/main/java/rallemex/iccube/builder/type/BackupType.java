/*
 * JAXB-mapped enum offering exactly two settings, NONE and ACTIVE.
 */
package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum BackupType {
    NONE,
    ACTIVE,
}
