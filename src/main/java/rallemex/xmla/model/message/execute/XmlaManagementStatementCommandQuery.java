/*
 * Base for management statement queries, passing construction and copying straight to the
 * statement-command superclass. Its one behavioural change is that getActualFormatForNative
 * returns Tabular, so subclasses get that format unless they override the method.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class XmlaManagementStatementCommandQuery extends XmlaStatementCommandQuery {
    public XmlaManagementStatementCommandQuery(
        String uuid, String sessionId, String statement, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, properties);
    }

    protected XmlaManagementStatementCommandQuery(
        XmlaManagementStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName,
        @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
    }

    @Override
    protected XmlaFormat getActualFormatForNative() {
        return XmlaFormat.Tabular;
    }
}
