/*
 * Scans table data row by row to profile it. The profiles cover value counts and type guesses for
 * one column, flat per-column distinct counts, hierarchical relations between columns, and links
 * between tables. Every entry point that reads data opens its own connection pool and closes it in
 * a finally block. Rows are streamed through OlapBuilderTableHelper.readTabularData with a
 * predicate, and the predicate returning false ends the read early. Each analyzer accumulates
 * state during the scan, and a report is built from it only after the scan ends. crunchColumnNames
 * needs no data and compares column names only.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.executor.common.OlapBuilderTableHelper;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

public abstract class UxCruncher {

  public static List<IUxCruncherColumn> crunchColumnOnly(OlapEngineRequestContext engineRequestContext, OlapBuilderBaseDataTable table,
                                                         IOlapBuilderDataColumnDef column, int limit) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      // A limit of -1 means neither analyzer ever asks to stop: UxCruncherColValues returns true
      // when stopAfter is -1, and UxCruncherColType treats a negative threshold as "keep going".
      UxCruncherColValues colValues = new UxCruncherColValues(column.getType(), -1);
      UxCruncherColType typeDiscoverer = new UxCruncherColType(column.getType(), -1);
      browseTable(engineRequestContext, table,
          row -> {
            @Nullable Comparable value = row.getJavaNativeDataValue(column);
            boolean cont = colValues.analyse(value);
            // Both analyzers see every value because the two calls are separate statements. The
            // read continues while at least one of them still wants data.
            cont |= typeDiscoverer.analyse(value);
            return cont;
          },
          connectionPool);
      return Arrays.asList(colValues, typeDiscoverer);
    } finally {
      connectionPool.close();
    }
  }

  /**
   * A limit of -1 reads the whole table. With limit 3, rows 1 to 3 are analysed; the fourth row
   * raises the count to 4, the condition fails, and the read stops before the hierarchical
   * analyzer sees that row.
   */
  public static UxCruncherHierarchicalReport crunchTable(OlapEngineRequestContext engineRequestContext, OlapBuilderBaseDataTable table, int limit) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      UxCruncherTableAnalyzerHierarchical hierarchical = new UxCruncherTableAnalyzerHierarchical(table);
      MutableInt rowCount = new MutableInt(0);
      browseTable(engineRequestContext, table, row -> {
        rowCount.increment();
        return ((limit == -1) || (rowCount.intValue() <= limit)) && hierarchical.analyse(row);
      }, connectionPool);
      return UxCruncherHierarchicalReport.build(hierarchical);
    } finally {
      connectionPool.close();
    }
  }

  /**
   * Each unordered pair of tables is compared exactly once, so n tables give n(n-1)/2 comparisons;
   * for example, 4 tables give 6. A table is never compared with itself.
   */
  public static List<UxCruncherSameNames> crunchColumnNames(Iterable<OlapBuilderBaseDataTable> tablesIter) {
    List<UxCruncherSameNames> list = new ArrayList<>();
    ArrayList<OlapBuilderBaseDataTable> tables = CdCollections.list(tablesIter);
    for (int i = 0; i < tables.size(); i++) {
      OlapBuilderBaseDataTable table1 = tables.get(i);
      for (int j = i + 1; j < tables.size(); j++) {
        OlapBuilderBaseDataTable table2 = tables.get(j);
        checkCoincidence(list, table1, table2);
      }
    }
    return list;
  }

  /**
   * Every selected column of the first table is matched against every selected column of the
   * second. A pair matches when the names are equal ignoring case, for example "ID" and "id", and
   * each match is appended to the caller's list, which is also returned.
   */
  private static List<UxCruncherSameNames> checkCoincidence(List<UxCruncherSameNames> list, OlapBuilderBaseDataTable table1, OlapBuilderBaseDataTable table2) {
    List<IOlapBuilderDataColumnDef> cols1 = table1.getSelectedColumns();
    List<IOlapBuilderDataColumnDef> cols2 = table2.getSelectedColumns();
    for (int i = 0; i < cols1.size(); i++) {
      IOlapBuilderDataColumnDef col1 = cols1.get(i);
      for (int j = 0; j < cols2.size(); j++) {
        IOlapBuilderDataColumnDef col2 = cols2.get(j);
        String smallName = col1.getName().length() > col2.getName().length() ? col2.getName() : col1.getName();
        String bigName = col1.getName().length() > col2.getName().length() ? col1.getName() : col2.getName();
        if (bigName.equalsIgnoreCase(smallName)) {
          list.add(new UxCruncherSameNames(table1, table2, col1, col2));
        }
      }
    }
    return list;
  }

  /**
   * Each table is read once with two analyzers. The flat analyzer alone decides when reading
   * stops, while the hierarchical one only supplies the table's alias columns. After all the
   * tables are read, every pair of flat analyzers is linked once.
   */
  public static List<UxCruncherTableAnalyzerFlat.Coincidence> fullCrunchTable(OlapEngineRequestContext engineRequestContext, Iterable<OlapBuilderBaseDataTable> tables) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      List<UxCruncherTableAnalyzerFlat> crunchers = new ArrayList<>();
      Map<OlapBuilderBaseDataTable, Set<IOlapBuilderDataColumnDef>> aliasColumns = new HashMap<>();
      for (OlapBuilderBaseDataTable table : tables) {
        UxCruncherTableAnalyzerFlat flat = new UxCruncherTableAnalyzerFlat(table);
        UxCruncherTableAnalyzerHierarchical hierarchical = new UxCruncherTableAnalyzerHierarchical(table);
        MutableInt rowCount = new MutableInt(0);
        browseTable(engineRequestContext, table, row -> {
          rowCount.increment();
          hierarchical.analyse(row);
          return flat.analyse(row);
        }, connectionPool);
        // The hierarchical report is built here only to collect the alias columns, keyed by table,
        // so the linking step can look them up.
        aliasColumns.computeIfAbsent(table, t -> new HashSet<>()).addAll(UxCruncherHierarchicalReport.build(hierarchical).getAliasOf());
        crunchers.add(flat);
      }
      List<UxCruncherTableAnalyzerFlat.Coincidence> items = new ArrayList<>();
      for (int i = 0; i < crunchers.size(); i++) {
        UxCruncherTableAnalyzerFlat cr1 = crunchers.get(i);
        for (int j = i + 1; j < crunchers.size(); j++) {
          UxCruncherTableAnalyzerFlat cr2 = crunchers.get(j);
          // For each table and column, the predicate tells link whether that column is among the
          // alias columns recorded for that table. A table with no entry counts as having no
          // aliases.
          items.addAll(cr1.link(cr2, (table, col) -> aliasColumns.getOrDefault(table, Collections.emptySet()).contains(col)));
        }
      }
      return items;
    } finally {
      connectionPool.close();
    }
  }

  /**
   * No snapshot and no schema are passed, so the table is read on its own.
   */
  private static void browseTable(OlapEngineRequestContext context, OlapBuilderBaseDataTable table, Predicate<IOlapBuilderTableRow> visitor, OlapBuilderConnectionPool connectionPool) {
    OlapBuilderTableHelper.readTabularData(context, null, connectionPool, null, table, visitor);
  }

  /**
   * Returns null when the configuration asks for neither distincts nor relations. It also returns
   * null when no row arrives, because the analyzers are only created on the first row.
   */
  @Nullable
  public static UxCruncherResult crunchTable(OlapEngineRequestContext context, @Nullable String snapshot, @Nullable IOlapBuilderSchemaDef schemaDef, IOlapBuilderTabularDataDef tabularData, UxCruncherConfiguration configuration) {
    if (!configuration.distincts && !configuration.relations) {
      return null;
    }
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      int limit = configuration.maxRowCount;
      MutableObject<UxCruncherTableAnalyzerHierarchical> relations = new MutableObject<>();
      MutableObject<UxCruncherTableAnalyzerFlat> distincts = new MutableObject<>();
      MutableInt rowCount = new MutableInt(0);
      OlapBuilderTableHelper.readTabularData(context, snapshot, connectionPool, schemaDef, tabularData, row -> {
        // Analyzers are created lazily inside the visitor, on the first row, and only for the
        // analyses the configuration enables.
        if (rowCount.intValue() == 0) {
          if (configuration.relations) {
            relations.setValue(new UxCruncherTableAnalyzerHierarchical(tabularData));
          }
          if (configuration.distincts) {
            distincts.setValue(new UxCruncherTableAnalyzerFlat(tabularData));
          }
        }
        rowCount.increment();
        // The count is raised before this check. With limit 3, rows 1 and 2 are analysed, and the
        // third row brings the count to 3 and ends the read.
        if (limit != -1 && rowCount.intValue() >= limit) {
          return false;
        }
        UxCruncherTableAnalyzerHierarchical relationsValue = relations.get();
        // A disabled analyzer counts as "stop". Both enabled analyzers still see the row, and the
        // read continues while either of them returns true.
        boolean res1 = relationsValue != null && relationsValue.analyse(row);
        UxCruncherTableAnalyzerFlat distinctsValue = distincts.get();
        boolean res2 = distinctsValue != null && distinctsValue.analyse(row);
        return res1 || res2;
      }, limit);
      UxCruncherTableAnalyzerHierarchical relationsValue = relations.get();
      UxCruncherTableAnalyzerFlat distinctsValue = distincts.get();
      if ((relationsValue == null) && (distinctsValue == null)) {
        return null;
      }
      // UxCruncherFlatReport.build returns null when distincts was not enabled, so the flat part
      // of the result can be null.
      return new UxCruncherResult(UxCruncherFlatReport.build(distinctsValue), UxCruncherHierarchicalReport.build(relationsValue));
    } finally {
      connectionPool.close();
    }
  }

  /**
   * Because of the && chain, the flat analyzer only sees a row after the hierarchical analyzer has
   * accepted it. The read stops at the first false from the limit check, from the hierarchical
   * analyzer, or from the flat analyzer.
   */
  public static CdPair<UxCruncherSchemaScriptReport, UxCruncherFlatReport> crunchTableForHierarchical(OlapEngineRequestContext context, @Nullable IOlapBuilderSchemaDef schemaDef, IOlapBuilderTabularDataDef tabularData, int limit) {
    OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
    try {
      UxCruncherTableAnalyzerHierarchical hierarchical = new UxCruncherTableAnalyzerHierarchical(tabularData);
      UxCruncherTableAnalyzerFlat flat = new UxCruncherTableAnalyzerFlat(tabularData);
      MutableInt rowCount = new MutableInt(0);
      OlapBuilderTableHelper.readTabularData(context, null, connectionPool, schemaDef, tabularData, row -> {
        rowCount.increment();
        return ((limit == -1) || (rowCount.intValue() <= limit)) && hierarchical.analyse(row) && flat.analyse(row);
      });
      return new CdPair<>(UxCruncherSchemaScriptReport.build(hierarchical), UxCruncherFlatReport.build(flat));
    } finally {
      connectionPool.close();
    }
  }


}
