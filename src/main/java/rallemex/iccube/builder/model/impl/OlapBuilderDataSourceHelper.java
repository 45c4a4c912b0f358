package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataSource;
import rallemex.iccube.builder.datasource.file.OlapBuilderAbstractFileDataSource;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.util.List;

/**
 * Checks the data sources of a schema against the licence.
 */
public final class OlapBuilderDataSourceHelper {

    /**
     * Data sources usable without the licence of all data sources: files and the internal ones.
     */
    private static final List<Class<?>> ALWAYS_LICENSED = List.of(
            OlapBuilderAbstractFileDataSource.class,
            OlapBuilderInMemoryDataSource.class,
            OlapBuilderBufferDataSource.class,
            OlapBuilderEmptyDataSource.class
    );

    private OlapBuilderDataSourceHelper() {
    }

    /**
     * Throws DATASOURCE_NOT_AUTH when the data source type needs the licence of all data sources
     * and that licence is missing.
     */
    public static void assertUsage(boolean allDataSourcesLicensed, Class<?> dataSourceType, String dataSourceName) {
        if (allDataSourcesLicensed) {
            return;
        }
        // isAssignableFrom also lets subclasses through, so every concrete file data source passes
        // through the abstract file type.
        for (Class<?> licensed : ALWAYS_LICENSED) {
            if (licensed.isAssignableFrom(dataSourceType)) {
                return;
            }
        }
        // Reached only when the licence is missing and the type extends none of the
        // always-licensed types.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATASOURCE_NOT_AUTH, dataSourceName);
    }
}
