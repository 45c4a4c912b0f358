/*
 * Ties a JDBC data source to the Trino driver type. Unlike the simpler driver classes here, it
 * reports null UX types and keeps its own class through both edition conversions.
 */
package rallemex.iccube.builder.datasource.jdbc.ux;

import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderTrinoJdbcDataSource extends OlapBuilderJdbcDataSource {

    public UxBuilderTrinoJdbcDataSource() {
        super(OlapBuilderDriverType.TRINO);
    }

    public UxBuilderTrinoJdbcDataSource(final OlapBuilderJdbcDataSource dataSource) {
        super(dataSource, OlapBuilderDriverType.TRINO);
    }

    @Override
    protected @Nullable List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    @Override
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        return new UxBuilderTrinoJdbcDataSource();
    }

    /**
     * toUxEdition and fromUxEdition both copy through the constructor that takes any
     * OlapBuilderJdbcDataSource, so the result is always a Trino instance with the TRINO driver
     * type.
     */
    @Override
    public OlapBuilderJdbcDataSource toUxEdition() {
        return new UxBuilderTrinoJdbcDataSource(this);
    }

    @Override
    public OlapBuilderJdbcDataSource fromUxEdition() {
        return new UxBuilderTrinoJdbcDataSource(this);
    }

}
