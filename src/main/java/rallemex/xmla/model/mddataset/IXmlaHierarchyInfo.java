package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * Infos on a hierarchy of an XMLA multi-dimensional data-set axis. A hierarchy is split into the
 * "member properties" and the hierarchy unique name.<br>
 * A hierarchy occurs only if at least one of its members is non-NULL. IE a tuple of null members
 * won't generate hierarchies.
 */
public interface IXmlaHierarchyInfo {

  /**
   * Unique name of the hierarchy; the member properties are listed apart in getProperties().
   */
  String getUniqueName();

  List<? extends IXmlaDimensionProperty> getProperties();
}
