/*
 * Maps a table's id to its cache file name, passed through CdVFileSystem.toFileName with ".zip"
 * appended, so the cache reader and writer find the same file.
 */
package rallemex.iccube.builder.datasource.reader.cache;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

public abstract class OlapBuilderCacheTableHelper {

  public static String getFileName(IOlapBuilderDataTableDef<?> table) {
    final String filename = table.getId();
    final String escaped = CdVFileSystem.toFileName(filename) + ".zip";
    return escaped;
  }

}
