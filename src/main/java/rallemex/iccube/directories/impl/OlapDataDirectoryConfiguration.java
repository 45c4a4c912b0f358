/*
 * Names the dataDirectory setting; the value is held and handled by OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;dataDirectory&gt;</code> : the directory of the server data.
 */
public class OlapDataDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapDataDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapDataDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "dataDirectory";
  }
}
