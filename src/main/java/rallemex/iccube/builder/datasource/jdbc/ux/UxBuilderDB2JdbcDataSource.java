/*
 * Binds a JDBC data source to the DB2 driver type, with a DB2-typed empty instance for the base
 * class and a way back to the plain base type.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderDB2JdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderDB2JdbcDataSource() {
        super(OlapBuilderDriverType.DB2);
    }

    public UxBuilderDB2JdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.DB2);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderDB2JdbcDataSource();
    }

    /**
     * Converts to a plain OlapBuilderJdbcDataSource copied from this one that keeps the DB2 driver
     * type, so the result is no longer of this class.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.DB2);
    }

}
