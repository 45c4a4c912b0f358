/*
 * Names the schemaDataDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;schemaDataDirectory&gt;</code> : the directory of the schema data.
 */
public class OlapSchemaDataDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapSchemaDataDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor to keep.
   */
  public OlapSchemaDataDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "schemaDataDirectory";
  }
}
