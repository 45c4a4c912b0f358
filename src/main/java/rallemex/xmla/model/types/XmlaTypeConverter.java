/*
 * Converts values to and from text according to a CdXmlaSchemaType. toString turns enums into
 * numeric codes and timestamps into pattern text; fromString parses timestamps, booleans, numbers
 * and variants, and rejects any other type. Both timestamp paths lock the shared DATE_FORMAT.
 */
package rallemex.xmla.model.types;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdAbstractEnum;
import rallemex.common.lang.CdXmlaSchemaType;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public abstract class XmlaTypeConverter {


	/**
	 * A single static SimpleDateFormat is shared by every caller. SimpleDateFormat is not
	 * thread-safe, so every use synchronizes on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // does not support microseconds

	public static String toString(CdXmlaSchemaType type, Object value) {
		// Under DBTYPE_WSTR an enum falls through to value.toString(), its constant name, e.g.
		// XmlaPropertyAccessType.Read gives "Read".
		if(type != CdXmlaSchemaType.DBTYPE_WSTR) {
			// Checked before isEnum because these enums are Java enums too:
			// MDMEASURE_AGGR_CALCULATED must give "127", not its ordinal "7".
			if(value instanceof CdAbstractEnum) {
				return Integer.toString(((CdAbstractEnum)value).getPosition());
			} else if(value.getClass().isEnum()) {
				// Enums without CdAbstractEnum give their ordinal, e.g.
				// XmlaPropertyAccessType.ReadWrite gives "2".
				return Integer.toString(((Enum<?>)value).ordinal());
			}
		}
		if(type == CdXmlaSchemaType.DBTYPE_DBTIMESTAMP) {
			synchronized(DATE_FORMAT) {
				return DATE_FORMAT.format((Timestamp)value);
			}
		}
		return value.toString();
	}
	
	@Nullable
	public static Object fromString(CdXmlaSchemaType type, @Nullable String value) {
		if(value == null) {
			return null;
		}
		if(type == CdXmlaSchemaType.DBTYPE_DBTIMESTAMP) {
			try {
				Date date;
				synchronized(DATE_FORMAT) {
					date = DATE_FORMAT.parse(value);
				}
				return new Timestamp(date.getTime());
			} catch (ParseException ex) {
				throw new CdRuntimeException(ex, "unexpected timestamp format [" + value +"]");
			}
		} else if(type == CdXmlaSchemaType.DBTYPE_BOOL) {
			// Never fails: "true" in any case gives true, and any other text gives false.
			return Boolean.parseBoolean(value);
		} else if(type.isNumeric()) {
			try {
				// Every numeric type comes back as a Double, so "42" gives 42.0.
				return Double.parseDouble(value);
			} catch (NumberFormatException ex) {
				throw new CdRuntimeException(ex, "unexpected numeric value format [" + value + "]");
			}
		} else if(type == CdXmlaSchemaType.DBTYPE_VARIANT) {
			return value;
		}
		throw new CdProgrammingException("unsupported [" + type + "]");
	}
}
