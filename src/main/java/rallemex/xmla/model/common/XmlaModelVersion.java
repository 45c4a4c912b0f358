/*
 * Returns CdVersion.get for this class; main prints that version to standard output.
 */
package rallemex.xmla.model.common;

import rallemex.common.version.CdVersion;

public class XmlaModelVersion {

  public static CdVersion get() {
    return CdVersion.get(XmlaModelVersion.class);
  }

  public static void main(String[] args) {
    System.out.println(get());
  }
}
