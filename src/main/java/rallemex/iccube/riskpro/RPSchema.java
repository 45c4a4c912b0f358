/*
 * Turns a risk-reporting model of cubes, dimensions, account and level hierarchies, and lookup
 * tables into an OLAP builder schema, and optionally into XML. toSchema fixes the call order.
 * createDimensionTables and createFactsTables first build every data table and register it in
 * xmlTables. createDimensions and createCube then look those tables up by name and bind levels and
 * links to their columns. Last come the statistics dimension, an optional perspective and the MDX
 * script. Hidden members and the account tree gather in instance fields while tables are built, so
 * later steps depend on earlier ones.
 */
package rallemex.iccube.riskpro;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.facts.OlapBuilderLinkXmlDefinition;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcSimilarTo;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcStatementDataTable;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.iccube.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.builder.model.impl.OlapBuilderCube;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.builder.model.impl.OlapBuilderPerspective;
import rallemex.iccube.builder.model.impl.OlapBuilderSchema;
import rallemex.iccube.builder.model.impl.OlapBuilderScript;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderParentChildDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.iccube.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the input model in package-visible fields and the working state built while a schema is
 * produced. toSchema reads cubes, hierarchies, accountsHierarchy and dimTables but never assigns
 * them, so they must be set before calling it.
 */
public class RPSchema
{
    /**
     * Name prefix for data tables that hold plain dimension members, whether built in memory from
     * dimTables or read from the database.
     */
    static final String PREFIX_DIM_TABLE = "DIM_";
    /**
     * Name prefix for in-memory tables built from an RPHierarchy, including the account table.
     */
    static final String PREFIX_HIERARCHY_TABLE = "HIERARCHY_";

    List<RPCube> cubes;
    /**
     * May be null. When set, it is treated as the hierarchy of the column named ACCOUNT_ID, and
     * that dimension becomes parent-child instead of multi-level.
     */
    RPHierarchy accountsHierarchy;
    List<RPHierarchy> hierarchies;
    /**
     * Keyed by the column name of a dimension, as getRPDimTable shows, not by its dimension name.
     */
    Map<String, RPDimTable> dimTables;

    /**
     * Root accounts of the tree built by createAccount. Children hang off each RPAccount, so only
     * top-level names are kept here.
     */
    final List<RPAccount> accounts = new ArrayList<>();

    /**
     * Hands out ascending order ids to accounts as they are first created. The account dimension
     * sorts by these ids, so members keep the order of the hierarchy nodes.
     */
    final AtomicLong accountOrderId = new AtomicLong(0);
    /**
     * Source of temporary ids for intermediate accounts. decrementAndGet gives -1, -2 and so on,
     * which stay apart from the non-negative node ids found in the data.
     */
    final AtomicLong accountId = new AtomicLong(0);

    /**
     * Every data table built so far. Dimension tables are keyed by dimension name and fact tables
     * by cube name, and getXmlTable resolves both through this map.
     */
    final Map<String, IOlapBuilderDataTableDef> xmlTables = new HashMap<>();

    /**
     * MDX member paths to hide, filled by registerInvisibleMember while hierarchy and account
     * tables are built, then read by createPerspective.
     */
    final List<String> invisibleMembers = new ArrayList<>();

    /**
     * Drops a fixed set of measure columns from every cube for the two named export kinds. Any
     * other value, including null, leaves the measures as they are. Stream.toList returns an
     * unmodifiable list, so after a filter cube.measures can no longer be changed in place.
     */
    public void fixManualExport(@Nullable final String export) {
        if ("HVaR".equals(export)) {
            cubes.forEach(cube -> cube.measures = cube.measures.stream()
                .filter(m -> !(m.columnName.equals("DOL_WACC_BAS_CUR") || m.columnName.equals("MVO_BAS_CUR") || m.columnName.equals("MVO_EV_CUR")))
                .toList()
            );
        } else
        if ("Solve".equals(export)) {
            cubes.forEach(cube -> cube.measures = cube.measures.stream()
                .filter(m -> !(m.columnName.equals("CREDIT_GAIN_LOSS_BAS_CUR") || m.columnName.equals("CREDIT_GAIN_LOSS_EV_CUR")))
                .toList()
            );
        }
    }

