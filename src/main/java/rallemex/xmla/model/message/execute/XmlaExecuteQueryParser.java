/*
 * Turns the body of an XMLA Execute SOAP request into a typed query object. parse extracts the
 * body as a DOM and chooses between a Statement and a Cancel element. Statement text is routed by
 * keyword, ignoring case, to per-command parsers, each of which reads its arguments and builds one
 * specific command query. A statement that matches no keyword becomes a DMV query if it contains
 * $SYSTEM., and an MDX query otherwise. The methods shown share no state and work only on their
 * arguments. Across the commands, waitS and cancelS must be given together and are passed on as -1
 * when absent, and every rejected input throws CdRuntimeException.
 */
package rallemex.xmla.model.message.execute;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.soap.CdSoapEnvelope;
import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.message.XmlaParameter;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQueryParser;
import rallemex.xmla.model.message.execute.XmlaSchemaManagementStatementCommandQuery.OfflineMode;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each parse call builds one query from one SOAP envelope; the helpers below are reached from that
 * path, except extractTablesPartitions, which is public and static and can also be called on its
 * own token list.
 */
public class XmlaExecuteQueryParser extends XmlaQueryParser {

    /**
     * Returns the query for the Execute element. A Statement wins over a Cancel when both are
     * present, and a body with neither throws CdRuntimeException. The session id is read from the
     * envelope before the body is touched and is passed unchanged into every query built.
     */
    @Override
    public XmlaExecuteQuery parse(String requestUuid, CdSoapEnvelope soapEnvelope) throws SOAPException {
        String sessionId = getSessionId(soapEnvelope);

        SOAPMessage soapMessage = soapEnvelope.getMessage();
        SOAPBody body = soapMessage.getSOAPBody();
        // SAAJ builds a standalone DOM whose document element is the first child of the body, so
        // the namespace-aware lookups below search that element's whole subtree.
        Document dom = body.extractContentAsDocument();

        Element execute = dom.getDocumentElement();

        { // Parse command query
            String executeNS = "urn:schemas-microsoft-com:xml-analysis";

            // getElementsByTagNameNS matches descendants at any depth, not just direct children;
            // only the first Statement in document order is used, and its text content includes
            // any nested text.
            NodeList statementNodes = execute.getElementsByTagNameNS(executeNS, "Statement");
            if (statementNodes.getLength() > 0) {
                Node item0 = statementNodes.item(0);
                String statement = item0.getTextContent();

                // Properties and parameters are looked up in the same XMLA namespace as the
                // Statement, using the inherited helpers.
                List<XmlaProperty> properties = getProperties(execute, executeNS);

                List<XmlaParameter> parameters = getParameters(execute, executeNS);

                return parseStatementRequest(requestUuid, sessionId, statement, properties, parameters);
            }

            // Cancel is looked up in a different namespace from Statement, but its properties are
            // still read from the XMLA namespace. A cancel query carries no parameters.
            String cancelNS = "http://schemas.microsoft.com/analysisservices/2003/engine";
            NodeList cancelNodes = execute.getElementsByTagNameNS(cancelNS, "Cancel");
            if (cancelNodes.getLength() > 0) {
                List<XmlaProperty> properties = getProperties(execute, executeNS);

                return new XmlaCancelCommandQuery(requestUuid, sessionId, properties);
            }
        }

        // Reached only when the subtree holds neither a Statement nor a Cancel in the expected
        // namespace.
        throw new CdRuntimeException("Unrecognized XMLA Execute request!");
    }

