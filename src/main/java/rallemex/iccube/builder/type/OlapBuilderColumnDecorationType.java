package rallemex.iccube.builder.type;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * Bound through JAXB, so constant names are the values read from XML.
 */
@XmlEnum
public enum OlapBuilderColumnDecorationType {
    /**
     * Creates _[###]_ decoration in column names for arrays / vectors
     */
    ARRAY,
}
