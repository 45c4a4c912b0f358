/*
 * Marker for an XML-serializable bean that always exposes a name.
 */
package rallemex.common.repository;

import rallemex.common.xml.CdXmlSerializable;

import org.jetbrains.annotations.NotNull;

public interface CdXmlBean extends CdXmlSerializable {

  @NotNull String getName();

}
