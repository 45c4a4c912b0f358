/*
 * Returns the end time of the schema's last refresh as a date-time entity, taking the Date from
 * the schema information and turning it into a Joda LocalDateTime.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInformation;

import java.util.Date;

import org.joda.time.LocalDateTime;

public class OlapSchemaRefreshTimeFunction extends OlapScalarEntityFunction
{
	public static final String NAME = "SchemaRefreshTime";

	/**
	 * Takes no arguments; every case of the switch goes to the base type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			switch (pos)
			{
				case 0:
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapSchemaRefreshTimeFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapSchema schema = args.getSchema(context);
		OlapSchemaInformation schemaInformation = schema.getInformation();

		Date timestamp = schemaInformation.getRefreshTimeEnd_();
		// Joda turns the Date instant into local date and time fields using the default time zone.
		LocalDateTime localDateTime = new LocalDateTime(timestamp);
		return new OlapDateTimeEntity(localDateTime);
	}
}
