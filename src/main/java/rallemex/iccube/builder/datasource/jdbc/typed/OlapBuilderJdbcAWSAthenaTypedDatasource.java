/*
 * Adapts the Trino datasource for Athena and treats the configured catalog and schema as the
 * Athena catalog and database. Tables are listed by querying information_schema directly, and both
 * names reach the driver as connection properties. Columns are not discovered from metadata.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcAWSAthenaTypedDatasource extends OlapBuilderJdbcTrinoTypedDatasource {

  public OlapBuilderJdbcAWSAthenaTypedDatasource(final OlapBuilderDriverType driverType, final String catalogName, final String schemaName) {
    super(driverType, catalogName, schemaName);
  }

  private String getAthenaCatalog() {
    return getCatalogName();
  }

  private String getAthenaDataBase() {
    return getSchemaName();
  }

  @Override
  public ResultSet getDbTables(final DatabaseMetaData metaData, final @Nullable String tableNamePattern) throws SQLException {
    String database = getAthenaDataBase();
    // With a database set, only its tables are listed, and single quotes are doubled so o'hara
    // becomes 'o''hara' inside the literal. A null or blank database lists the tables of every
    // schema.
    String sqlQuery = "SELECT table_catalog AS TABLE_CAT, table_schema as TABLE_SCHEM, table_name as TABLE_NAME, table_type as TABLE_TYPE " +
                      "FROM information_schema.tables " +
                      (CdStringUtils.isNullOrBlank(database) ? "" : "WHERE table_schema = '" + database.replace("'", "''") + "'");
    Statement statement = metaData.getConnection().createStatement();
    return statement.executeQuery(sqlQuery);
  }

  @Override
  public void overrideParams(final Properties params) {
    super.overrideParams(params);
    // For AWS Athena, DataBase and Catalog are not Url parameters but properties
    String database = getAthenaDataBase();
    if (CdStringUtils.isNotNullAndNotBlank(database)) {
      // These are set after the inherited overrides, so they replace any Database or Catalog entry
      // already in params. A blank value adds no entry.
      params.setProperty("Database", database);
    }
    String catalog = getAthenaCatalog();
    if (CdStringUtils.isNotNullAndNotBlank(catalog)) {
      params.setProperty("Catalog", catalog);
    }
  }

  @Override
  public boolean isDiscoverColumnOnMetaSupported() {
    return false;
  }
}
