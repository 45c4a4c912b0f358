/*
 * Base of every single-directory entry in the configuration. The XML value attribute holds a path,
 * and validate turns it into a File, checking or creating the directory through the virtual file
 * system and noting whether it counts as created. Subclasses give the name used in errors and may
 * report themselves as JCR, in which case a missing directory is accepted without being created.
 * asFile can be used only after validate has succeeded.
 */
package rallemex.iccube.directories;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;

/**
 * A directory configuration with (some) validation things.
 */
public abstract class OlapDirectoryConfiguration {

  /**
   * Raw path as bound from XML; variables are substituted on each validate, and a null value fails
   * with COMPONENT_IS_MISSING naming <name>:value.
   */
  @XmlAttribute(name = "value", required = true)
  private String value;

  /**
   * Null until validate records a path, which asFile checks.
   */
  @XmlTransient
  private File asFile;

  /**
   * Whether the directory has been created (or found empty when overridden) during validation.
   */
  @XmlTransient
  private boolean created;

  /**
   * When set, the validation only resolves the path without checking or creating the directory.
   */
  @XmlTransient
  private boolean asMdxQueriesForMigration;

  /**
   * No-argument constructor for JAXB binding; value is then filled from the attribute.
   */
  protected OlapDirectoryConfiguration() {
  }

  protected OlapDirectoryConfiguration(String value) {
    this.value = value;
  }

  /**
   * E.g. a subclass named cubes gives icCube.directories.cubes.
   */
  public String getFullName() {
    return "icCube.directories." + getName();
  }

  public abstract String getName();

  public String getValue() {
    return value;
  }

  public boolean isJcr() {
    return false;
  }

  public boolean wasCreated() {
    return created;
  }

  public void setAsMdxQueriesForMigration() {
    asMdxQueriesForMigration = true;
  }

  /**
   * The checks run in this order: the migration flag returns before any existence check, an
   * existing path that is not a directory is rejected, a missing directory is created unless the
   * entry is JCR, and an existing directory is accepted.
   */
  public void validate(CdVFileSystem vfs, boolean overridden)
      throws OlapConfigurationException {
    if (value == null) {
      throw new OlapConfigurationException(
          OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
          getName() + ":value");
    }

    String xvalue = CdConfigurationUtils.substVars(value);
    File file = new File(xvalue);

    OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + value + "][" + xvalue + "][" + file.getAbsolutePath() + "][existing:" + file.exists() + "]");

    if (asMdxQueriesForMigration) {
      asFile = file;
      created = false;
      OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] [asMdxQueriesForMigration:" + asMdxQueriesForMigration + "]");
      return;
    }

    if (file.exists()) {
      if (!file.isDirectory()) {
        throw new OlapConfigurationException(
            OlapConfigurationErrorCode.INVALID_DIRECTORY,
            getName(),
            value,
            file.getAbsolutePath());
      }
    }

    if (!file.exists()) {
      OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] not existing");
      // The vfs performs the creation, and its boolean result becomes created; an IOException is
      // rethrown as INVALID_DIRECTORY with the name, the raw value and the absolute path.
      if (!isJcr()) {
        try {
          boolean c = vfs.validateDirectoryOnStartup(file);
          asFile = file;
          created = c;
        }
        catch (IOException ex) {
          throw new OlapConfigurationException(
              ex,
              OlapConfigurationErrorCode.INVALID_DIRECTORY,
              getName(),
              value,
              file.getAbsolutePath());
        }
      }
      else {
        asFile = file;
        created = false;
      }
    }
    else {
      // After an override, an existing directory counts as created when it is empty or when
      // listFiles returns null; a non-empty one leaves created as it was.
      if (overridden) {
        OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] overridden");
        asFile = file;
        File[] files = asFile.listFiles();
        if (files == null || files.length == 0) {
          created = true;
        }
      }
      else {
        OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] nop");
        asFile = file;
      }
    }

    OlapLoggers.SERVER.debug("[directory] validated [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "][created:" + created + "]");
  }

  /**
   * Throws CdProgrammingException until validate has set the file.
   */
  public File asFile() {
    if (asFile == null) {
      throw new CdProgrammingException(
          getName() + ":value - not validated!");
    }

    return asFile;
  }
}
