/*
 * Pools opened builder connections per data source, with every public method synchronized on the
 * pool. getOrCreateOpenedConnection hands out an idle connection for the data source, or creates
 * and opens a new one, and records it as in use. releaseOpenedConnection puts a valid connection
 * back on its data source's idle list or closes an invalid one, then drops it from the in-use
 * list. close shuts every idle and in-use connection and empties both collections. A connection
 * must be released through the same pool it came from, and only once.
 */
package rallemex.iccube.builder;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

//------------------------------------------------------------------------------
public class OlapBuilderConnectionPool {

  //------------------------------------------------------------------------------
  public static final Logger LOGGER = OlapLoggers.BUILDER;

  //------------------------------------------------------------------------------
  private final Map<IOlapBuilderDataSource, List<IOlapBuilderConnection>> availableConnections = new HashMap<>();
  /**
   * Connections handed out and not yet released; release looks them up with List.remove, so by
   * equals.
   */
  private final List<IOlapBuilderConnection> usedConnections = new ArrayList<>();

  //------------------------------------------------------------------------------
  public synchronized int getConnectionCount() {
    // Counts in-use plus idle connections over all data sources, e.g. 2 in use and idle lists of
    // sizes 1 and 3 give 6.
    int count = usedConnections.size();
    for (List<IOlapBuilderConnection> connections : availableConnections.values()) {
      count += connections.size();
    }
    return count;
  }

  //------------------------------------------------------------------------------
  public synchronized <CONNECTION extends IOlapBuilderConnection> CONNECTION getOrCreateOpenedConnection(
      IOlapBuilderDataSource<CONNECTION> dataSource
  ) {
    // Passes a null runtime context on to createConnection and open.
    return getOrCreateOpenedConnection(null, dataSource);
  }

  //------------------------------------------------------------------------------
  public synchronized <CONNECTION extends IOlapBuilderConnection> CONNECTION getOrCreateOpenedConnection(
      OlapRuntimeContext context,
      IOlapBuilderDataSource<CONNECTION> dataSource
  ) {
    // The map holds lists of the base interface, so a raw double cast is needed; entries in this
    // list were produced by this same data source.
    List<CONNECTION> connections = (List<CONNECTION>) (List) availableConnections.get(dataSource);
    if (connections == null) {
      connections = new ArrayList<>();
      // The list is created on the first request for a data source; release later requires this
      // entry to exist.
      availableConnections.put(dataSource, (List) connections);
    }

    CONNECTION connection;
    // Release appends to the end and reuse takes index 0, so the connection that has been idle
    // longest goes out first.
    if (connections.isEmpty()) {
      // A new connection is opened with the same context before being handed out; if create or
      // open throws, nothing is recorded as used.
      connection = dataSource.createConnection(context, true);
      connection.open(context);
    } else {
      connection = connections.remove(0);
    }

    usedConnections.add(connection);
    return connection;
  }

  //------------------------------------------------------------------------------
  public synchronized <CONNECTION extends IOlapBuilderConnection> void releaseOpenedConnection(
      @Nullable CONNECTION connection
  ) {
    // A null connection is ignored and changes no state.
    if (connection == null) return;

    if (!connection.isInvalid()) {
      // The idle list is found through the connection's own data source, which must equal the key
      // used when it was obtained.
      IOlapBuilderDataSource dataSource = connection.getDataSource();
      List<CONNECTION> connections = (List<CONNECTION>) (List) availableConnections.get(dataSource);
      if (connections == null) {
        // Thrown when no idle list exists for that data source, e.g. no connection was ever
        // obtained for it here, or close has since cleared the map.
        throw new CdProgrammingException("internal error : missing available connections for datasource");
      }

      // A linear scan over the idle list that rejects a second release of the same connection.
      if (connections.contains(connection)) {
        throw new CdProgrammingException("internal error : duplicated released connections");
      }

      connections.add(connection);

    } else {
      try {
        // Invalid connections are closed rather than pooled; a RuntimeException while closing is
        // only logged, so the in-use bookkeeping below still runs.
        connection.close();
      } catch (RuntimeException ex) {
        LOGGER.warn("[conn-pool] error while closing an invalid connection", ex);
      }
    }

    // Runs for both valid and invalid connections; a connection that is not recorded as in use
    // raises an error.
    boolean removed = usedConnections.remove(connection);
    if (!removed) {
      throw new CdProgrammingException("internal error : missing used connection");
    }
  }

  //------------------------------------------------------------------------------
  public synchronized void close() {
    // close available connections
    Collection<List<IOlapBuilderConnection>> values = availableConnections.values();
    for (List<IOlapBuilderConnection> connections : values) {
      int size = connections.size();
      for (int ii = 0; ii < size; ii++) {
        IOlapBuilderConnection connection = connections.get(ii);
        connection.close();
      }
    }
    // Afterwards no idle list exists; the next get for a data source creates a fresh one.
    availableConnections.clear();

    // close used connections too
    int size = usedConnections.size();
    for (int ii = 0; ii < size; ii++) {
      IOlapBuilderConnection connection = usedConnections.get(ii);
      // Any connection still in use was never released, so it is logged as a warning before being
      // closed.
      LOGGER.warn("[conn-pool] closing a not-released connection : " + connection.toString());
      connection.close();
    }
    usedConnections.clear();
  }
}
//------------------------------------------------------------------------------
