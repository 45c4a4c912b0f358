/*
 * Abstract base that only forwards two constructors to XmlaQuery: one builds from a request uuid,
 * an optional session id and properties, the other copies an existing query with a new session id
 * and schema name.
 */
package rallemex.xmla.model.message.common;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class XmlaAbstractQuery extends XmlaQuery {

 public XmlaAbstractQuery(String uuid, @Nullable String sessionId, List<XmlaProperty> properties) {
  super(uuid, sessionId, properties);
 }

 protected XmlaAbstractQuery(XmlaAbstractQuery that, @Nullable String newSessionId, @Nullable String newSchemaName) {
  super(that, newSessionId, newSchemaName);
 }

}
