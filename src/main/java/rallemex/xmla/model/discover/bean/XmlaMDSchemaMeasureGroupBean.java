/*
 * Holds one measure group row as a JAXB-bound bean. Its annotated private fields map to upper-case
 * child elements of a row element and are read back unchanged through the
 * IXmlaMDSchemaMeasureGroup getters.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroup;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
@XmlRootElement(name = "row")
public class XmlaMDSchemaMeasureGroupBean implements IXmlaMDSchemaMeasureGroup {

  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "MEASUREGROUP_NAME")
  private String measureGroupName;
  @XmlElement(name = "MEASUREGROUP_CAPTION")
  private String measureGroupCaption;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  /**
   * This holds the writeEnabled constructor argument and is read through getIsWriteEnabled. After
   * no-arg construction it is false until unmarshalling sets it.
   */
  @XmlElement(name = "IS_WRITE_ENABLED")
  private boolean isWriteEnabled;

  public XmlaMDSchemaMeasureGroupBean() {
  }

  public XmlaMDSchemaMeasureGroupBean(
      String catalogName, String cubeName,
      String measureGroupName, @Nullable String measureGroupCaption,
      String description, boolean writeEnabled
  ) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.measureGroupName = measureGroupName;
    // When CdStringUtils.isNullOrBlank accepts the caption, the group name is used instead, so a
    // null caption for the group "Sales" becomes "Sales". The description, by contrast, is stored
    // exactly as passed.
    this.measureGroupCaption = CdStringUtils.isNullOrBlank(measureGroupCaption) ? measureGroupName : measureGroupCaption;
    this.description = description;
    this.isWriteEnabled = writeEnabled;
  }

  @Override
  public String getMeasureGroupName() {
    return measureGroupName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean getIsWriteEnabled() {
    return isWriteEnabled;
  }

  @Override
  public String getMeasureGroupCaption() {
    return measureGroupCaption;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * This always returns null, because there is no schema name field.
   */
  @Override
  public String getSchemaName() {
    return null;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }
}
