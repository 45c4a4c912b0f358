/*
 * Names the schedulerDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;schedulerDirectory&gt;</code> : the directory of the scheduler files.
 */
public class OlapSchedulerDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapSchedulerDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor to keep.
   */
  public OlapSchedulerDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "schedulerDirectory";
  }
}
