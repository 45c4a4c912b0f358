/*
 * Holds one KPI description row as a JAXB-bound bean. Each annotated private field maps to an
 * upper-case child element of a row element, and the getters return those fields unchanged through
 * IXmlaMDSchemaKPI. The class has no setters, so values come only from the full constructor, or
 * from JAXB filling the fields after the no-arg constructor runs.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaKPI;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaKPIScope;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement(name = "row")
public class XmlaMDSchemaKPIBean implements IXmlaMDSchemaKPI {

  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "MEASUREGROUP_NAME")
  private String measureGroupName;
  @XmlElement(name = "KPI_NAME")
  private String kpiName;
  @XmlElement(name = "KPI_CAPTION")
  private String kpiCaption;
  @XmlElement(name = "KPI_DESCRIPTION")
  private String kpiDescription;
  @XmlElement(name = "KPI_DISPLAY_FOLDER")
  private String kpiDisplayFolder;
  @XmlElement(name = "KPI_VALUE")
  private String kpiValue;
  @XmlElement(name = "KPI_GOAL")
  private String kpiGoal;
  @XmlElement(name = "KPI_STATUS")
  private String kpiStatus;
  @XmlElement(name = "KPI_TREND")
  private String kpiTrend;
  @XmlElement(name = "KPI_STATUS_GRAPHIC")
  private String kpiStatusGraphic;
  @XmlElement(name = "KPI_TREND_GRAPHIC")
  private String kpiTrendGraphic;
  @XmlElement(name = "KPI_WEIGHT")
  private String kpiWeight;
  @XmlElement(name = "KPI_CURRENT_TIME_MEMBER")
  private String kpiCurrentTimeMember;
  @XmlElement(name = "KPI_PARENT_KPI_NAME")
  private String kpiParentKpiName;
  @XmlElement(name = "ANNOTATIONS")
  private String annotations;
  @XmlElement(name = "SCOPE")
  private XmlaKPIScope scope;

  /**
   * JAXB calls this constructor before it sets fields. All fields are references, so each stays
   * null until it is filled from XML.
   */
  public XmlaMDSchemaKPIBean() {
  }

  /**
   * Near the end, the parameter order differs from the field order: the parent KPI name comes
   * before the weight and the current time member. Positional callers must follow this signature.
   * Annotations and scope are not parameters and get fixed values below.
   */
  public XmlaMDSchemaKPIBean(String catalogName, String cubeName, String measureGroupName, String kpiName, String kpiCaption, String kpiDescription, String kpiDisplayFolder, String kpiValue, String kpiGoal, String kpiStatus, String kpiTrend, String kpiStatusGraphic, String kpiTrendGraphic, String kpiParentKpiName, String kpiWeight, String kpiCurrentTimeMember) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.measureGroupName = measureGroupName;
    this.kpiName = kpiName;
    this.kpiCaption = kpiCaption;
    this.kpiDescription = kpiDescription;
    this.kpiDisplayFolder = kpiDisplayFolder;
    this.kpiValue = kpiValue;
    this.kpiGoal = kpiGoal;
    this.kpiStatus = kpiStatus;
    this.kpiTrend = kpiTrend;
    this.kpiStatusGraphic = kpiStatusGraphic;
    this.kpiTrendGraphic = kpiTrendGraphic;
    this.kpiParentKpiName = kpiParentKpiName;
    this.kpiWeight = kpiWeight;
    this.kpiCurrentTimeMember = kpiCurrentTimeMember;
    // This is an empty string rather than null. JAXB by default leaves out elements whose value is
    // null, so a constructed row still writes an ANNOTATIONS element, just an empty one.
    this.annotations = "";
    // Every KPI built through this constructor gets global scope. Only a row filled by JAXB can
    // carry any other scope value.
    this.scope = XmlaKPIScope.MDKPI_SCOPE_GLOBAL;
  }

  @Override
  public String getMeasureGroupName() {
    return measureGroupName;
  }

  @Override
  public String getKpiName() {
    return kpiName;
  }

  @Override
  public String getKpiCaption() {
    return kpiCaption;
  }

  @Override
  public String getKpiDescription() {
    return kpiDescription;
  }

  @Override
  public String getKpiDisplayFolder() {
    return kpiDisplayFolder;
  }

  @Override
  public String getKpiValue() {
    return kpiValue;
  }

  @Override
  public String getKpiGoal() {
    return kpiGoal;
  }

  @Override
  public String getKpiStatus() {
    return kpiStatus;
  }

  @Override
  public String getKpiTrend() {
    return kpiTrend;
  }

  @Override
  public String getKpiStatusGraphic() {
    return kpiStatusGraphic;
  }

  @Override
  public String getKpiTrendGraphic() {
    return kpiTrendGraphic;
  }

  @Override
  public String getKpiWeight() {
    return kpiWeight;
  }

  @Override
  public String getKpiCurrentTimeMember() {
    return kpiCurrentTimeMember;
  }

  @Override
  public String getKpiParentKpiName() {
    return kpiParentKpiName;
  }

  @Override
  public String getAnnotations() {
    return annotations;
  }

  @Override
  public XmlaKPIScope getScope() {
    return scope;
  }

  /**
   * This always returns null. The class has no cube source field, so KPI rows never bind a
   * CUBE_SOURCE element.
   */
  @Override
  public XmlaCubeSource getCubeSource() {
    return null;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * This always returns null, because the bean has no schema name field to return.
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
