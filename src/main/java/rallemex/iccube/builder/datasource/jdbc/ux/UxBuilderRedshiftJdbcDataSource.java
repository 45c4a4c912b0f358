/*
 * Fixes a JDBC data source to the AWS_REDSHIFT driver type and makes createEmptyDataSource return
 * an instance of this class rather than of the base.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

public class UxBuilderRedshiftJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderRedshiftJdbcDataSource() {
        super(OlapBuilderDriverType.AWS_REDSHIFT);
    }

    public UxBuilderRedshiftJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.AWS_REDSHIFT);
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderRedshiftJdbcDataSource();
    }

    /**
     * The conversion out of the UX edition drops back to a plain OlapBuilderJdbcDataSource but
     * keeps AWS_REDSHIFT as its driver type.
     */
    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new OlapBuilderJdbcDataSource(this, OlapBuilderDriverType.AWS_REDSHIFT);
    }

}