    /**
     * Builds the schema with toSchema and marshals it through the factory, using meta as the
     * classes known to the marshaller. The XML comes back as a UTF-8 string.
     */
    public String toXml(CdBabylonService babylon, Class[] meta, String name, String group, @Nullable String baseCurrency, @Nullable String msSqlJdbcURL, long solveId) throws Exception {
        OlapBuilderSchema schema = toSchema(babylon, name, group, baseCurrency, msSqlJdbcURL, solveId);

        OlapBuilderSchemaDefFactory schemaFactory = new OlapBuilderSchemaDefFactory(schema);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources block closes the buffered writer before the buffer is read.
        // Closing flushes any pending characters, and reading out earlier could return a cut-off
        // document.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            CdXmlUtils.marshall(writer, schemaFactory, meta);
        }

        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The order below matters. Tables must be in xmlTables before the dimensions and cubes look
     * them up. Dimensions must already be on the schema when createCube builds its links. Cubes
     * must be added before createScript walks schema.getCubes().
     */
    public OlapBuilderSchema toSchema(CdBabylonService babylon, String name, String group, @Nullable final String baseCurrency, @Nullable String msSqlJdbcURL, long solveId) {
        OlapBuilderSchema schema = new OlapBuilderSchema();

        schema.setName(name);
        schema.setGroup(group);
        // The description holds the time of generation, so two runs over the same model give
        // different output.
        schema.setDescription("Generation date : " + new Date());
        schema.setMembersUpperLowerCaseStrategy(MembersUpperLowerStrategyType.FIRST);
        schema.setMemberPropertyConsistencyCheck(MemberPropertyConsistencyCheckType.ACTIVE);

        OlapBuilderInMemoryDataSource xmlDS = new OlapBuilderInMemoryDataSource("XML");

        // A non-null URL selects the SQL Server JDBC driver, with the whole URL passed as the
        // database name. Otherwise a fixed local PostgreSQL connection is used. The choice also
        // drives quoting, through dbDS.isSqlServer() in jdbcTableName and jdbcColumnName.
        OlapBuilderJdbcDataSource dbDS;
        if (msSqlJdbcURL != null) {
            dbDS = new OlapBuilderJdbcDataSource();
            dbDS.setName("DB");
            dbDS.setSimilarTo(OlapBuilderJdbcSimilarTo.SQL_SERVER);
            dbDS.setDriverType(OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
            dbDS.setServerName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            dbDS.setDbName(msSqlJdbcURL);
        } else {
            dbDS = new OlapBuilderJdbcDataSource("DB", OlapBuilderDriverType.POSTGRES,"localhost",null,"riskpro","postgres","postgres",false);
        }
        
        // Fills xmlTables and, as a side effect, invisibleMembers and the account tree, all of
        // which later steps read.
        createDimensionTables(solveId, xmlDS, dbDS);
        createFactsTables(solveId, dbDS);

        schema.addDataSource(xmlDS);
        schema.addDataSource(dbDS);

        for (IOlapBuilderDimensionDef dimension : createDimensions(babylon)) {
            schema.addDimension(dimension);
        }

        // Each cube links to the dimensions already on the schema at this point, so the Statistics
        // dimension added afterwards is not in any cube's link list.
        for (IOlapBuilderCubeDef cube : cubes.stream().map(c -> createCube(schema, c)).toList()) {
            schema.addCube(cube);
        }

        createStatistics(schema);

        createPerspective(schema);

        // With no base currency given, EUR is used as the currency label in the script.
        createScript(schema, baseCurrency != null ? baseCurrency : "EUR");

        return schema;
    }

    /**
     * Builds the schema's MDX script from a fixed text block plus one calculated member per cube.
     * Currency-aware branches appear only when some cube uses the event or contract currency
     * dimension.
     */
    private void createScript(OlapBuilderSchema schema, String baseCurrency) {
        StringBuilder sb = new StringBuilder();

        // MutableBoolean lets the lambdas below set the flags, since captured local variables must
        // be effectively final.
        MutableBoolean withCtCurrency = new MutableBoolean();
        MutableBoolean withEvCurrency = new MutableBoolean();
        cubes.forEach(cube -> cube.dimensions.forEach(dimension -> {
            if (dimension.dimensionName.equals("EventCurrencyId")) {
                withEvCurrency.setTrue();
            } else
            if (dimension.dimensionName.equals("ContractCurrencyId")) {
                withCtCurrency.setTrue();
            }
        }));

        // With neither currency dimension present, both ec and cc are empty, so ValueMC keeps only
        // the BC and ELSE branches, and both format the value in the base currency.
        String ec = withEvCurrency.isTrue()
            ? "WHEN PatternMatches(\".*EC$\", [Measures].currentMember.name) THEN RpSumCurrencies( [Currency (Event)].[Currency (Event)], ([Statistics].[StatisticsMC].[Value]) )\n"
            : "";

        String cc = withCtCurrency.isTrue()
            ? "WHEN PatternMatches(\".*CC$\", [Measures].currentMember.name) THEN RpSumCurrencies( [Currency (Ctr.)].[Currency (Ctr.)], ([Statistics].[StatisticsMC].[Value]) )\n"
            : "";

        // The text block goes through String.replace and not String.format, so the literal %,.2f
        // reaches the Java function unchanged, and the $...$ markers are the only placeholders.
        // RpIndex turns a percent into a zero-based index. For a set of 200 values and _index 5,
        // FLOOR(5/100*200,1)-1 gives 9. RpVaR passes (1-_i)*100, so _i 0.99 gives index 1 in the
        // sorted vector. The \s keeps the trailing space of that line, which text blocks would
        // otherwise strip.
        sb.append(

        """
        DROP *
        
        CREATE NATIVE FUNCTION RpJavaFormat( String locale, double amount, String curr ) AS
        /* JAVA : String
        
            import rallemex.common.utils.CdLocaleUtils;
        
            return String.format(CdLocaleUtils.fromName(locale, Locale.getDefault()), "%,.2f", amount) + " " + curr;
            
        */
        
        CREATE FUNCTION RpBC() as "$base_currency$"
        
        CREATE FUNCTION RpIfEmpty( x, y ) as IIF( x is null, y, null )
        
        CREATE FUNCTION RpNextMembers( h) as IIF( h.currentMember.nextMember is null
            , null
            , { h.currentMember.nextMember : null }
        )
        
        create function RpIndex( _set, _index) as FLOOR( _index/100 * _set.count,1)-1
        
        create function RpQuantile( _set, _value, _i ) as  Vector(_set,_value,EXCLUDEEMPTY)->sort()->get( RpIndex( _set, _i) )
        
        create function RpVaR( _set, _value, _i ) as _value - Vector(_set,_value,EXCLUDEEMPTY)->sort()->get( RpIndex( _set, (1-_i)*100 ) )
        
        CREATE FUNCTION RpSumCurrenciesEx( _noEmptyCurrencies, _value) as\s
            IIF( count(_noEmptyCurrencies) = 1, asCurrency(_value, {_noEmptyCurrencies}(0) ) , null)
        
        CREATE FUNCTION RpSumCurrencies( _currHier, _value) as
            IIF( _currHier.currentMember.isDefault,
                 RpSumCurrenciesEx( Head( nonEmpty( _currHier.lastLevel.members, _value), 2), _value),
                 asCurrency( _value, _currHier.currentMember)
           )

        CREATE FUNCTION withFV( _v, _curr ) as _v.withFormattedValue(
            RpJavaFormat(UserLocale(), _v , _curr)
        )
        
        CREATE FUNCTION asBaseCurrency(Value _v) as IIF(
            _v is NULL, NULL, withFV( _v , RpBC() )
        )

        CREATE FUNCTION asCurrency(Value _v, _currency) as IIF(
            _v is NULL, NULL, withFV( _v , _currency.name )
        )
        
        CREATE MEMBER [Statistics].[StatisticsMC].[ValueMC] as
            CASE
                $ec$
                $cc$
                WHEN PatternMatches(".*BC$", [Measures].currentMember.name) THEN asBaseCurrency( [Statistics].[StatisticsMC].[Value] )
                ELSE asBaseCurrency( [Statistics].[StatisticsMC].[Value] )
            END
            ,SOLVE_ORDER = 2147483647, FORMAT_STRING = "$Embedded$"
        
        """
        
        .replace("$base_currency$", baseCurrency)
        .replace("$ec$", ec)
        .replace("$cc$", cc)
        );

        // Runs over the cubes as added to the schema, so the per-cube member names use cube
        // captions. For a cube named Risk this adds [ValueMC Risk], which reuses ValueMC and names
        // the escaped cube name in brackets as its NON_EMPTY_BEHAVIOR.
        schema.getCubes().forEach(cube -> {
            String cn = CdMdxUtils.escape(cube.getName());
            // Here String.format is used, so any % in the template would need doubling. The
            // escaped name fills both %s slots.
            sb.append( String.format("""
            CREATE MEMBER [Statistics].[StatisticsMC].[ValueMC %s] as [Statistics].[StatisticsMC].[ValueMC]
                ,SOLVE_ORDER = 2147483647, NON_EMPTY_BEHAVIOR = [%s]
            
            """, cn, cn)
            );
        });

        schema.setScript(new OlapBuilderScript(sb.toString()));
    }

    /**
     * Adds the perspective only when some member was registered as hidden. Each path becomes a
     * line starting with "-", which lists the members left out of the perspective.
     */
    private void createPerspective(OlapBuilderSchema schema) {
        if (!invisibleMembers.isEmpty()) {
            schema.addPerspective(new OlapBuilderPerspective("$Equity$", invisibleMembers.stream().map(m -> "-" + m + "\n").collect(Collectors.joining()), true));
        }
    }

    private void createStatistics(OlapBuilderSchema schema) {
        // The dimension is named Statistics with hierarchy StatisticsMC and member Value, the
        // names the script's [Statistics].[StatisticsMC] members refer to.
        schema.addDimension(new OlapBuilderStatisticalDimension("Statistics", "Value", "Statistics", "StatisticsMC"));
    }

    /**
     * Builds one schema dimension per distinct dimension name across all cubes. The first cube
     * that uses a name decides its definition, and later cubes reuse it through createCube's
     * links.
     */
    private List<IOlapBuilderDimensionDef> createDimensions(final CdBabylonService babylon) {
        final Set<String> done = new HashSet<>();

        final List<IOlapBuilderDimensionDef> xmlDimensions = new ArrayList<>();
        cubes.forEach(cube -> cube.dimensions.forEach(dimension -> {
            if (!done.contains(dimension.dimensionName)) {
                xmlDimensions.add(createDimension(babylon, dimension));
                done.add(dimension.dimensionName);
            }
        }));

        return xmlDimensions;
    }

    private IOlapBuilderDimensionDef createDimension(CdBabylonService babylon, RPDimension dimension) {
        // The map of column name to hierarchy is rebuilt on each call, as in
        // createDimensionTables. Both must key the same way so a dimension finds the same
        // hierarchy when its table is built and when its levels are built.
        final Map<String, RPHierarchy> hierarchyTables = new HashMap<>();
        hierarchies.forEach(hierarchy -> hierarchyTables.put(hierarchy.name, hierarchy));

        if (accountsHierarchy != null) {
            hierarchyTables.put("ACCOUNT_ID", accountsHierarchy);
        }

        // Every dimension must have a table registered by createDimensionTables under its
        // dimension name, or getXmlTable throws.
        final IOlapBuilderDataTableDef xmlTable = getXmlTable("dimension", dimension.dimensionName);

        // EMDate dimensions become time-wizard dimensions, whatever their dataTable or hierarchy
        // settings.
        if ("EMDate".equals(dimension.type)) {
            return createTimeDimension(babylon, dimension, xmlTable);
        }

        final OlapBuilderMultiLevelDimension xmlDimension = new OlapBuilderMultiLevelDimension();
        xmlDimension.setName(dimension.caption);
        xmlDimension.setDataTableId(xmlTable.getId());

        // Facts whose contract id has no matching member are shown under this unknown member.
        if (dimension.columnName.equals("CONTRACT_ID")) {
            xmlDimension.setUnknownMemberName("$ Unknown $");
        }

        final OlapBuilderMultiLevelHierarchy xmlHierarchy = new OlapBuilderMultiLevelHierarchy();
        xmlHierarchy.setName(dimension.caption);
        xmlHierarchy.setDefault(true);
        xmlDimension.addHierarchy(xmlHierarchy);

        // Non-aggregable dimensions get no All member, so queries must pick a concrete member of
        // them.
        if (dimension.aggregable) {
            xmlHierarchy.setHasAllLevel(true);
            xmlHierarchy.setAllLevelName("All-Level");
            xmlHierarchy.setAllMemberName("All");
        }

        // A lookup-table dimension has one level keyed on the table's key column. It takes names
        // from <dimension>_NAME and sorts members ascending by <dimension>_RANK. These are the
        // columns createDimTableFromJson(RPDimension) writes.
        if (dimension.dataTable) {
            RPDimTable dimTable = getRPDimTable(dimension.columnName);

            OlapBuilderHierarchyLevel xmlLevel = new OlapBuilderHierarchyLevel();
            xmlLevel.setName(dimension.caption);
            xmlLevel.setKeyColsRef(getKeyColumnRefs(xmlTable, dimension.dimensionName, dimTable.keyColumnName));
            xmlLevel.setNameColRef(getColumnRef(xmlTable, dimension.dimensionName, dimension.dimensionName + "_NAME"));
            xmlLevel.setOrderKind(OlapMemberOrderKind.ASC);
            xmlLevel.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
            xmlLevel.setOrderMembersColumn(getColumnDef(xmlTable, dimension.dimensionName, dimension.dimensionName + "_RANK"));
            xmlHierarchy.addLevel(xmlLevel);
        } else {
            RPHierarchy hierarchyTable = hierarchyTables.get(dimension.columnName);

            if (hierarchyTable != null) {
                if ("ACCOUNT_ID".equals(dimension.columnName)) {
                    // ACCOUNT_ID is checked only after a hierarchy is found, so without an
                    // accountsHierarchy an ACCOUNT_ID column falls through to the single-level
                    // case below.
                    return createAccountDimension(dimension, xmlTable);
                }

                // createDimTableFromJson has already rejected empty node lists and uneven depths
                // for this table, so the first node's depth holds for all nodes. With 3 levels and
                // caption Region, the levels are Region_0 and Region_1, keyed on LEVEL_0 and
                // LEVEL_1, then Region, keyed on the fact column but named from LEVEL_2.
                int levelCount = hierarchyTable.nodes.getFirst().levels.size();
                for (int ll = 0; ll < levelCount; ll++) {
                    OlapBuilderHierarchyLevel xmlLevel = new OlapBuilderHierarchyLevel();
                    if (ll < levelCount - 1) {
                        xmlLevel.setName(dimension.caption + "_" + ll);
                        xmlLevel.setKeyColsRef(getKeyColumnRefs(xmlTable, dimension.dimensionName, "LEVEL_" + ll));
                        xmlLevel.setNameColRef(getColumnRef(xmlTable, dimension.dimensionName, "LEVEL_" + ll));
                        // clearUniques is called on every level, so members are not taken to be
                        // unique by key within a level. The same label can then occur under
                        // different parents.
                        xmlLevel.clearUniques();
                    } else {
                        xmlLevel.setName(dimension.caption);
                        xmlLevel.setKeyColsRef(getKeyColumnRefs(xmlTable, dimension.dimensionName, dimension.columnName));
                        xmlLevel.setNameColRef(getColumnRef(xmlTable, dimension.dimensionName, "LEVEL_" + ll));
                        xmlLevel.clearUniques();
                    }
                    xmlHierarchy.addLevel(xmlLevel);
                }
            } else {
                // A database dimension has one flat level keyed on the fact column. Its members
                // are named by their key, except for contracts, which take CONTRACT_NAME, the
                // extra column createDimTableFromDB adds for them.
                OlapBuilderHierarchyLevel xmlLevel = new OlapBuilderHierarchyLevel();
                xmlLevel.setName(dimension.caption);
                xmlLevel.setKeyColsRef(getKeyColumnRefs(xmlTable, dimension.dimensionName, dimension.columnName));
                if (!dimension.columnName.equals("CONTRACT_ID")) {
                    xmlLevel.setNameColRef(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName));
                } else {
                    xmlLevel.setNameColRef(getColumnRef(xmlTable, dimension.dimensionName, "CONTRACT_NAME"));
                }
                xmlHierarchy.addLevel(xmlLevel);
            }
        }

        return xmlDimension;
    }

