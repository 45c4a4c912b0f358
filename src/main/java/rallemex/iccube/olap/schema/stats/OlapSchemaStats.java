/*
 * Builds a plain-text statistics report for one OLAP schema from the dimension, fact, save-point,
 * loading, table and GC statistics given to the constructor. The constructor sorts the dimension
 * and fact lists by RAM size, largest first, so name lookups, totals tables and detail sections
 * all follow that order. The total getters either sum over those two lists or return sizes handed
 * in precomputed, and print(forUI) combines them with JVM and machine information into one string.
 * The forUI flag drops the non-indexing dimension, per-dimension, per-fact, loading, table and GC
 * sections. A volatile status, which can be changed after construction through setStatus, decides
 * whether print emits the full report, marks the name line obsolete, or stops after the name line.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.common.system.CdVirtualMachine;
import rallemex.common.utils.CdOperatingSystemUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsBitmapCount;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsSizeOf;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.version.OlapVersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * All fields except status are final, but the lists are kept by reference exactly as passed in, so
 * the caller's lists are the ones the constructor reorders.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class OlapSchemaStats {

  // --------------------------------------------------------------------------
  // Attributes
  // --------------------------------------------------------------------------

  private final OlapSchemaFullLoadGCStats fullLoadGCStats;
  /**
   * Present only after a full load; when null, the loading configuration line, the temporary data
   * block and the loading details section are all skipped.
   */
  private final @Nullable OlapSchemaFullLoadStats fullLoadStats;
  /**
   * Printed as the table details section, only outside UI mode and only when non-null.
   */
  private final @Nullable OlapSchemaTableStats tableStats;
  /**
   * Set when this object is created, so it records when the statistics were gathered, not when the
   * data was updated or refreshed.
   */
  private final Date timestamp = new Date();
  /**
   * Printed only when non-null; the other two timestamps are always printed.
   */
  private final @Nullable Date backupTimestamp;
  private final Date lastUpdateTimestamp;
  private final Date refreshTimestamp;
  private final String name;
  /**
   * A non-empty list adds a notice near the top of the report and a warnings section near its end.
   */
  private final List<String> warnings;
  /**
   * When null, both the loading time line and the loading configuration line are omitted, even if
   * fullLoadStats is present.
   */
  private final @Nullable OlapSchemaTimingStats timings;
  /**
   * Chooses between showing the save point RAM line (active) and showing the temporary full-load
   * data block (inactive).
   */
  private final boolean incrLoadActive;

  /**
   * Printed verbatim, one per line, only outside UI mode and only when non-empty.
   */
  private final List<String> nonIndexingDimensions;
  /**
   * Reordered by the constructor to descending RAM size; every loop below sees that order.
   */
  private final List<OlapDimensionStats> dimensions;
  private final @Nullable OlapCategoryStats categoryStats;
  /**
   * Reordered by the constructor to descending RAM size, like dimensions.
   */
  private final List<OlapFactsStats> facts;
  /**
   * These four sizes are given precomputed; the getters return them unchanged and getTotalRamSize
   * adds them into the total.
   */
  private final long savePointsRamSize;
  private final long bridgeSize;
  private final long lookupTableSize;
  private final long autoExistRamSize;
  /**
   * Null and empty both leave out the save points section.
   */
  private final @Nullable List<OlapSavePointStats> savePoints;

  /**
   * Volatile so a status set through setStatus on one thread is seen by a later print on another
   * without locking.
   */
  private volatile OlapSchemaStatsStatus status;

  // --------------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------------

  public OlapSchemaStats(
      final OlapSchemaFullLoadGCStats fullLoadGCStats,
      final @Nullable OlapSchemaFullLoadStats fullLoadStats,
      final @Nullable OlapSchemaTableStats tableStats,
      final String name,
      OlapSchemaStatsStatus status
  ) {
    // Delegates with empty ArrayLists, zero sizes, no timings, no backup time and the current time
    // for both update and refresh; the lists must be mutable because the full constructor sorts
    // them.
    this(
        fullLoadGCStats, fullLoadStats, tableStats, null, new Date(), new Date(), name,
        new ArrayList<>(), null, false,
        new ArrayList<>(), new ArrayList<>(), null, new ArrayList<>(),
        0L, 0L, 0L, null, 0L
    );
    // Must come after the delegating call, which forces UP_TO_DATE; this replaces it with the
    // caller's status.
    this.status = status;
  }

  /**
   * Every list argument except savePoints must be non-null, and dimensions and facts must also be
   * mutable, since they are sorted in place.
   */
  public OlapSchemaStats(
      final OlapSchemaFullLoadGCStats fullLoadGCStats,
      final @Nullable OlapSchemaFullLoadStats fullLoadStats,
      final @Nullable OlapSchemaTableStats tableStats,
      final @Nullable Date backupTimestamp, Date lastUpdateTimestamp,
      final Date refreshTimestamp, final String name, final List<String> warnings,
      final @Nullable OlapSchemaTimingStats timings,
      final boolean incrLoadActive,
      final List<String> nonIndexingDimensions,
      final List<OlapDimensionStats> dimensions,
      final @Nullable OlapCategoryStats categoryStats,
      final List<OlapFactsStats> facts, final long savePointsRamSize,
      final long bridgeSize, final long lookupTableSize,
      final @Nullable List<OlapSavePointStats> savePoints,
      long autoExistRamSize) {

    this.fullLoadGCStats = fullLoadGCStats;
    this.fullLoadStats = fullLoadStats;
    this.tableStats = tableStats;
    this.backupTimestamp = backupTimestamp;
    this.lastUpdateTimestamp = lastUpdateTimestamp;
    this.refreshTimestamp = refreshTimestamp;
    this.name = name;
    this.warnings = warnings;
    this.incrLoadActive = incrLoadActive;
    this.timings = timings;
    this.nonIndexingDimensions = nonIndexingDimensions;
    this.dimensions = dimensions;
    this.categoryStats = categoryStats;
    this.facts = facts;
    this.savePointsRamSize = savePointsRamSize;
    this.bridgeSize = bridgeSize;
    this.lookupTableSize = lookupTableSize;
    this.savePoints = savePoints;
    this.autoExistRamSize = autoExistRamSize;

    // Descending RAM order: dimensions of 10 MB, 2 MB and 40 MB end up as 40, 10, 2. List.sort is
    // stable, so entries of equal size keep their incoming order.
    dimensions.sort(Comparator.comparing(OlapDimensionStats::getRamSize).reversed());
    facts.sort(Comparator.comparing(OlapFactsStats::getRamSize).reversed());

    // Every instance built here starts as up to date; only the shorter constructor or setStatus
    // changes that.
    status = OlapSchemaStatsStatus.UP_TO_DATE;
  }

  // --------------------------------------------------------------------------
  // Accessors
  // --------------------------------------------------------------------------

  public @Nullable OlapSchemaTableStats getTableStats() {
    return tableStats;
  }

  public boolean isIncrLoadActive() {
    return incrLoadActive;
  }

  public List<OlapDimensionStats> getDimensions() {
    return dimensions;
  }

  /**
   * Linear case-insensitive scan that returns the first match in RAM order, or null when no
   * dimension matches.
   */
  public @Nullable OlapDimensionStats getDimension(final String name) {
    for (final OlapDimensionStats dimension : dimensions) {
      if (OlapCaseInsensitiveName.equals(dimension.getName(), name)) {
        return dimension;
      }
    }

    return null;
  }

  public @Nullable OlapCategoryStats getCategoryStats() {
    return categoryStats;
  }

  public List<OlapFactsStats> getFacts() {
    return facts;
  }

  /**
   * Overload of getFacts: a linear case-insensitive scan that returns the first matching fact, or
   * null.
   */
  public @Nullable OlapFactsStats getFacts(final String name) {
    for (final OlapFactsStats fact : facts) {
      if (OlapCaseInsensitiveName.equals(fact.getName(), name)) {
        return fact;
      }
    }

    return null;
  }

  /**
   * True as soon as one fact reports a restore from a converted backup; false when there are no
   * facts.
   */
  public boolean isRestoredFromConvertedBackup() {
    for (OlapFactsStats fact : facts) {
      if (fact.isRestoredFromConvertedBackup()) {
        return true;
      }
    }

    return false;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public @Nullable OlapSchemaTimingStats getTimings() {
    return timings;
  }

  /**
   * Appends sections in a fixed order: header, timestamps, timings, memory and counts, optional
   * detail sections, save points, warnings, then version, JVM and machine details. Each line ends
   * with a newline through println.
   */
  public String print(final boolean forUI) {
    final StringBuilder sb = new StringBuilder();

    // NOT_AVAILABLE returns only the name line; OBSOLETE adds a marker and goes on to build the
    // full report.
    if (status == OlapSchemaStatsStatus.NOT_AVAILABLE) {
      println(sb, "Schema Name : " + name + " [ not-available (please refresh) ]");
      return sb.toString();

    } else if (status == OlapSchemaStatsStatus.OBSOLETE) {
      println(sb, "Schema Name         : " + name + " [ obsolete (please refresh) ]");

    } else {
      println(sb, "Schema Name         : " + name);
    }

    if (!warnings.isEmpty()) {
      println(sb, "");
      println(sb, "Please review warning(s) at the end of this report.");
    }

    // Advice line printed when any fact was restored from a converted backup.
    if (isRestoredFromConvertedBackup()) {
      println(sb, "");
      println(sb, "One (or more) facts index has been converted. Consider redoing your backup for faster restoration time.");
    }

    println(sb, "");
    println(sb, "Timestamp (stats.)  : " + formatTime(timestamp));

    println(sb, "");
    if (backupTimestamp != null) {
      println(sb, "Backup              : " + formatTime(backupTimestamp));
    }
    println(sb, "Data Update Time    : " + formatTime(lastUpdateTimestamp));
    println(sb, "Refresh Time        : " + formatTime(refreshTimestamp));

    if (timings != null) {
      println(sb, "");
      println(sb, "Loading Time        : " + CdTimeUtils.formatMillis(timings.totalMS)
          + " ( dimensions: " + CdTimeUtils.formatMillis(timings.dimensionMS)
          + ", facts: " + CdTimeUtils.formatMillis(timings.factsMS)
          + ", m-2-m: " + CdTimeUtils.formatMillis(timings.many2manyMS) + " )");
      // Nested inside the timings check, so the configuration line needs both timings and
      // fullLoadStats.
      if (fullLoadStats != null) {
        println(sb, "Loading Conf.       : " + fullLoadStats.getConfiguration());
      }
    }

    if (incrLoadActive) {
      println(sb, "");
      println(sb, "Incremental Load    : active");
    }

    // The temporary data block describes full-load memory, so it appears only when incremental
    // load is inactive and fullLoadStats is set.
    if (!incrLoadActive) {
      if (fullLoadStats != null) {
        println(sb, "");
        println(sb, "Temporary Data (required while loading the schema)");
        println(sb, "");
        println(sb, "      Member Mapper : " + formatSize(fullLoadStats.getMemberMapperRamSize()));
        println(sb, "      Lookup Tables : " + formatSize(fullLoadStats.getLookupTableRamSize()));
        println(sb, "            Bridges : " + formatSize(fullLoadStats.getBridgeRamSize()));
        // Shows the largest single fact's temporary meta size, then the sum over all facts in
        // parentheses.
        println(sb, "          Fact Meta : " + formatSize(getMaxMetaTemporarySize()) + " (" + formatSize(getSumMetaTemporarySize()) + ")");
      }
    }

    println(sb, "");
    // The same byte total is shown twice, once through formatSize and once through formatCount,
    // followed by the schema name.
    println(sb, "Estimated Total RAM : " + formatSize(getTotalRamSize()) + " [" + formatCount(getTotalRamSize()) + "] ["+name+"]");
    println(sb, "");
    println(sb, "Dimension   Count   : " + formatCount(getTotalDimensionCount()));
    println(sb, "Hierarchy   Count   : " + formatCount(getTotalHierarchyCount()));
    println(sb, "Level       Count   : " + formatCount(getTotalLevelCount()));
    println(sb, "Member      Count   : " + formatCount(getTotalMemberCount()));

    println(sb, "");
    println(sb, "Member Total    RAM : " + formatSize(getTotalMemberRamSize()));
    // Listed apart from Member Total, but getTotalRamSize adds both, so the estimated total
    // already includes it.
    println(sb, "       Exist    RAM : " + formatSize(getTotalMemberExistsRamSize()) + " (not included in Member Total)");

    if (categoryStats != null) {
      categoryStats.print(sb);
    }

    if (incrLoadActive) {
      println(sb, "");
      println(sb, "Incremental Load    : " + formatSize(getTotalSavePointsRamSize()));
    }

    // Bridges and lookup tables get a line only when their size is positive.
    if (getTotalBridgeRamSize() > 0) {
      println(sb, "");
      println(sb, "Bridges             : " + formatSize(getTotalBridgeRamSize()));
    }

    if (getTotalLookupTableRamSize() > 0) {
      println(sb, "");
      println(sb, "Lookup Tables       : " + formatSize(getTotalLookupTableRamSize()));
    }

    // Computed once over all facts; if any fact keeps columns in files, every columns line in the
    // report shows file sizes, including per-fact lines for other facts.
    boolean factsInFiles = isFactsInFiles();
    boolean indexInFiles = isIndexInFiles();

    if (indexInFiles || factsInFiles) {
      println(sb, "");
    }
    if (indexInFiles) {
      println(sb, "Index in Files      : active");
    }
    if (factsInFiles) {
      println(sb, "Facts in Files      : active");
    }

    println(sb, "");
    println(sb, "Facts         Count : " + formatCount(getTotalFactCount()));
    println(sb, "Partition (T) Count : " + formatCount(getTotalTablePartitionCount()));
    println(sb, "Partition (L) Count : " + formatCount(getTotalLevelPartitionCount()));
    println(sb, "Row           Count : " + formatCount(getTotalRowCount()));
    println(sb, "Facts Index   Count : " + getTotalFactsBitmapCount().formatCount());

    println(sb, "");
    // The RAM line is always printed; the matching files line only when some fact keeps its index
    // in files.
    println(sb, "Facts Index    RAM  : " + getTotalFactsBitmapsRamSize().formatRamSize());
    if (indexInFiles) {
      println(sb, "Facts Index  Files  : " + getTotalFactsBitmapsRamSize().formatFileSize());
    }

    if (!factsInFiles) {
      println(sb, "Facts Columns  RAM  : " + formatSize(getTotalFactsColumnsRamSize()));
    } else {
      println(sb, "Facts Columns Files : " + formatSize(getTotalFactsColumnsFilesSize()));
    }

    // The unresolved rows block appears only when at least one fact has unresolved rows.
    long uRows = getTotalUnresolvedRowCount();
    if (uRows > 0) {
      println(sb, "");
      println(sb, "U. Row      Count   : " + formatCount(getTotalUnresolvedRowCount()));
      println(sb, "U. Row      RAM     : " + formatSize(getTotalUnresolvedRowRamSize()));
    }

    // Everything in this block is detail meant for the full text report and is skipped for the UI.
    if (!forUI) {

      if (!nonIndexingDimensions.isEmpty()) {
        println(sb, "");
        println(sb, "-- Non Indexing Dimensions -------------------------------------------- ");
        println(sb, "");
        for (String dimension : nonIndexingDimensions) {
          println(sb, dimension);
        }
      }

      println(sb, "");
      println(sb, "-- Dimension Details -------------------------------------------------- ");
      // A summary table of all dimensions comes first, then each dimension's detailed breakdown,
      // both in RAM-descending order.
      OlapStatsFields fieldsD = new OlapStatsFields();
      for (OlapDimensionStats dimension : dimensions) {
        fieldsD.addFields("D : " + dimension.getName(),
            "members: " + formatCount(dimension.getMemberCount()),
            "total-ram: " + formatSize(dimension.getRamSize()),
            "processing-time: " + formatMillis(dimension.getElapsedMS())
        );
      }
      println(sb, "");
      println(sb, fieldsD.toString());

      for (OlapDimensionStats dimension : dimensions) {
        printDimensionStats(sb, dimension);
      }

      println(sb, "");
      println(sb, "-- Facts Details -------------------------------------------------- ");

      OlapStatsFields fieldsF = new OlapStatsFields();
      // The loop variable is named facts and hides the field inside the loop, so the list must be
      // reached as this.facts.
      for (OlapFactsStats facts : this.facts) {
        long rowCount = facts.getRowCount();
        Double cellCountValue = facts.getCellCount();

        final String cellCount;
        final String sparsity;
        // A null cell count prints n/a for both the cell and sparsity columns.
        if (cellCountValue != null) {
          cellCount = formatScientific(cellCountValue);
          // 100 * rowCount is a long product that is then divided by a double. With 5,000 rows and
          // 1,000,000 cells this gives 500,000 / 1,000,000 = 0.5, the rows as a percentage of
          // possible cells.
          sparsity = formatScientific((100 * rowCount) / cellCountValue);
        } else {
          cellCount = "n/a";
          sparsity = "n/a";
        }

        List<String> fields = new ArrayList<>();
        fields.add("F : " + facts.getName());
        fields.add("rows: " + formatCount(rowCount));
        fields.add("index-count: " + facts.getBitmapCount().formatCount());
        fields.add("index-ram: " + facts.getBitmapsRamSize().formatRamSize());
        // The index-files field exists only for facts that keep their index in files, so rows can
        // differ in length.
        if (facts.isIndexInFiles()) {
          long filesSize = facts.getBitmapsRamSize().files;
          fields.add("index-files: " + formatSize(filesSize));
        }
        fields.add(!factsInFiles ? ("cols-ram: " + formatSize(facts.getColumnsRamSize())) : ("cols-files: " + formatSize(facts.getColumnsFilesSize())));
        fields.add("u-rows: " + formatCount(facts.getUnresolvedRowCount()));
        fields.add("cell: " + cellCount);
        fields.add("sparsity: " + sparsity);

        // Each fact's fields go in as a list because the optional index-files field changes how
        // many there are.
        fieldsF.add(fields);
      }
      println(sb, "");
      println(sb, fieldsF.toString());

      // Second pass over the facts, printing one detail line per fact with temp-mem, which the
      // summary table lacks, followed by hierarchies and partitions.
      for (OlapFactsStats facts : this.facts) {
        String f0 = "F : " + facts.getName();
        String f1 = "rows: " + formatCount(facts.getRowCount());
        String f2 = "index-count: " + facts.getBitmapCount().formatCount();
        String f3 = "index-ram: " + facts.getBitmapsRamSize().formatRamSize();
        String f3_1;
        if (facts.isIndexInFiles()) {
          long filesSize = facts.getBitmapsRamSize().files;
          f3_1 = ("index-files: " + formatSize(filesSize));
        } else {
          f3_1 = null;
        }

        String f4;
        if (!factsInFiles) {
          f4 = ("cols-ram: " + formatSize(facts.getColumnsRamSize()));
        } else {
          f4 = ("cols-files: " + formatSize(facts.getColumnsFilesSize()));
        }

        String f6 = "u-rows: " + formatCount(facts.getUnresolvedRowCount());
        String f7 = "temp-mem: " + formatSize(facts.getMetaTemporarySize());

        println(sb, "");
        println(sb, f0 + " :: " + f1 + ", " + f2 + ", " + f3 + (f3_1 != null ? (", " + f3_1) : "") + ", " + f4 + ", " + f6 + ", " + f7);

        // Maps each hierarchy name to its stats, drops names with no stats, and orders them by
        // serialized bitmap size, largest first.
        List<OlapFactsLevelsBitmapsStats.Stats> hierarchyStats = facts.getStatsPerLevel().getHierarchyNames().stream()
            .map(o -> facts.getStatsPerLevel().getHierarchyX(o))
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(OlapFactsLevelsBitmapsStats.Stats::getBitmapsSerializedSize).reversed())
            .toList();

        for (OlapFactsLevelsBitmapsStats.Stats stats : hierarchyStats) {
          println(sb, "");
          String hierarchyName = stats.getHierName();
          // print appends without a newline, so this line is built in pieces and ended by println
          // with an empty string.
          print(sb, "  H : " + hierarchyName + " :: ");
          print(sb, "index-count: " + formatCount(stats.getBitmapCount()));
          print(sb, ", index-serialized: " + formatSize(stats.getBitmapsSerializedSize()));
          println(sb, "");

          OlapStatsFields fieldsL = new OlapStatsFields();
          Map<String, OlapFactsLevelBitmapStats> levels = facts.getStatsPerLevel().getHierarchy(hierarchyName);

          // Level names are copied and sorted in natural String order, which is case-sensitive, so
          // the map's own iteration order is not relied upon.
          List<String> levelNames = new ArrayList<>(levels.keySet());
          levelNames.sort(Comparator.naturalOrder());
          for (String levelName : levelNames) {
            // Looked up with keys taken from the same map, so a null is returned only if the map
            // itself holds a null value.
            OlapFactsLevelBitmapStats lStats = levels.get(levelName);
            fieldsL.addFields(
                "    L : " + levelName,
                "index-member-count:" + formatCount(lStats.getMemberCount()),
                "index-serialized:" + formatSize(lStats.getBitmapsSerializedSize()));
          }

          println(sb, "");
          println(sb, fieldsL.toString());
        }

        // Each partition gets a header line only when the fact is partitioned, but its measure
        // table is printed either way.
        for (OlapFactsPartitionStats partition : facts.getPartitions()) {

          if (facts.isPartitioned()) {
            // "(level) " marks partitions of a level-partitioned fact.
            String p0 = "  P : " + (facts.isLevelPartitioned() ? "(level) " : "") + partition.getName();
            String p1 = "rows: " + formatCount(partition.getRowCount());
            String p2 = "index-count: " + partition.getBitmapCount().formatCount();
            String p3 = "index-ram: " + partition.getBitmapsRamSize().formatRamSize();
            String p3_1;
            if (facts.isIndexInFiles()) {
              long filesSize = partition.getBitmapsRamSize().files;
              p3_1 = ("index-files: " + formatSize(filesSize));
            } else {
              p3_1 = null;
            }

            String p4;
            if (!factsInFiles) {
              p4 = ("cols-ram: " + formatSize(partition.getColumnsRamSize()));
            } else {
              p4 = ("cols-files: " + formatSize(partition.getColumnsFilesSize()));
            }

            println(sb, "");
            println(sb, p0 + " :: " + p1 + ", " + p2 + ", " + p3 + (p3_1 != null ? (", " + p3_1) : "") + ", " + p4);
          }

          OlapStatsFields fieldsM = new OlapStatsFields();
          for (OlapMeasureStats measure : partition.getMeasures()) {
            // Measures are indented four spaces under a partition header and two spaces when there
            // is none.
            fieldsM.addFields(
                ((facts.isPartitioned() ? "    " : "  ")) + "M : " + measure.getName(),
                "aggr: " + measure.getAggregationType(),
                "data: " + measure.getDataType(),
                "col: " + measure.getColumnType(),
                (!factsInFiles ? ("ram: " + formatSize(measure.getRamSize())) : ("files: " + formatSize(measure.getFilesSize()))),
                measure.hasNulls() ? "+" : "-"
            );
          }

          println(sb, "");
          println(sb, fieldsM.toString());
        }
      }
    }

    if (savePoints != null
        && !savePoints.isEmpty()
    ) {
      println(sb, "");
      println(sb, "-- Incr. Load Save Points ----------------------------------------- ");

      for (OlapSavePointStats savePoint : savePoints) {
        println(sb, "");
        // Each save point writes its own block, with an empty prefix.
        savePoint.print(sb, "");
      }
    }

    if (!warnings.isEmpty()) {
      println(sb, "");
      println(sb, "-- Warnings (while processing the statistics) --------------------- ");
      println(sb, "");

      for (String warning : warnings) {
        println(sb, warning);
      }
    }

    // Loading, table and GC details appear only outside UI mode.
    if (!forUI) {
      if (fullLoadStats != null) {
        println(sb, "");
        println(sb, "-- Loading Details ------------------------------------------------ ");
        fullLoadStats.print(sb);
      }

      if (tableStats != null) {
        println(sb, "");
        println(sb, "-- Table Details ------------------------------------------------ ");
        tableStats.print(sb);
      }

      // Null-checked like the other two even though the field is not marked nullable.
      if (fullLoadGCStats != null) {
        println(sb, "");
        println(sb, "-- GC Details ------------------------------------------------ ");
        fullLoadGCStats.print(sb);
      }
    }

    println(sb, "");
    println(sb, "-- icCube Details ------------------------------------------------- ");

    println(sb, "");
    println(sb, "Version             : " + OlapVersion.get().toString());

    println(sb, "");
    println(sb, "-- JVM Details ---------------------------------------------------- ");
    println(sb, "");
    // Version and JVM lines come from static values, so they are the same for every schema.
    println(sb, "JVM                 : " + CdVirtualMachine.JVM_INFO_STRING);
    println(sb, "Java                : " + CdVirtualMachine.JAVA_INFO_STRING);

    println(sb, "");
    println(sb, "Supported           : " + CdVirtualMachine.isSupportedJVM());

    println(sb, "");
    println(sb, "Object Ref.   Size  : " + CdVirtualMachine.NUM_BYTES_OBJECT_REF);
    println(sb, "Object Header Size  : " + CdVirtualMachine.NUM_BYTES_OBJECT_HEADER);
    println(sb, "Array Header  Size  : " + CdVirtualMachine.NUM_BYTES_ARRAY_HEADER);
    println(sb, "Object Alignment    : " + CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT);

    println(sb, "");
    println(sb, "Integer Min. Cache  : " + CdVirtualMachine.INTEGER_CACHE_MIN_VALUE);
    println(sb, "Integer Max. Cache  : " + CdVirtualMachine.INTEGER_CACHE_MAX_VALUE);

    println(sb, "");
    println(sb, "Long Min.    Cache  : " + CdVirtualMachine.LONG_CACHE_MIN_VALUE);
    println(sb, "Long Max.    Cache  : " + CdVirtualMachine.LONG_CACHE_MAX_VALUE);

    println(sb, "");
    // Read when the report is built, so these describe the JVM at print time, not when the
    // statistics were gathered.
    println(sb, "Memory Max          : " + formatSize(Runtime.getRuntime().maxMemory()));
    println(sb, "Memory Total        : " + formatSize(Runtime.getRuntime().totalMemory()));
    println(sb, "Memory Free         : " + formatSize(Runtime.getRuntime().freeMemory()));

    println(sb, "");
    println(sb, "-- Machine Details ------------------------------------------------ ");
    println(sb, "");

    println(sb, "OS                  : " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
    println(sb, "Processors          : " + CdSystemUtils.availableProcessorsForLogs());

    println(sb, "");

    // Each of these four OS figures is treated as unavailable when -1 is returned, and its line is
    // omitted.
    long totalPhysicalMemory = CdOperatingSystemUtils.getTotalPhysicalMemorySize();
    if (totalPhysicalMemory != -1L) {
      println(sb, "RAM Total           : " + formatSize(totalPhysicalMemory));
    }

    long freePhysicalMemory = CdOperatingSystemUtils.getFreePhysicalMemorySize();
    if (freePhysicalMemory != -1L) {
      println(sb, "RAM Free            : " + formatSize(freePhysicalMemory));
    }

    long totalSwapSpace = CdOperatingSystemUtils.getTotalSwapSpaceSize();
    if (totalSwapSpace != -1L) {
      println(sb, "Swap Total          : " + formatSize(totalSwapSpace));
    }

    long freeSwapSpace = CdOperatingSystemUtils.getFreeSwapSpaceSize();
    if (freeSwapSpace != -1L) {
      println(sb, "Swap Free           : " + formatSize(freeSwapSpace));
    }

    println(sb, "");
    println(sb, "-- Done ----------------------------------------------------------- ");

    return sb.toString();
  }

  /**
   * Returns 0 when there are no facts, since max starts at 0.
   */
  private long getMaxMetaTemporarySize() {
    long max = 0;
    for (OlapFactsStats fact : facts) {
      max = Math.max(max, fact.getMetaTemporarySize());
    }

    return max;
  }

  /**
   * The variable named max holds a running sum: facts of 3 MB and 1 MB give 3 MB from
   * getMaxMetaTemporarySize and 4 MB here.
   */
  private long getSumMetaTemporarySize() {
    long max = 0;
    for (OlapFactsStats fact : facts) {
      max += fact.getMetaTemporarySize();
    }

    return max;
  }

  /**
   * Static, so a dimension can be printed without a schema instance. It writes a header, then for
   * each hierarchy one line followed by a level table.
   */
  public static void printDimensionStats(StringBuilder sb, OlapDimensionStats dimension) {
    println(sb, "");
    println(sb, "D : " + dimension.getName()
        + " :: members: " + formatCount(dimension.getMemberCount())
        + ", processing-time: " + formatMillis(dimension.getElapsedMS())
    );

    for (OlapHierarchyStats hierarchy : dimension.getHierarchies()) {
      println(sb, "");
      // Base hierarchies show "base(index)," and others "(index)"; hollow ones get a "(Hollow)"
      // marker before exist-ram.
      println(sb, "  H : " + hierarchy.getName() + (hierarchy.isBase() ? (" :: base(" + hierarchy.getIndex() + "),") : (" :: (" + hierarchy.getIndex() + ")")) + " members: " + formatCount(hierarchy.getMemberCount()) + (hierarchy.isHollow() ? " (Hollow)" : "") + ", exist-ram: " + formatSize(hierarchy.getAutoExistSize()));

      OlapStatsFields fieldsL = new OlapStatsFields();

      for (OlapLevelStats level : hierarchy.getLevels()) {
        // Null level entries are skipped, so the table only lists levels that have stats.
        if (level != null) {
          fieldsL.addFields("    L : " + level.getName(),
              "members: " + formatCount(level.getMemberCount()),
              "total-ram:" + formatSize(level.getRamSize()),
              "member-ram:" + formatSize(level.getMemberRamSize()),
              "parent-ram:" + formatSize(level.getParentRamSize()),
              "exist-ram:" + formatSize(level.getExistsRamSize()),
              "name-ram:" + formatSize(level.getNameRamSize()),
              "s-names-ram:" + formatSize(level.getNameSortedRamSize()),
              "keys-ram:" + formatSize(level.getKeyRamSize()),
              "s-keys-ram:" + formatSize(level.getKeySortedRamSize()),
              "props-ram:" + formatSize(level.getPropertyRamSize()),
              "noBase-ram:" + formatSize(level.getNoBaseRamSize()),
              "mightNotBeHollow-ram:" + formatSize(level.getMightNotBeHollowRamSize()),
              level.isHollow() ? "hollow" : "      "
          );
        }
      }

      println(sb, "");
      println(sb, fieldsL.toString());
    }
  }

  /**
   * True as soon as one fact keeps its index in files; false when there are no facts.
   */
  public boolean isIndexInFiles() {
    for (OlapFactsStats fact : facts) {
      if (fact.isIndexInFiles()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True as soon as one fact keeps its columns in files; false when there are no facts.
   */
  public boolean isFactsInFiles() {
    for (OlapFactsStats fact : facts) {
      if (fact.isFactsInFiles()) {
        return true;
      }
    }
    return false;
  }

  // --------------------------------------------------------------------------
  // Getters
  // --------------------------------------------------------------------------

  public long getTotalRamSize() {
    // Uses the bitmaps' total field and the columns' RAM size even when data sits in files. The
    // bitmap sum is rebuilt over all facts on every call.
    return getTotalMemberRamSize()
        + getTotalMemberExistsRamSize()
        + getTotalUnresolvedRowRamSize()
        + getTotalFactsBitmapsRamSize().total
        + getTotalFactsColumnsRamSize()
        + getTotalSavePointsRamSize()
        + getTotalBridgeRamSize()
        + getTotalLookupTableRamSize();
  }

  /**
   * One per dimension stats entry, so a name appearing twice counts twice.
   */
  public long getTotalDimensionCount() {
    return dimensions.size();
  }

  /**
   * Sums each dimension's own hierarchy count; 0 when there are no dimensions.
   */
  public long getTotalHierarchyCount() {
    long count = 0;
    for (OlapDimensionStats dimension : dimensions) {
      count += dimension.getHierarchyCount();
    }

    return count;
  }

  public long getTotalLevelCount() {
    long count = 0;
    for (OlapDimensionStats dimension : dimensions) {
      count += dimension.getLevelCount();
    }
    return count;
  }

  public long getTotalMemberCount() {
    long count = 0;
    for (OlapDimensionStats dimension : dimensions) {
      count += dimension.getMemberCount();
    }
    return count;
  }

  public long getTotalMemberRamSize() {
    long count = 0;
    for (OlapDimensionStats dimension : dimensions) {
      count += dimension.getRamSize();
    }
    return count;
  }

  /**
   * Returned as given to the constructor, not summed from the hierarchies.
   */
  public long getTotalMemberExistsRamSize() {
    return autoExistRamSize;
  }

  public long getTotalFactCount() {
    return facts.size();
  }

  /**
   * Only table-partitioned facts count: fact A table-partitioned into 4 and fact B
   * level-partitioned into 3 give 4 here and 3 from getTotalLevelPartitionCount.
   */
  public long getTotalTablePartitionCount() {
    long count = 0;
    for (OlapFactsStats fact : facts) {
      if (fact.isTablePartitioned()) {
        count += fact.getPartitionCount();
      }
    }

    return count;
  }

  public long getTotalLevelPartitionCount() {
    long count = 0;
    for (OlapFactsStats fact : facts) {
      if (fact.isLevelPartitioned()) {
        count += fact.getPartitionCount();
      }
    }

    return count;
  }

  public long getTotalRowCount() {
    long count = 0;
    for (OlapFactsStats fact : facts) {
      count += fact.getRowCount();
    }

    return count;
  }

  /**
   * Same value as getTotalCubesUnresolvedRowCount, which does the summing.
   */
  public long getTotalUnresolvedRowCount() {
    return getTotalCubesUnresolvedRowCount();
  }

  public long getTotalCubesUnresolvedRowCount() {
    long count = 0;
    for (OlapFactsStats fact : facts) {
      count += fact.getUnresolvedRowCount();
    }

    return count;
  }

  /**
   * Same value as getTotalCubesUnresolvedRowRamSize, which does the summing.
   */
  public long getTotalUnresolvedRowRamSize() {
    return getTotalCubesUnresolvedRowRamSize();
  }

  public long getTotalCubesUnresolvedRowRamSize() {
    long count = 0;
    for (OlapFactsStats fact : facts) {
      count += fact.getUnresolvedRowRamSize();
    }

    return count;
  }

  public long getTotalSavePointsRamSize() {
    return savePointsRamSize;
  }

  public long getTotalBridgeRamSize() {
    return bridgeSize;
  }

  public long getTotalLookupTableRamSize() {
    return lookupTableSize;
  }

  /**
   * Starts from a new accumulator on every call and adds each fact's counts, so the result does
   * not reuse the facts' own objects.
   */
  public N_FactPageBitmapGutsBitmapCount getTotalFactsBitmapCount() {
    N_FactPageBitmapGutsBitmapCount count = new N_FactPageBitmapGutsBitmapCount();
    for (OlapFactsStats fact : facts) {
      count.add(fact.getBitmapCount());
    }

    return count;
  }

  /**
   * Fresh accumulator per call; its total is used by getTotalRamSize and its files part by the
   * index files line.
   */
  public N_FactPageBitmapGutsSizeOf getTotalFactsBitmapsRamSize() {
    N_FactPageBitmapGutsSizeOf size = new N_FactPageBitmapGutsSizeOf();
    for (OlapFactsStats fact : facts) {
      size.add(fact.getBitmapsRamSize());
    }

    return size;
  }

  public long getTotalFactsColumnsRamSize() {
    long size = 0;
    for (OlapFactsStats fact : facts) {
      size += fact.getColumnsRamSize();
    }

    return size;
  }

  /**
   * Printed instead of getTotalFactsColumnsRamSize when any fact keeps columns in files.
   */
  public long getTotalFactsColumnsFilesSize() {
    long size = 0;
    for (OlapFactsStats fact : facts) {
      size += fact.getColumnsFilesSize();
    }

    return size;
  }

  public OlapSchemaStatsStatus getStatus() {
    return status;
  }

  /**
   * Moving to OBSOLETE or NOT_AVAILABLE changes only how print renders; the statistics themselves
   * stay as built.
   */
  public void setStatus(OlapSchemaStatsStatus status) {
    this.status = status;
  }

  // --------------------------------------------------------------------------
  // Util
  // --------------------------------------------------------------------------

  public static String formatMillis(long elapsed) {
    // -1 marks an unknown elapsed time and is shown as "-".
    return elapsed != -1 ? CdTimeUtils.formatMillis(elapsed) : "-";
  }

  public static String formatTime(Date timestamp) {
    // Date.toString renders in the JVM's default time zone.
    return timestamp.toString();
  }

  public static String formatCount(long value) {
    return CdStringUtils.formatNice(value);
  }

  public static String formatAverage(double value) {
    return CdStringUtils.formatAverage(value);
  }

  public static String formatSize(long value) {
    return CdSizeUtils.format(value);
  }

  public static String formatPercent(double fileSizeLost, double fileSize) {
    double value;
    // A zero numerator gives 0 without dividing, so 0 over 0 never yields NaN; otherwise 25 and
    // 100 give 0.25, which is passed to formatPercent.
    if (fileSizeLost == 0) {
      value = 0;

    } else {
      value = fileSizeLost / fileSize;
    }

    return CdStringUtils.formatPercent(value);
  }

  public static String formatScientific(double value) {
    return CdStringUtils.formatScientific(value);
  }

  public static StringBuilder println(StringBuilder sb, String value) {
    // Always appends "\n", not the platform line separator, and returns the builder for chaining.
    return sb.append(value).append("\n");
  }

  public static StringBuilder print(StringBuilder sb, String value) {
    // Appends with no newline; callers end the line with println.
    return sb.append(value);
  }
}
