/*
 * XML-bound "perspective" element that holds only a required name attribute. No accessors are
 * declared, so the name is read and written only through field binding. NAME is the property
 * constant for that field, and its property name matches the field.
 */
package rallemex.iccube.authorization.definition.cube;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "perspective")
public class OlapRolePerspectiveDefinition {

  public static final CdProperty NAME          = new CdReadWriteProperty(OlapRolePerspectiveDefinition.class, "name");

  @XmlAttribute(name = "name", required = true)
  @Nullable
  private String name;
}
