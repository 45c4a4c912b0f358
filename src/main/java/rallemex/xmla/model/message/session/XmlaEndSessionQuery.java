/*
 * Models an EndSession request as an XmlaExecuteQuery bound to the session it closes, with no
 * properties and the Tabular format. isEndSession returns true. The session element written into
 * the envelope is an empty EndSession element carrying whatever attributes the caller built.
 * Load-testing copies swap in a new session id and schema name through the copy constructor.
 */
package rallemex.xmla.model.message.session;

import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaEndSessionQuery extends XmlaExecuteQuery {
    public XmlaEndSessionQuery(
        String xmlaRequestUuid,
        @Nullable String sessionId
    ) {
        // The session id may be null, as the annotation allows. Every instance built this way gets
        // an empty property list.
        super(xmlaRequestUuid, sessionId, Collections.emptyList());
    }

    public XmlaEndSessionQuery(
        XmlaEndSessionQuery that,
        @Nullable String newSessionId,
        @Nullable String newSchemaName
    ) {
        super(that, newSessionId, newSchemaName);
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId,
        @Nullable String newSchemaName,
        @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaEndSessionQuery(
            this,
            newSessionId,
            newSchemaName
        );
    }

    @Override
    public boolean isEndSession() {
        return true;
    }

    @Override
    protected XmlaFormat getActualFormatForNative() {
        return XmlaFormat.Tabular;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA End Session";
    }

    @Override
    protected void doEmitSoapSessionElement(
        final XmlaSerializer xmlaSerializer,
        final AttributesImpl attrs
    ) throws SAXException {
        // The caller's attrs go on the start tag, and nothing is written between the start and end
        // tags.
        xmlaSerializer.startElement(null, null, "EndSession", attrs);
        xmlaSerializer.endElement(null, null, "EndSession");
    }
}
