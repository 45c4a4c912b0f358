/*
 * Reads the session id from the SOAP envelope with the inherited getSessionId and builds an
 * EndSession query for it, keeping the request id.
 */
package rallemex.xmla.model.message.session;

import rallemex.common.soap.CdSoapEnvelope;
import rallemex.xmla.model.message.XmlaQueryParser;

import jakarta.xml.soap.SOAPException;

public class XmlaEndSessionQueryParser extends XmlaQueryParser {
    @Override
    public XmlaEndSessionQuery parse(
        String xmlaRequestUuid,
        CdSoapEnvelope soapEnvelope
    ) throws SOAPException {
        final String sessionId = getSessionId(soapEnvelope);
        return new XmlaEndSessionQuery(xmlaRequestUuid, sessionId);
    }
}