    /**
     * Builds a Year, Month, Day time dimension over the date column of the dimension's table.
     * Facts with no usable date go to the member "No Date". The level names are whatever
     * babylon.translate returns for each level type.
     */
    private IOlapBuilderDimensionDef createTimeDimension(final CdBabylonService babylon, final RPDimension dimension, final IOlapBuilderDataTableDef xmlTable) {
        OlapBuilderTimeWizardDimension dimensionT = new OlapBuilderTimeWizardDimension();
        dimensionT.setName(dimension.caption);
        dimensionT.setDataTableId_(xmlTable.getId());
        dimensionT.setTimeWizardColumnRef(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName));
        dimensionT.setIndexingByRange(false);
        dimensionT.setUnknownMemberName("No Date");

        OlapBuilderTimeWizardHierarchy hierarchyT = new OlapBuilderTimeWizardHierarchy();
        hierarchyT.setName(dimensionT.getName());
        hierarchyT.setDefault(true);
        hierarchyT.setHasAllLevel(true);

        List<OlapLevelType> levels = List.of(
            OlapLevelType.YEAR, OlapLevelType.MONTH, OlapLevelType.DAY
        );

        levels.forEach(type -> {
            hierarchyT.addLevel(new OlapBuilderTimeWizardHierarchyLevel(babylon.translate(type), type));
        });

