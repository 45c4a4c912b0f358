/*
 * Binds a JDBC data source to the SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL driver type, with empty
 * instances of this class and a conversion back to the base type.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderUrlJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderUrlJdbcDataSource() {
        super(OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
    }

    public UxBuilderUrlJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderUrlJdbcDataSource();
    }

    /**
     * Returns a plain OlapBuilderJdbcDataSource that still carries the
     * SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL driver type and leaves this subclass behind.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL);
    }

}
