/*
 * Wraps header and body fragments in a SOAP envelope, parses them and checks which query class
 * comes back and what it carries. The cases cover discover restrictions and properties, execute
 * statements with their parameters replaced, and management statements with their options. They
 * also cover the errors thrown for malformed requests. Table partition lists are parsed directly
 * through XmlaExecuteQueryParser.
 */
package rallemex.xmla.model.message;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.soap.CdDefaultSoapEnvelope;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaExecuteQueryParser;
import rallemex.xmla.model.message.execute.XmlaFullLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaFromXmlStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadTablePartitionsParams;
import rallemex.xmla.model.message.execute.XmlaMdxStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaSchemaManagementStatementCommandQuery.OfflineMode;
import rallemex.xmla.model.types.XmlaFormat;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XmlaQueryParserTest {

    private static final String XMLA = "urn:schemas-microsoft-com:xml-analysis";

    private static XmlaQuery parse(String header, String body) throws Exception {
        final String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Header>" + header + "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
        return XmlaQueryParser.parseSoapEnvelope("uuid", new CdDefaultSoapEnvelope<>(soap.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The rest fragment goes after Command inside Execute, which is where Properties and
     * Parameters belong.
     */
    private static String execute(String statement, String rest) {
        return "<Execute xmlns=\"" + XMLA + "\"><Command><Statement>" + statement + "</Statement></Command>" + rest + "</Execute>";
    }

    @Test
    void parsesDiscoverRequest() throws Exception {
        // The Session header supplies the session id S1.
        final XmlaQuery query = parse("<Session xmlns=\"" + XMLA + "\" SessionId=\"S1\"/>",
                "<Discover xmlns=\"" + XMLA + "\"><RequestType>MDSCHEMA_CUBES</RequestType>"
                        + "<Restrictions><RestrictionList><CATALOG_NAME>Sales</CATALOG_NAME>"
                        + "<PropertyName><Name>Catalog</Name><Name>Format</Name></PropertyName></RestrictionList></Restrictions>"
                        + "<Properties><PropertyList><Catalog>Sales</Catalog><Format>Tabular</Format>"
                        + "<LocaleIdentifier>1033</LocaleIdentifier></PropertyList></Properties></Discover>");

        final XmlaDiscoverQuery discover = assertInstanceOf(XmlaDiscoverQuery.class, query);
        assertEquals("MDSCHEMA_CUBES", discover.getRequestType());
        assertEquals("S1", discover.getSessionId());
        // PropertyName with two Name children gives one restriction per name, in document order,
        // after CATALOG_NAME.
        assertEquals(List.of("CATALOG_NAME=Sales", "PropertyName=Catalog", "PropertyName=Format"),
                discover.getRestrictions().stream().map(r -> r.getName() + "=" + r.getValue()).toList());
        assertEquals("Sales", discover.getCatalog());
        assertEquals(XmlaFormat.Tabular, discover.getActualFormat());
        // Locale identifier 1033 is read as English for the United States.
        assertEquals(CdLanguageIdentifier.English_UnitedStates, discover.getLocaleIdentifierProperty().getValue());
    }

    @Test
    void parsesExecuteRequestAndReplacesParameters() throws Exception {
        final XmlaQuery query = parse("<BeginSession xmlns=\"" + XMLA + "\"/>", execute(
                "SELECT StrToMember(@Country) ON 0 FROM [Sales] WHERE @Year, @CountryCode",
                "<Properties><PropertyList><Catalog>Sales</Catalog></PropertyList></Properties>"
                        + "<Parameters xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                        + "<Parameter><Name>Country</Name><Value xsi:type=\"xsd:string\">[Fr\"ance]</Value></Parameter>"
                        + "<Parameter><Name>Year</Name><Value>2020</Value></Parameter></Parameters>"));

        final XmlaMdxStatementCommandQuery mdx = assertInstanceOf(XmlaMdxStatementCommandQuery.class, query);
        // The string parameter is quoted with its inner quote doubled, the untyped Year value is
        // inserted bare, and @CountryCode, which has no Parameter, stays as written.
        assertEquals("SELECT StrToMember(\"[Fr\"\"ance]\") ON 0 FROM [Sales] WHERE 2020, @CountryCode", mdx.getStatement());
        assertEquals("Sales", mdx.getCatalog());
        // No Format property was sent, so the format comes out as Multidimensional.
        assertEquals(XmlaFormat.Multidimensional, mdx.getActualFormat());
        // the session header travels with the statement instead of giving a bare session query
        assertTrue(mdx.hasBeginSessionHeader());
    }

    @Test
    void dispatchesManagementStatements() throws Exception {
        // The bracketed options come before the schema name; an offline snapshot name gives READ
        // mode.
        final XmlaFullLoadSchemaStatementCommandQuery full = assertInstanceOf(XmlaFullLoadSchemaStatementCommandQuery.class,
                parse("", execute("full_load_schema [waitS:5] [cancelS:10] [offline:snap1] Sales", "")));
        assertEquals("Sales", full.getSchema());
        assertEquals(OfflineMode.READ, full.getOfflineMode());
        assertEquals("snap1", full.getOfflineSnapshot());
        assertEquals(5, full.getWaitS());
        assertEquals(10, full.getCancelS());

        final XmlaLoadSchemaFromXmlStatementCommandQuery fromXml = assertInstanceOf(XmlaLoadSchemaFromXmlStatementCommandQuery.class,
                parse("", execute("LOAD_SCHEMA_FROM_XML write:out.xml Sales &lt;?xml version=\"1.0\"?&gt;&lt;schema/&gt;", "")));
        assertEquals("Sales", fromXml.getSchema());
        assertEquals("out.xml", fromXml.getWriteTo());
        assertEquals("<?xml version=\"1.0\"?><schema/>", fromXml.getSchemaDefinition());

        // A select from $system is dispatched as a DMV statement instead of an MDX one.
        assertInstanceOf(XmlaDmvStatementCommandQuery.class, parse("", execute("SELECT * FROM $system.DISCOVER_SESSIONS", "")));

        // Groups are split at "and", and a ":" between two values marks a range. The two Sales
        // groups merge into one entry with partitions 2010, 2012, 2013 and 2014, so only two
        // tables come back.
        final List<XmlaLoadTablePartitionsParams> tables = XmlaExecuteQueryParser.extractTablesPartitions(
                List.of("Sales", "2010", ":", "2012", "and", "Stock", "2011", "and", "Sales", "2013", ":", "2014"));
        assertEquals(List.of("Sales", "Stock"), tables.stream().map(t -> t.tableName).toList());
        assertEquals(List.of("2010", "2012", "2013", "2014"), tables.get(0).partitions);
        assertTrue(tables.get(0).partitionsAsRange);
    }

    @Test
    void rejectsBadRequests() {
        // An unknown body element is rejected.
        assertThrows(CdRuntimeException.class, () -> parse("", "<Unknown xmlns=\"" + XMLA + "\"/>"));
        // An Execute whose Command has no Statement is rejected.
        assertThrows(CdRuntimeException.class, () -> parse("", "<Execute xmlns=\"" + XMLA + "\"><Command/></Execute>"));
        // An unknown Format value fails with IllegalArgumentException instead of the parser's own
        // exception.
        assertThrows(IllegalArgumentException.class, () -> parse("", execute("SELECT FROM [Sales]",
                "<Properties><PropertyList><Format>Bogus</Format></PropertyList></Properties>")));
        // LOAD_SCHEMA rejects the waitS option, which full_load_schema accepts above.
        assertThrows(CdRuntimeException.class, () -> parse("", execute("LOAD_SCHEMA [waitS:5] Sales", "")));
        // The offline option with the value write is rejected for LOAD_SCHEMA.
        assertThrows(CdRuntimeException.class, () -> parse("", execute("LOAD_SCHEMA [offline:write] Sales", "")));
        // A range followed by a third value is rejected.
        assertThrows(CdRuntimeException.class, () -> XmlaExecuteQueryParser.extractTablesPartitions(List.of("Sales", "2010", ":", "2011", "2012")));
        // a group closed by "and" is checked as the last one is
        assertThrows(CdRuntimeException.class, () -> XmlaExecuteQueryParser.extractTablesPartitions(List.of("Sales", "and", "Stock", "2011")));
        // A ":" with no end value before "and" is rejected.
        assertThrows(CdRuntimeException.class, () -> XmlaExecuteQueryParser.extractTablesPartitions(List.of("Sales", "2010", ":", "and", "Stock", "2011")));
    }
}
