/*
 * Names the auditDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;auditDirectory&gt;</code> : the directory of the audit files.
 */
public class OlapAuditDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapAuditDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapAuditDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "auditDirectory";
  }
}
