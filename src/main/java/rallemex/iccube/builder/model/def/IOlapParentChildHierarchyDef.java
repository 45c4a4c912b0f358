/*
 * Describes a parent-child hierarchy through its columns: an id column, a parent id column that is
 * null for a root hierarchy, member key (also available as a column reference), member name and an
 * ordering column. It adds the order type and kind, a first-level-all flag, and the property list.
 * orderProperties takes property names in the wanted sequence and reports a boolean outcome.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"OverloadedMethodsWithSameNumberOfParameters", "OverloadedVarargsMethod"})
public interface IOlapParentChildHierarchyDef extends IOlapBuilderBaseParentChildHierarchyDef {
  IOlapBuilderDataColumnDef                getId();
  @Nullable("in case if hierarchy is root")
  IOlapBuilderDataColumnDef                getParentId();
  OlapBuilderDataColumnRef                 getMemberKeyColumnRef();
  IOlapBuilderDataColumnDef                getMemberKey();
  IOlapBuilderDataColumnDef                getMemberName();
  boolean                                  isFirstLevelAll();
  String                                   addAllMemberName();
  @Override
  OlapMemberOrderByType                    getOrderMembersByType();
  OlapMemberOrderKind                      getOrderKind();
  IOlapBuilderDataColumnDef                getOrderMembersColumn();
  List<IOlapBuilderPropertyDef>            getProperties();
  boolean                                  orderProperties(List<String> propertyNames);
}
