/*
 * A parent-child hierarchy read from a path column, with a member separator, an unmarshaller for
 * key and name strings, and member ordering settings.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.goodies.headerdef.OlapBuilderPathHierarchyKeyNameStringUnmarshaller;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

public interface IOlapBuilderPathHierarchyDef extends IOlapBuilderBaseParentChildHierarchyDef {
  
  String getMemberSeparator();
  
  OlapBuilderPathHierarchyKeyNameStringUnmarshaller getKeyNameUnmarshaller();
  
  /**
   * Column reference; getPathColumn returns the column definition itself.
   */
  OlapBuilderDataColumnRef getPathColumnRef();
  
  IOlapBuilderDataColumnDef getPathColumn();
  
  OlapMemberOrderByType getOrderMembersByType();
  
  OlapMemberOrderKind getOrderKind();
}
