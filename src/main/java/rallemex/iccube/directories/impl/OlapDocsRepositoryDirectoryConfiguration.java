/*
 * Names the docsRepositoryDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;docsRepositoryDirectory&gt;</code> : the directory of the documents repository.
 */
public class OlapDocsRepositoryDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapDocsRepositoryDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor to keep.
   */
  public OlapDocsRepositoryDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "docsRepositoryDirectory";
  }
}
