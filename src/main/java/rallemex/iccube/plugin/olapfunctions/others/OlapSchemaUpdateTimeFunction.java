/*
 * Returns the time of the schema's last data update as a date-time entity, turning the Date from
 * the schema information into a Joda LocalDateTime.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInformation;

import java.util.Date;

import org.joda.time.LocalDateTime;

public class OlapSchemaUpdateTimeFunction extends OlapScalarEntityFunction
{
	public static final String NAME = "SchemaUpdateTime";

	/**
	 * Takes no arguments.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

	public OlapSchemaUpdateTimeFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapSchema schema = args.getSchema(context);
		OlapSchemaInformation schemaInformation = schema.getInformation();

		Date timestamp = schemaInformation.getLastDataUpdatedTime();
		// Joda turns the Date instant into local fields using the default time zone, as the
		// refresh-time function does.
		LocalDateTime localDateTime = new LocalDateTime(timestamp);
		return new OlapDateTimeEntity(localDateTime);
	}
}
