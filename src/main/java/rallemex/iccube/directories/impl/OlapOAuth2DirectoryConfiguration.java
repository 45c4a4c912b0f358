/*
 * Names the oauth2Directory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;oauth2Directory&gt;</code> : the directory of the OAuth2 files.
 */
public class OlapOAuth2DirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapOAuth2DirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapOAuth2DirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "oauth2Directory";
  }
}
