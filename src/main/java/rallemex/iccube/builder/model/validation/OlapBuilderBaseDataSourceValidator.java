/*
 * Validates a data source by first checking its own fields and then opening a connection to
 * validate its tables as children. Subclasses extend the field checks by overriding
 * doValidateFields and calling super. The table check gets a connection from the context's pool,
 * opens it and always releases it. Connection or table failures raised as
 * OlapBuilderErrorException become validation errors and do not propagate.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;

import org.apache.commons.lang3.StringUtils;

public class OlapBuilderBaseDataSourceValidator extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource>
{

	/**
	 * Final so that every data source follows the same order: the context gate, then fields, then
	 * tables.
	 */
	@Override
	protected final void doValidate(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled model, IOlapBuilderDataSource dataSource)
    {
        // When the context is not validating data sources, neither fields nor tables are checked
        // and no connection is opened.
        if (!context.isValidatingDataSource())
            return;
        
		// Fields are checked before tables, and table validation still runs when a field error was
		// added.
		this.doValidateFields(context, dataSource);
		this.doValidateTables(context, dataSource);
    }
    
    protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource)
    {
        // Name
        if (StringUtils.isBlank(dataSource.getName()))
		{
			context.addError(OlapBuilderErrorCode.DATASOURCE_NAME_EMPTY);
		}
    }
    
    private void doValidateTables(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource)
    {
        OlapBuilderConnectionPool connectionPool = context.getConnectionPool();

        // Open Connection
        IOlapBuilderConnection connection = null;
		try
		{
            // The pooled connection is opened explicitly before use.
            connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);
            connection.open(context.asRuntimeContext());
            
            // Validate Tables
            validateChildren(context, dataSource, dataSource.getTables());
		}
		catch (OlapBuilderErrorException ex)
		{
			// Model not valid !!!
			context.addError(ex.getError());
            // The finally block still releases the connection after this return; any other
            // exception type leaves the method but is released the same way.
            return;
		}
        finally
        {
            // Release connection
            connectionPool.releaseOpenedConnection(connection);
        }
    }

}
