/*
 * Hands out fact column lists for a cube. Most scalar types get a list whose configuration points
 * at a directory built under mmapDirectory from the column id: the cube name, then the measure
 * group name, each passed through CdVFileSystem.toFileName. Directory creation is serialized by
 * locking on mmapDirectory, and fileBits and bufferBits are forwarded unchanged into each
 * configuration. Overloads that take an extra string derive a variant configuration through
 * copyForExtra. Vector lists are built around this factory and the column, while packed int and
 * comparable lists are handed to the paginated fallback.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapFactMeasureColumnWithMeasureGroup;
import rallemex.iccube.olap.facts.column.columns.OlapNewCountScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBoolList;
import rallemex.iccube.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.iccube.olap.facts.column.list.IOlapFactCharStringList;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactModifiedUtf8StringList;
import rallemex.iccube.olap.facts.column.list.IOlapFactPackedIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortList;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortVectorList;
import rallemex.iccube.olap.facts.column.memlist.OlapFactCharStringPaginatedList;
import rallemex.iccube.olap.facts.column.memlist.OlapFactPaginatedListFactory;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactFloatVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactLongVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactShortVectorList;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Builds fact lists backed by memory-mapped files under mmapDirectory, laid out as one
 * subdirectory per cube and one per measure group; comparable and packed int lists go to the
 * paginated fallback factory and char-string lists stay in the heap.
 */
public class OlapFactMemMapListFactory implements IOlapFactListFactory {
  /**
   * File system abstraction used both for mkdir here and inside each configuration created below.
   */
  private final CdVFileSystem vfs;
  /**
   * Paginated factory that receives every packed int and comparable list request.
   */
  private final OlapFactPaginatedListFactory fallback;
  private final File mmapDirectory;
  /**
   * fileBits and bufferBits are not interpreted here; they are only copied into each
   * OlapFactMemMapListConfiguration.
   */
  private final int fileBits;
  private final int bufferBits;

  public OlapFactMemMapListFactory(
      CdVFileSystem vfs,
      OlapFactPaginatedListFactory fallback,
      int fileBits,
      int bufferBits,
      File mmapDirectory) {
    this.vfs = vfs;
    this.fallback = fallback;
    this.mmapDirectory = mmapDirectory;
    this.fileBits = fileBits;
    this.bufferBits = bufferBits;
  }

  @Override
  public boolean isInMemory() {
    // Reports false for the whole factory, even though createCharStringList still returns a
    // paginated list.
    return false;
  }

  @Override
  public File getMmapDirectory() {
    return mmapDirectory;
  }

  /**
   * Resolves the directory for a column and wraps it in a configuration. Only an id of type
   * OlapFactMeasureColumnWithMeasureGroup carries the cube and measure group names, so any other
   * id fails at once with a programming exception naming the column class.
   */
  private OlapFactMemMapListConfiguration createConfiguration(IOlapFactColumn column) {
    // Locking on the shared mmapDirectory object keeps the exists check and mkdir of concurrent
    // callers from interleaving, so two columns of a new measure group cannot both try to create
    // the same folder.
    synchronized (mmapDirectory) {
      IOlapFactColumnId id = column.getId();
      if (!(id instanceof final OlapFactMeasureColumnWithMeasureGroup columnId)) {
        throw new CdProgrammingException(
            "internal error: no directory setup for ["
                + column.getClass().getSimpleName()
                + "]!");
      }

      final String cubeName = columnId.getCubeName();
      // Example: cube Sales with measure group Orders gives folder toFileName(Orders) inside
      // folder toFileName(Sales) under mmapDirectory. The cube folder is created first because the
      // measure group folder is made inside it.
      final File cubeDirectory =
          getOrCreateDirectory(new File(mmapDirectory, CdVFileSystem.toFileName(cubeName)));
      final String measureGroupName = columnId.getMeasureGroupName();
      final File measureGroupDirectory =
          getOrCreateDirectory(new File(cubeDirectory, CdVFileSystem.toFileName(measureGroupName)));

      // All columns of one measure group share the same directory; the column name and the
      // distinct-count flag are what set them apart in the configuration.
      final boolean distinctCount = columnId.isDistinctCount();
      return new OlapFactMemMapListConfiguration(
          vfs,
          columnId,
          measureGroupDirectory,
          columnId.getColumnName(),
          distinctCount,
          fileBits,
          bufferBits);
    }
  }

  /**
   * Returns the directory and creates it through vfs when it is missing. A plain file already at
   * that path, or a failed mkdir, raises RuntimeException, so a normal return always means the
   * directory exists.
   */
  private File getOrCreateDirectory(File directory) {
    if (directory.exists()) {
      if (!directory.isDirectory()) {
        throw new RuntimeException(
            String.format(
                "The (existing) requested directory [%s] is not a directory", directory.getPath()));
      }
      return directory;
    }
    if (!vfs.mkdir(directory)) {
      throw new RuntimeException(
          String.format("Could not created the requested directory [%s]", directory.getPath()));
    }
    return directory;
  }

  @Override
  public IOlapFactDoubleList createDoubleList(IOlapFactColumn column) {
    // Delegates with a null extra so that the column's base configuration is used as is.
    return createDoubleList(column, null);
  }

