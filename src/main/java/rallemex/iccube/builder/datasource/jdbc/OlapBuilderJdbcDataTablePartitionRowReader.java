/*
 * Reads the rows of one partition of a JDBC table. Initialisation requires an
 * OlapBuilderJdbcDataTable, takes its partition SELECT with a single "?" placeholder, binds the
 * key's JDBC value and runs the query. The reader's name and partition key both come from that
 * key.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcDataTablePartitionRowReader extends OlapBuilderJdbcDataTableRowReader
{
  /**
   * Its JDBC value fills the query's placeholder, and its name becomes this reader's name.
   */
  protected final OlapBuilderJdbcTablePartitionKey partitionKey;

  public OlapBuilderJdbcDataTablePartitionRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, OlapBuilderBaseJdbcDataTable table, IOlapBuilderTablePartitionKey partitionKey)
  {
    // -1 is passed as the row limit, and doInit never sets a maximum row count.
    super(context, connectionPool, -1, table);
    // The key must be an OlapBuilderJdbcTablePartitionKey, or this cast throws.
    this.partitionKey = (OlapBuilderJdbcTablePartitionKey) partitionKey;
  }

  @Override
  public void doInit()
  {
    super.doInit();
    try
    {
      // Only OlapBuilderJdbcDataTable builds a partition SELECT; other tables get
      // TABLE_PARTITION_NOT_SUPPORTED, which passes the SQLException catch unchanged.
      if (!(table instanceof OlapBuilderJdbcDataTable))
      {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_NOT_SUPPORTED, table.getName());
      }

      OlapBuilderJdbcDataTable pTable = (OlapBuilderJdbcDataTable) table;
      String sql = pTable.createSelectStatementForPartitioning(connection);

      if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
      {
        OlapLoggers.BUILDER_TABLE.debug("DB table - [partition : " + partitionKey + "] [fetchSize : " + table.fetchSize + "] " + sql);
      }

      statement = connection.createStatement(sql, table.fetchSize);
      statement.setObject(1, partitionKey.getJdbcValue());

      resultSet = statement.executeQuery();

    }
    catch (SQLException ex)
    {
      OlapLoggers.BUILDER_TABLE.error("DB table [" + getTableName() + "] processing error", ex);
      // Unlike the full-table reader, the message carries only the driver text, not the SQL.
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getFullTableNameForEndUser(), ex.getLocalizedMessage());
    }

  }

  @Override
  public String getName()
  {
    return partitionKey.getName();
  }

  @Override
  @Nullable
  public IOlapBuilderTablePartitionKey getPartitionKey()
  {
    return partitionKey;
  }

}