    /**
     * Dispatches on the trimmed statement: refresh-cube syntax first, then keywords compared
     * against an upper-cased copy. Matching therefore ignores case, while each query keeps the
     * original-case text. Because startsWith also matches longer keywords, the order of the tests
     * matters. LOAD_SCHEMA_FROM_XML must be tested before LOAD_SCHEMA, and LIST_SCHEMA_PARTITION,
     * LIST_SCHEMA_BACKUP and LIST_SCHEMA_EX before LIST_SCHEMA, or those commands would be parsed
     * as the shorter one.
     */
    private XmlaExecuteQuery parseStatementRequest(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties, List<XmlaParameter> parameters) {
        statement = statement.trim();

        { // Parse statements
            String refreshCubeName = isRefreshCubeStatement(requestUuid, sessionId, statement, properties);
            if (refreshCubeName != null) {
                return new XmlaRefreshCubeStatementCommandQuery(requestUuid, sessionId, statement, refreshCubeName, properties);
            }

            String statementU = statement.toUpperCase();

            // GC and APPLY_PERMISSIONS need an exact match, so any trailing text makes the
            // statement fall through to the later tests. The other keywords are prefix matches and
            // leave their arguments to the command parsers.
            if (statementU.equals("GC".toUpperCase())) {
                return new XmlaPerformGcStatementCommandQuery(requestUuid, sessionId, statement, properties);
            }

            if (statementU.equals("APPLY_PERMISSIONS".toUpperCase())) {
                return new XmlaApplyPermissionsStatementCommandQuery(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("UNLOAD_PARTITIONS".toUpperCase())) {
                return parseDeletePartitionsCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LOAD_PARTITIONS".toUpperCase())) {
                return parseLoadPartitionsCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LOAD_MEASURE_GROUP".toUpperCase())) {
                return parseLoadMeasureGroupCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LOAD_SCHEMA_FROM_XML".toUpperCase())) {
                return parseLoadSchemaFromXmlCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LOAD_SCHEMA".toUpperCase())) {
                return parseLoadSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("FULL_LOAD_SCHEMA".toUpperCase())) {
                return parseFullLoadSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("RELOAD_SCHEMA".toUpperCase())) {
                return parseReloadSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("UNLOAD_SCHEMA".toUpperCase())) {
                return parseUnloadSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("RESTORE_SCHEMA".toUpperCase())) {
                return parseRestoreSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LIST_SCHEMA_PARTITION".toUpperCase())) {
                return parseListSchemaPartitionCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LIST_SCHEMA_BACKUP".toUpperCase())) {
                return parseListSchemaBackupCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LIST_SCHEMA_EX".toUpperCase())) {
                return parseListSchemaExCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("LIST_SCHEMA".toUpperCase())) {
                return parseListSchemaCommand(requestUuid, sessionId, statement, properties);
            }

            if (statementU.startsWith("DELETE_SCHEMA_BACKUP".toUpperCase())) {
                return parseDeleteSchemaBackupCommand(requestUuid, sessionId, statement, properties);
            }

            // A statement containing $SYSTEM. anywhere, once no keyword has matched, is treated as
            // a DMV query. Parameters are forwarded only to this query and the MDX one.
            if (statementU.contains("$SYSTEM.")) {
                return new XmlaDmvStatementCommandQuery(requestUuid, sessionId, statement, properties, parameters);
            }
        }

        // Everything else, including an empty statement, becomes an MDX query.
        return new XmlaMdxStatementCommandQuery(requestUuid, sessionId, statement, properties, parameters);
    }

    /**
     * Returns null when the statement is not a refresh-cube command. Otherwise it returns the text
     * after the word cube, taken from the lower-cased copy and not trimmed, or an empty string
     * when that text is blank. Tracing refresh cube [Demo]; gives ' [demo];', keeping the leading
     * space and the semicolon and losing the original case. This test runs before every keyword,
     * so such statements never reach MDX.
     */
    private @Nullable String isRefreshCubeStatement(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        // e.g. refresh cube [Demo];

        String mdx = statement.toLowerCase();
        if (mdx.startsWith("refresh")) {
            mdx = mdx.substring("refresh".length());
            // Text that runs straight into cube, as in refreshcube [x], skips this branch and
            // yields null. Only whitespace, which trim removes, may separate the two words.
            if (!mdx.startsWith("cube")) {
                mdx = mdx.trim();
                if (mdx.startsWith("cube")) {
                    // Nothing is required after cube, so refresh cubes [x] returns 's [x]'.
                    mdx = mdx.substring("cube".length());
                    if (CdStringUtils.isNullOrBlank(mdx)) {
                        return "";
                    } else {
                        return mdx;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads UNLOAD_PARTITIONS arguments: optional named waitS and cancelS, then schema, data
     * source, data table and a partition list at fixed positions. Each named option found shifts
     * those positions by one, so the options are expected first; with both present, schema is read
     * from position 2.
     */
    private XmlaExecuteQuery parseDeletePartitionsCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("UNLOAD_PARTITIONS", statement);

        int schemaPos = 0;
        Integer waitS = arguments.getByNameOptionalInt("waitS");
        if (waitS != null) {
            schemaPos += 1;
        }
        Integer cancelS = arguments.getByNameOptionalInt("cancelS");
        if (cancelS != null) {
            schemaPos += 1;
        }

        String schema = arguments.get("schema", schemaPos++);
        String dataSourceName = arguments.get("datasource", schemaPos++);
        String dataTableName = arguments.get("datatable", schemaPos++);
        List<String> partitions = arguments.getAsList("partitions", schemaPos++);
        boolean partitionsAsRange = arguments.isRange();

        // waitS and cancelS must be both present or both absent. This check runs only after the
        // positional arguments have been read.
        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        return new XmlaUnloadPartitionsStatementCommandQuery(requestUuid, sessionId, statement, schema, dataSourceName, dataTableName, partitionsAsRange, partitions, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1, properties);
    }

    /**
     * Folds a repeated table's group into the params already stored for that table. Both groups
     * must agree on range mode, or CdRuntimeException is thrown before anything changes.
     */
    private static void mergeTablePartitions(XmlaLoadTablePartitionsParams params, boolean asRange, List<String> partitions) {
        if (asRange != params.partitionsAsRange) {
            throw new CdRuntimeException("LOAD_PARTITIONS error: unexpected partition range for table [" + params.tableName + "]");
        }

        // The set is a snapshot of the stored partitions taken before the loop. New values are
        // appended in their incoming order and skipped only when already stored: stored [2010]
        // plus incoming [2010, 2011] gives [2010, 2011].
        Set<String> existingPartitions = new HashSet<>(params.partitions);
        for (String partition : partitions) {
            if (!existingPartitions.contains(partition)) {
                params.partitions.add(partition);
            }
        }

        // This count check looks only at the incoming group, not the merged list, and runs after
        // params has already been changed.
        if (asRange && (partitions.size() != 2)) {
            throw new CdRuntimeException("LOAD_PARTITIONS error: unexpected partition count for table [" + params.tableName + "]");
        }
    }

    /**
     * Turns a token list into per-table partition requests. A group is a table name followed by
     * partition tokens; ':' anywhere in the group marks it as a range, and 'and' closes the group.
     * For example [SalesFact, 2010, :, 2012, and, Returns, 2011] yields SalesFact as the range
     * [2010, 2012], then Returns as [2011]. A table named twice is merged into its first entry,
     * and the result keeps the order in which tables first appear.
     */
    public static List<XmlaLoadTablePartitionsParams> extractTablesPartitions(List<String> tokens) {
        // tableNames records the order of first appearance, which the HashMap alone would not
        // keep.
        List<String> tableNames = new ArrayList<>();
        Map<String, XmlaLoadTablePartitionsParams> params = new HashMap<>();

        // table is null whenever the next token must be a table name; asRange and partitions
        // belong to the group currently being read.
        String table = null;
        boolean asRange = false;
        List<String> partitions = null;

        for (String token : tokens) {
            if (table == null) {
                // expect a table name: SalesFact
                if (token.equals(":") || token.equals("and")) {
                    throw new CdRuntimeException("LOAD_PARTITIONS error: table name expected [actual:" + token + "]");
                }
                table = token;
                asRange = false;
                partitions = new ArrayList<>();
            } else {
                // read partitions: 2010 2011[:]
                if (token.equals(":")) {
                    // A second ':' in the same group is rejected; the colon itself is never stored
                    // as a partition.
                    if (asRange) {
                        throw new CdRuntimeException("LOAD_PARTITIONS error: duplicated partition range for table [" + table + "]");
                    }
                    asRange = true;
                } else if (token.equals("and")) {
                    // A group closed by "and" gets the same emptiness and range-size checks as the
                    // last group below, and repeated tables also get the range-size check in
                    // mergeTablePartitions.
                    checkTablePartitions(table, asRange, partitions);
                    XmlaLoadTablePartitionsParams existing = params.get(table);
                    if (existing == null) {
                        params.put(table, new XmlaLoadTablePartitionsParams(table, asRange, partitions));
                        tableNames.add(table);
                    } else {
                        mergeTablePartitions(existing, asRange, partitions);
                    }

                    // Clearing table makes the next token a new table name, so a trailing 'and'
                    // simply ends the list.
                    table = null;
                    asRange = false;
                    partitions = null;
                } else {
                    partitions.add(token);
                }
            }
        }

        // The last group has no closing 'and', so it is checked and stored here; a table name with
        // nothing after it throws in checkTablePartitions.
        if (table != null) {
            checkTablePartitions(table, asRange, partitions);

            XmlaLoadTablePartitionsParams existing = params.get(table);
            if (existing == null) {
                params.put(table, new XmlaLoadTablePartitionsParams(table, asRange, partitions));
                tableNames.add(table);
            } else {
                mergeTablePartitions(existing, asRange, partitions);
            }
        }

        // Only an empty token list gets here, since any table name either ends up in params or
        // throws earlier.
        if (params.isEmpty()) {
            throw new CdRuntimeException("LOAD_PARTITIONS error: no partition");
        }

        // Rebuilds the result in first-appearance order from the map.
        List<XmlaLoadTablePartitionsParams> tParams = new ArrayList<>();
        for (String tableName : tableNames) {
            tParams.add(params.get(tableName));
        }
        return tParams;
    }

    /**
     * A group must name at least one partition, and a range exactly two.
     */
    private static void checkTablePartitions(String table, boolean asRange, List<String> partitions) {
        if (partitions.isEmpty()) {
            throw new CdRuntimeException("LOAD_PARTITIONS error: no partition for table [" + table + "]");
        }
        if (asRange && (partitions.size() != 2)) {
            throw new CdRuntimeException("LOAD_PARTITIONS error: unexpected partition count for table [" + table + "]");
        }
    }

    /**
     * Uses the same positional scheme as UNLOAD_PARTITIONS, but the arguments come from the
     * createForLoadPartitions factory, and a bare continueBackupOnError flag also counts as a
     * leading option. The partition list is parsed by extractTablesPartitions, so its grammar
     * errors surface before the waitS/cancelS check.
     */
    private XmlaExecuteQuery parseLoadPartitionsCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = XmlaCommandArguments.createForLoadPartitions("LOAD_PARTITIONS", statement);

        int schemaPos = 0;
        boolean continueBackupOnError = arguments.hasByName("continueBackupOnError");
        if (continueBackupOnError) {
            schemaPos += 1;
        }
        Integer waitS = arguments.getByNameOptionalInt("waitS");
        if (waitS != null) {
            schemaPos += 1;
        }
        Integer cancelS = arguments.getByNameOptionalInt("cancelS");
        if (cancelS != null) {
            schemaPos += 1;
        }

        String schema = arguments.get("schema", schemaPos++);
        String dataSourceName = arguments.get("datasource", schemaPos++);
        List<XmlaLoadTablePartitionsParams> partitions = extractTablesPartitions(arguments.getAsList("partitions", schemaPos++));

        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        return new XmlaLoadPartitionsStatementCommandQuery(requestUuid, sessionId, statement, schema, dataSourceName, partitions, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1, continueBackupOnError, properties);
    }

    /**
     * Reads schema and cube at fixed positions after any waitS/cancelS options. The measure group
     * is optional and is null when no argument follows the cube.
     */
    private XmlaExecuteQuery parseLoadMeasureGroupCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("LOAD_MEASURE_GROUP", statement);

        int schemaPos = 0;
        Integer waitS = arguments.getByNameOptionalInt("waitS");
        if (waitS != null) {
            schemaPos += 1;
        }
        Integer cancelS = arguments.getByNameOptionalInt("cancelS");
        if (cancelS != null) {
            schemaPos += 1;
        }

        String schema = arguments.get("schema", schemaPos++);
        String cube = arguments.get("cube", schemaPos++);
        String measureGroup = (arguments.size() > schemaPos) ? arguments.get("measureGroup", schemaPos) : null;

        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        return new XmlaLoadMeasureGroupStatementCommandQuery(requestUuid, sessionId, statement, schema, cube, measureGroup, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1, properties);
    }

    /**
     * Reads the raw statement text rather than XmlaCommandArguments, keeping everything from <?xml
     * onward as a single value.
     */
    private XmlaExecuteQuery parseLoadSchemaFromXmlCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "LOAD_SCHEMA_FROM_XML";
        LoadFromXmlParams params = parseLoadFromXmlParams(requestUuid, sessionId, statement, properties, "LOAD_SCHEMA_FROM_XML");
        return new XmlaLoadSchemaFromXmlStatementCommandQuery(requestUuid, sessionId, statement, params.schemaName, params.schemaFactoryDefinition, params.writeTo, properties);
    }

    /**
     * LOAD_SCHEMA rejects OFFLINE options because fullLoad is false. Of the shared values, it
     * passes the cache flag but not the backup flag to its query.
     */
    private XmlaExecuteQuery parseLoadSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "LOAD_SCHEMA";
        LoadParams params = parseLoadParams(requestUuid, sessionId, statement, properties, "LOAD_SCHEMA", false);
        return new XmlaLoadSchemaStatementCommandQuery(requestUuid, sessionId, statement, params.schemaName, params.schemaFactoryFileName, params.keepMdxResultCache, params.waitS, params.cancelS, properties);
    }

    /**
     * Only the full load accepts OFFLINE. Its mode, snapshot and backup flag go to the query; the
     * cache flag does not.
     */
    private XmlaExecuteQuery parseFullLoadSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "FULL_LOAD_SCHEMA";
        LoadParams params = parseLoadParams(requestUuid, sessionId, statement, properties, "FULL_LOAD_SCHEMA", true);
        return new XmlaFullLoadSchemaStatementCommandQuery(requestUuid, sessionId, statement, params.offlineMode, params.offlineSnapshot, params.schemaName, params.schemaFactoryFileName, params.forceBackupOn, params.waitS, params.cancelS, properties);
    }

