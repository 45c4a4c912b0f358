/*
 * Fixes a JDBC data source to the SQLSERVER driver type; both constructors pass that type, so a
 * copied source of another type becomes SQL Server.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderSqlServerJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderSqlServerJdbcDataSource() {
        super(OlapBuilderDriverType.SQLSERVER);
    }

    public UxBuilderSqlServerJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SQLSERVER);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderSqlServerJdbcDataSource();
    }

    /**
     * Produces a base-class OlapBuilderJdbcDataSource copied from this one and keeps SQLSERVER, so
     * the result is no longer this subclass.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.SQLSERVER);
    }

}
