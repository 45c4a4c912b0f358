/*
 * Sybase datasource that keeps the SQL-Server-like behaviour unchanged: database name as catalog,
 * excluded system schemas and dotted-name splitting.
 */
package rallemex.iccube.builder.datasource.jdbc.typed;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;

public class OlapBuilderJdbcSybaseTypedDatasource extends OlapBuilderJdbcSqlServerLikeTypedDatasource {

    public OlapBuilderJdbcSybaseTypedDatasource(OlapBuilderDriverType driverType, String dbName, String schemaName) {
        super(driverType, dbName, schemaName);
    }
}