    /**
     * Like LOAD_SCHEMA, RELOAD_SCHEMA rejects OFFLINE, and its query receives neither flag.
     */
    private XmlaExecuteQuery parseReloadSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "RELOAD_SCHEMA";
        LoadParams params = parseLoadParams(requestUuid, sessionId, statement, properties, "RELOAD_SCHEMA", false);
        return new XmlaReloadSchemaStatementCommandQuery(requestUuid, sessionId, statement, params.schemaName, params.schemaFactoryFileName, params.waitS, params.cancelS, properties);
    }

    /**
     * Unlike the other commands, the waitS/cancelS check runs before any positional argument is
     * read; only one positional argument, the schema, is used.
     */
    private XmlaExecuteQuery parseUnloadSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("UNLOAD_SCHEMA", statement);

        int schemaPos = 0;
        Integer waitS = arguments.getByNameOptionalInt("waitS");
        if (waitS != null) {
            schemaPos += 1;
        }
        Integer cancelS = arguments.getByNameOptionalInt("cancelS");
        if (cancelS != null) {
            schemaPos += 1;
        }

        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        String schema = arguments.get("schema", schemaPos);

        return new XmlaUnloadSchemaStatementCommandQuery(requestUuid, sessionId, statement, schema, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1, properties);
    }

    /**
     * Schema and timestamp are required positions after any options; mode is optional and null
     * when absent.
     */
    private XmlaExecuteQuery parseRestoreSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("RESTORE_SCHEMA", statement);

        int schemaPos = 0;
        Integer waitS = arguments.getByNameOptionalInt("waitS");
        if (waitS != null) {
            schemaPos += 1;
        }
        Integer cancelS = arguments.getByNameOptionalInt("cancelS");
        if (cancelS != null) {
            schemaPos += 1;
        }

        String schema = arguments.get("schema", schemaPos++);
        String timestamp = arguments.get("timestamp", schemaPos++);
        String mode = (arguments.size() > schemaPos) ? arguments.get("mode", schemaPos) : null;

        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        return new XmlaRestoreSchemaStatementCommandQuery(requestUuid, sessionId, statement, schema, timestamp, mode, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1, properties);
    }

    /**
     * The schema argument is optional; schema stays null when none is given.
     */
    private XmlaExecuteQuery parseListSchemaCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("LIST_SCHEMA", statement);

        String schema = null;
        if (arguments.size() > 0) {
            schema = arguments.get("schema", 0);
        }

        return new XmlaListSchemaStatementCommandQuery(requestUuid, sessionId, statement, schema, properties);
    }

    /**
     * No arguments are parsed; the whole statement is handed to the query.
     */
    private XmlaExecuteQuery parseListSchemaExCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        return new XmlaListSchemaExStatementCommandQuery(requestUuid, sessionId, statement, properties);
    }

    /**
     * The first argument is the schema, and a missing or blank one throws.
     */
    private XmlaExecuteQuery parseListSchemaPartitionCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "LIST_SCHEMA_PARTITION";
        XmlaCommandArguments arguments = new XmlaCommandArguments("LIST_SCHEMA_PARTITION", statement);

        String schema = null;
        if (arguments.size() > 0) {
            schema = arguments.get("schema", 0);
        }
        if (CdStringUtils.isNullOrBlank(schema)) {
            throw new CdRuntimeException("Missing " + "LIST_SCHEMA_PARTITION" + " schema parameter");
        }

        return new XmlaListSchemaPartitionStatementCommandQuery(requestUuid, sessionId, statement, schema, properties);
    }

    /**
     * As with LIST_SCHEMA, the schema argument is optional and stays null when absent.
     */
    private XmlaExecuteQuery parseListSchemaBackupCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        XmlaCommandArguments arguments = new XmlaCommandArguments("LIST_SCHEMA_BACKUP", statement);

        String schema = null;
        if (arguments.size() > 0) {
            schema = arguments.get("schema", 0);
        }

        return new XmlaListSchemaBackupStatementCommandQuery(requestUuid, sessionId, statement, schema, properties);
    }

    /**
     * Positions are fixed at 0 and 1 with no option handling, and both schema and timestamp must
     * be non-blank.
     */
    private XmlaExecuteQuery parseDeleteSchemaBackupCommand(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties) {
        String commandName = "DELETE_SCHEMA_BACKUP";
        XmlaCommandArguments arguments = new XmlaCommandArguments("DELETE_SCHEMA_BACKUP", statement);

        String schema = null;
        if (arguments.size() > 0) {
            schema = arguments.get("schema", 0);
        }
        if (CdStringUtils.isNullOrBlank(schema)) {
            throw new CdRuntimeException("Missing " + "DELETE_SCHEMA_BACKUP" + " schema parameter");
        }

        String timestamp = null;
        if (arguments.size() > 1) {
            timestamp = arguments.get("timestamp", 1);
        }
        if (CdStringUtils.isNullOrBlank(timestamp)) {
            throw new CdRuntimeException("Missing " + "DELETE_SCHEMA_BACKUP" + " timestamp parameter");
        }

        return new XmlaDeleteSchemaBackupStatementCommandQuery(requestUuid, sessionId, statement, schema, timestamp, properties);
    }

    /**
     * Shared by LOAD_SCHEMA, FULL_LOAD_SCHEMA and RELOAD_SCHEMA. Options may appear in any order,
     * but each recognised one moves schemaNamePos just past itself. The schema name is therefore
     * the argument after the last option, and the factory file name the one after that; any later
     * arguments are ignored.
     */
    private LoadParams parseLoadParams(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties, String commandName, boolean fullLoad) {
        XmlaCommandArguments arguments = new XmlaCommandArguments(commandName, statement);

        if (arguments.isEmpty()) {
            throw new CdRuntimeException("Missing " + commandName + " parameters");
        }

        int schemaNamePos = 0;
        Integer waitS = null;
        Integer cancelS = null;
        boolean forceBackupOn = false;
        boolean keepMdxResultCache = false;
        OfflineMode offlineMode = OfflineMode.OFF;
        String offlineSnapshot = null;

        // For [waitS:10, cancelS:60, Sales, sales.xml] the loop ends with schemaNamePos 2, giving
        // schema Sales and factory sales.xml. For [Sales, waitS:10, cancelS:60] it ends at 3, so
        // no schema name is found and the method throws. Unrecognised arguments are skipped
        // without error.
        for (int ii = 0; ii < arguments.size(); ii++) {
            String arg = arguments.get(ii);
            // Option names are matched ignoring case; OFFLINE:, WAITS: and CANCELS: only by
            // prefix, KEEPMDXRESULTCACHE and BACKUP exactly.
            if (arg.toUpperCase().startsWith("OFFLINE:")) {
                if (!fullLoad) {
                    throw new CdRuntimeException("Invalid " + commandName + " offline parameter");
                }

                // Splitting on every colon means a value containing a colon, such as OFFLINE:a:b,
                // yields three parts and is rejected.
                String[] parts = arg.split(":");
                if (parts.length != 2 || CdStringUtils.isNullOrBlank(parts[1])) {
                    throw new CdRuntimeException("Invalid " + commandName + " offline parameter");
                }

                // Mode values are compared case-sensitively, and any value other than the three
                // write modes is taken as a snapshot to read. OFFLINE:WRITE therefore selects READ
                // with snapshot WRITE. If OFFLINE appears twice, the last one wins.
                if (parts[1].equals("write")) {
                    offlineMode = OfflineMode.WRITE;
                    offlineSnapshot = null;
                } else if (parts[1].equals("write-zip")) {
                    offlineMode = OfflineMode.WRITE_ZIP;
                    offlineSnapshot = null;
                } else if (parts[1].equals("write-only")) {
                    offlineMode = OfflineMode.WRITE_ONLY;
                    offlineSnapshot = null;
                } else {
                    offlineMode = OfflineMode.READ;
                    offlineSnapshot = parts[1];
                }

                schemaNamePos = ii + 1;
            } else if (arg.toUpperCase().startsWith("WAITS:")) {
                String[] parts = arg.split(":");
                // Only the text between the first and second colon is used; a non-integer value
                // makes Integer.parseInt throw NumberFormatException.
                waitS = Integer.parseInt(parts[1]);

                schemaNamePos = ii + 1;
            } else if (arg.toUpperCase().startsWith("CANCELS:")) {
                String[] parts = arg.split(":");
                cancelS = Integer.parseInt(parts[1]);

                schemaNamePos = ii + 1;
            } else if (arg.toUpperCase().equals("KEEPMDXRESULTCACHE")) {
                keepMdxResultCache = true;

                schemaNamePos = ii + 1;
            } else if (arg.toUpperCase().equals("BACKUP")) {
                forceBackupOn = true;

                schemaNamePos = ii + 1;
            }
        }

        String schemaName = null;
        String schemaFactoryFileName = null;
        // The factory file name is optional and stays null when nothing follows the schema name.
        if (schemaNamePos < arguments.size()) {
            schemaName = arguments.get(schemaNamePos);
            schemaNamePos += 1;
        }
        if (schemaNamePos < arguments.size()) {
            schemaFactoryFileName = arguments.get(schemaNamePos);
            schemaNamePos += 1;
        }

        if (schemaName == null) {
            throw new CdRuntimeException("Missing " + commandName + " schema-name parameter");
        }

        if ((waitS != null && cancelS == null) ||
            (waitS == null && cancelS != null)) {
            throw new CdRuntimeException("Inconsistent waitS and cancelS parameters");
        }

        // As in the other commands, -1 stands for an absent wait or cancel value.
        return new LoadParams(offlineMode, offlineSnapshot, schemaName, schemaFactoryFileName, forceBackupOn, keepMdxResultCache, (waitS != null) ? waitS : -1, (cancelS != null) ? cancelS : -1);
    }

    /**
     * Works on raw text. The command name is cut off by length only, since the dispatcher has
     * already matched it ignoring case. The first '<?xml' then splits the name part from the
     * schema definition, and something must precede the XML or the schema-name error is thrown.
     */
    private LoadFromXmlParams parseLoadFromXmlParams(String requestUuid, String sessionId, String statement, List<XmlaProperty> properties, String commandName) {
        statement = statement.trim();
        String arguments = statement.substring(commandName.length()).trim();

        if (arguments.isEmpty()) {
            throw new CdRuntimeException("Missing " + commandName + " parameters");
        }

        int xmlStartPos = arguments.indexOf("<?xml");
        if (xmlStartPos == -1) {
            throw new CdRuntimeException("Missing " + commandName + " schema-definition parameter (i.e., <?xml ... )");
        }

        String line = arguments.substring(0, xmlStartPos).trim();
        if (CdStringUtils.isNullOrBlank(line)) {
            throw new CdRuntimeException("Missing " + commandName + " schema-name parameter");
        }

        int schemaNamePos = 0;
        @Nullable String writeTo = null;

        // The write: prefix is case-sensitive. The target file runs up to the first character
        // Character.isSpaceChar accepts, which excludes tabs and line breaks. arguments is already
        // trimmed, so indexes found in it also hold for line. For write:out.xml Sales <?xml ...,
        // pos is 13, writeTo is out.xml, and the schema name read from index 13 is Sales.
        if (line.startsWith("write:")) {
            int pos = -1;
            for (int ii = 0; ii < arguments.length(); ii++) {
                if (Character.isSpaceChar(arguments.charAt(ii))) {
                    pos = ii;
                    break;
                }
            }
            // pos stays -1 only when the arguments contain no space character at all.
            if (pos == -1) {
                throw new CdRuntimeException("Missing " + commandName + " write-to-file parameter");
            }

            writeTo = line.substring("write:".length(), pos).trim();
            if (CdStringUtils.isNullOrBlank(writeTo)) {
                throw new CdRuntimeException("Missing " + commandName + " write: parameter");
            }

            schemaNamePos += pos;
        }

        // Everything between the write: target, or the start, and the XML is the schema name,
        // inner spaces included.
        String schemaName = arguments.substring(schemaNamePos, xmlStartPos).trim();
        if (CdStringUtils.isNullOrBlank(schemaName)) {
            throw new CdRuntimeException("Missing " + commandName + " schema-name parameter");
        }

        // The definition keeps everything from <?xml to the end of the trimmed statement,
        // unchanged.
        String schemaFactoryDefinition = arguments.substring(xmlStartPos);

        return new LoadFromXmlParams(schemaName, schemaFactoryDefinition, writeTo);
    }

    /**
     * Values collected by parseLoadParams. waitS and cancelS hold -1 when absent, and
     * offlineSnapshot is set only in READ mode.
     */
    private static class LoadParams {
        final OfflineMode offlineMode;
        final @Nullable String offlineSnapshot;
        final String schemaName;
        final @Nullable String schemaFactoryFileName;
        final boolean forceBackupOn;
        final boolean keepMdxResultCache;
        final int waitS;
        final int cancelS;

        private LoadParams(OfflineMode offlineMode, @Nullable String offlineSnapshot, String schemaName, @Nullable String schemaFactoryFileName, boolean forceBackupOn, boolean keepMdxResultCache, int waitS, int cancelS) {
            this.offlineMode = offlineMode;
            this.offlineSnapshot = offlineSnapshot;
            this.schemaName = schemaName;
            this.schemaFactoryFileName = schemaFactoryFileName;
            this.forceBackupOn = forceBackupOn;
            this.keepMdxResultCache = keepMdxResultCache;
            this.waitS = waitS;
            this.cancelS = cancelS;
        }
    }

    /**
     * writeTo is null unless the text before the XML began with write:.
     */
    private static class LoadFromXmlParams {
        final String schemaName;
        final String schemaFactoryDefinition;
        final @Nullable String writeTo;

        private LoadFromXmlParams(String schemaName, String schemaFactoryDefinition, @Nullable String writeTo) {
            this.schemaName = schemaName;
            this.schemaFactoryDefinition = schemaFactoryDefinition;
            this.writeTo = writeTo;
        }
    }
}
