/*
 * Fixes a JDBC data source to the Postgres driver type; the copy constructor accepts any JDBC
 * source and sets POSTGRES, whatever type that source had.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderPostgresJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderPostgresJdbcDataSource() {
        super(OlapBuilderDriverType.POSTGRES);
    }

    public UxBuilderPostgresJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.POSTGRES);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderPostgresJdbcDataSource();
    }

    /**
     * Returns a base-class OlapBuilderJdbcDataSource copied from this one with the POSTGRES driver
     * type, so the result is no longer this class.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.POSTGRES);
    }

}
