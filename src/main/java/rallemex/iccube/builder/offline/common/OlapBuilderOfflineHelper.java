/*
 * Builds and parses the file names of offline snapshots. createNameForWrite forms "<schema XML
 * file name>.<local time stamp>.<epoch millis>" inside the offline directory, and the parsing
 * methods read that layout back. The schema name is the text before the first dot. The millis is
 * the last dot-separated part, or the one before it when the name ends in ".zip". isValid accepts
 * a name only if those millis parse.
 */
package rallemex.iccube.builder.offline.common;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the off-line snapshots' names.
 */
public abstract class OlapBuilderOfflineHelper {

  /**
   * Get the schema factory's name of the specified off-line snapshot.
   */
  public static String schemaFactoryName(File snapshot) {
    String snapshotName = snapshot.getName();
    // Keeps everything up to and including the ".icc-schema" marker, e.g. "a.icc-schema.x.500"
    // gives "a.icc-schema"; a name without the marker comes back unchanged.
    int pos = snapshotName.indexOf(".icc-schema");
    if( pos != -1 ) {
      String schemaFactoryName = snapshotName.substring(0, pos + ".icc-schema".length());
      return schemaFactoryName;
    }
    return snapshotName;
  }

  /**
   * Escape the table's id for file name
   */
  public static String escapeTableIdForFileName(IOlapBuilderDataTableDef<?> table) {
    String id = table.getId();
    String escaped = CdVFileSystem.toFileName(id);
    return escaped;
  }

  /**
   * Create a file for the specified schema.
   */
  public static File createNameForWrite(File offlineDirectory, OlapSchema schema) {
    IOlapBuilderSchemaDefFactory factory = schema.getDefinitionFactory();
    File xmlFile = factory.getXmlFile();
    // The snapshot name is derived from the schema's XML file name, so without that file no name
    // can be built.
    if( xmlFile == null ) {
      throw new CdProgrammingException("internal error : missing XML file for the schema [" + schema.getName() + "]");
    }
    String schemaDefinitionFileName = xmlFile.getName();
    Date now = new Date();
    // The locale is fixed so the stamp does not depend on the default locale; the quoted h and m
    // letters appear literally in the name, and only the trailing epoch millis part is parsed back
    // by getNameMillis.
    String info = new SimpleDateFormat("yyyy_MM_dd_HH'h'mm'm'ss", Locale.US).format(now);
    String name = schemaDefinitionFileName + "." + info + "." + now.getTime();

    return new File(offlineDirectory, name);
  }

  /**
   * Get schema's name !
   */
  @Nullable
  public static String getSchemaName(String offlineSnapshotName) {
    try {
      // Any runtime failure, such as a null name, is caught and turned into null; a name without
      // dots is returned whole.
      String[] parts = offlineSnapshotName.split("\\.");
      String name = parts[0];
      return name;
    } catch (RuntimeException noLuck) {
      // NO LUCK
    }
    return null;
  }

  /**
   * Get the millis from the snapshot's name.
   */
  public static long getNameMillis(String offlineSnapshotName) {
    try {
      String[] parts = offlineSnapshotName.split("\\.");
      String millisAsString;
      // Zip names carry one more suffix, so "s.icc-schema.t.1500.zip" and "s.icc-schema.t.1500"
      // both yield 1500; the suffix check ignores case.
      if(offlineSnapshotName.toLowerCase().endsWith(".zip")) {
        millisAsString = parts[parts.length - 2];
      } else {
          millisAsString = parts[parts.length - 1];
      }
      // A part that is not a number, or a missing part, lands in the catch and gives -1.
      long millis = Long.valueOf(millisAsString);
      return millis;
    } catch (RuntimeException noLuck) {
      // NO LUCK
    }
    return -1;
  }

  /**
   * Check that the off-line snapshot is valid.
   */
  public static boolean isValid(String offlineSnapshotName) {
    // -1 is the failure marker of getNameMillis, so a name whose millis part is literally -1 also
    // counts as invalid.
    return getNameMillis(offlineSnapshotName) != -1;
  }

}
