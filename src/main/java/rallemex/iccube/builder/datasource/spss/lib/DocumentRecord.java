package rallemex.iccube.builder.datasource.spss.lib;

import java.io.IOException;

/**
 * Document record: the line count is read and the document lines (80 bytes each) are skipped.
 */
class DocumentRecord {

  public static final int RECORD_TYPE = 6;

  //IGNORED
  public DocumentRecord(SpssInputStream in) throws IOException {
    // Each document line takes 80 bytes, so 4 lines skip 320 bytes; the lines themselves are never
    // kept.
    int numberOfLines = in.readInt();
    in.skipBytes(numberOfLines * 80);
  }
}
