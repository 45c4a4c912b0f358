/*
 * Names the webPubDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;webPubDirectory&gt;</code> : the directory of the published web files.
 */
public class OlapWebPubDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapWebPubDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapWebPubDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "webPubDirectory";
  }
}
