/*
 * Abstract Execute request whose payload is a single text statement, written into the SOAP message
 * as a Statement element by doEmitSoapStatement. Its copy constructor lets a non-null newStatement
 * replace the source text and forwards session and schema overrides to the parent.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaSerializer;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Describes an XML/A Execute request with a text statement.
 */
public abstract class XmlaStatementCommandQuery extends XmlaExecuteQuery {
	protected final String statement;

	public XmlaStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties) {
		super(uuid, sessionId, properties);

		this.statement = statement;
	}

	protected XmlaStatementCommandQuery(XmlaStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName);

		// A null newStatement keeps the source text, and a replacement is stored exactly as given.
		if (newStatement == null) {
			this.statement = that.statement;
		} else {
			this.statement = newStatement;
		}
	}

	@Override
	public abstract String getUserFriendlyTypeName();

	@Override
	public boolean isMonitored() {
		return true;
	}

	public String getStatement() {
		return statement;
	}

	@Override
	protected void doEmitSoapStatement(XmlaSerializer serializer) throws SAXException {
		serializer.addElement("Statement", statement);
	}
}
