/*
 * Connection for in-memory tables; it only binds its data source to the empty-connection base.
 */
package rallemex.iccube.builder.datasource.memory;

import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyConnection;

public class OlapBuilderInMemoryConnection extends OlapBuilderEmptyConnection<OlapBuilderInMemoryDataSource> {

    public OlapBuilderInMemoryConnection(OlapBuilderInMemoryDataSource dataSource) {
        super(dataSource);
    }

}
