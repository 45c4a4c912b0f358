/*
 * Names the cubesDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;cubesDirectory&gt;</code> : the directory of the schema definitions.
 */
public class OlapCubesDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapCubesDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapCubesDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "cubesDirectory";
  }
}
