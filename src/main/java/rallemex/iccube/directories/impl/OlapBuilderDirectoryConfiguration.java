/*
 * Names the builderDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;builderDirectory&gt;</code> : the directory of the builder files.
 */
public class OlapBuilderDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapBuilderDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapBuilderDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "builderDirectory";
  }
}
