package rallemex.xmla.model.mddataset;

/**
 * Names of the standard XMLA cell properties.
 */
public enum XmlaCellPropertyNames {

    /**
     * Standard cell property names; the constant names double as the XMLA names.
     */
    CELL_ORDINAL,
    FORMATTED_VALUE,
    VALUE,
}
