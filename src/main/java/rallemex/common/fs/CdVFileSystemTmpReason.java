/*
 * Lists purposes for temporary storage, each constant carrying a fixed fileName string such as
 * "file-upload" for its purpose.
 */
package rallemex.common.fs;

public enum CdVFileSystemTmpReason {

  CHROME_REMOTE_PROFILE("chrome-remote-profile"),
  CHROME_EXPORT_WIDGET("chrome-export-widget"),
  FILE_DOWNLOAD("file-download"),
  FILE_UPLOAD("file-upload"),
  REVISION("revision"),
  RESULT_CACHE("result-cache"),
  RESULT("result"),
  SCHEMA_DATA_FACTS_COLUMN("facts-column"),
  SCHEMA_DATA_FACTS_INDEX("facts-index"),
  SCHEMA_DATA_TABLE_CACHE("table-cache"),
  SERVER_UI_INDEX_HTML("server-ui-index-html"),
  MDX_QUERIES_MIGRATION("mdx-queries-migration");

  public final String fileName;

  CdVFileSystemTmpReason(String fileName) {
    this.fileName = fileName;
  }
}
