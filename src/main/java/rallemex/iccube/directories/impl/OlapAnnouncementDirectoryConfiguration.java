/*
 * Names the announcementDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;announcementDirectory&gt;</code> : the directory of the announcements.
 */
public class OlapAnnouncementDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapAnnouncementDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor to keep.
   */
  public OlapAnnouncementDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "announcementDirectory";
  }
}
