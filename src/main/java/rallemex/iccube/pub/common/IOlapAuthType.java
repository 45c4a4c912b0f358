/*
 * Names of the supported authentication types as display strings. Being plain String constants,
 * they are compared by value, so any change to one of these texts changes what matches it.
 */
package rallemex.iccube.pub.common;

public interface IOlapAuthType {
  String APACHE_HTTP_BASIC = "Apache HTTP Basic";
  String HTTP_BASIC = "HTTP Basic";
  String HTTP_FORM = "HTTP Form";
  String HTTP_REQUEST = "HTTP Request";
  String HTTP_REQUEST_TRUSTED = "HTTP Request Trusted";
  String WINDOWS_SSO = "Windows SSO";
  String DEMO = "icCube Demo";
  String PROXY_GENERIC = "Proxy Generic";
  String PROXY_GVI = "Proxy GVI";
  String TOKEN = "Token";
  String AUTO = "Auto";
  String REST_API_X_AUTHORIZATION = "Rest API X-AUTHORIZATION";
}
