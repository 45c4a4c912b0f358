package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Bound through JAXB, so constant names are the values read from XML.
 */
@XmlEnum
public enum NonEmptyCachePersistency {
    /**
     * Cache is reconstructed in memory on each server start
     */
    MEMORY,

    /**
     * Cache is filled from local files
     */
    FILE,
}
