package rallemex.xmla.model.types;

/**
 * The names are used as the protocol values. Native falls back to Multidimensional when the client
 * cannot handle it.
 */
public enum XmlaFormat implements XmlaEnum {

    /**
     * The result Dataset will be in the Ragged Hierarchies Multidimensional format.
     * The client application can process and return an error for ragged hierarchies.
     */
    Multidimensional,

    /**
     * The result Dataset is in an ADO-based Flattened Tabular Rowset format.
     * This format is optimized for tabular uses.
     */
    Tabular,

    /**
     * The result Dataset will be in an optimized Native XML format. This format results in
     * faster Datasets that consume less network traffic but should only be used with client
     * software that is specifically designed around this XML schema, such as an
     * off-the-shelf OLE DB for OLAP provider user interface (such as Excel 2000 OLE DB
     * for OLAP PivotTables). If Native is specified and the client cannot support it
     * (for SQL commands), then Multidimensional is returned.
     * Different Native formats will be returned depending on the query type.
     */
    Native;
}
