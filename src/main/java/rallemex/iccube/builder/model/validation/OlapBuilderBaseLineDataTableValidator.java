/*
 * A line data table validator that adds nothing to OlapBuilderBaseDataTableValidator and only
 * fixes its connection and data source type parameters.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;

public class OlapBuilderBaseLineDataTableValidator<CONNECTION extends IOlapBuilderConnection, DATASOURCE extends IOlapBuilderDataSource<CONNECTION>> extends OlapBuilderBaseDataTableValidator<CONNECTION, DATASOURCE>
{
}