        dimensionT.addHierarchy(hierarchyT);

        return dimensionT;
    }

    /**
     * Builds the parent-child dimension for accounts from the columns written by
     * createAccountDimTableFromJson: id, parent id, name and order. Members are sorted ascending
     * by the order column, so siblings follow the order in which createAccount first met them.
     */
    private IOlapBuilderDimensionDef createAccountDimension(final RPDimension dimension, final IOlapBuilderDataTableDef xmlTable) {
        final OlapBuilderParentChildDimension xmlDimension = new OlapBuilderParentChildDimension();
        xmlDimension.setName(dimension.caption);
        xmlDimension.setDataTableId(xmlTable.getId());

        final OlapBuilderParentChildHierarchy xmlHierarchy = new OlapBuilderParentChildHierarchy();
        xmlHierarchy.setName(dimension.caption);
        xmlHierarchy.setDefault(true);

        if (dimension.aggregable) {
            xmlHierarchy.setFirstLevelIsAll();
            xmlHierarchy.setAddAllMemberName("All");
            // Level names are built from this pattern, with the dimension name as prefix. It is
            // only set when an All level exists.
            xmlHierarchy.setLevelNamePattern(dimension.dimensionName + ".$");
        }

        xmlHierarchy.setMemberNameColumn(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName + "_NAME"));
        xmlHierarchy.setNodeIdColumn(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName));
        xmlHierarchy.setParentNodeIdColumn(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName + "_PARENT"));
        xmlHierarchy.setOrderKind(OlapMemberOrderKind.ASC);
        xmlHierarchy.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
        xmlHierarchy.setOrderMembersColumnRef(getColumnRef(xmlTable, dimension.dimensionName, dimension.columnName + "_ORDER"));

        xmlDimension.addHierarchy(xmlHierarchy);
        return xmlDimension;
    }

    /**
     * Fails fast when the expected column is absent, which would mean a dimension and its table
     * were built from different rules. The result is a single-column key.
     */
    private List<OlapBuilderDataColumnRef> getKeyColumnRefs(final IOlapBuilderDataTableDef xmlTable, final String dimension, final String name) {
        IOlapBuilderDataColumnDef column = xmlTable.lookupSelectedColumn(name);
        if (column == null) {
            throw new RuntimeException("internal error : missing key column [" + name + "] from table for dimension [" + dimension + "]");
        }
        return List.of(new OlapBuilderDataColumnRef(column.getName()));
    }

    /**
     * Same lookup as getKeyColumnRefs, but returns a single reference.
     */
    private OlapBuilderDataColumnRef getColumnRef(final IOlapBuilderDataTableDef xmlTable, final String dimension, final String name) {
        IOlapBuilderDataColumnDef column = xmlTable.lookupSelectedColumn(name);
        if (column == null) {
            throw new RuntimeException("internal error : missing column [" + name + "] from table for dimension [" + dimension + "]");
        }
        return new OlapBuilderDataColumnRef(column.getName());
    }

    /**
     * Returns the column definition itself, which is what the level's order-by setting takes.
     */
    private IOlapBuilderDataColumnDef getColumnDef(final IOlapBuilderDataTableDef xmlTable, final String dimension, final String name) {
        IOlapBuilderDataColumnDef column = xmlTable.lookupSelectedColumn(name);
        if (column == null) {
            throw new RuntimeException("internal error : missing column [" + name + "] from table for dimension [" + dimension + "]");
        }
        return column;
    }

    /**
     * Builds a cube with one measure group over the cube's fact table. Each measure is summed when
     * aggregable and left unaggregated otherwise. Then every schema dimension gets a link entry,
     * either mapped to this cube's fact column or marked not mapped.
     */
    private IOlapBuilderCubeDef createCube(final OlapBuilderSchema schema, final RPCube cube) {
        final IOlapBuilderDataTableDef xmlTable = getXmlTable("cube", cube.name);

        final OlapBuilderFacts xmlFacts = new OlapBuilderFacts();
        xmlFacts.setMeasureGroupName(cube.caption);
        xmlFacts.setDataTableId(xmlTable.getId());

        cube.measures.forEach(measure -> {
            final OlapBuilderMeasure xmlMeasure = new OlapBuilderMeasure();
            xmlMeasure.setColumnRef(getColumnRef(xmlTable, cube.name, measure.columnName));
            xmlMeasure.setName(measure.caption);
            xmlMeasure.setAggregationType(measure.aggregable ? OlapAggregationType.SUM : OlapAggregationType.NONE);

            // For folder Risk, the property becomes DISPLAY_FOLDER="\Risk". Blank or null folders
            // leave the cell properties unset.
            String cellProperties = "";
            if (CdStringUtils.isNotNullAndNotBlank(measure.folder)) {
                cellProperties += "DISPLAY_FOLDER=\"\\" + measure.folder + "\"";
            }
            if (!cellProperties.isEmpty()) {
                xmlMeasure.setCellProperties(cellProperties);
            }

            xmlFacts.addMeasure(xmlMeasure);
        });

        Map<String, RPDimension> cubeDimensions = new HashMap<>();
        // Keyed by caption, because schema dimensions are named after captions in createDimension.
        // Two dimensions of one cube with the same caption would leave only the last one here.
        cube.dimensions.forEach(dimension -> cubeDimensions.put(dimension.caption, dimension));

        List<OlapBuilderLinkXmlDefinition> links = new ArrayList<>();
        for (IOlapBuilderDimensionDef dimension : schema.getDimensions()) {
            RPDimension cubeDimension = cubeDimensions.get(dimension.getName());
            if (cubeDimension == null) {
                links.add(new OlapBuilderLinkXmlDefinition(dimension.getId(), dimension.getName(), new OlapBuilderDataViewLinks(OlapBuilderDataViewLinksType.NOT_MAPPED)));
            } else {
                IOlapBuilderHierarchyDef defaultHierarchy = dimension.getDefaultHierarchy();
                if (defaultHierarchy == null) {
                    throw new RuntimeException("internal error : cannot link " + dimension.getName() + " : missing default hierarchy");
                }

                // Parent-child links give no source columns and map every level to the fact
                // column. The account fact value may then point at a leaf or at an intermediate
                // account.
                if (defaultHierarchy instanceof OlapBuilderParentChildHierarchy pc) {
                    List<OlapBuilderDataColumnRef> fromColumns = List.of();
                    List<OlapBuilderDataColumnRef> toColumns = List.of(new OlapBuilderDataColumnRef(cubeDimension.columnName));

                    links.add(new OlapBuilderLinkXmlDefinition(dimension.getId(), dimension.getName(), OlapBuilderDataViewLinks.createFromColumnsRef(OlapBuilderDataViewLinksType.ALL_LEVELS, fromColumns, toColumns)));
                } else {
                    // Time-wizard hierarchies keep fromColumns null. Other hierarchies link their
                    // last level's key columns to the fact column, and it is an error if they have
                    // no levels.
                    List<OlapBuilderDataColumnRef> fromColumns = null;
                    if (!defaultHierarchy.isTimeWizard()) {
                        List<IOlapBuilderHierarchyLevelDef> levels = defaultHierarchy.getLevels();
                        if (levels == null || levels.isEmpty()) {
                            throw new RuntimeException("internal error : cannot link " + dimension.getName() + " : missing levels");
                        }
                        IOlapBuilderHierarchyLevelDef lastLevel = levels.getLast();
                        fromColumns = OlapBuilderDataColumnRef.asRef(lastLevel.getKeyColumns());
                    }
                    List<OlapBuilderDataColumnRef> toColumns = List.of(new OlapBuilderDataColumnRef(cubeDimension.columnName));

                    links.add(new OlapBuilderLinkXmlDefinition(dimension.getId(), dimension.getName(), OlapBuilderDataViewLinks.createFromColumnsRef(OlapBuilderDataViewLinksType.LAST_LEVEL, fromColumns, toColumns)));
                }
            }
        }
        xmlFacts.setLinks(links);

        OlapBuilderCube xmlCube = new OlapBuilderCube();
        xmlCube.setName(cube.caption);
        xmlCube.addFacts(xmlFacts);

        return xmlCube;
    }

    /**
     * The reason only sharpens the error text. Any name not yet put into xmlTables throws.
     */
    private IOlapBuilderDataTableDef getXmlTable(String reason, String name) {
        IOlapBuilderDataTableDef xmlTable = xmlTables.get(name);
        if (xmlTable == null) {
            throw new RuntimeException("internal error: missing table for " + reason + " " + name);
        }
        return xmlTable;
    }

    /**
     * Builds all dimension tables in three passes. The first checks that every dimension is stored
     * on its fact table. The second builds in-memory tables for lookup-table and hierarchy
     * dimensions, once per dimension name. The third builds one database table per remaining
     * dimension name, shared by all cubes that use it.
     */
    private void createDimensionTables(long solveId, final OlapBuilderInMemoryDataSource xmlDS, OlapBuilderJdbcDataSource dbDS) {
        final Map<String, RPHierarchy> hierarchyTables = new HashMap<>();
        hierarchies.forEach(hierarchy -> hierarchyTables.put(hierarchy.name, hierarchy));

        if (accountsHierarchy != null) {
            hierarchyTables.put("ACCOUNT_ID", accountsHierarchy);
        }

        cubes.forEach(cube -> cube.dimensions.forEach(dimension -> {
            if (!dimension.storedOnFactTable) {
                throw new RuntimeException("internal error : " + cube + "." + dimension + " not storedOnFactTable");
            }
        }));

        // create memory dimension tables
        cubes.forEach(cube -> cube.dimensions.forEach(dimension -> {
            // The first cube to use a dimension name decides its table. Later cubes with the same
            // name are skipped here.
            if (xmlTables.containsKey(dimension.dimensionName))
                return;

            if (dimension.dataTable) {
                OlapBuilderInMemoryLineDataTable xmlTable = createDimTableFromJson(dimension);
                xmlDS.addTable(xmlTable);
                xmlTables.put(dimension.dimensionName, xmlTable);
            } else {
                // Dimensions with neither a lookup table nor a hierarchy create nothing in this
                // pass and are handled by the database pass below.
                RPHierarchy hierarchyTable = hierarchyTables.get(dimension.columnName);
                if (hierarchyTable != null) {
                    OlapBuilderInMemoryLineDataTable xmlTable = createDimTableFromJson(dimension, hierarchyTable);
                    xmlDS.addTable(xmlTable);
                    xmlTables.put(dimension.dimensionName, xmlTable);
                }
            }
        }));

        // create db dimension tables
        final Map<String, List<RPCube>> dbDimensions = new HashMap<>();
        cubes.forEach(cube -> cube.dimensions.forEach(dimension -> {
            if (!dimension.dataTable && !hierarchyTables.containsKey(dimension.columnName)) {
                // A cube appears once for each of its dimensions that carries this name, and each
                // entry becomes one branch of the SQL union.
                List<RPCube> shared = dbDimensions.computeIfAbsent(dimension.dimensionName, k -> new ArrayList<>());
                shared.add(cube);
            }
        }));

        // HashMap iteration means these tables are added to the data source in no fixed order.
        for (Map.Entry<String, List<RPCube>> entry : dbDimensions.entrySet()) {
            String dimensionName = entry.getKey();
            List<RPCube> sharedDimensions = entry.getValue();

            OlapBuilderJdbcStatementDataTable xmlTable = createDimTableFromDB(solveId, dbDS, sharedDimensions, dimensionName);
            dbDS.addTable(xmlTable);
            xmlTables.put(dimensionName, xmlTable);
        }
    }

    /**
     * Uses the first dimension found with this name to decide the table's columns. It then picks
     * SQL that reads either distinct values or just the date bounds from every fact table that
     * shares the dimension.
     */
    private OlapBuilderJdbcStatementDataTable createDimTableFromDB(long solveId, final OlapBuilderJdbcDataSource dbDS, final List<RPCube> sharedDimensions, final String dimensionName) {
        MutableObject<RPDimension> dimensionREF = new MutableObject<>();
        sharedDimensions.forEach(c -> {
            if (dimensionREF.get() == null) {
                c.dimensions.forEach(d -> {
                    if (d.dimensionName.equals(dimensionName)) {
                        dimensionREF.setValue(d);
                    }
                });
            }
        });

        RPDimension dimension = dimensionREF.get();
        if (dimension == null) {
            throw new RuntimeException("internal error : missing dimension " + dimensionName);
        }

        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        // The column keeps its RP type name as table type, which the date branch below and
        // jdbcColumnName test for EMDate. String columns get the "-" argument, as the fact table
        // columns do.
        columns.add(new OlapBuilderDataColumn(columnType(dimension.type), dimension.type, dimension.columnName, "String".equals(dimension.type) ? "-" : null));
        if (dimension.columnName.equals("CONTRACT_ID")) {
            columns.add(new OlapBuilderDataColumn(columnType("String"), "String", "CONTRACT_NAME"));
        }

        String statement;
        // A lone EMDate column takes the min/max query. Distinct dates are not read, so the table
        // holds at most two rows.
        if (columns.size() == 1 && "EMDate".equals(columns.getFirst().getTableType())) {
            statement = createSqlForDimTableFromDB_date(solveId, dbDS, sharedDimensions, columns.getFirst());
        } else {
            statement = createSqlForDimTableFromDB(solveId, dbDS, sharedDimensions, columns);
        }

        OlapBuilderJdbcStatementDataTable table = new OlapBuilderJdbcStatementDataTable(PREFIX_DIM_TABLE + dimensionName, statement);
        for (IOlapBuilderDataColumnDef column : columns) {
            table.addColumn(column);
        }
        return table;
    }

    /**
     * Builds SQL that returns two rows, the earliest and the latest positive raw date for this
     * solve job across all shared fact tables, each converted with PR_JULIAN_RP_TO_DATE. With two
     * tables, min is the smaller of the two table minimums, and max likewise.
     */
    private String createSqlForDimTableFromDB_date(long solveId, OlapBuilderJdbcDataSource dbDS, List<RPCube> sharedDimensions, IOlapBuilderDataColumnDef column) {
        String colName = jdbcColumnName(dbDS, column.getName());
        StringBuilder min = new StringBuilder();
        min.append("select min(IC3_DATE) IC3_DATE from (");
        for (int cc = 0; cc < sharedDimensions.size(); cc++) {
            // union all goes before every branch but the first, so no separator leads or trails.
            if (cc > 0) {
                min.append("\n  union all");
            }

            min.append("\n")
                .append(" select min(" + colName + ") as IC3_DATE")
                .append(" from ").append(jdbcTableName(dbDS, sharedDimensions.get(cc).dbTable))
                .append(" where ").append(colName).append(" > 0")
                .append(" and ").append(jdbcColumnName(dbDS, "SLV_JOB_ID")).append(" = ").append(solveId);
        }
        min.append("\n) as combined");

        StringBuilder max = new StringBuilder();
        max.append("select max(IC3_DATE) as IC3_DATE from (");
        for (int cc = 0; cc < sharedDimensions.size(); cc++) {
            if (cc > 0) {
                max.append("\n  union all");
            }

            max.append("\n")
                .append(" select max(" + colName + ") as IC3_DATE")
                .append(" from ").append(jdbcTableName(dbDS, sharedDimensions.get(cc).dbTable))
                .append(" where ").append(colName).append(" > 0")
                .append(" and ").append(jdbcColumnName(dbDS, "SLV_JOB_ID")).append(" = ").append(solveId);
        }
        max.append("\n) as combined");

        StringBuilder sb = new StringBuilder();
        // The outer query converts both bounds in one place, since the inner queries work on raw
        // values so that min and max compare as numbers.
        sb.append("select [dbo].[PR_JULIAN_RP_TO_DATE](IC3_DATE) as " + colName + " from (")
            .append("\n")
            .append(min)
            .append("\nunion all")
            .append("\n")
            .append(max)
            .append("\n) as combined");

        return sb.toString();
    }

    /**
     * Builds a distinct-value query over the given columns, filtered to this solve job and to rows
     * whose first column is not null. With one fact table the query is flat. With several, each
     * table gives its own distinct rows, joined by union all, and the outer distinct removes
     * values that repeat across tables.
     */
    private String createSqlForDimTableFromDB(long solveId, OlapBuilderJdbcDataSource dbDS, final List<RPCube> sharedDimensions, List<IOlapBuilderDataColumnDef> columns) {
        List<String> colNames = columns.stream().map(c -> jdbcColumnName(dbDS, c)).toList();

        if (sharedDimensions.size() == 1) {
            return "select distinct " + String.join(",", colNames)
                + " from " + jdbcTableName(dbDS, sharedDimensions.getFirst().dbTable)
                + " where " + colNames.getFirst() + " is not null"
                + " and " + jdbcColumnName(dbDS, "SLV_JOB_ID") + " = " + solveId;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct " + String.join(",", colNames) + " from (");

        for (int cc = 0; cc < sharedDimensions.size(); cc++) {
            if (cc > 0) {
                sb.append("\n  union all");
            }

            sb.append("\n")
                .append("  select distinct " + String.join(",", colNames))
                .append(" from ").append(jdbcTableName(dbDS, sharedDimensions.get(cc).dbTable))
                .append(" where ").append(colNames.getFirst()).append(" is not null")
                .append(" and ").append(jdbcColumnName(dbDS, "SLV_JOB_ID")).append(" = ").append(solveId);
        }
        sb.append("\n) as combined");

        return sb.toString();
    }

    /**
     * Writes a dimension's lookup values as an in-memory tab-separated table. A header row comes
     * first, then one line per value: key, rank, then the name. Only the name has tabs replaced,
     * so keys and ranks must not hold tabs.
     */
    private OlapBuilderInMemoryLineDataTable createDimTableFromJson(final RPDimension dimension) {
        String dimensionName = dimension.dimensionName;
        RPDimTable dim = getRPDimTable(dimension.columnName);

        OlapBuilderInMemoryLineDataTable table = new OlapBuilderInMemoryLineDataTable(PREFIX_DIM_TABLE + dimensionName);
        String columnSeparator = "\t";
        table.setColumnSeparator(columnSeparator);

        // The column names must match what createDimension looks up: the table's key column name,
        // then <dimension>_RANK and <dimension>_NAME.
        table.addColumn(new OlapBuilderDataColumn(columnType(dim.keyType), "STRING", dim.keyColumnName));
        table.addColumn(new OlapBuilderDataColumn(columnType("Integer"), "STRING", dimensionName +"_RANK"));
        table.addColumn(new OlapBuilderDataColumn(columnType("String"), "STRING", dimensionName + "_NAME"));

        // An empty value list is rejected, so every lookup table has at least one member row
        // besides the header.
        if (dim.values.isEmpty()) {
            throw new RuntimeException("internal error: missing dimension [" + dimensionName + "] from dimTables with no values");
        }
        String header = table.getAllColumns().stream().map(IOlapBuilderNamedDef::getName).collect(Collectors.joining(columnSeparator));
        StringBuilder content = new StringBuilder(header);
        dim.values.forEach(value -> {
            content.append("\n");
            content.append(value.id).append(columnSeparator)
                .append(value.rank).append(columnSeparator)
                .append(escapeColumnSeparator(columnSeparator, value.name))
            ;
        });

        table.setDataAsString(content.toString());

        return table;
    }

    /**
     * Writes a level hierarchy as a tab-separated table with one column per level plus the leaf's
     * fact key. Levels 2 with node levels [Europe, France] and id 42 give the row Europe, France,
     * 42 under the header LEVEL_0, LEVEL_1, <column>. The account hierarchy is sent to its own
     * layout after these checks.
     */
    private OlapBuilderInMemoryLineDataTable createDimTableFromJson(RPDimension dimension, RPHierarchy hierarchy) {
        // Hierarchies that carry level names are rejected here, which keeps the LEVEL_n naming
        // createDimension expects.
        if (hierarchy.levelNames != null) {
            throw new RuntimeException("internal error: levelNames [" + hierarchy.levelNames + "] not supported for hierarchy " + dimension.dimensionName);
        }

        if (hierarchy.nodes.isEmpty()) {
            throw new RuntimeException("internal error: empty nodes not supported for hierarchy " + dimension.dimensionName);
        }

        // All nodes must have the same depth, because each row has a fixed column count and
        // createDimension builds its levels from the first node.
        int levelCount = hierarchy.nodes.getFirst().levels.size();
        hierarchy.nodes.forEach(node -> {
            if (node.levels.size() != levelCount) {
                throw new RuntimeException("internal error: nodes level count mismatch not supported for hierarchy " + dimension.dimensionName);
            }
        });

        String dimensionName = dimension.dimensionName;
        OlapBuilderInMemoryLineDataTable table = new OlapBuilderInMemoryLineDataTable(PREFIX_HIERARCHY_TABLE + dimensionName);
        String columnSeparator = "\t";
        table.setColumnSeparator(columnSeparator);

        if ("ACCOUNT_ID".equals(dimension.columnName)) {
            return createAccountDimTableFromJson(table, columnSeparator, dimension, hierarchy);
        }

        for (int ll = 0; ll < levelCount; ll++) {
            table.addColumn(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "STRING", "LEVEL_" + ll));
            if (ll == levelCount - 1) {
                table.addColumn(new OlapBuilderDataColumn(columnType(dimension.type), "STRING", dimension.columnName));
            }
        }

        String header = table.getAllColumns().stream().map(IOlapBuilderNamedDef::getName).collect(Collectors.joining(columnSeparator));
        StringBuilder content = new StringBuilder(header);
        hierarchy.nodes.forEach(node -> {
            content.append("\n");
            for (int ll = 0; ll < levelCount; ll++) {
                if (ll > 0) {
                    content.append(columnSeparator);
                }
                content.append(escapeColumnSeparator(columnSeparator, node.levels.get(ll)));
                // The key follows the last level on the same row, after one more separator.
                if (ll == levelCount - 1) {
                    content.append(columnSeparator).append(node.id);
                }
            }
            // Only paths with segments starting with the Equity prefix are kept by
            // registerInvisibleMember. Other hidden nodes leave no trace.
            if (!node.visible) {
                registerInvisibleMember(dimension.caption, node.levels);
            }
        });

        table.setDataAsString(content.toString());

        return table;
    }

    /**
     * Fills the account table from the tree built by createAccounts, which appends to the shared
     * accounts list. The table is written in depth-first order, each account before its children.
     */
    private OlapBuilderInMemoryLineDataTable createAccountDimTableFromJson(final OlapBuilderInMemoryLineDataTable table, final String columnSeparator, RPDimension dimension, RPHierarchy hierarchy) {
        table.addColumn(new OlapBuilderDataColumn(columnType(dimension.type), "STRING", dimension.columnName + "_ORDER"));
        table.addColumn(new OlapBuilderDataColumn(columnType(dimension.type), "STRING", dimension.columnName + "_PARENT"));
        table.addColumn(new OlapBuilderDataColumn(columnType(dimension.type), "STRING", dimension.columnName));
        table.addColumn(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "STRING", dimension.columnName + "_NAME"));

        String header = table.getAllColumns().stream().map(IOlapBuilderNamedDef::getName).collect(Collectors.joining(columnSeparator));
        StringBuilder content = new StringBuilder(header);

        // The tree must be complete before rows are written, because ids set by later nodes can
        // overwrite earlier ones.
        createAccounts(dimension, hierarchy);

        for (RPAccount account : accounts) {
            populateAccountDimTable(content, columnSeparator, account);
        }
        table.setDataAsString(content.toString());

        return table;
    }

    /**
     * Writes one row for the account, then its subtree, parent before children. A root's parent
     * cell is empty. Names are not passed through escapeColumnSeparator here.
     */
    private void populateAccountDimTable(final StringBuilder content, final String columnSeparator, final RPAccount account) {
        content.append("\n")
            .append(account.orderId).append(columnSeparator)
            .append(account.parent != null ? account.parent.id : "").append(columnSeparator)
            .append(account.id).append(columnSeparator)
            .append(account.name);

        for (RPAccount child : account.children) {
            populateAccountDimTable(content, columnSeparator, child);
        }
    }

    private void createAccounts(RPDimension dimension, RPHierarchy hierarchy) {
        hierarchy.nodes.forEach(node -> createAccount(dimension, node));
    }

    /**
     * Merges one node's level path into the account tree, creating missing accounts along the way.
     * Names are matched among roots or among the current account's children. For levels [A, B, C]
     * and id 9, A and B each get a fresh negative id and C gets 9. A level that repeats its
     * predecessor from the third level on ends the path, and the previous account takes the node's
     * id, so [A, B, B] with id 7 gives B the id 7.
     */
    private void createAccount(RPDimension dimension, RPHierarchyNode node) {
        if (!dimension.type.equals("Long")) {
            throw new RuntimeException("internal error : unexpected accounts type [" + dimension.type + "]");
        }

        int levelCount = node.levels.size();
        RPAccount current = null;
        for (int ll = 0; ll < levelCount; ll++) {
            String level = node.levels.get(ll);

            // The check starts at ll 2, so a repeat in the second level, as in [A, A], creates a
            // child A. It also means current is always set when this branch runs.
            if (ll > 1 && level.equals(node.levels.get(ll - 1))) {
                current.id = node.id;
                if (!node.visible) {
                    // Only the path up to the repeated level is registered, which is the member
                    // that actually holds the node's id.
                    registerInvisibleMember(dimension.caption, node.levels.subList(0, ll));
                }
                break;
            }

            if (current == null) {
                for (RPAccount account : accounts) {
                    if (account.name.equals(level)) {
                        current = account;
                        break;
                    }
                }
                if (current == null) {
                    current = new RPAccount(null, level, accountOrderId.getAndIncrement());
                    accounts.add(current);
                }
            } else {
                boolean found = false;
                for (RPAccount account : current.children) {
                    if (account.name.equals(level)) {
                        current = account;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The assignment inside the call creates the child with the old current as
                    // parent, then moves current down to it.
                    current.children.add(current = new RPAccount(current, level, accountOrderId.getAndIncrement()));
                }
            }

            // Every intermediate pass draws a new negative id, even for an account that already
            // exists, so its id changes each time a node passes through it.
            if (ll != levelCount - 1) {
                current.id = accountId.decrementAndGet();
                continue;
            }

            current.id = node.id;
            if (!node.visible) {
                registerInvisibleMember(dimension.caption, node.levels);
            }

            break;
        }
    }

    /**
     * The parameter is a column name, since dimTables is keyed that way.
     */
    private RPDimTable getRPDimTable(String dimensionName) {
        RPDimTable table = dimTables.get(dimensionName);
        if (table == null) {
            throw new RuntimeException("internal error: missing dimension [" + dimensionName + "] from dimTables");
        }
        return table;
    }

    /**
     * Builds one JDBC fact table per cube, reading all its dimension and measure columns for this
     * solve job. It is registered under the cube name, which createCube later looks up.
     */
    private void createFactsTables(long solveId, OlapBuilderJdbcDataSource dbDS) {
        cubes.forEach(cube -> {
            List<IOlapBuilderDataColumnDef> columns = createFactsTableColumns(cube);

            List<String> colNames = columns.stream().map(c -> jdbcColumnName(dbDS, c)).toList();

            String statement = "select " + String.join(",", colNames)
                + " from " + jdbcTableName(dbDS, cube.dbTable)
                + " where " + jdbcColumnName(dbDS, "SLV_JOB_ID") + " = " + solveId;

            // The table is named after the raw database table, not the cube. Two cubes reading the
            // same table would give two data tables of one name.
            OlapBuilderJdbcStatementDataTable xmlTable = new OlapBuilderJdbcStatementDataTable(cube.dbTable, statement);
            for (IOlapBuilderDataColumnDef column : columns) {
                xmlTable.addColumn(column);
            }

            dbDS.addTable(xmlTable);
            xmlTables.put(cube.name, xmlTable);
        });
    }

    /**
     * Dimension columns come first, then measures, all read as doubles. The names must match the
     * dimension columns and measure columns that createCube and the links refer to.
     */
    private List<IOlapBuilderDataColumnDef> createFactsTableColumns(RPCube cube) {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        cube.dimensions.forEach(dimension -> columns.add(new OlapBuilderDataColumn(columnType(dimension.type), dimension.type, dimension.columnName, "String".equals(dimension.type) ? "-" : null)));
        cube.measures.forEach(measure -> columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "Double", measure.columnName)));
        return columns;
    }

    /**
     * SQL Server names go under the dbo schema in brackets. Any other source uses the public
     * schema, unquoted.
     */
    private static String jdbcTableName(final OlapBuilderJdbcDataSource dbDS, String name) {
        if (dbDS.isSqlServer()) {
            return "[dbo].[" + name + "]";
        }
        return "public." + name;
    }

    private static String jdbcColumnName(final OlapBuilderJdbcDataSource dbDS, String name) {
        if (dbDS.isSqlServer()) {
            return "[" + name + "]";
        }
        return name;
    }

    /**
     * On SQL Server an EMDate column is read through PR_JULIAN_RP_TO_DATE, with negative raw
     * values turned to null, and aliased back to its own name. The data table therefore sees a
     * date under the expected column name. Other sources read the column as is.
     */
    private static String jdbcColumnName(final OlapBuilderJdbcDataSource dbDS, final IOlapBuilderDataColumnDef columnDef) {
        final String name = columnDef.getName();
        if (dbDS.isSqlServer()) {
            if ("EMDate".equals(columnDef.getTableType())) {
                return "IIF( [" + name + "] < 0, null, [dbo].[PR_JULIAN_RP_TO_DATE]( [" + name + "] )) as [" + name + "]";
            }
            return "[" + name + "]";
        }
        return name;
    }

    /**
     * Maps RP type names to builder input types. Both capitalized and primitive spellings are
     * accepted for integers and longs, and an unknown type stops schema building with an
     * exception.
     */
    private static OlapBuilderInputType columnType(String type) {
        OlapBuilderInputType inputType;
        switch (type) {
            case "String" -> inputType = OlapBuilderInputType.STRING;
            case "Integer", "int" -> inputType = OlapBuilderInputType.INTEGER;
            case "Long", "long" -> inputType = OlapBuilderInputType.LONG;
            case "EMDate" -> inputType = OlapBuilderInputType.DATETIME;
            default -> throw new RuntimeException("internal error : missing table type for [" + type + "]");
        }
        return inputType;
    }

    /**
     * Replaces each separator with a space so a value cannot split into extra columns, for example
     * "A\tB" becomes "A B".
     */
    private static String escapeColumnSeparator(final String separator, final String value) {
        return value.replace(separator, " ");
    }

    /**
     * Builds the member path level by level, starting from the dimension and the hierarchy of the
     * same name. Each prefix whose last segment starts with the Equity marker is recorded. For
     * levels [X, Equity-#$-Y, Z] only the path ending at the second segment is added. The Z
     * segment is appended afterwards but not recorded.
     */
    private void registerInvisibleMember(final String dimension, final List<String> levels) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(CdMdxUtils.escape(dimension)).append("]").append(".[").append(CdMdxUtils.escape(dimension)).append("]");
        for (String level : levels) {
            sb.append(".[").append(CdMdxUtils.escape(level)).append("]");
            if (level.startsWith("Equity-#$-")) {
                invisibleMembers.add(sb.toString());
            }
        }
    }
}
