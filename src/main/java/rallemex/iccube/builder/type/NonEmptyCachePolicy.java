package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Bound through JAXB; the constant names are the values read from XML.
 */
@XmlEnum
public enum NonEmptyCachePolicy {
    /**
     * No cache used - every aggregate calculation is calculating non empty "on the fly"
     */
    NONE,

    /**
     * Calculated on load
     */
    ON_LOAD,

    /**
     * Calculated on demand
     */
    ON_DEMAND,
}
