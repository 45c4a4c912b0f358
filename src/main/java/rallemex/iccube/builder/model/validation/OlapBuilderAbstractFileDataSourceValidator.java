/*
 * Validates file-based data sources: the base name check runs first, then the directory must be
 * set. The table checks inherited from the base validator run afterwards.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.datasource.file.OlapBuilderAbstractFileDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;

public class OlapBuilderAbstractFileDataSourceValidator extends OlapBuilderBaseDataSourceValidator
{
    @Override
    protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource)
    {
        // Keeps the base name check; dropping this call would skip the empty-name error for file
        // sources.
        super.doValidateFields(context, dataSource);
        
        // Cast
        OlapBuilderAbstractFileDataSource myDataSource = (OlapBuilderAbstractFileDataSource)dataSource;

        // DIRECTORY not null
        this.validateNotNullField(context, OlapBuilderAbstractFileDataSource.DIRECTORY, myDataSource.getDirectory());
    }

}
