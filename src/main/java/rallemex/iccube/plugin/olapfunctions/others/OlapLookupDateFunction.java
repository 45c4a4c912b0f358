/*
 * Finds the member of a date-keyed level whose period contains a given date, or returns null.
 * checkLevelIsDate validates the level and picks the period granularity, and toLocalDate converts
 * the scalar argument. Both helpers are public and static, and the range lookup reuses them.
 * Members are scanned without the All member. The scan skips those rejected by the schema member
 * filter and those whose key is not a date, and it stops at the first match.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.io.Serializable;

import org.apache.commons.lang3.mutable.MutableObject;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapLookupDateFunction extends OlapMdxNavigationFunction {
	public static final String NAME = "LookupDate";
	// n(level, value)
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2);

	public OlapLookupDateFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapLevel level = args.toLevel(context, 0);
		OlapLevelType levelType = checkLevelIsDate(context, args, level, getName());

		OlapScalarEntity value = args.toValue(context, 1, "scalar");
		LocalDate lookupDate = toLocalDate(context, args, value, getName());
		// An MDX null lookup date returns null before any member is scanned.
		if (lookupDate == null) {
			return asNull();
		}

		// The permissions are taken without the perspective, and the member filter comes from this
		// cube's dimension permissions. A null filter accepts every member.
		IOlapSchemaPermission schemaPermissions = args.getSchemaPermissionsWithoutPerspective(context);
		OlapMemberFilter memberFilter = schemaPermissions
				.getDimensionsPermissions(args.getCube(context))
				.getMemberFilter();

		// The holder lets the lambda record the match. If no member matches, it stays empty and
		// the result is null.
		MutableObject foundMember = new MutableObject();
		level.forEachMemberWithoutAllStoppable(member -> {
			// Returning true continues the scan and returning false stops it, so every skip below
			// returns true.
			if (memberFilter != null && !memberFilter.isAccepting(member)) {
				return true;
			}
			// A LocalDateTime key is truncated to its date. Members with any other key type are
			// ignored rather than reported.
			Comparable keyValue = member.getKeyValue();
			LocalDate start;
			if (keyValue instanceof LocalDate) {
				start = (LocalDate) keyValue;
			} else if (keyValue instanceof LocalDateTime) {
				start = ((LocalDateTime) keyValue).toLocalDate();
			} else {
				return true;
			}

			boolean noMatch;
			// On day levels the date must equal the key exactly. Coarser levels test a half-open
			// period instead.
			if (levelType == OlapLevelType.DAY) {
				noMatch = !lookupDate.equals(start);
			} else {
				// The period end is exclusive: it is the start of the next period, from
				// getNextDate applied at midnight. On a month level, the member starting on the
				// first of a month matches dates up to the last day of that month, but not the
				// first of the next month.
				LocalDate end = levelType.getNextDate(start.toLocalDateTime(LocalTime.MIDNIGHT)).toLocalDate();
				noMatch = lookupDate.isBefore(start) || CdTimeUtils.isAfterOrEquals(lookupDate, end);
			}

			if (noMatch) {
				return true;
			}

			foundMember.setValue(member);
			// Returning false ends the scan, so the first matching member in iteration order wins.
			return false;
		});

		return asNullable((OlapMember) foundMember.getValue());
	}

	/**
	 * Returns null for an MDX null, a LocalDate as is, and the date part of a LocalDateTime. Any
	 * other value throws a type mismatch, and the error context always points at argument 0,
	 * whichever argument was converted.
	 */
	public static LocalDate toLocalDate(GFContext context, GFFunctionArgs args, OlapScalarEntity value, String functionName) {
		if (value.isMdxNull()) {
			return null;
		}
		LocalDate lookupDate;
		if (value.isConvertibleToJavaNativeValueType(LocalDate.class)) {
			lookupDate = (LocalDate) value.asValue();
		} else if (value.isConvertibleToJavaNativeValueType(LocalDateTime.class)) {
			lookupDate = ((LocalDateTime) value.asValue()).toLocalDate();
		} else {
			throw new OlapFunctionEvaluationException(
					args.getErrorContext(context, 0),
					functionName,
					OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
					new Serializable[]{"date value", value.getClass().getSimpleName()});
		}
		return lookupDate;
	}

	/**
	 * The level key must be a single column with a date type, or a type mismatch is thrown. The
	 * result is the level's own type when that type carries no time information. Otherwise, or
	 * when the level has no type, DAY is returned, so the key is compared by exact day.
	 */
	public static OlapLevelType checkLevelIsDate(GFContext context, GFFunctionArgs args, OlapLevel level, String functionName) {
		OlapBuilderInputType[] keyType = level.getMemberKeyType();
		if (keyType == null || keyType.length != 1) {
			throw new OlapFunctionEvaluationException(
					args.getErrorContext(context, 0),
					functionName,
					OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
					new Serializable[]{"level-date-key", "array"});
		}
		if (!keyType[0].isDateType()) {
			throw new OlapFunctionEvaluationException(
					args.getErrorContext(context, 0),
					functionName,
					OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
					new Serializable[]{"level-date-key", keyType[0].getShortName()});
		}

		return level.getLevelType() != null && !level.getLevelType().hasTimeInformation()
				? level.getLevelType() : OlapLevelType.DAY;
	}

}
