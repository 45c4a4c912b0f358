/*
 * Holds web application settings read by JAXB from a webApp element: name/value context parameters
 * and a sessionLess flag. Three session cookie lookups scan the parameters for a fixed name,
 * convert the first match, and fall back to a default when the list is absent or has no match.
 */
package rallemex.iccube.configuration;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "webApp")
public class OlapWebAppConfiguration {

  /**
   * Matched exactly and case-sensitively against each parameter name by the lookups below.
   */
  public static final String SESSION_COOKIE_HTTP_ONLY = "org.eclipse.jetty.session.SessionCookie.httpOnly";
  public static final String SESSION_COOKIE_SAME_SITE = "org.eclipse.jetty.session.SessionCookie.sameSite";
  public static final String SESSION_COOKIE_SECURE = "org.eclipse.jetty.session.SessionCookie.secure";

  @XmlRootElement(name = "context-param")
  public static class ContextParam {
    @XmlElement(name = "param-name", required = true)
    private String name;
    @XmlElement(name = "param-value", required = true)
    private String value;

    public ContextParam() {
    }

    public ContextParam(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  @XmlElementRef(type = ContextParam.class)
  private List<ContextParam> contextParams;

  @XmlElement(name = "sessionLess", required = false)
  private boolean sessionLess;

  public void validate() throws OlapConfigurationException {
  }

  /**
   * Returns an immutable empty list when no parameters were read; otherwise returns the stored
   * list itself.
   */
  public List<ContextParam> getContextParams() {
    return contextParams == null ? Collections.emptyList() : contextParams;
  }

  /**
   * A missing parameter means true. When present, only the text true in any letter case gives
   * true, so yes or 1 give false; with duplicates the first one wins.
   */
  public boolean isSessionCookieHttpOnly() {
    if (contextParams != null) {
      for (ContextParam contextParam : contextParams) {
        if (contextParam.name.equals(OlapWebAppConfiguration.SESSION_COOKIE_HTTP_ONLY)) {
          return "true".equalsIgnoreCase(contextParam.value);
        }
      }
    }
    return true;
  }

  /**
   * Returns the first match upper-cased, e.g. lax becomes LAX, or null when the parameter is
   * absent.
   */
  public @Nullable String getSessionCookieSameSite() {
    if (contextParams != null) {
      for (ContextParam contextParam : contextParams) {
        if (contextParam.name.equals(OlapWebAppConfiguration.SESSION_COOKIE_SAME_SITE)) {
          return contextParam.value.toUpperCase();
        }
      }
    }
    return null;
  }

  /**
   * Unlike the http-only lookup, a missing parameter means false.
   */
  public boolean isSessionCookieSecure() {
    if (contextParams != null) {
      for (ContextParam contextParam : contextParams) {
        if (contextParam.name.equals(OlapWebAppConfiguration.SESSION_COOKIE_SECURE)) {
          return "true".equalsIgnoreCase(contextParam.value);
        }
      }
    }
    return false;
  }

  public boolean isSessionLess() {
    return sessionLess;
  }

}
