/*
 * Holds one JDBC connection for an OlapBuilderJdbcDataSource. onOpen loads the driver class, opens
 * the connection through DriverManager with the data source's URL and properties, and then adjusts
 * Oracle remarks and synonyms, auto-commit and read-only mode as the data source flags allow.
 * onClose closes the connection and passes along whether auto-commit was turned off. Metadata,
 * name quoting and statement creation first call assertIsOpen. createWriteConnection opens a
 * second connection, always without auto-commit, that this object never stores or closes.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdOsUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcConnection
    extends
    OlapBuilderAbstractConnection<OlapBuilderJdbcDataSource>
    implements
    IBuilderJdbcConnection,
    AutoCloseable {

  // Attributes

  private volatile boolean invalid = false;
  /**
   * This is null until onOpen succeeds and set back to null by onClose. getConnection returns it
   * without any open check.
   */
  private Connection connection;
  /**
   * This is true only after onOpen has turned auto-commit off. It is handed to
   * CdJdbcUtils.closeQuietly when the connection closes.
   */
  private boolean rollback = false;

  // CONSTRUCTOR

  public OlapBuilderJdbcConnection(OlapBuilderJdbcDataSource dataSource) {
    super(dataSource);

    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] creating a new MDX connection ["
          +
          System.identityHashCode(this)
          +
          "]");
    }
  }

  @Override
  protected void checkOnOpenConnectionEx()
      throws OlapBuilderErrorException {
    // For Trino, fetching the catalog list forces a call to the server, so a failure surfaces here
    // as an IO_ERROR instead of on the first query.
    if (this.dataSource.isTrino()) {
      try {
        DatabaseMetaData md = getMetaData();
        ResultSet catalogs = md.getCatalogs();
        try {
          catalogs.close();
        } finally {
          CdJdbcUtils.closeQuietly(catalogs);
        }
      } catch (SQLException err) {
        OlapLoggers.BUILDER.error("Trino connection error", err);
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, err.getMessage());
      }
    }
  }

  public void markAsInvalid() {
    this.invalid = true;
  }

  @Override
  public boolean isInvalid() {
    return this.invalid;
  }

  @Override
  public DatabaseMetaData getMetaData()
      throws SQLException {
    assertIsOpen();
    return this.connection.getMetaData();
  }

  /**
   * The caller owns the returned connection and must commit and close it. Unlike onOpen, driver
   * and SQL exceptions are thrown raw rather than wrapped.
   */
  public Connection createWriteConnection()
      throws ClassNotFoundException, InstantiationException,
      IllegalAccessException, SQLException, InvocationTargetException, NoSuchMethodException {
    // 1. Loading the JDBC driver
    this.loadJdbcDriverClass(this.dataSource.getDriverName());

    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] opening a new write DB connection ["
          +
          System.identityHashCode(this)
          +
          "]");
    }

    Connection conn =
        createJdbcConnection(this.dataSource.getOrCreateURL(), this.dataSource.getOrCreateParams());

    conn.setAutoCommit(false);

    if (conn instanceof OracleConnection) {
      OracleConnection orclConn = (OracleConnection) conn;
      orclConn.setRemarksReporting(false);
      if (this.dataSource.isIncludeSynonyms()) {
        OlapLoggers.JDBC.debug("[JDBC] including synonyms");
        orclConn.setIncludeSynonyms(true);
      }
    }

    return conn;
  }

  @Override
  protected void onOpen(OlapRuntimeContext context)
      throws OlapBuilderErrorException {
    try {
      // Loading the JDBC driver
      this.loadJdbcDriverClass(this.dataSource.getDriverName());

      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] opening a new DB connection ["
            + System.identityHashCode(this) + "]");
      }

      // This check runs after the driver class has loaded, so a missing driver is reported as
      // ClassNotFoundException before the operating system is checked.
      if (this.dataSource.isAccessJdk() && !CdOsUtils.isWindows()) {
        // MS Access databases are only supported on Windows
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND,
            this.dataSource.getDriverName());
      }

      this.connection =
          createJdbcConnection(this.dataSource.getOrCreateURL(), this.dataSource.getOrCreateParams());
      if (this.connection instanceof OracleConnection) {
        OracleConnection orclConn = (OracleConnection) this.connection;
        orclConn.setRemarksReporting(false);
        if (this.dataSource.isIncludeSynonyms()) {
          OlapLoggers.JDBC.debug("[JDBC] including synonyms");
          orclConn.setIncludeSynonyms(true);
        }
      }

      // Auto-commit is turned off only when the data source does not disable this and its typed
      // data source supports it. The rollback flag records that this happened.
      boolean isJdbcAutoCommitFalseActivated = !this.dataSource.disableAutoCommitFalse();
      if (isJdbcAutoCommitFalseActivated && this.dataSource.getOrCreateTypedDataSource().supportsAutoCommit()) {
        OlapLoggers.JDBC.debug("[JDBC] setAutoCommit false (rollback)");
        this.connection.setAutoCommit(false);
        rollback = true;
      }
      // Drivers that cannot go read-only throw SQLFeatureNotSupportedException, which is only
      // logged. Any other SQLException reaches the outer catch and fails the open.
      try {
        if (!this.dataSource.disableReadOnlyMode() && !this.connection.isReadOnly()) {
          this.connection.setReadOnly(true);
        }
      } catch (SQLFeatureNotSupportedException ignored) {
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] DB connection readonly mode could not be activated");
        }
      }
    } catch (ClassNotFoundException ex) {
      // Building appropriate exception
      throw new OlapBuilderErrorException(ex,
          OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND,
          new Serializable[]{this.dataSource.getDriverName()});

    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
             InvocationTargetException ex) {
      throw new OlapBuilderErrorException(ex,
          OlapBuilderErrorCode.JDBC_DRIVER_CANNOT_BE_INSTANTIATED,
          new Serializable[]{this.dataSource.getDriverName()});

    } catch (SQLException ex) {
      // The third message argument is ex.toString() when the exception has no localized message;
      // otherwise it is the exception itself. A null user becomes "".
      String message = ex.getLocalizedMessage();
      String userName = this.dataSource.getUserEx();
      throw new OlapBuilderErrorException(ex,
          OlapBuilderErrorCode.JDBC_CONNECTION_CANNOT_BE_CREATED,
          new Serializable[]{this.dataSource.getOrCreateURL(),
              userName == null ? "" : userName,
              message == null ? ex.toString() : ex});
    }
  }

  /**
   * Blank names, such as those of SNOWFLAKE, TRINO and ATHENA, load nothing. Otherwise
   * Class.forName initializes the class and one instance is built through its no-argument
   * constructor, which can throw the reflective exceptions declared here.
   */
  protected void loadJdbcDriverClass(String driverClassName)
      throws ClassNotFoundException, InstantiationException,
      IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    if (CdStringUtils.isNotNullAndNotBlank(driverClassName)) {
      Class.forName(driverClassName)
          .getDeclaredConstructor()
          .newInstance();
    }
  }

  /**
   * This is a protected hook; both onOpen and createWriteConnection open their connections through
   * it.
   */
  protected Connection createJdbcConnection(String url, Properties info)
      throws SQLException {
    return DriverManager.getConnection(url, info);
  }

  @Override
  protected void onClose() {
    // 1. Frees all JDBC ressources.
    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] closing the DB connection ["
          +
          System.identityHashCode(this)
          +
          "]");
    }
    // Nulling the field afterwards drops the reference to the closed connection.
    CdJdbcUtils.closeQuietly(this.connection, this.rollback);
    this.connection = null;
  }

  public String getTableNameForSqlStatement(String tableName_)
      throws SQLException {
    assertIsOpen();
    return this.dataSource.getEntityNameForSqlStatement(this.connection.getMetaData(), tableName_, true);
  }

  // Gets the full column name
  public String getColumnNameForSqlStatement(String columnName)
      throws SQLException {
    assertIsOpen();
    return this.dataSource.getEntityNameForSqlStatement(this.connection.getMetaData(), columnName, false);
  }

  /**
   * The statement is forward-only and read-only. The fetch size is not set for the Access bridge,
   * so that driver keeps its own setting.
   */
  @Override
  @Nullable
  public PreparedStatement createStatement(String sql, int nbRows)
      throws SQLException {
    assertIsOpen();
    PreparedStatement stmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    // On MySQL, Integer.MIN_VALUE makes the driver stream the rows
    if (this.dataSource.isMySql()) {
      stmt.setFetchSize(Integer.MIN_VALUE);
    } else if (!this.dataSource.isAccessJdk()) {
      stmt.setFetchSize(nbRows);
    }
    return stmt;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }
}
