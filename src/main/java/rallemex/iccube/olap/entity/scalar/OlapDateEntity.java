/*
 * Wraps an immutable Joda LocalDate as a date-only scalar for the OLAP evaluator. Accessors and
 * helpers read fields or derive new LocalDate values from the wrapped date without changing it.
 * The overrides render the date as XMLA, plain, Java-pattern, Excel-style or tidy-table text.
 * Subtracting one date from another yields a numeric day count, while adding or subtracting a
 * number yields a new entity. Java-pattern formatters are cached per statement under a
 * locale-and-pattern key shared with the date-time entity.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.common.formatter.ExcelPoiFormatter;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.utils.ic3DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Joda Date Time Only Date No Time
 */
public class OlapDateEntity extends OlapAbstractScalarEntity<OlapDateEntity> {
	public static final String FRIENDLY_NAME = "date";
	/**
	 * Slot assigned once at class load by OlapScalarOperators for this class and handed back by
	 * getOperatorIndex.
	 */
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapDateEntity.class);

	/**
	 * This field is never reassigned and LocalDate is immutable, so the plus, minus, with, start,
	 * end, next and previous helpers below return a LocalDate and leave this entity unchanged;
	 * callers wrap that result themselves when they need a scalar again.
	 */
	private final LocalDate value;

	public OlapDateEntity(LocalDate value) {
		this.value = value;
	}

	public OlapDateEntity(int year, int monthOfYear, int dayOfMonth) {
		this(new LocalDate(year, monthOfYear, dayOfMonth));
	}

	/**
	 * Joda takes the calendar date of the instant in the JVM default time zone, so the same Date
	 * can give different days on servers set to different zones.
	 */
	public OlapDateEntity(Date date) {
		this(new LocalDate(date));
	}

	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.DATE;
	}

	public LocalDateTime toDateTime(int hours, int minutes) {
		return value.toLocalDateTime(new LocalTime(hours, minutes));
	}

	public LocalDate plusDays(int days) {
		return value.plusDays(days);
	}

	public LocalDate plusMonths(int months) {
		return value.plusMonths(months);
	}

	public LocalDate plusYears(int years) {
		return value.plusYears(years);
	}

	public LocalDate minusDays(int days) {
		return value.minusDays(days);
	}

	public LocalDate minusMonths(int months) {
		return value.minusMonths(months);
	}

	public LocalDate minusYears(int years) {
		return value.minusYears(years);
	}

	public LocalDate withYear(int year) {
		return value.withYear(year);
	}

	public LocalDate withMonthOfYear(int monthOfYear) {
		return value.withMonthOfYear(monthOfYear);
	}

	public LocalDate withDayOfMonth(int dayOfMonth) {
		return value.withDayOfMonth(dayOfMonth);
	}

	public LocalDate withDayOfWeek(int dayOfWeek) {
		return value.withDayOfWeek(dayOfWeek);
	}

	public LocalDate withDayOfYear(int dayOfYear) {
		return value.withDayOfYear(dayOfYear);
	}

	/**
	 * Calendar boundaries and neighbouring periods are computed by ic3DateTime; this class only
	 * supplies the wrapped date.
	 */
	public LocalDate startOfWeek() {
		return ic3DateTime.startOfWeek(value);
	}

	public LocalDate startOfMonth() {
		return ic3DateTime.startOfMonth(value);
	}

	public LocalDate startOfQuarter() {
		return ic3DateTime.startOfQuarter(value);
	}

	public LocalDate startOfYear() {
		return ic3DateTime.startOfYear(value);
	}


	public LocalDate endOfWeek() {
		return ic3DateTime.endOfWeek(value);
	}

	public LocalDate endOfMonth() {
		return ic3DateTime.endOfMonth(value);
	}

	public LocalDate endOfQuarter() {
		return ic3DateTime.endOfQuarter(value);
	}

	public LocalDate endOfYear() {
		return ic3DateTime.endOfYear(value);
	}

	public LocalDate nextDay() {
		return ic3DateTime.nextDay(value);
	}

	public LocalDate nextWeek() {
		return ic3DateTime.nextWeek(value);
	}

	public LocalDate nextMonth() {
		return ic3DateTime.nextMonth(value);
	}

	public LocalDate nextQuarter() {
		return ic3DateTime.nextQuarter(value);
	}

	public LocalDate nextYear() {
		return ic3DateTime.nextYear(value);
	}

	public LocalDate previousDay() {
		return ic3DateTime.previousDay(value);
	}

	public LocalDate previousWeek() {
		return ic3DateTime.previousWeek(value);
	}

	public LocalDate previousMonth() {
		return ic3DateTime.previousMonth(value);
	}

	public LocalDate previousQuarter() {
		return ic3DateTime.previousQuarter(value);
	}

	public LocalDate previousYear() {
		return ic3DateTime.previousYear(value);
	}

	public LocalDate value() {
		return value;
	}


	public int year() {
		return value.getYear();
	}

	public int day() {
		return value.getDayOfMonth();
	}

	public int month() {
		return value.getMonthOfYear();
	}

	/**
	 * Joda ISO numbering: 1 is Monday through 7 is Sunday.
	 */
	public int dayOfWeek() {
		return value.getDayOfWeek();
	}

	public int dayOfMonth() {
		return value.getDayOfMonth();
	}

	public int dayOfYear() {
		return value.getDayOfYear();
	}

	/**
	 * ISO week-based year, which can differ from year() around New Year: 2021-01-01 falls in week
	 * 53 of weekyear 2020.
	 */
	public int weekyear() {
		return value.getWeekyear();
	}

	public int weekOfWeekyear() {
		return value.getWeekOfWeekyear();
	}

	/**
	 * Feeds minus(OlapDateEntity), which subtracts two of these values to get a day difference.
	 */
	public long getLocalMillis() {
		return CdJodaTimeUtil.localMillis(value);
	}

	@Override
	public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
		return CdXmlaSchemaType.DBTYPE_DBTIMESTAMP;
	}

	@Override
	public String asXmlaString() {
		// The type is reported as a timestamp, so the time is pinned to midnight: 2024-03-05 is
		// sent as 2024-03-05T00:00:00.000.
		return value.toLocalDateTime(new LocalTime(0, 0, 0)).toString();
	}

	@Override
	public String asString() {
		// ISO date only, e.g. 2024-03-05; toString and toTidyTableValue return the same text.
		return value.toString();
	}

	@Override
	public LocalDate asValue() {
		return value;
	}

	@Override
	public Class getUnderlyingJavaNativeValueType() {
		return LocalDate.class;
	}

	@Override
	public boolean doIsConvertibleToJavaType(Class target) {
		return target.isAssignableFrom(LocalDate.class) || target.isAssignableFrom(String.class);
	}

	@Override
	@Nullable
	public Object doAsJavaNativeValue(Class expectedClazz) {
		// isAssignableFrom also accepts supertypes, and LocalDate is tested first, so a target of
		// Object gets the LocalDate itself, not its string. An unrelated target gets null,
		// matching a false from doIsConvertibleToJavaType.
		if (expectedClazz.isAssignableFrom(LocalDate.class)) {
			return value;
		} else if (expectedClazz.isAssignableFrom(String.class)) {
			return asString();
		} else {
			return null;
		}
	}

	@Override
	public int getOperatorIndex() {
		return operatorIndex;
	}

	@Override
	public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
		// The key type lives in OlapDateTimeEntity, so date and date-time values formatted with
		// the same locale and pattern share one cached formatter within a statement.
		Object key = new OlapDateTimeEntity.DateTimeFormatterKey(locale, pattern);
		DateTimeFormatter df = (DateTimeFormatter) context.getStatementCachedObject(key);
		if (df == null) {
			df = DateTimeFormat.forPattern(pattern).withLocale(locale);
			context.addStatementCachedObject(key, df);
		}

		return df.print(value);
	}


	/**
	 * Prints one date in 1800 and one in 1500 three ways, via ISO toString, a Joda pattern
	 * formatter and java.text.SimpleDateFormat over toDate(), so the outputs can be compared side
	 * by side.
	 */
	public static void main(String[] args) {
		final LocalDate x = new LocalDate(1800, 12, 15);
		final LocalDate y = new LocalDate(1500, 12, 15);

		System.out.println("iso : " + x.toString());
		DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US);
		System.out.println("joda: " + df.print(x));
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		System.out.println("ic3 : " + df1.format(x.toDate()));

		System.out.println("iso : " + y);
		DateTimeFormatter df2 = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US);
		System.out.println("joda: " + df2.print(y));
		SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		System.out.println("ic3 : " + df3.format(y.toDate()));
	}

	@Override
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
		String formatted = ExcelPoiFormatter.formatDate(format, locale, value);
		return formatted;
	}

	@Override
	public String toTidyTableValue() {
		return value.toString();
	}

	@Override
	public OlapScalarEntityTidyType toTidyTableValueType() {
		// Tagged as DATETIME even though the tidy value is a date-only ISO string.
		return OlapScalarEntityTidyType.DATETIME;
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}

	public OlapNumericEntity minus(OlapDateEntity ent2) {
		// The result is this date minus ent2, so swapping the operands flips the sign; the millis
		// gap is divided by DEFAULT_MILLIS_IN_DAY to express it in days.
		double days = (getLocalMillis() - ent2.getLocalMillis()) / CdJodaTimeUtil.DEFAULT_MILLIS_IN_DAY;

		return new OlapNumericEntity(days);
	}

	public OlapDateEntity plus(OlapNumericEntity ent2) {
		// Only the int from intValue() is applied, so any fractional part of the number is dropped
		// and the result stays a pure date.
		LocalDate newValue = value.plusDays(ent2.intValue());

		return new OlapDateEntity(newValue);
	}

	public OlapDateEntity minus(OlapNumericEntity ent2) {
		// Subtraction adds the negated whole-day count, e.g. 2024-03-05 minus 3 gives 2024-03-02.
		LocalDate newValue = value.plusDays(-ent2.intValue());

		return new OlapDateEntity(newValue);
	}

	@Override
	public OlapScalarEntity asConstant() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		// Exact class comparison keeps equality symmetric, so a subclass instance is never equal
		// to this one; hashCode uses value alone to match.
		if (o == null || getClass() != o.getClass()) return false;

		OlapDateEntity that = (OlapDateEntity) o;

		return value.equals(that.value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

}
