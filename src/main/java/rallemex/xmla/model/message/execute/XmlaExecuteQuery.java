/*
 * Builds the body of an XMLA Execute SOAP request. The envelope-body hook delegates to
 * doEmitSoapExecute, which opens an Execute element in the XML-analysis namespace, writes Command
 * (wrapping Statement) and then the properties, and closes Execute. Each step is a protected hook,
 * so subclasses can replace the statement, the command or the whole Execute element while the
 * nesting and order stay fixed.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.common.XmlaAbstractQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XmlaExecuteQuery extends XmlaAbstractQuery {
    public XmlaExecuteQuery(String uuid, String sessionId, List<XmlaProperty> properties) {
        super(uuid, sessionId, properties);
    }

    /**
     * Copy constructor used when a query is duplicated with another session or schema; null
     * arguments are handed to the superclass as given.
     */
    protected XmlaExecuteQuery(
        XmlaExecuteQuery that, @Nullable String newSessionId, @Nullable String newSchemaName
    ) {
        super(that, newSessionId, newSchemaName);
    }

    @Override
    public String getSoapAction() {
        // The URI is wrapped in literal double quotes because a SOAPAction header value is sent as
        // a quoted string.
        return "\"urn:schemas-microsoft-com:xml-analysis:Execute\"";
    }

    @Override
    protected void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
        doEmitSoapExecute(serializer);
    }

    protected void doEmitSoapExecute(XmlaSerializer serializer) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
        serializer.startElement(null, null, "Execute", attrs);

        // Command must come before the properties inside Execute; swapping these two calls changes
        // the element order in the emitted XML.
        doEmitSoapCommand(serializer);
        doEmitSoapProperties(serializer);

        serializer.endElement(null, null, "Execute");
    }

    protected void doEmitSoapCommand(XmlaSerializer serializer) throws SAXException {
        serializer.startElement(null, null, "Command", null);
        doEmitSoapStatement(serializer);
        serializer.endElement(null, null, "Command");
    }

    // Emits an empty Statement element; subclasses supply the statement text.
    protected void doEmitSoapStatement(XmlaSerializer serializer) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
        serializer.startElement(null, null, "Statement", attrs);
        serializer.endElement(null, null, "Statement");
    }
}
