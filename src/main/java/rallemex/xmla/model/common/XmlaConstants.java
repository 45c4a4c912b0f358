/*
 * Shared constants for building and reading XMLA SOAP messages. These are namespace URIs, element
 * names for session, discover and execute requests and their responses, and SOAPAction header
 * values. Boolean aliases are included so that flag arguments read as words.
 */
package rallemex.xmla.model.common;

public interface XmlaConstants {

  // Namespace Prefixes
  public static final String XMLNS_XSD = "http://www.w3.org/2001/XMLSchema";
  public static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";

  public static final String XMLNS_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

  public static final String XMLNS_XMLA = "urn:schemas-microsoft-com:xml-analysis";
  public static final String XMLNS_AS_EXT = "http://schemas.microsoft.com/analysisservices/2003/ext";
  /**
   * The empty and rowset namespaces are built by appending a suffix to XMLNS_XMLA, so changing the
   * base URI changes both.
   */
  public static final String XMLNS_XMLA_EMPTY = XMLNS_XMLA + ":empty";
  public static final String XMLNS_XMLA_ROWSET = XMLNS_XMLA + ":rowset";

  /**
   * Used for MDDataSet schema
   */
  public static final String XMLNS_XMLA_MDDATASET = XMLNS_XMLA + ":mddataset";
  public static final String XMLNS_SQL = "urn:schemas-microsoft-com:xml-sql";
  /**
   * Holds the same URI as XMLNS_AS_EXT.
   */
  public static final String XMLNS_XMLA_EXT = "http://schemas.microsoft.com/analysisservices/2003/ext";

  public static final String XMLNS_ENGINE = "http://schemas.microsoft.com/analysisservices/2003/engine";
  public static final String XMLNS_ENGINE_2 = "http://schemas.microsoft.com/analysisservices/2003/engine/2";

  public static final String XMLA_SESSION = "Session";
  public static final String XMLA_SESSION_ID = "SessionId";

  public static final String XMLA_AUTHENTICATE = "Authenticate";
  public static final String XMLA_AUTHENTICATE_RESPONSE = "AuthenticateResponse";
  public static final String XMLA_BEGIN_SESSION = "BeginSession";
  public static final String XMLA_END_SESSION = "EndSession";
  public static final String XMLA_BEGIN_GET_SESSION_TOKEN = "BeginGetSessionToken";
  public static final String XMLA_EXECUTE = "Execute";
  public static final String XMLA_EXECUTE_RESPONSE = "ExecuteResponse";
  public static final String XMLA_DISCOVER = "Discover";
  public static final String XMLA_DISCOVER_RESPONSE = "DiscoverResponse";
  public static final String XMLA_SSPI_HANDSHAKE = "SspiHandshake";

  /**
   * The double quotes are part of the string values themselves.
   */
  public static final String XMLA_SOAP_ACTION_EXECUTE = "\"urn:schemas-microsoft-com:xml-analysis:Execute\"";
  public static final String XMLA_SOAP_ACTION_DISCOVER = "\"urn:schemas-microsoft-com:xml-analysis:Discover\"";

  /**
   * Interface fields are implicitly public static final; these give readable names to true and
   * false.
   */
  public static final boolean RESTRICTABLE = true;
  public static final boolean UNRESTRICTABLE = false;

  /**
   * REQUIRED is false and OPTIONAL is true, so a flag fed by these reads as "is optional";
   * likewise ONE_MAX is false and UNBOUNDED is true.
   */
  public static final boolean REQUIRED = false;
  public static final boolean OPTIONAL = true;

  public static final boolean ONE_MAX = false;
  public static final boolean UNBOUNDED = true;
}
