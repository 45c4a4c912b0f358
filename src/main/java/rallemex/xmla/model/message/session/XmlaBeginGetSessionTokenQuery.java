/*
 * Models a BeginGetSessionToken request as an XmlaExecuteQuery whose envelope header is an empty
 * BeginGetSessionToken element in the XML for Analysis namespace. New instances start with a null
 * session id, and load-testing copies go through the copy constructor with only a new session id
 * and schema name. It returns false from isBeginSession and uses the Tabular format.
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
import org.xml.sax.helpers.AttributesImpl;

public class XmlaBeginGetSessionTokenQuery extends XmlaExecuteQuery {
    public XmlaBeginGetSessionTokenQuery(
        String xmlaRequestUuid
    ) {
        this(xmlaRequestUuid, Collections.emptyList());
    }

    public XmlaBeginGetSessionTokenQuery(
        String xmlaRequestUuid,
        List<XmlaProperty> properties
    ) {
        // The null fills the slot that XmlaEndSessionQuery uses for its session id, so a freshly
        // built token request carries no session.
        super(
            xmlaRequestUuid,
            null,
            properties
        );
    }

    public XmlaBeginGetSessionTokenQuery(
        XmlaBeginGetSessionTokenQuery that,
        @Nullable String newSessionId,
        @Nullable String newSchemaName
    ) {
        super(that, newSessionId, newSchemaName);
    }

    /**
     * The newSchemaDefinition and newStatement arguments are not forwarded; only the session id
     * and schema name reach the copy.
     */
    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId,
        @Nullable String newSchemaName,
        @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaBeginGetSessionTokenQuery(
            this,
            newSessionId,
            newSchemaName
        );
    }

    @Override
    protected boolean isBeginSession() {
        return false;
    }

    @Override
    protected XmlaFormat getActualFormatForNative() {
        return XmlaFormat.Tabular;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA Begin Get Session Token";
    }

    @Override
    protected void doEmitSoapEnvelopeHeader(
        final XmlaSerializer xmlaSerializer
    ) throws SAXException {
        // The base header is not emitted here. A start tag followed directly by an end tag yields
        // an empty element whose only attribute is the xmlns declaration.
        final AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(
            null,
            null,
            "xmlns",
            "string",
            "urn:schemas-microsoft-com:xml-analysis"
        );
        xmlaSerializer.startElement(
            null,
            null,
            "BeginGetSessionToken",
            attrs
        );
        xmlaSerializer.endElement(null, null, "BeginGetSessionToken");
    }
}
