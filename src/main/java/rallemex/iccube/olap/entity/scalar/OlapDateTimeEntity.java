/*
 * Wraps an immutable Joda LocalDateTime as a date-time scalar for the OLAP evaluator, alongside
 * hour, minute, second and millisecond helpers. Accessors and shift helpers derive new
 * LocalDateTime values from the wrapped one, and the overrides render it as ISO, Java-pattern,
 * Excel-style or tidy-table text. Adding or subtracting a number moves the value by a possibly
 * fractional number of days, applied as a millisecond duration, while subtracting one date-time
 * from another yields a day count. The nested key class indexes Java-pattern formatters in the
 * per-statement cache of the evaluation context, and the date-only entity reuses it.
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
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Joda Date Time
 */
public class OlapDateTimeEntity extends OlapAbstractScalarEntity<OlapDateTimeEntity> {
	public static final String FRIENDLY_NAME = "datetime";
	/**
	 * Slot assigned once at class load by OlapScalarOperators for this class and handed back by
	 * getOperatorIndex.
	 */
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapDateTimeEntity.class);

	/**
	 * This field is never reassigned and LocalDateTime is immutable, so every helper below returns
	 * a LocalDateTime and leaves this entity unchanged.
	 */
	private final LocalDateTime value;

	public OlapDateTimeEntity(LocalDateTime value) {
		this.value = value;
	}

	/**
	 * Joda reads the wall-clock fields of the instant in the JVM default time zone, so the same
	 * Date maps to different local times on servers in different zones.
	 */
	public OlapDateTimeEntity(Date value) {
		this(new LocalDateTime(value));
	}

	/**
	 * Midnight of the given day; Joda throws on an invalid field such as month 13 or day 31 in
	 * April.
	 */
	public OlapDateTimeEntity(int year, int month, int day) {
		value = new LocalDateTime(year, month, day, 0, 0);
	}


	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.DATE_TIME;
	}

	/**
	 * Drops the time of day and keeps only the calendar date.
	 */
	public LocalDate toDate() {
		return value.toLocalDate();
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

	public int hourOfDay() {
		return value.getHourOfDay();
	}

	/**
	 * ISO week-based year, which can differ from the calendar year near New Year: 2021-01-01
	 * belongs to week 53 of weekyear 2020.
	 */
	public int weekyear() {
		return value.getWeekyear();
	}

	public int weekOfWeekyear() {
		return value.getWeekOfWeekyear();
	}

	/**
	 * These helpers return bare LocalDateTime values, not entities, so callers wrap the result
	 * when they need a scalar again.
	 */
	public LocalDateTime plusDays(int days) {
		return value.plusDays(days);
	}

	public LocalDateTime plusMonths(int months) {
		return value.plusMonths(months);
	}

	public LocalDateTime plusYears(int years) {
		return value.plusYears(years);
	}

	/**
	 * LocalDateTime has no zone, so these shifts are plain field arithmetic: plusHours(2) from
	 * 01:30 always gives 03:30, even on a day when a local clock skips an hour.
	 */
	public LocalDateTime plusHours(int hours) {
		return value.plusHours(hours);
	}

	public LocalDateTime plusMinutes(int minutes) {
		return value.plusMinutes(minutes);
	}

	public LocalDateTime plusSeconds(int seconds) {
		return value.plusSeconds(seconds);
	}

	public LocalDateTime plusMillis(int millis) {
		return value.plusMillis(millis);
	}

	public LocalDateTime minusDays(int days) {
		return value.minusDays(days);
	}

	public LocalDateTime minusMonths(int months) {
		return value.minusMonths(months);
	}

	public LocalDateTime minusYears(int years) {
		return value.minusYears(years);
	}

	public LocalDateTime minusHours(int hours) {
		return value.minusHours(hours);
	}

	public LocalDateTime minusMinutes(int minutes) {
		return value.minusMinutes(minutes);
	}

	public LocalDateTime minusSeconds(int seconds) {
		return value.minusSeconds(seconds);
	}

	public LocalDateTime minusMillis(int millis) {
		return value.minusMillis(millis);
	}

	public LocalDateTime withYear(int year) {
		return value.withYear(year);
	}

	public LocalDateTime withMonthOfYear(int monthOfYear) {
		return value.withMonthOfYear(monthOfYear);
	}

	public LocalDateTime withDayOfMonth(int dayOfMonth) {
		return value.withDayOfMonth(dayOfMonth);
	}

	public LocalDateTime withDayOfWeek(int dayOfWeek) {
		return value.withDayOfWeek(dayOfWeek);
	}

	public LocalDateTime withDayOfYear(int dayOfYear) {
		return value.withDayOfYear(dayOfYear);
	}

	public LocalDateTime withHourOfDay(int hourOfDay) {
		return value.withHourOfDay(hourOfDay);
	}

	public LocalDateTime withMinuteOfHour(int minuteOfHour) {
		return value.withMinuteOfHour(minuteOfHour);
	}

	/**
	 * Only the hour and minute change, while seconds and millis are kept, e.g. 10:45:30.250 with
	 * (8, 0) becomes 08:00:30.250.
	 */
	public LocalDateTime withHourMinute(int hourOfDay, int minuteOfHour) {
		return value.withHourOfDay(hourOfDay).withMinuteOfHour(minuteOfHour);
	}

	public LocalDateTime withSecondOfMinute(int secondOfMinute) {
		return value.withSecondOfMinute(secondOfMinute);
	}

	public LocalDateTime withMillisOfSecond(int millisOfSecond) {
		return value.withMillisOfSecond(millisOfSecond);
	}

	/**
	 * Calendar boundaries and neighbouring periods are computed by ic3DateTime; this class only
	 * supplies the wrapped value.
	 */
	public LocalDateTime startOfWeek() {
		return ic3DateTime.startOfWeek(value);
	}

	public LocalDateTime startOfMonth() {
		return ic3DateTime.startOfMonth(value);
	}

	public LocalDateTime startOfQuarter() {
		return ic3DateTime.startOfQuarter(value);
	}

	public LocalDateTime startOfYear() {
		return ic3DateTime.startOfYear(value);
	}


	public LocalDateTime endOfWeek() {
		return ic3DateTime.endOfWeek(value);
	}

	public LocalDateTime endOfMonth() {
		return ic3DateTime.endOfMonth(value);
	}

	public LocalDateTime endOfQuarter() {
		return ic3DateTime.endOfQuarter(value);
	}

	public LocalDateTime endOfYear() {
		return ic3DateTime.endOfYear(value);
	}

	public LocalDateTime nextDay() {
		return ic3DateTime.nextDay(value);
	}

	public LocalDateTime nextWeek() {
		return ic3DateTime.nextWeek(value);
	}

	public LocalDateTime nextMonth() {
		return ic3DateTime.nextMonth(value);
	}

	public LocalDateTime nextQuarter() {
		return ic3DateTime.nextQuarter(value);
	}

	public LocalDateTime nextYear() {
		return ic3DateTime.nextYear(value);
	}

	public LocalDateTime previousDay() {
		return ic3DateTime.previousDay(value);
	}

	public LocalDateTime previousWeek() {
		return ic3DateTime.previousWeek(value);
	}

	public LocalDateTime previousMonth() {
		return ic3DateTime.previousMonth(value);
	}

	public LocalDateTime previousQuarter() {
		return ic3DateTime.previousQuarter(value);
	}

	public LocalDateTime previousYear() {
		return ic3DateTime.previousYear(value);
	}

	public LocalDateTime value() {
		return value;
	}

	/**
	 * Feeds minus(OlapDateTimeEntity), which subtracts two of these values to get a day
	 * difference.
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
		// XMLA output is the same ISO text as asString, e.g. 2024-03-05T14:30:00.000, reported as
		// a timestamp by getXmlaType.
		return asString();
	}

	@Override
	public String asString() {
		return value.toString();
	}

	@Override
	public LocalDateTime asValue() {
		return value;
	}

	@Override
	public Class getUnderlyingJavaNativeValueType() {
		return LocalDateTime.class;
	}

	@Override
	public boolean doIsConvertibleToJavaType(Class target) {
		return target.isAssignableFrom(LocalDateTime.class) || target.isAssignableFrom(String.class);
	}

	@Override
	@Nullable
	public Object doAsJavaNativeValue(Class expectedClazz) {
		// isAssignableFrom also accepts supertypes, and LocalDateTime is tested first, so an
		// Object target gets the value itself rather than its string. An unrelated target gets
		// null, matching a false from doIsConvertibleToJavaType.
		if (expectedClazz.isAssignableFrom(LocalDateTime.class)) {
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
		// The cache lives in the context for one statement, so a locale and pattern pair is parsed
		// once per statement and then reused for every cell.
		Object key = new DateTimeFormatterKey(locale, pattern);
		DateTimeFormatter df = (DateTimeFormatter) context.getStatementCachedObject(key);
		if (df == null) {
			df = DateTimeFormat.forPattern(pattern).withLocale(locale);
			context.addStatementCachedObject(key, df);
		}

		return df.print(value);
	}


	/**
	 * Prints a date-time in 1800 and one in 1500 three ways, via ISO toString, a Joda pattern
	 * formatter and java.text.SimpleDateFormat over a java.util.Date, so the outputs can be
	 * compared side by side.
	 */
	public static void main(String[] args) {
		final LocalDateTime x = new LocalDateTime(1800, 12, 15, 22, 10, 0);
		final LocalDateTime y = new LocalDateTime(1500, 12, 15, 22, 10, 0);

		System.out.println("iso : " + x.toString());
		DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd kk:mm:ss").withLocale(Locale.US);
		System.out.println("joda: " + df.print(x));
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
		System.out.println("ic3 : " + df1.format(x.toDateTime().toDate()));

		System.out.println("iso : " + y);
		DateTimeFormatter df2 = DateTimeFormat.forPattern("yyyy-MM-dd kk:mm:ss").withLocale(Locale.US);
		System.out.println("joda: " + df2.print(y));
		SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
		System.out.println("ic3 : " + df3.format(y.toDateTime().toDate()));
	}

	@Override
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
		// Excel-style format codes are applied by ExcelPoiFormatter rather than the Joda formatter
		// used in javaFormat.
		String formatted = ExcelPoiFormatter.formatDate(format, locale, value);
		return formatted;
	}

	@Override
	public Object toTidyTableValue() {
		return value.toString();
	}

	@Override
	public OlapScalarEntityTidyType toTidyTableValueType() {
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

	public OlapNumericEntity minus(OlapDateTimeEntity ent2) {
		// The result is this value minus ent2, so swapping the operands flips the sign; the millis
		// gap is divided by DEFAULT_MILLIS_IN_DAY to express it in days.
		double days = ((getLocalMillis() - ent2.getLocalMillis()) / CdJodaTimeUtil.DEFAULT_MILLIS_IN_DAY);

		return new OlapNumericEntity(days);
	}

	/**
	 * Unlike the date-only entity, a fractional day count is kept: doubleValue is scaled by
	 * DEFAULT_MILLIS_IN_DAY before the cast, which truncates toward zero, so 0.5 moves the value
	 * by half that many milliseconds.
	 */
	public OlapDateTimeEntity plus(OlapNumericEntity ent2) {
		// long millis: an int overflows past about 24 days
		LocalDateTime newValue = value.plus(new Duration((long) (ent2.doubleValue() * CdJodaTimeUtil.DEFAULT_MILLIS_IN_DAY)));

		return new OlapDateTimeEntity(newValue);
	}

	public OlapDateTimeEntity minus(OlapNumericEntity ent2) {
		// The double is negated before scaling, so this equals plus() of the negated number and
		// yields a negative duration that moves the value backward.
		LocalDateTime newValue = value.plus(new Duration((long) (-ent2.doubleValue() * CdJodaTimeUtil.DEFAULT_MILLIS_IN_DAY)));

		return new OlapDateTimeEntity(newValue);
	}

	@Override
	public OlapScalarEntity asConstant() {
		// Already an immutable value, so it serves as its own constant.
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		// Exact class comparison keeps equality symmetric; hashCode uses value alone to match.
		if (o == null || getClass() != o.getClass()) return false;

		OlapDateTimeEntity that = (OlapDateTimeEntity) o;

		return value.equals(that.value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * Value key for the per-statement formatter cache, package-private so the date-only entity can
	 * build the same key. Its locale and pattern must be non-null, since equals and hashCode
	 * dereference both without checks.
	 */
	static class DateTimeFormatterKey {
		private final Locale locale;
		private final String pattern;

		public DateTimeFormatterKey(Locale locale, String pattern) {
			this.locale = locale;
			this.pattern = pattern;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;

			if (o == null || getClass() != o.getClass()) return false;

			DateTimeFormatterKey that = (DateTimeFormatterKey) o;

			if (!locale.equals(that.locale)) return false;

			return pattern.equals(that.pattern);
		}

		@Override
		public int hashCode() {
			// Combines the locale and pattern hashes with the usual multiplier of 31, consistent
			// with equals comparing exactly these two fields.
			int result = locale.hashCode();
			result = 31 * result + pattern.hashCode();
			return result;
		}
	}
}
