/*
 * Builds a BeginSession query from the request id alone. The SOAP envelope is ignored, so the
 * query starts with an empty property list.
 */
package rallemex.xmla.model.message.session;

import rallemex.common.soap.CdSoapEnvelope;
import rallemex.xmla.model.message.XmlaQueryParser;

import jakarta.xml.soap.SOAPException;

public class XmlaBeginSessionQueryParser extends XmlaQueryParser {
    @Override
    public XmlaBeginSessionQuery parse(
        String xmlaRequestUuid,
        CdSoapEnvelope soapEnvelope
    ) throws SOAPException {
        return new XmlaBeginSessionQuery(xmlaRequestUuid);
    }
}
