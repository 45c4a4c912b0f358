/*
 * Defines a JDBC-backed table that reads its column list from the data source, lists partition
 * keys and builds the SELECT statements that its row readers run. Partition keys come either from
 * a SELECT DISTINCT on the partitioning column, optionally limited by a BETWEEN range, or straight
 * from requested key strings. Each key then gets an OlapBuilderJdbcDataTablePartitionRowReader,
 * which runs the partition SELECT with that key bound to its single "?" placeholder.
 * updateOrInsert writes data back through the typed data source on its own connection rather than
 * one from the pool.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderJdbcDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/***
 * Represents a {@link IOlapBuilderDataTableDef} that can access a {@link OlapBuilderJdbcDataSource}.
 *
 */
@XmlRootElement(name = "jdbcDatatable")
public class OlapBuilderJdbcDataTable extends OlapBuilderBaseJdbcDataTable
{

  /**
   * JAXB unmarshalling of the jdbcDatatable element needs this no-arg constructor.
   */
  public OlapBuilderJdbcDataTable()
  {
      // Do nothing
  }
  public OlapBuilderJdbcDataTable(String tableName, int defaultFetchSize)
  {
    super(tableName, defaultFetchSize);
  }
  
  public OlapBuilderJdbcDataTable(String tableName, List<IOlapBuilderDataColumnDef> columns)
  {
    super(tableName, columns);
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    return "JDBC Table";
  }

  @Override
  public boolean canCleanupNotUsedColumns()
  {
    return true;
  }

