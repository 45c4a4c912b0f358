package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * Info on a XMLA dimension property, extracted from the MDDataset. It corresponds to "XMLA member
 * properties" in the XMLA spec.
 */
public interface IXmlaDimensionProperty {

    /**
     * for instance : [MDX].[UNIQUE_NAME], [MDX].[CHILDREN_CARDINALITY]
     */
    String getXmlaName();

    /**
     * for instance {@code Measure.[MDX].[CHILDREN_CARDINALITY]}
     */
    String getXmlaScopedUniqueName();

    CdXmlaSchemaType getXmlaType();

    /**
     * for instance : UNIQUE_NAME, CHILDREN_CARDINALITY
     */
    String getName();

    /**
     * Key and caption flags mark the member properties that carry the key and the caption.
     */
    boolean isKey();

    boolean isCaption();
}
