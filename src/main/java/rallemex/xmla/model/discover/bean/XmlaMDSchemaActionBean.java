/*
 * Holds one action row of schema metadata, with each field mapped by JAXB annotations to an
 * upper-case XML element name. All values come from the single constructor and are only read back
 * through the interface getters, so an instance does not change after it is built. The schema name
 * is not stored, and its getter returns null.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaAction;
import rallemex.xmla.model.types.XmlaActionInvocation;
import rallemex.xmla.model.types.XmlaActionType;
import rallemex.xmla.model.types.XmlaCoordinateType;
import rallemex.xmla.model.types.XmlaCubeSource;

import jakarta.xml.bind.annotation.XmlElement;

public class XmlaMDSchemaActionBean implements IXmlaMDSchemaAction {
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;

  @XmlElement(name = "ACTION_NAME")
  private String actionName;
  @XmlElement(name = "ACTION_TYPE")
  private XmlaActionType actionType;
  @XmlElement(name = "COORDINATE")
  private String coordinate;
  @XmlElement(name = "COORDINATE_TYPE")
  private XmlaCoordinateType coordinateType;
  @XmlElement(name = "ACTION_CAPTION")
  private String actionCaption;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "CONTENT")
  private String content;
  @XmlElement(name = "APPLICATION")
  private String application;
  @XmlElement(name = "INVOCATION")
  private XmlaActionInvocation invocation;
  @XmlElement(name = "CUBE_SOURCE")
  private XmlaCubeSource cubeSource;

  /**
   * Each of the twelve arguments is stored as given, with no null checks, defaults or derived
   * values. Unlike the other row beans shown, no caption fallback is applied, so a null caption
   * stays null.
   */
  public XmlaMDSchemaActionBean(String catalogName,
      String cubeName, String actionName, XmlaActionType actionType, String coordinate, XmlaCoordinateType coordinateType,
      String actionCaption, String description, String content, String application,
      XmlaActionInvocation invocation, XmlaCubeSource cubeSource) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;

    this.actionName = actionName;
    this.actionType = actionType;
    this.coordinate = coordinate;
    this.coordinateType = coordinateType;
    this.actionCaption = actionCaption;
    this.description = description;
    this.content = content;
    this.application = application;
    this.invocation = invocation;
    this.cubeSource = cubeSource;
  }

  @Override
  public String getActionName() {
    return actionName;
  }

  @Override
  public XmlaActionType getActionType() {
    return actionType;
  }

  @Override
  public String getCoordinate() {
    return coordinate;
  }

  @Override
  public XmlaCoordinateType getCoordinateType() {
    return coordinateType;
  }

  @Override
  public String getActionCaption() {
    return actionCaption;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public String getApplication() {
    return application;
  }

  @Override
  public XmlaActionInvocation getInvocation() {
    return invocation;
  }

  @Override
  public XmlaCubeSource getCubeSource() {
    return cubeSource;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * No schema field exists, so this returns null whatever the constructor received, and callers
   * must cope with a missing schema.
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
