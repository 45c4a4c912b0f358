package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * Info on a cell property (like "VALUE", "UNARY_OPERATOR", "CELL_ORDINAL"...).
 */
public interface IXmlaCellProperty {

    String getName();

    String getXmlaName();

    CdXmlaSchemaType getXmlaType();

    /**
     * True for the CELL_ORDINAL property, the one always present for MDX queries.
     */
    boolean isCellOrdinal();

    boolean isFormattedValue();

    boolean isValue();
}
