/*
 * Models a BeginSession request as an XmlaExecuteQuery that starts with a null session id, returns
 * true from isBeginSession and uses the Tabular format. Load-testing copies keep whatever the copy
 * constructor carries, with only a new session id and schema name swapped in. The envelope header
 * is the one XmlaExecuteQuery writes.
 */
package rallemex.xmla.model.message.session;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class XmlaBeginSessionQuery extends XmlaExecuteQuery {
    public XmlaBeginSessionQuery(
        String xmlaRequestUuid
    ) {
        this(xmlaRequestUuid, Collections.emptyList());
    }

    public XmlaBeginSessionQuery(
        String xmlaRequestUuid,
        List<XmlaProperty> properties
    ) {
        super(
            xmlaRequestUuid,
            null,
            properties
        );
    }

    public XmlaBeginSessionQuery(
        XmlaBeginSessionQuery that,
        @Nullable String newSessionId,
        @Nullable String newSchemaName
    ) {
        super(that, newSessionId, newSchemaName);
    }

    /**
     * The schema definition and statement arguments are ignored; only the session id and schema
     * name pass to the copy constructor.
     */
    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId,
        @Nullable String newSchemaName,
        @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaBeginSessionQuery(
            this,
            newSessionId,
            newSchemaName
        );
    }

    @Override
    protected boolean isBeginSession() {
        return true;
    }

    @Override
    protected XmlaFormat getActualFormatForNative() {
        return XmlaFormat.Tabular;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA Begin Session";
    }

    @Override
    protected void doEmitSoapEnvelopeHeader(
        final XmlaSerializer xmlaSerializer
    ) throws SAXException {
        // Delegates unchanged, so the header matches the base execute query, unlike the token
        // query, which writes its own element instead.
        super.doEmitSoapEnvelopeHeader(xmlaSerializer);
    }
}
