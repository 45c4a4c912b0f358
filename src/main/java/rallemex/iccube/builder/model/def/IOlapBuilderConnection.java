package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

/**
 * Connection to a data source, opened before its tables are read and pooled by
 * OlapBuilderConnectionPool.
 */
public interface IOlapBuilderConnection {

  /**
   * An invalid connection is closed instead of going back to the pool.
   */
  boolean isInvalid();

  IOlapBuilderDataSource getDataSource();

  /**
   * Opens the connection and checks that it can be used.
   */
  void openForCheckConnection(OlapRuntimeContext context) throws OlapBuilderErrorException;

  /**
   * The context may be null here, unlike openForCheckConnection.
   */
  void open(@Nullable OlapRuntimeContext context) throws OlapBuilderErrorException;

  void close();

  /**
   * Lets the pool tell a connection closed elsewhere.
   */
  boolean isClosed();
}
