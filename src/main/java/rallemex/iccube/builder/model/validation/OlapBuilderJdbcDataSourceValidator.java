/*
 * Adds JDBC-specific field checks after the base data source checks, each failure recorded against
 * the field it concerns. Required fields depend on the driver type: the server name can be skipped
 * for one driver type, and Trino needs a catalog and schema in place of a database name. Optional
 * URL parameters must parse as Java properties text, and optional date converters must each
 * compile as a SimpleDateFormat pattern.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

public class OlapBuilderJdbcDataSourceValidator
                extends OlapBuilderBaseDataSourceValidator {

    @Override
    protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource data) {
        super.doValidateFields(context, data);

        // The cast assumes a JDBC data source; any other type throws ClassCastException.
        final OlapBuilderJdbcDataSource myDataSource = (OlapBuilderJdbcDataSource) data;
        validateNotNullField(context, OlapBuilderJdbcDataSource.DRIVER_TYPE, myDataSource.getDriverType());
        // For this driver type the server name is not required, so it is only checked for the
        // other types.
        if (myDataSource.getDriverType() != OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
            validateNotBlankField(context, OlapBuilderJdbcDataSource.SERVER_NAME, myDataSource.getServerName());
        }

        // Trino connections are identified by catalog and schema, so those replace the database
        // name check.
        if (myDataSource.getDriverType() != OlapBuilderDriverType.TRINO) {
            validateNotBlankField(context, OlapBuilderJdbcDataSource.DB_NAME, myDataSource.getDbName());
        } else {
            validateNotBlankField(context, OlapBuilderJdbcDataSource.CATALOG_NAME, myDataSource.getCatalog());
            validateNotBlankField(context, OlapBuilderJdbcDataSource.SCHEMA_NAME, myDataSource.getSchemaName());
        }

        final String urlParams = myDataSource.getUrlParams();
        if (CdStringUtils.isNotNullAndNotBlank(urlParams)) {
            try {
                final Properties params = new Properties();
                params.load(new StringReader(urlParams));
            } catch (IOException | IllegalArgumentException ex) {
                context.addError(OlapBuilderJdbcDataSource.URL_PARAMS, OlapBuilderErrorCode.JDBC_INVALID_PARAMS,
                        myDataSource.getDbName(), ex.getMessage());
            }
        }

        final String stringToDateConverter = myDataSource.getStringDateConverter();
        if (CdStringUtils.isNotNullAndNotBlank(stringToDateConverter)) {
            try {
                // Converters are separated by "_&_" and "epoch" in any case is skipped, e.g.
                // "yyyy-MM-dd_&_epoch" checks one pattern; the first bad pattern stops the loop,
                // so at most one error is added.
                final String[] converters = stringToDateConverter.split("_&_");
                Arrays.stream(converters).forEach(s -> {
                    if (!"epoch".equalsIgnoreCase(s)) {
                        // test converter
                        new SimpleDateFormat(s);
                    }
                });
            } catch (Exception ex) {
                context.addError(OlapBuilderJdbcDataSource.DATE_FORMAT, OlapBuilderErrorCode.JDBC_INVALID_PARAMS,
                        myDataSource.getDbName(), ex.getMessage());
            }
        }
    }
}