  @Override
  public IOlapFactDoubleList createDoubleList(IOlapFactColumn column, @Nullable String extra) {
    OlapFactMemMapListConfiguration configuration = createConfiguration(column);
    // A non-null extra replaces the base configuration with the copy derived for that extra, and
    // the list is created from that copy.
    if (extra != null) {
      configuration = configuration.copyForExtra(extra);
    }
    return OlapFactDoubleMemMapList.create(configuration);
  }

  @Override
  public IOlapFactDoubleVectorList createDoubleVectorList(IOlapFactColumn column) {
    // The vector list receives this factory and the column rather than a configuration, so no
    // directory is resolved at this point.
    return new OlapFactDoubleVectorList(this, column);
  }

  @Override
  public IOlapFactFloatList createFloatList(IOlapFactColumn column) {
    return createFloatList(column, null);
  }

  @Override
  public IOlapFactFloatList createFloatList(IOlapFactColumn column, @Nullable String extra) {
    OlapFactMemMapListConfiguration configuration = createConfiguration(column);
    if (extra != null) {
      configuration = configuration.copyForExtra(extra);
    }
    return OlapFactFloatMemMapList.create(configuration);
  }

  @Override
  public IOlapFactFloatVectorList createFloatVectorList(IOlapFactColumn column) {
    return new OlapFactFloatVectorList(this, column);
  }

  @Override
  public IOlapFactLongList createLongList(IOlapFactColumn column) {
    return createLongList(column, null);
  }

  @Override
  public IOlapFactLongList createLongList(IOlapFactColumn column, @Nullable String extra) {
    OlapFactMemMapListConfiguration configuration = createConfiguration(column);
    if (extra != null) {
      configuration = configuration.copyForExtra(extra);
    }
    return OlapFactLongMemMapList.create(configuration);
  }

  @Override
  public IOlapFactLongVectorList createLongVectorList(IOlapFactColumn column) {
    return new OlapFactLongVectorList(this, column);
  }

  @Override
  public IOlapFactIntList createIntList(IOlapFactColumn column) {
    return createIntList(column, null);
  }

  @Override
  public IOlapFactIntList createIntList(IOlapFactColumn column, @Nullable String extra) {
    OlapFactMemMapListConfiguration configuration = createConfiguration(column);
    if (extra != null) {
      configuration = configuration.copyForExtra(extra);
    }
    return OlapFactIntMemMapList.create(configuration);
  }

  @Override
  public IOlapFactIntVectorList createIntVectorList(IOlapFactColumn column) {
    return new OlapFactIntVectorList(this, column);
  }

  @Override
  public IOlapFactPackedIntList createPackedIntList(IOlapFactColumn column, int minValue, int maxValue) {
    // Packed lists have no mapped form and always use the fallback factory.
    return fallback.createPackedIntList(column, minValue, maxValue);
  }

  @Override
  public IOlapFactShortList createShortList(IOlapFactColumn column) {
    return createShortList(column, null);
  }

  @Override
  public IOlapFactShortList createShortList(IOlapFactColumn column, @Nullable String extra) {
    OlapFactMemMapListConfiguration configuration = createConfiguration(column);
    if (extra != null) {
      configuration = configuration.copyForExtra(extra);
    }
    return OlapFactShortMemMapList.create(configuration);
  }

  @Override
  public IOlapFactShortVectorList createShortVectorList(IOlapFactColumn column) {
    return new OlapFactShortVectorList(this, column);
  }

  @Override
  public IOlapFactShortList createByteList(IOlapFactColumn column) {
    // Byte columns use the short mapped list, which stores two bytes per value, and this method
    // has no extra variant.
    return OlapFactShortMemMapList.create(createConfiguration(column));
  }

  @Override
  public IOlapFactBooleanList createBooleanList(IOlapFactColumn column) {
    return new OlapFactBooleanMemMapList(createConfiguration(column));
  }

  @Override
  public IOlapFactBoolList createBoolList(OlapNewCountScalarEntityFactColumn column) {
    // Accepts only OlapNewCountScalarEntityFactColumn columns, but it still goes through
    // createConfiguration, so the column id must also be a measure-group id.
    return new OlapFactBoolMemMapList(createConfiguration(column));
  }

  @Override
  public IOlapFactDateList createDateList(IOlapFactColumn column) {
    return new OlapFactDateMemMapList(createConfiguration(column));
  }

  @Override
  public IOlapFactDateTimeList createDateTimeList(IOlapFactColumn column) {
    return new OlapFactDateTimeMemMapList(createConfiguration(column));
  }

  @Override
  public IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(IOlapFactColumn column) {
    return new OlapFactModifiedUtf8StringMemMapList(createConfiguration(column));
  }

  @Override
  public IOlapFactCharStringList createCharStringList(IOlapFactColumn column) {
    // The column is ignored, and no configuration or directory is created for char-string lists.
    return new OlapFactCharStringPaginatedList();
  }

  @Override
  public IOlapFactComparableList createComparableList(OlapComparableEntityFactColumn column) {
    return fallback.createComparableList(column);
  }
}
