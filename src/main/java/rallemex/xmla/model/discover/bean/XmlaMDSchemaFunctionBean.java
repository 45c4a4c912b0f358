/*
 * Holds one function row for a schema listing, which JAXB writes as a "row" element of annotated
 * fields. The constructor stores its eight arguments as given. The getters return them through the
 * function interface. The remaining interface values are constants rather than stored data.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.types.XmlaFunctionOrigin;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The root element "row" makes each function marshal as one row element of the listing.
 */
@XmlRootElement(name = "row")
public class XmlaMDSchemaFunctionBean implements IXmlaMDSchemaFunction {
  @XmlElement(name = "FUNCTION_NAME")
  private String functionName;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "PARAMETER_LIST")
  private String parameterList;
  @XmlElement(name = "RETURN_TYPE")
  private CdXmlaSchemaType returnType;
  @XmlElement(name = "ORIGIN")
  private XmlaFunctionOrigin origin;
  @XmlElement(name = "INTERFACE_NAME")
  private String interfaceName;
  @XmlElement(name = "LIBRARY_NAME")
  private String libraryName;
  @XmlElement(name = "CAPTION")
  private String caption;

  /**
   * Lets JAXB create an empty instance while unmarshalling; other code must supply all eight
   * values through the public constructor.
   */
  private XmlaMDSchemaFunctionBean() {
  }

  /**
   * No value is derived or defaulted here. A null caption stays null, unlike the dimension and
   * hierarchy beans, which fall back to the name.
   */
  public XmlaMDSchemaFunctionBean(
      String functionName, String description, String parameterList,
      CdXmlaSchemaType returnType, XmlaFunctionOrigin origin,
      String interfaceName, String libraryName, String caption
  ) {
    this.functionName = functionName;
    this.description = description;
    this.parameterList = parameterList;
    this.returnType = returnType;
    this.origin = origin;
    this.interfaceName = interfaceName;
    this.libraryName = libraryName;
    this.caption = caption;
  }

  @Override
  public String getFunctionName() {
    return functionName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getParameterList() {
    return parameterList;
  }

  @Override
  public CdXmlaSchemaType getReturnType() {
    return returnType;
  }

  @Override
  public XmlaFunctionOrigin getOrigin() {
    return origin;
  }

  @Override
  public String getInterfaceName() {
    return interfaceName;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getCaption() {
    return caption;
  }

  /**
   * The DLL name, help file and object are not held and come back as null. The help context is the
   * constant -1 rather than a stored value.
   */
  @Override
  public String getDllName() {
    return null;
  }

  @Override
  public String getHelpFile() {
    return null;
  }

  @Override
  public int getHelpContext() {
    return -1;
  }

  @Override
  public String getObject() {
    return null;
  }
}
