/*
 * Kinds of protocol a request can use; NA is declared first, so its ordinal is 0.
 */
package rallemex.iccube.pub.common;

public enum IOlapProtocol {
  NA,
  GWT,
  DOC,
  GVI,
  XMLA,
  UX_STATIC,
  UX_API,
  REST_API
}
