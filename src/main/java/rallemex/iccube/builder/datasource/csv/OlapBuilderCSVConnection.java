/*
 * A directory connection for CSV data sources that adds nothing to its base; it gives the CSV data
 * source a connection type of its own to create for a file system.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.datasource.file.OlapBuilderAbstractFileDataSource;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;

public class OlapBuilderCSVConnection extends OlapBuilderDirectoryConnection {

    public OlapBuilderCSVConnection(OlapBuilderAbstractFileDataSource datasource, OlapAbstractFileSystem fileSystem) {
        super(datasource, fileSystem);
    }
}
