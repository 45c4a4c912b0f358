/*
 * Names the offlineDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;offlineDirectory&gt;</code> : the directory of the offline tables.
 */
public class OlapOfflineDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapOfflineDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapOfflineDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "offlineDirectory";
  }
}
