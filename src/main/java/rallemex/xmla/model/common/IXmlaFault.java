/*
 * Serializable fault contract: textual code, numeric code and message.
 */
package rallemex.xmla.model.common;

import java.io.Serializable;

public interface IXmlaFault extends Serializable {

  String getFaultCode();

  long getNumericalFaultCode();

  String getFaultString();
}
