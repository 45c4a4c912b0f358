/*
 * Names the tmpDirectory setting; the value is held and handled by OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;tmpDirectory&gt;</code> : the directory of the temporary files.
 */
public class OlapTmpDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapTmpDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapTmpDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "tmpDirectory";
  }
}
