/*
 * Checked exception for JDBC data source failures, carrying only a message.
 */
package rallemex.iccube.builder.datasource.jdbc;

public class OlapBuilderJdbcDataSourceException
    extends
    Exception {

  public OlapBuilderJdbcDataSourceException(String msg_) {
    super(msg_);
  }
}
