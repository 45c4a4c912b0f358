package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;repositoryDirectory&gt;</code> : the directory of the repository (not used).
 */
public class OlapRepositoryDirectoryConfiguration extends OlapDirectoryConfiguration {

  /**
   * Only this no-arg constructor: there is no constructor from a value.
   */
  public OlapRepositoryDirectoryConfiguration() {
  }

  @Override
  public String getName() {
    return "repositoryDirectory";
  }
}
