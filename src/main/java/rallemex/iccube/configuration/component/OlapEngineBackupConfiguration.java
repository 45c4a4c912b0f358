/*
 * Describes backup settings read from a backupConfiguration element as raw strings and turns them
 * into typed values in validate(). validate() must run before the byte-size and compression
 * getters, which throw while their derived field is still null; the two history flags read false
 * until then. none() and lz4() build presets that are already validated.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdByteSize;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "backupConfiguration")
public class OlapEngineBackupConfiguration {

  @XmlAttribute(name = "active", required = true)
  private boolean active;

  @XmlElement(name = "maxFileSize", required = true)
  private String maxFileSize;

  @XmlElement(name = "outBufferSize", required = true)
  private String outBufferSize;

  @XmlElement(name = "inBufferSize", required = true)
  private String inBufferSize;

  @XmlElement(name = "compression", required = true)
  private String compression;

  @XmlElement(name = "loadPartitionHistory", required = false)
  private @Nullable String loadPartitionHistory;

  @XmlElement(name = "backupHistory", required = false)
  private @Nullable String backupHistory;

  /**
   * The derived fields below are filled only by validate(). They are transient, so JAXB neither
   * reads nor writes them, and the boxed types use null to mean not yet validated.
   */
  @XmlTransient
  private Long maxFileSizeB;

  @XmlTransient
  private Integer outBufferSizeB;
  @XmlTransient
  private Integer inBufferSizeB;

  @XmlTransient
  private Boolean compressing;
  @XmlTransient
  private Integer compressionBlockSizeB;

  @XmlTransient
  private boolean withPartitionHistory;

  @XmlTransient
  private boolean withBackupHistory;

  public OlapEngineBackupConfiguration() {
  }

  /**
   * Stores the raw strings only; nothing is parsed until validate() is called.
   */
  public OlapEngineBackupConfiguration(
          boolean active,
          String maxFileSize,
          String outputBufferSize,
          String inputBufferSize,
          String compression,
          @Nullable String loadPartitionHistory,
          @Nullable String backupHistory
  ) {
    this.active = active;
    this.maxFileSize = maxFileSize;
    this.outBufferSize = outputBufferSize;
    this.inBufferSize = inputBufferSize;
    this.compression = compression;
    this.loadPartitionHistory = loadPartitionHistory;
    this.backupHistory = backupHistory;
  }

  /**
   * Inactive preset with -1 for every size and NONE compression. validate() turns this into
   * maxFileSizeB -1, 8192-byte buffers and no compression; the checked validation exception is
   * rethrown as a RuntimeException.
   */
  public static OlapEngineBackupConfiguration none() {
    try {
      final OlapEngineBackupConfiguration configuration = new OlapEngineBackupConfiguration(
              false,
              "-1",
              "-1",
              "-1",
              "NONE",
              null,
              null
      );
      configuration.validate();
      return configuration;
    } catch (OlapConfigurationException ex) {
      throw new RuntimeException("internal error: could not create configuration", ex);
    }
  }

  /**
   * Active preset whose compression is exactly LZ4, so validate() gives it the 1048576-byte
   * default block size.
   */
  public static OlapEngineBackupConfiguration lz4() {
    try {
      final OlapEngineBackupConfiguration configuration = new OlapEngineBackupConfiguration(
              true,
              "-1",
              "-1",
              "-1",
              "LZ4",
              null,
              null
      );
      configuration.validate();
      return configuration;
    } catch (OlapConfigurationException ex) {
      throw new RuntimeException("internal error: could not create configuration", ex);
    }
  }

  /**
   * Checks each required string in turn and stops at the first problem, so fields after a failing
   * one keep their previous derived values. A trimmed -1 selects a default instead of being
   * parsed.
   */
  public void validate() throws OlapConfigurationException {
    if (this.maxFileSize == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "maxFileSize");
    }
    // For the file limit, -1 is kept as -1 rather than replaced by a size.
    if (this.maxFileSize.trim().equals("-1")) {
      this.maxFileSizeB = -1L;
    } else {
      // Any RuntimeException from CdByteSize.parse becomes a configuration error whose message
      // names the field.
      try {
        this.maxFileSizeB = CdByteSize.parse(this.maxFileSize).getSize();
      } catch (RuntimeException ex) {
        throw new OlapConfigurationException(ex,
                OlapConfigurationErrorCode.GENERAL_ERROR,
                "maxFileSize error: " + ex.getMessage());
      }
    }
    if (this.outBufferSize == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "outBufferSize");
    }
    if (this.outBufferSize.trim().equals("-1")) {
      // Default of 8192 bytes; the input buffer gets the same default.
      this.outBufferSizeB = 8192;
    } else {
      try {
        // The parsed long is narrowed to int by a cast.
        this.outBufferSizeB = (int) CdByteSize.parse(this.outBufferSize).getSize();
      } catch (RuntimeException ex) {
        throw new OlapConfigurationException(ex,
                OlapConfigurationErrorCode.GENERAL_ERROR,
                "outBufferSize error: " + ex.getMessage());
      }
    }
    if (this.inBufferSize == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "inBufferSize");
    }
    if (this.inBufferSize.trim().equals("-1")) {
      this.inBufferSizeB = 8192;
    } else {
      try {
        this.inBufferSizeB = (int) CdByteSize.parse(this.inBufferSize).getSize();
      } catch (RuntimeException ex) {
        throw new OlapConfigurationException(ex,
                OlapConfigurationErrorCode.GENERAL_ERROR,
                "inBufferSize error: " + ex.getMessage());
      }
    }
    if (this.compression == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "compression");
    }
    // Matching is by prefix on the trimmed, upper-cased text, so none, NONE and NONE-anything all
    // turn compression off.
    String compression_ = this.compression.trim().toUpperCase();
    if (compression_.startsWith("NONE")) {
      // No block size is set on this path, so getCompressionBlockSizeB() still throws when
      // compression is off.
      this.compressing = false;
    } else {
      if (!compression_.startsWith("LZ4")) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR,
                "invalid compression value [" + this.compression + "]");
      }
      this.compressing = true;
      // Plain LZ4 uses 1024 * 1024 = 1048576 bytes. A longer value carries its block size after
      // the first four characters: lz4-64k becomes LZ4-64K, and 64K is handed to CdByteSize.parse.
      if (compression_.equals("LZ4")) {
        this.compressionBlockSizeB = 1024 * 1024;
      } else {
        String blockSize = compression_.substring(4);
        try {
          this.compressionBlockSizeB = (int) CdByteSize.parse(blockSize).getSize();
        } catch (RuntimeException ex) {
          throw new OlapConfigurationException(ex,
                  OlapConfigurationErrorCode.GENERAL_ERROR,
                  "compression error: " + ex.getMessage());
        }
      }
    }

    // KEEP or DISCARD is matched by prefix in any case, and an absent value means keep. Any other
    // text fails validation.
    if (this.loadPartitionHistory != null) {
      String loadPartitionHistory_ = this.loadPartitionHistory.trim().toUpperCase();
      if (loadPartitionHistory_.startsWith("KEEP")) {
        this.withPartitionHistory = true;
      } else if (loadPartitionHistory_.startsWith("DISCARD")) {
        this.withPartitionHistory = false;
      } else {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR,
                "invalid loadPartitionHistory value [" + this.loadPartitionHistory + "]");
      }
    } else {
      this.withPartitionHistory = true;
    }

    if (this.backupHistory != null) {
      String backupHistory_ = this.backupHistory.trim().toUpperCase();
      if (backupHistory_.startsWith("KEEP")) {
        this.withBackupHistory = true;
      } else if (backupHistory_.startsWith("DISCARD")) {
        this.withBackupHistory = false;
      } else {
        // Unlike the other errors, this message shows the trimmed, upper-cased text rather than
        // the raw value.
        throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR,
                "invalid backupHistory value [" + backupHistory_ + "]");
      }
    } else {
      this.withBackupHistory = true;
    }
  }

  public boolean isActive() {
    return active;
  }

  public String getMaxFileSize() {
    return maxFileSize;
  }

  /**
   * Throws until validate() has run; -1 is a possible result.
   */
  public long getMaxFileSizeB() {
    if (this.maxFileSizeB == null) {
      throw new RuntimeException("internal error: missing validated maxFileSize");
    }
    return this.maxFileSizeB;
  }

  public String getOutBufferSize() {
    return outBufferSize;
  }

  public int getOutBufferSizeB() {
    if (this.outBufferSizeB == null) {
      throw new RuntimeException("internal error: missing validated outBufferSize");
    }
    return this.outBufferSizeB;
  }

  public String getInBufferSize() {
    return inBufferSize;
  }

  public int getInBufferSizeB() {
    if (this.inBufferSizeB == null) {
      throw new RuntimeException("internal error: missing validated inBufferSize");
    }
    return this.inBufferSizeB;
  }

  public String getCompression() {
    return compression;
  }

  public boolean isCompressing() {
    if (this.compressing == null) {
      throw new RuntimeException("internal error: missing validated compression");
    }
    return this.compressing;
  }

  public int getCompressionBlockSizeB() {
    if (this.compressionBlockSizeB == null) {
      throw new RuntimeException("internal error: missing validated compression");
    }
    return this.compressionBlockSizeB;
  }

  /**
   * Only the raw string changes; isWithPartitionHistory() reflects it after the next validate().
   */
  public void setLoadPartitionHistory(String loadPartitionHistory) {
    this.loadPartitionHistory = loadPartitionHistory;
  }

  public void setBackupHistory(String backupHistory) {
    this.backupHistory = backupHistory;
  }

  /**
   * Reads false before validate() because the primitive field starts false, although a validated
   * absent value means true.
   */
  public boolean isWithPartitionHistory() {
    return withPartitionHistory;
  }

  public boolean isServerWithBackupHistory() {
    return withBackupHistory;
  }
}
