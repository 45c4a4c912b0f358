/*
 * Builds a BeginGetSessionToken query from the request id alone. The SOAP envelope is not read, so
 * the query starts with an empty property list.
 */
package rallemex.xmla.model.message.session;

import rallemex.common.soap.CdSoapEnvelope;
import rallemex.xmla.model.message.XmlaQueryParser;

import jakarta.xml.soap.SOAPException;

public class XmlaBeginGetSessionTokenQueryParser extends XmlaQueryParser {
    @Override
    public XmlaBeginGetSessionTokenQuery parse(
        String xmlaRequestUuid,
        CdSoapEnvelope soapEnvelope
    ) throws SOAPException {
        return new XmlaBeginGetSessionTokenQuery(xmlaRequestUuid);
    }
}
