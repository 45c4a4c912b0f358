/*
 * Names the backupDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;backupDirectory&gt;</code> : the directory of the schema backups.
 */
public class OlapBackupDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapBackupDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapBackupDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "backupDirectory";
  }
}