  /**
   * Delegates to the static variant with this table's name; the runtime context is not used.
   */
  @Override
  protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context,OlapBuilderJdbcConnection openedConnection, OlapBuilderErrorManager errorManager) throws Exception
  {
    List<? extends IOlapBuilderDataColumnDef> columns = doDiscoverAllColumns(getName(),openedConnection,errorManager);
    return columns;
    
  }

  
  /**
   * Static, so columns can be discovered for any table name; the data source that owns the opened
   * connection does the actual discovery.
   */
  protected static List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(String tableName, OlapBuilderJdbcConnection openedConnection, OlapBuilderErrorManager errorManager) throws Exception
  {
    if (OlapLoggers.BUILDER.isDebugEnabled())
    {
      OlapLoggers.BUILDER.debug("[DB] discovering columns for table [" + tableName + "] started");
    }
    OlapBuilderJdbcDataSource dataSource = openedConnection.getDataSource();
    return dataSource.discoverColumnForTable(tableName,openedConnection);
  }

  /**
   * A non-null request means explicit keys or a key range; null means every distinct value of the
   * partitioning column, with no bounds.
   */
  @Override
  protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions)
  {
    if (requestedPartitions != null)
    {
      return doGetPartitionKeysForLoadPartitions(context,connectionPool,requestedPartitions);
    }

    return doGetPartitionKeysFromJdbcRequest(context,connectionPool,null,null);
  }

  /**
   * Borrows a pooled connection, runs SELECT DISTINCT on the partitioning column and turns each
   * non-null value into a typed key. A non-null from adds a BETWEEN filter and binds from and to
   * as parameters 1 and 2. The result set, the statement and the connection are always released in
   * the finally block.
   */
  private List<IOlapBuilderTablePartitionKey> doGetPartitionKeysFromJdbcRequest(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, @Nullable Object from,@Nullable Object to)
  {
    List<IOlapBuilderTablePartitionKey> partitionKeys = new ArrayList<>();
    final OlapBuilderJdbcConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(),getDataSource());
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try
    {
      
      // A missing column name is an internal error; it is not an SQLException, so it passes the
      // catch below unwrapped.
      String colName = getPartitioningColumnNameX();
      if (CdStringUtils.isNullOrBlank(colName))
      {
        throw new RuntimeException("internal error : missing partition column name for table [" + getName() + "]");
      }
      else
      {
        IOlapBuilderDataColumnDef column = getSelectedColumn(colName);
        OlapBuilderInputType columnType = column.getType();

        // The connection converts the column name into the form used in SQL text.
        String sqlColName = getJbcColumnName(connection,colName); 
        
        // Keys may be read from a separate table; a blank name falls back to this table's own
        // name.
        String pct = getPartitioningColumnNameTableX();
        String pTable;
        if (CdStringUtils.isNullOrBlank(pct))
        {
          pTable = getName(); 
        }
        else
        {
          pTable = pct;
        }
        
        
        if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
        {
          OlapLoggers.BUILDER_TABLE.debug("DB table - partition keys table : "+pTable);
        }

        // For example, with column c, table T and from set, this gives "SELECT DISTINCT c FROM T
        // WHERE c BETWEEN ? AND ? ", with names as returned by the connection.
        String sql = "SELECT DISTINCT " + sqlColName + " FROM " + connection.getTableNameForSqlStatement(pTable) + (from != null ? " WHERE "+sqlColName+" BETWEEN ? AND ? " : "");

        if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
        {
          OlapLoggers.BUILDER_TABLE.debug("DB table - partition keys : "+sql);
        }

        
        statement = connection.createStatement(sql,fetchSize);

        if (from != null)
        {
          if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
          {
            OlapLoggers.BUILDER_TABLE.debug("DB table - partition keys : "+"FROM "+from+" TO "+to);
          }
          
          statement.setObject(1, from);
          statement.setObject(2, to);
        }
        
        // -1 means no cap; any other value makes the driver drop distinct keys beyond that count.
        int maxTablePartitionCount =context.getMaxTablePartitionCount();
        if (maxTablePartitionCount != -1)
        {
          statement.setMaxRows(maxTablePartitionCount);
        }

        resultSet = statement.executeQuery();

        while (resultSet.next())
        {
          Object partitionKey = resultSet.getObject(1);
          // wasNull must be checked after getObject, so SQL NULL partition values never become
          // keys.
          if (!resultSet.wasNull())
          {
            // The raw JDBC value is converted using the partitioning column's declared type.
            partitionKeys.add(OlapBuilderJdbcTablePartitionKey.createFromJdbc(columnType, partitionKey));
            if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
            {
              OlapLoggers.BUILDER_TABLE.debug("DB table - partition key  : "+partitionKey);
            }
          }
        }
        if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
        {
          OlapLoggers.BUILDER_TABLE.debug("DB table - partition keys : "+partitionKeys.size());
        }
      }

      return partitionKeys;

    }
    catch (SQLException ex)
    {
      OlapLoggers.BUILDER_TABLE.error("DB table [" + getName() + "] partition key processing error", ex);
      // Only SQL failures are wrapped, as DATA_PROCESSING_FAILED with the table name and the
      // driver message.
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getName(), ex.getLocalizedMessage());
    }
    finally
    {
      CdJdbcUtils.closeQuietly(resultSet);
      CdJdbcUtils.closeQuietly(statement);
      connectionPool.releaseOpenedConnection(connection);
    }
  }

  /**
   * Parses the requested key strings with the partitioning column's type. A plain list is used as
   * is, without querying the database. A range takes keys 0 and 1 as inclusive bounds and asks the
   * database for the distinct values between them, so it needs at least two keys. The resulting
   * keys are also stored on the context for this table.
   */
  private List<IOlapBuilderTablePartitionKey> doGetPartitionKeysForLoadPartitions(OlapBuilderContext context,OlapBuilderConnectionPool connectionPool, OlapBuilderTableRequestedPartitionKeys requestedPartitions)
  {
    String columnName = getPartitioningColumnNameX();
    // Only null is checked here; the error detail is the literal "<null>".
    if (columnName == null)
    {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_COLUMN_INVALID, getName(), "<null>");
    }

    
    IOlapBuilderDataColumnDef column = getSelectedColumn(columnName);
    OlapBuilderInputType columnType = column.getType();
    List<IOlapBuilderTablePartitionKey> requestedPartitionKeys = new ArrayList<>();
    for (String requestedPartition : requestedPartitions.getKeys())
    {
      requestedPartitionKeys.add(OlapBuilderJdbcTablePartitionKey.createFromCommand(columnType, requestedPartition));
    }

    List<IOlapBuilderTablePartitionKey> dbKeys;
    if (!requestedPartitions.isRange())
    {
      dbKeys = requestedPartitionKeys;
    }
    else
    {
      OlapBuilderJdbcTablePartitionKey from = (OlapBuilderJdbcTablePartitionKey)requestedPartitionKeys.get(0);
      OlapBuilderJdbcTablePartitionKey  to = (OlapBuilderJdbcTablePartitionKey)requestedPartitionKeys.get(1);
      dbKeys = doGetPartitionKeysFromJdbcRequest(context,connectionPool, from.getJdbcValue(),to.getJdbcValue());
    }
    
    // The context gets its own copy, so the stored list and the returned list are separate
    // objects.
    List<IOlapBuilderTablePartitionKey> rKeys = new ArrayList<>();
    for(IOlapBuilderTablePartitionKey dbKey : dbKeys)
    {
      rKeys.add(dbKey);
    }
    
    context.setRequestedTablePartitionKeys(this, rKeys);
    return dbKeys;

    
  }

  /**
   * Called once per partition key, so each partition gets its own reader and query.
   */
  @Override
  protected IOlapBuilderTableRowReader<OlapBuilderJdbcConnection> doCreatePartitionTableRowReaders(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, IOlapBuilderTablePartitionKey partitionKey)
  {
    return new OlapBuilderJdbcDataTablePartitionRowReader(context,connectionPool,this,partitionKey);
  }

  /**
   * Lists every selected column flagged for table select, comma-separated, in the connection's SQL
   * name form, for example "SELECT a, b FROM T". When incrLoad is set, the base class's
   * incremental WHERE clause is appended; the full row reader binds the load marker as parameter
   * 1.
   */
  @Override
  protected String createSelectStatement(OlapBuilderJdbcConnection connection, boolean incrLoad) throws SQLException
  {
    StringBuilder builder = new StringBuilder("SELECT ");
    boolean first = true;
    for (IOlapBuilderDataColumnDef columnDef : getSelectedColumns())
    {
      if (columnDef.isForTableSelect())
      {
        if (!first)
        {
          builder.append(", ");
        }
        builder.append(getJbcColumnName(connection,columnDef));
        first = false;
      }
    }

    // With no column definitions the loop adds nothing, and this yields "SELECT  * FROM T".
    if (getAllColumns().isEmpty()) // Special case when tables have no definitions
    {
      builder.append(" *");
    }

    builder.append(" FROM ").append(connection.getTableNameForSqlStatement(getName()));

    if (incrLoad)
    {
      builder.append(" ").append(getIncrementalWhereClause(connection));
    }

    String sql = builder.toString();

    return sql;

  }

  /**
   * Uses the same column list as createSelectStatement, then filters this table on the
   * partitioning column with one "?" placeholder, which the partition row reader binds to the
   * key's JDBC value. Unlike key discovery, it always reads this table's own name, never the
   * partition-keys table.
   */
  protected String createSelectStatementForPartitioning(OlapBuilderJdbcConnection connection) throws SQLException
  {
    StringBuilder builder = new StringBuilder("SELECT ");
    boolean first = true;
    for (IOlapBuilderDataColumnDef columnDef : getSelectedColumns())
    {
      if (columnDef.isForTableSelect())
      {
        if (!first)
        {
          builder.append(", ");
        }
        builder.append(getJbcColumnName(connection,columnDef));
        first = false;
      }
    }

    String partitionColumn = getPartitioningColumnNameX();

    if (CdStringUtils.isNullOrBlank(partitionColumn))
    {
      throw new RuntimeException("internal error : missing partition column name for table [" + getName() + "]");
    }
    else
    {
      builder.append(" FROM ").append(connection.getTableNameForSqlStatement(getName()));
      String sqlColName = getJbcColumnName(connection,partitionColumn); 
      builder.append(" WHERE ").append(sqlColName).append(" = ?");
    }

    String sql = builder.toString();

    return sql;

  }
  
  /**
   * Both overloads leave the SQL form of the name to the connection.
   */
  protected static String getJbcColumnName(OlapBuilderJdbcConnection connection,IOlapBuilderDataColumnDef  columnDef) throws SQLException 
  {
    return getJbcColumnName(connection,columnDef.getName());
  }
  
  protected static String getJbcColumnName(OlapBuilderJdbcConnection connection,String  columnDefName) throws SQLException
  {
    return connection.getColumnNameForSqlStatement(columnDefName);
  }


  /**
   * A new validator instance is returned on each call.
   */
  @Override
  public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator()
  {
    return new OlapBuilderJdbcDataTableValidator();
  }
 
  
  /**
   * Creates and opens a dedicated connection from the data source; try-with-resources closes it
   * even when the write fails. The inserts and updates, batched up to maxBatchSize, are done by
   * the typed data source.
   */
  @Override
  public void updateOrInsert(OlapRuntimeContext runtimeContext,List<IOlapBuilderDataColumnDef> cacheKeyColumns, List<IOlapBuilderDataColumnDef> cacheValueColumns, Map<List<Comparable>, List<Comparable>> toInsert, Map<List<Comparable>, List<Comparable>> toUpdate, int maxBatchSize) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    final OlapBuilderJdbcDataSource ds =  getTypedDataSource(); 
    try(final OlapBuilderJdbcConnection connection = ds.createConnection(runtimeContext,false))
    {
      connection.open(runtimeContext);
      ds
      .getOrCreateTypedDataSource()
      .updateOrInsert(
            connection, 
            this, 
            cacheKeyColumns, 
            cacheValueColumns, 
            toInsert, 
            toUpdate, 
            maxBatchSize);
    }
   
    
    
  }
  

}
