/*
 * Builds one cube row for a schema listing, marshalled by JAXB as a "row" element whose children
 * are the annotated fields. The public constructor copies its arguments and derives only the
 * caption, which falls back to the cube name. The getters then serve these values through the cube
 * interface. Several interface values are not held at all and come back as null.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaCube;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCubeType;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * The root element name "row" makes every instance marshal as its own row element, so a list of
 * these beans becomes a sequence of rows.
 */
@XmlRootElement(name = "row")
public class XmlaMDSchemaCubeBean implements IXmlaMDSchemaCube {
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "CUBE_TYPE")
  private XmlaCubeType cubeType;
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_CAPTION")
  private String cubeCaption;
  @XmlElement(name = "IS_SQL_ENABLED")
  private boolean isSqlEnabled;
  @XmlElement(name = "IS_WRITE_ENABLED")
  private boolean isWriteEnabled;
  @XmlElement(name = "IS_LINKABLE")
  private boolean isLinkable;
  @XmlElement(name = "IS_DRILLTHROUGH_ENABLED")
  private boolean isDrillthroughEnabled;
  /**
   * The adapter named on XmlaCubeSource controls how this value is written to and read from XML,
   * instead of JAXB's default mapping for the type.
   */
  @XmlElement(name = "CUBE_SOURCE")
  @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
  private XmlaCubeSource cubeSource;
  @XmlElement(name = "LAST_SCHEMA_UPDATE")
  private java.sql.Timestamp lastSchemaUpdate;
  @XmlElement(name = "LAST_DATA_UPDATE")
  private java.sql.Timestamp lastDataUpdate;
  @XmlElement(name = "DESCRIPTION")
  private String description;

  /**
   * JAXB needs a no-argument constructor to create instances while unmarshalling. Keeping it
   * private leaves the full constructor as the only one other code can call.
   */
  private XmlaMDSchemaCubeBean() {
  }

  public XmlaMDSchemaCubeBean(String catalogName,
      String cubeName, XmlaCubeType cubeType, @Nullable String cubeCaption,
      String description, boolean isDrillthroughEnabled, boolean isLinkable,
      boolean isWriteEnabled, boolean isSqlEnabled,
      XmlaCubeSource cubeSource, @Nullable Date lastUpdate) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.cubeType = cubeType;
    // A null or whitespace-only caption is replaced by the cube name, so a cube "Sales" with no
    // caption reports "Sales" as its caption and never reports a blank one.
    this.cubeCaption = CdStringUtils.isNullOrBlank(cubeCaption) ? cubeName : cubeCaption;
    this.description = description;
    this.isDrillthroughEnabled = isDrillthroughEnabled;
    this.isLinkable = isLinkable;
    this.isWriteEnabled = isWriteEnabled;
    this.isSqlEnabled = isSqlEnabled;
    this.cubeSource = cubeSource;
  }

  @Override
  public XmlaCubeType getCubeType() {
    return cubeType;
  }

  /**
   * GUID, creation time, the updater names, base cube name and schema name are not stored, so each
   * of these getters returns null.
   */
  @Override
  public String getCubeGuid() {
    return null;
  }

  @Override
  public java.sql.Timestamp getCreatedOn() {
    return null;
  }

  @Override
  public Timestamp getLastSchemaUpdate() {
    return lastSchemaUpdate;
  }

  @Override
  public String getSchemaUpdatedBy() {
    return null;
  }

  @Override
  public java.sql.Timestamp getLastDataUpdate() {
    return lastDataUpdate;
  }

  @Override
  public String getDataUpdatedBy() {
    return null;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean getIsDrillthroughEnabled() {
    return isDrillthroughEnabled;
  }

  @Override
  public boolean getIsLinkable() {
    return isLinkable;
  }

  @Override
  public boolean getIsWriteEnabled() {
    return isWriteEnabled;
  }

  @Override
  public boolean getIsSqlEnabled() {
    return isSqlEnabled;
  }

  @Override
  public String getCubeCaption() {
    return cubeCaption;
  }

  @Override
  public String getBaseCubeName() {
    return null;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  @Override
  public String getSchemaName() {
    return null;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }

  @Override
  public XmlaCubeSource getCubeSource() {
    return cubeSource;
  }
}
