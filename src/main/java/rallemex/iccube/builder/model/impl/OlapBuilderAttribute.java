/*
 * JAXB-mapped "attribute" element that ties a named attribute to a data column reference and to
 * member ordering settings. After unmarshalling, solveReference must be called with a reference
 * solver and data view. It resolves the stored column reference into the column definition that
 * getAttributeColumn and getType read. The tuple dimensionality index is runtime-only state set
 * through its setter, and validation is done by a new attribute validator.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderAttributeValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAttributeOrderByType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "attribute")
public class OlapBuilderAttribute implements IOlapBuilderAttributeDef {

  // Each property string matches a field name in this class, such as "attributeColumnRef" for the
  // column reference.
  public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderAttribute.class, "name");
  public static final CdProperty COLUMN = new CdReadWriteProperty(OlapBuilderAttribute.class, "attributeColumnRef");
  public static final CdProperty NAME_IF_NULL = new CdReadWriteProperty(OlapBuilderAttribute.class, "nameIfNull");
  public static final CdProperty ORDER_BY_TYPE = new CdReadWriteProperty(OlapBuilderAttribute.class, "orderMembersByType");
  public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderAttribute.class, "orderKind");

  @XmlAttribute (required = true, name = "name")
  private String name;

  @XmlAttribute (name = "nameIfNull")
  private String nameIfNull;

  @XmlElement (name = "column", required = true)
  private OlapBuilderDataColumnRef attributeColumnRef;

  // Field initializer value, kept when the unmarshalled XML has no orderType element.
  @XmlElement (name = "orderType", required = true)
  private OlapAttributeOrderByType orderMembersByType = OlapAttributeOrderByType.NONE;

  // Optional element, so this is null when the XML leaves it out, and getOrderKind then returns
  // null.
  @XmlElement(name = "orderKind", required = false)
  private OlapMemberOrderKind orderKind;

  // Not serialized. It stays null until solveReference runs.
  @XmlTransient
  private IOlapBuilderDataColumnDef attributeColumn;

  // Not serialized. It is -1 until setTupleDimensionalityIndex is called.
  @XmlTransient
  private int tupleDimensionalityIndex = -1;

  // No-argument constructor needed for JAXB to instantiate the class during unmarshalling.
  public OlapBuilderAttribute() {
  }

  @Override
  public OlapMemberOrderByType getOrderMembersByType() {
    // Converts the attribute enum to the member enum: NONE and BY_KEY map directly, and BY_NAME
    // and any other value map to BY_NAME.
    switch (orderMembersByType) {
      case NONE:
        return OlapMemberOrderByType.NONE;
      case BY_KEY:
        return OlapMemberOrderByType.BY_KEY;
      case BY_NAME:
      default:
        return OlapMemberOrderByType.BY_NAME;
    }
  }

  @Override
  public OlapMemberOrderKind getOrderKind() {
    return orderKind;
  }

  // Sets only the name. The column reference, order kind and column stay unset.
  public OlapBuilderAttribute(final String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Nullable
  @Override
  public String getNameIfNull() {
    return nameIfNull;
  }

  @Override
  public IOlapBuilderDataColumnDef getAttributeColumn() {
    return attributeColumn;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public String getContextVisualId() {
    return name;
  }

  @Override
  public void solveReference(final OlapBuilderReferenceSolver referenceSolver, final IOlapBuilderTabularDataDef dataView) {
    // Overwrites any previously resolved column with the one the solver finds for the reference in
    // the given data view.
    attributeColumn = referenceSolver.getColumn(dataView, attributeColumnRef);
  }

  @Override
  public int getTupleDimensionalityIndex() {
    return tupleDimensionalityIndex;
  }

  @Override
  public void setTupleDimensionalityIndex(int tupleDimensionalityIndex) {
    this.tupleDimensionalityIndex = tupleDimensionalityIndex;
  }

  @Override
  public OlapBuilderInputType getType() {
    // Delegates to the resolved column, so solveReference must be called before this.
    return attributeColumn.getType();
  }

  @Override
  public OlapBuilderValidator getValidator() {
    // A new validator instance is created on each call.
    return new OlapBuilderAttributeValidator<>();
  }
}
