package rallemex.iccube.version;

import rallemex.common.version.CdVersion;

/**
 * Version of the server (the OLAP module).
 */
public abstract class OlapVersion {

  /**
   * Combined with abstract, this prevents any instance; only the static get is used.
   */
  private OlapVersion() {
  }

  public static CdVersion get() {
    return CdVersion.get(OlapVersion.class);
  }
}
