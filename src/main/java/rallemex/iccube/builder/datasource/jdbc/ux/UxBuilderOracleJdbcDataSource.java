/*
 * Fixes a JDBC data source to the Oracle driver type and supplies an Oracle-typed empty instance
 * through createEmptyDataSource.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderOracleJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderOracleJdbcDataSource() {
        super(OlapBuilderDriverType.ORACLE);
    }

    public UxBuilderOracleJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.ORACLE);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderOracleJdbcDataSource();
    }

    /**
     * Converting out of the UX edition yields a plain OlapBuilderJdbcDataSource built from this
     * one, with ORACLE kept as its driver type.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.ORACLE);
    }

}
