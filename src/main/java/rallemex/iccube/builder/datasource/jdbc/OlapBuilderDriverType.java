/*
 * Catalogs the supported kinds of JDBC database, each with a driver class name, a URL template, a
 * default port, a discovery URL and a set of driver properties to hide. The URL templates use the
 * placeholders serverName, portNumber, catalog, schema and dbName. createURL fills a template from
 * the connection settings. getJdbcProperties asks DriverManager for the driver that accepts the
 * discovery URL and drops hidden properties through fixProperties. The isX methods classify a data
 * source either by its constant or by text in its URL. SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL
 * differs throughout: the user gives the driver class and the full URL, and the hidden properties
 * come from the first other constant whose URL prefix matches.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlEnum;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlEnum()
public enum OlapBuilderDriverType {

  /**
   * Arguments are, in order: driver class, URL template, default port, discovery URL and the
   * property names hidden by fixProperties. Names are matched with exact case.
   */
  AWS_REDSHIFT(
      "com.amazon.redshift.jdbc42.Driver",
      "jdbc:redshift://serverName:portNumber/dbName",
      5439,
      "jdbc:redshift://localhost/dbName",
      new HashSet<>(Arrays.asList("dbName", "password", "port", "pwd", "user"))),

  DB2(
      "com.ibm.db2.jcc.DB2Driver",
      "jdbc:db2://serverName:portNumber/dbName",
      50000,
      "jdbc:db2://",
      new HashSet<>(Arrays.asList("password", "user"))),

  /**
   * Both the lowercase "dbname" and the password1 to password3 variants are listed, because
   * fixProperties compares names with exact case.
   */
  MYSQL("com.mysql.cj.jdbc.Driver",
      "jdbc:mysql://serverName:portNumber/dbName",
      3306,
      "jdbc:mysql://",
      new HashSet<>(Arrays.asList(
          "dbname",
          "host",
          "password",
          "password1",
          "password2",
          "password3",
          "port",
          "user"))),

  ORACLE(
      "oracle.jdbc.driver.OracleDriver",
      "jdbc:oracle:thin:@serverName:portNumber:dbName",
      1521,
      "jdbc:oracle:thin:@",
      new HashSet<>(Arrays.asList("password", "user"))),

  POSTGRES(
      "org.postgresql.Driver",
      "jdbc:postgresql://serverName:portNumber/dbName",
      5432,
      "jdbc:postgresql://",
      new HashSet<>(Arrays.asList("password", "PGDBNAME", "PGHOST", "PGPORT", "user"))),

  /**
   * A blank driver name makes loadJdbcDriverClass skip class loading. The 4-argument constructor
   * leaves excludedDriverProperties null, so no property is hidden. The template has no
   * portNumber, so the default port of 0 never reaches a URL.
   */
  SNOWFLAKE("", "jdbc:snowflake://serverName", 0, "jdbc:snowflake://"),

  SQLANYWHERE("", "jdbc:sqlanywhere:", 0, "jdbc:sqlanywhere:"),

  SQLSERVER(
      "com.microsoft.sqlserver.jdbc.SQLServerDriver",
      "jdbc:sqlserver://serverName:portNumber;databaseName=dbName;",
      1433,
      "jdbc:sqlserver://",
      new HashSet<>(Arrays.asList("password", "user"))),

  SYBASE_JTDS(
      "net.sourceforge.jtds.jdbc.Driver",
      "jdbc:jtds:sybase://serverName:portNumber/dbName",
      7100,
      "jdbc:jtds:sybase://localhost",
      new HashSet<>(Arrays.asList("PASSWORD", "USER"))),

  /**
   * The "-" driver and URL are never used as they stand: getDriverName returns the user's driver,
   * createURL returns dbName_ as the whole URL, and the empty discovery URL is only a fallback in
   * getJdbcProperties.
   */
  SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL("-", "-", 0, ""),

  TRINO(
      "",
      "jdbc:trino://serverName:portNumber/catalog/schema",
      8080,
      "jdbc:trino:",
      new HashSet<>(Arrays.asList("password", "user"))),

  /**
   * The {workgroup}, {region} and {location} markers match none of the words createURL replaces,
   * so they stay in the URL exactly as written.
   */
  ATHENA(
      "",
      "jdbc:athena://WorkGroup={workgroup};Region={region};OutputLocation={location}",
      0,
      "jdbc:athena:",
      new HashSet<>(Arrays.asList("password", "user")));

  /**
   * The default port number.
   */
  private final String defaultPortNumber;

  /**
   * This is blank for some constants and "-" for SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL, which
   * getDriverName replaces with the user's value.
   */
  private final String driverName;

  private final String url;
  /**
   * The discovery URL is used only for DriverManager lookup in getJdbcProperties. Its text before
   * the first "@" or "//" also serves as the prefix that fixProperties matches.
   */
  private final String discoverUrl;

  /**
   * A null set means that fixProperties keeps every property the driver reports.
   */
  @Nullable
  private final Set<String> excludedDriverProperties;

  // CONSTRUCTORS
  OlapBuilderDriverType(String drvNm, String u, int portNum, String discoverUrl) {
    this(drvNm, u, portNum, discoverUrl, null);
  }

  OlapBuilderDriverType(String drvNm, String u, int portNum, String discoverUrl,
      @Nullable Set<String> excludedProperties) {
    driverName = drvNm;
    url = u;
    defaultPortNumber = String.valueOf(portNum);
    this.discoverUrl = discoverUrl;
    excludedDriverProperties = excludedProperties;
  }

  public String getDefinedUrl() {
    return url;
  }

  public String getDefaultPortNumber() {
    return defaultPortNumber;
  }

  /**
   * Only SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL takes its driver class from the caller; every
   * other constant ignores userDrv.
   */
  public String getDriverName(String userDrv) {
    return this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL ? userDrv : driverName;
  }

  public static String blurUrl(String url_) {
    if (CdStringUtils.isNullOrBlank(url_)) {
      return url_;
    }
    return url_.replaceAll("password=.*", "...");
  }

  public String createURL(String url_, String serverName_,
      @Nullable String portNumber_, @Nullable String dbCatalog,
      @Nullable String dbSchema, @Nullable String dbName_) {
    // In this mode dbName_ already holds the complete URL, so no placeholder is replaced. It
    // passes through blurUrl before logging.
    if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug(
            "[JDBC] URL [" + blurUrl(url_) + "] [serverName:" + serverName_ + "] [portNumber:" + portNumber_ + "] [catalog:" + dbCatalog + "] [schema:" + dbSchema + "] [dbName:" + blurUrl(dbName_) + "]");
      }
      return dbName_;
    } else {
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug(
            "[JDBC] URL [" + blurUrl(url_) + "] [serverName:" + serverName_ + "] [portNumber:" + portNumber_ + "] [catalog:" + dbCatalog + "] [schema:" + dbSchema + "] [dbName:" + dbName_ + "]");
      }
      String fullUrl = url_;
      fullUrl = fullUrl.replace("serverName", serverName_);
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] URL w/ server [" + blurUrl(fullUrl) + "]");
      }
      fullUrl = fullUrl.replace("portNumber", CdStringUtils.isNullOrBlank(portNumber_) ? defaultPortNumber : portNumber_);
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] URL w/ port [" + blurUrl(fullUrl) + "]");
      }
      if (dbCatalog != null) {
        fullUrl = fullUrl.replace("catalog", dbCatalog);
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] URL w/ catalog [" + blurUrl(fullUrl) + "]");
        }
      }
      if (dbSchema != null) {
        fullUrl = fullUrl.replace("schema", dbSchema);
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] URL w/ schema [" + blurUrl(fullUrl) + "]");
        }
      }
      if (dbName_ != null) {
        fullUrl = fullUrl.replace("dbName", dbName_);
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] URL w/ DB [" + blurUrl(fullUrl) + "]");
        }
      }
      if ((this == POSTGRES || fullUrl.contains("jdbc:postgresql")) && !fullUrl.contains(
          "OpenSourceSubProtocolOverride")) {
        try {
          URI uri = new URI(fullUrl.substring(fullUrl.indexOf(':') + 1));
          String query = uri.getQuery();
          if (CdStringUtils.isNullOrBlank(query)) {
            fullUrl += "?";
          } else {
            fullUrl += "&";
          }
          fullUrl += "OpenSourceSubProtocolOverride=true";
          if (OlapLoggers.JDBC.isDebugEnabled()) {
            OlapLoggers.JDBC.debug("[JDBC] Postgres URL fixed for Amazon Redshift [" + blurUrl(
                fullUrl) + "]");
          }
        } catch (URISyntaxException ex) {
          OlapLoggers.JDBC.debug("[JDBC] Postgres URL cannot fix for Amazon Redshift [" + blurUrl(
              fullUrl) + "]", ex);
        }
      }

      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] URL completed [" + blurUrl(fullUrl) + "]");
      }

      return fullUrl;
    }
  }

  public boolean isMySql(String url) {
    return this == MYSQL || url.toLowerCase().contains("jdbc:mysql");
  }

  /**
   * Unlike its neighbours, this check depends only on the URL, because no constant stands for this
   * database.
   */
  public boolean isHyperSQL(String url) {
    return url.toLowerCase().contains("jdbc:hsqldb");
  }

  public boolean isAWSRedshift(String url) {
    return this == AWS_REDSHIFT || url.toLowerCase().contains("jdbc:redshift");
  }

  public boolean isOracle(String url) {
    return this == ORACLE || url.toLowerCase().contains("jdbc:oracle");
  }

  public boolean isSnowflake(String url) {
    return this == SNOWFLAKE || url.toLowerCase().contains("jdbc:snowflake");
  }

  public boolean isAthena(String url) {
    return this == ATHENA
        || url.toLowerCase().contains("jdbc:athena")
        || url.toLowerCase().contains("jdbc:awsathena");
  }

  public boolean isTrino(String url) {
    return this == TRINO || url.toLowerCase().contains("jdbc:trino");
  }

  public boolean isSqlAnywhere(String url) {
    return this == SQLANYWHERE || url.toLowerCase().contains("jdbc:sqlanywhere");
  }

  public boolean isSqlServer(String url) {
    return this == SQLSERVER || url.toLowerCase().contains("jdbc:sqlserver");
  }

  public boolean isPostgres(String url) {
    return this == POSTGRES || url.toLowerCase().contains("jdbc:postgresql");
  }

  /**
   * Both sides are lowercased, so the brace, parenthesis and asterisk text of the bridge URL
   * matches regardless of case.
   */
  public boolean isAccessJdk(String url) {
    // jdbc odbc bridge
    return url.toLowerCase().contains("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb, *.accdb)}".toLowerCase());
  }

  /**
   * The bare "sybase" and "db2" substrings match anywhere in the URL, not only in its scheme.
   */
  public boolean isSybase(String url) {
    return this == SYBASE_JTDS || url.toLowerCase().contains("sybase");
  }

  public boolean isDb2(String url) {
    return this == DB2 || url.toLowerCase().contains("db2");
  }

  /**
   * For a normal constant the url argument is ignored and the fixed discovery URL selects the
   * driver. If no registered driver accepts that URL, DriverManager throws SQLException; the error
   * is logged and an empty list is returned. The result is sorted by property name, ignoring case.
   */
  public List<DriverPropertyInfo> getJdbcProperties(@Nullable String url) {
    try {
      String fixedURL;
      if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
        fixedURL = CdStringUtils.isNotNullAndNotBlank(url) ? url : discoverUrl;
      } else {
        fixedURL = discoverUrl;
      }
      Driver driver = DriverManager.getDriver(fixedURL);
      DriverPropertyInfo[] properties = driver.getPropertyInfo(fixedURL, new Properties());
      List<DriverPropertyInfo> fixed = fixProperties(fixedURL, properties);
      fixed.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.name, o2.name));
      return fixed;
    } catch (SQLException err) {
      OlapLoggers.BUILDER.error("[JDBC] could not retrieve the JDBC properties", err);
    }
    return Collections.emptyList();
  }

  private List<DriverPropertyInfo> fixProperties(String url, DriverPropertyInfo[] infos) {
    List<DriverPropertyInfo> fixed = new ArrayList<>();
    Set<String> excluded = excludedDriverProperties;
    if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
      for (OlapBuilderDriverType dt : OlapBuilderDriverType.values()) {
        if (dt != SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
          String[] parts = dt.discoverUrl.split("(@)|(//)");
          if (parts.length > 0 && url.startsWith(parts[0])) {
            excluded = dt.excludedDriverProperties;
            break;
          }
        }
      }
    }
    for (DriverPropertyInfo info : infos) {
      if (excluded == null || !excluded.contains(info.name)) {
        fixed.add(info);
      }
    }
    return fixed;
  }
}
