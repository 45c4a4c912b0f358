/*
 * Reads a whole JDBC table in one query, optionally filtered for an incremental load. After base
 * initialisation it gets the table's SELECT; a non-null load marker from the context turns on the
 * incremental WHERE clause and is bound as parameter 1. The row limit is applied, the query runs,
 * and SQL failures are reported together with the SQL text.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapBuilderJdbcDataTableFullRowReader extends OlapBuilderJdbcDataTableRowReader
{

  public OlapBuilderJdbcDataTableFullRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderBaseJdbcDataTable table)
  {
    super(context, connectionPool, maxRowCount, table);
  }


  @Override
  public void doInit()
  {
    super.doInit();

    // Starts empty so the error message can still include it if building the statement fails.
    String sql = "";
    try
    {
      Comparable incrLoadMarker = context.getIncrementalLoadMarker(table);

      // A non-null marker is what asks for the incremental WHERE clause, keeping the clause and
      // the bound parameter in step.
      sql = table.createSelectStatement(connection,incrLoadMarker!=null);
      if (OlapLoggers.BUILDER_TABLE.isDebugEnabled())
      {
        OlapLoggers.BUILDER_TABLE.debug("DB table SQL (fetchSize=" + table.fetchSize + "):" + sql);
      }
      if (CdStringUtils.isNullOrBlank(sql))
      {
        // A blank statement marks the result as empty, and no statement is created or run.
        emptyRS = true;
        return;
      }
      statement = connection.createStatement(sql,table.fetchSize);
      // -1 means unlimited; any other value caps the rows the driver returns.
      if (maxRowCount != -1)
      {
        statement.setMaxRows(maxRowCount);
      }
      
      if (incrLoadMarker != null)
      {
        
        // Joda dates are turned into java.sql types through epoch milliseconds, because the driver
        // expects JDBC types. A LocalDateTime marker is bound as a timestamp, while other values go
        // through setObject unchanged.
        if (incrLoadMarker instanceof LocalDate incrLoadMarkerAsDate )
        {
          Date date = incrLoadMarkerAsDate.toDate();
          long time = date.getTime();
          statement.setDate(1,new java.sql.Date(time));
        }
        else if (incrLoadMarker instanceof LocalDateTime incrLoadMarkerAsDateTime )
        {
          Date date = incrLoadMarkerAsDateTime.toDate();
          long time = date.getTime();
          statement.setObject(1,new java.sql.Timestamp(time));
        }
        else
        {
          statement.setObject(1,incrLoadMarker);
        }
      }
      
      Logger logger = context.getLoggers().builderTable();
      long startMS = System.currentTimeMillis();
      resultSet = statement.executeQuery();
      long elapsedMS = System.currentTimeMillis() - startMS;
      if (logger.isDebugEnabled())
      {
        // Elapsed time is truncated to whole seconds: 2500 ms prints as 2.
        logger.debug(String.format("table [%s] [ partition : %s ] has executed the query [ %s sec ]",table.getName(),getName(),CdStringUtils.formatNice((int) (elapsedMS / 1000.0))));
      }

    }
    catch (SQLException ex)
    {
      OlapLoggers.BUILDER_TABLE.error("DB table [" + getTableName() + "] processing error", ex);
      // The failing SQL is appended in brackets to the driver message for the end user.
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_PROCESSING_FAILED, getFullTableNameForEndUser(), ex.getLocalizedMessage() + ". [" + sql + "]");
    }
  }

  @Override
  public boolean isRowSafe()
  {
    return false;
  }

}
