/*
 * Binds a JDBC data source to the MySQL driver type; both constructors pass MYSQL to the base, so
 * the type is fixed whatever source is copied.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderMySqlJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderMySqlJdbcDataSource() {
        super(OlapBuilderDriverType.MYSQL);
    }

    public UxBuilderMySqlJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.MYSQL);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderMySqlJdbcDataSource();
    }

    /**
     * Leaves the subclass: the copy is a plain OlapBuilderJdbcDataSource that still uses the MySQL
     * driver type.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.MYSQL);
    }

}
