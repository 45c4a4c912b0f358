package rallemex.xmla.model.types;

/**
 * The constant names are used as they stand, so renaming one changes the protocol value.
 */
public enum XmlaContent implements XmlaEnum {

    /**
     * The result of the Execute method call is that only the global properties
     * specified will be in effect for the duration of the method call.
     *
     * The server returns an empty <return> result, followed by a SOAP/Header.
     * This value is useful when the client wishes to set server state,
     * such as overriding access restrictions with global properties,
     * without receiving rowset or command results.
     */
    None,

    /**
     * The result of the Execute method call is only the schema Rowset,
     * if any, but no data. The results consist of Schema for the results set
     * but not the actual data results.
     *
     * Data Rowsets will have their XSD schemas in the <return> section but
     * no rows within the <root> section. Dataset-based structures will include
     * the XSD schema so that no rows are returned. Analysis and Local dataspace-based
     * structures will have the schema for the result grid but no row elements.
     * Command results are not returned.
     */
    Schema,

    /**
     * The result of the execute method call is only the result,
     * if any, from the command; no schema is included.
     *
     * Data Rowsets will have an empty <return> section and rows within the <root> section.
     * The row format will not include element definitions for the data, since the
     * client is expected to still have the schema from a previous call. Dataset-based
     * structures will do the same: no XSD schema in the <return> section; and resultant
     * records in <root> as deltagrams but not part of any namespace.
     * Analysis and Local Dataspace-based structures will return a Command result.
     */
    Data,

    /**
     * The result of the Execute method call is the schema and data,
     * or command result.
     *
     * Data Rowsets will have the XSD schemas in the <return> section along with data records
     * in the <root> section. Dataset-based structures will also have XSD schemas and
     * deltagrams in <root>. Analysis- and Local Dataspace-based structures will either return
     * a Command result, or a schema and the result data in a simple matrix format.
     */
    SchemaData,

    /**
     * The result of the Execute method call is a metadata object XML,
     * and no data. Returned from DISCOVER_XML_METADATA method.
     */
    Metadata;

    /**
     * Metadata counts as needing a schema even though it carries no data.
     */
    public boolean isSchemaRequired() {
        return equals(Schema) || equals(SchemaData) || equals(Metadata);
    }

    /**
     * Only Data and SchemaData return rows. Schema, None and Metadata return none.
     */
    public boolean isDataRequired() {
        return equals(Data) || equals(SchemaData);
    }
}
