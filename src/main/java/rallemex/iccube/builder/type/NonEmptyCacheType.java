package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Bound through JAXB, so constant names are the values read from XML.
 */
@XmlEnum
public enum NonEmptyCacheType {
    REGULAR,
    /**
     * In some cases ONLY aggressive caching has effect - the problem is performance penalty
     */
    AGGRESSIVE
}
