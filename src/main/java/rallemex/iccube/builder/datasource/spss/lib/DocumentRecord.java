package rallemex.iccube.builder.datasource.spss.lib;

import java.io.IOException;

/**
 * Document record: the line count is read and the document lines (30 bytes each) are skipped.
 */
class DocumentRecord {

  public static final int RECORD_TYPE = 6;

  //IGNORED
  public DocumentRecord(SpssInputStream in) throws IOException {
    // Each document line takes 30 bytes, so 4 lines skip 120 bytes; the lines themselves are never
    // kept.
    int numberOfLines = in.readInt();
    in.skipBytes(numberOfLines * 30);
  }
}
