package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import org.jetbrains.annotations.Nullable;

/**
 * Attribute of a dimension or level: a column whose values make the members of an attribute
 * hierarchy.
 */
public interface IOlapBuilderAttributeDef extends IOlapBuilderNamedDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderValidationEnabled, IOlapBuilderAttributeDef> {

  /**
   * Column read from each row to make the members.
   */
  IOlapBuilderDataColumnDef getAttributeColumn();

  OlapBuilderInputType getType();

  /**
   * Member name used for rows without a value; null when none is set.
   */
  @Nullable String getNameIfNull();

  OlapMemberOrderByType getOrderMembersByType();

  OlapMemberOrderKind getOrderKind();

  /**
   * Position of the attribute hierarchy in tuple dimensionality, stored by the setter below.
   */
  int getTupleDimensionalityIndex();

  /**
   * getTupleDimensionalityIndex returns the value last set here.
   */
  void setTupleDimensionalityIndex(int tupleDimensionalityIndex);
}
