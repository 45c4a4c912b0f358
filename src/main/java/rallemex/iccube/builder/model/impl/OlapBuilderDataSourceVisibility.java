package rallemex.iccube.builder.model.impl;

/**
 * Visibility of a data source beyond the schema build; none means it only feeds the schema.
 */
public enum OlapBuilderDataSourceVisibility {
    /**
     * The data source can also be queried by reports.
     */
    REPORTING
}
