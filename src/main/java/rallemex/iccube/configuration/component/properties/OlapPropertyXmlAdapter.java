/*
 * Lets JAXB read each property as an XML element: the tag name gives the property name and the
 * "value" attribute gives the text to parse. Errors are stored as a property value so that
 * `OlapProperties.validate` can report them later. Writing properties back to XML is not
 * supported.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.w3c.dom.Element;

public class OlapPropertyXmlAdapter extends XmlAdapter<Element, OlapProperty> {
  @Override
  @SuppressWarnings("unchecked")
  public OlapProperty unmarshal(Element element) throws Exception {
    // name / value
    String propertyName = element.getTagName();
    // A missing attribute gives an empty string under the DOM API, not null.
    String propertyValue = element.getAttribute("value");

    // process
    try {
      // The adapter has no file name, so a fixed label stands in as the error location.
      return OlapPropertiesHelper.unmarshall("not-available", propertyName, propertyValue);
    } catch (OlapConfigurationException ex) {
      // Rather than failing the whole unmarshal, the error is stored as the value with a null
      // description; `OlapProperties.validate` finds it and throws.
      return new OlapProperty<>(null, ex.getError());
    }
  }

  @Override
  public Element marshal(OlapProperty v) throws Exception {
    // Always throws, so this adapter only reads properties.
    throw new CdNotImplementedProgrammingException();
  }
}
