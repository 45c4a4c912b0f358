package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.datasource.file.OlapBuilderBaseFileDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * Base validator for file base data table definition objects.
 */
public class OlapBuilderFileLineDataTableValidator
        extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderDirectoryConnection,
        IOlapBuilderDataSource<OlapBuilderDirectoryConnection>> {


    /**
     * Perform table validation.
     *
     * @param context    validation context
     * @param dataSource data source of the table
     * @param dataTable  data table bean to validate
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderDataSource<OlapBuilderDirectoryConnection> dataSource,
                              IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) {
        OlapBuilderBaseFileDataTable myDataTable = (OlapBuilderBaseFileDataTable) dataTable;

        String encoding = myDataTable.getFileEncoding();
        // An unsupported encoding stops the separator and base checks, since reading the file
        // would fail anyway; a null encoding makes this call throw.
        if (!(Charset.isSupported(encoding))) {
            context.addError(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
        } else {
            validateColumnSeparator(context, myDataTable);
            super.doValidate(context, dataSource, dataTable);
        }

        // Partitioning is checked whatever the encoding result, so both errors can show up
        // together.
        if (myDataTable.hasTablePartitioning()) {
            StringBuilder builder = new StringBuilder();

            OlapBuilderConnectionPool connectionPool = context.getConnectionPool();
            // The connection is taken from the shared pool and must be given back in the finally
            // block, even when reading the file names fails.
            OlapBuilderDirectoryConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), myDataTable.getDataSource());
            try {
                CdLineReader lineReader = myDataTable.createLineReader(context.asRuntimeContext(), connection);
                if (lineReader != null) {
                    final OlapBuilderBaseFileDataTable.PartitionExtractor extractor = myDataTable.createPartitionExtractor();
                    // collect the file names from which no partition can be extracted
                    lineReader.forEachFileName(fileName -> {
                        boolean error = false;
                        try {
                            // A file name that yields no partition, a blank one, or an extraction
                            // error counts as a failure; the names build a comma list, e.g.
                            // "a.csv,b.csv".
                            final String partition = extractor.extract(fileName);
                            error = CdStringUtils.isNullOrBlank(partition);
                        } catch (OlapBuilderErrorException ex) {
                            error = true;
                        }
                        if (error) {
                            builder.append(builder.toString().isEmpty() ? "" : ",").append(fileName);
                        }
                    });

                }
            } finally {
                connectionPool.releaseOpenedConnection(connection);
            }

            String errors = builder.toString();
            // All failing files go into a single error attached to the partitioning strategy
            // field.
            if (!errors.isEmpty()) {
                context.addError(OlapBuilderBaseFileDataTable.PARTITIONING_STRATEGY,
                        OlapBuilderErrorCode.WRONG_PARTITION_STRATEGY, myDataTable.getPartitioningStrategy(), errors);
            }
        }
    }

    /**
     * Validate column separator.
     *
     * @param context     validation context
     * @param myDataTable my data table
     */
    protected void validateColumnSeparator(OlapBuilderValidationContext context, OlapBuilderBaseFileDataTable myDataTable) {
        validateNotNullField(context, OlapBuilderLineDataTable.COLUMN_SEPARATOR, myDataTable.getColumnSeparator());
    }


    /**
     * Check that the file of a single-file table exists.
     *
     * @param context    runtime context
     * @param connection open directory connection
     * @param dataTable  data table definition
     * @return true if the file exists or the table is not a single file; false otherwise
     */
    @Override
    protected boolean checkTableExists(OlapRuntimeContext context,
                                       OlapBuilderDirectoryConnection connection,
                                       IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) throws SQLException {
        OlapBuilderBaseFileDataTable myDataTable = (OlapBuilderBaseFileDataTable)dataTable;
        // Only single-file tables are checked against the file system; other table types always
        // count as existing.
        if (myDataTable.isSingleFile()) {
            String fileName = myDataTable.getFileName();
            return connection.isFileExist(context, fileName);
        }
        return true;
    }
}
