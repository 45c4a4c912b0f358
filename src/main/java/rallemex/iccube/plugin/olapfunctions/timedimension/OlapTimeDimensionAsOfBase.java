/*
 * Looks up a time-dimension member by a date key that a subclass computes. The first argument
 * resolves to a level whose key type must be LocalDate or LocalDateTime, and getLookupKey supplies
 * a key of that class. If no member has exactly that key, the level type's transformToValidDate
 * adjusts it and the lookup is tried again. A member the schema's member filter rejects is
 * returned as MDX null, the same as a missing member.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

abstract class OlapTimeDimensionAsOfBase extends OlapMdxTimeNavigationFunction
{
	OlapTimeDimensionAsOfBase(String name, OlapFunctionArgs args)
	{
		super(name, args);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		// An MDX null first argument short-circuits to null before any type checks.
		OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|level");
		if (arg0.isMdxNull())
		{
			return asNull();
		}
		OlapLevel level;
		if (arg0 instanceof OlapLevel)
		{
			level = (OlapLevel) arg0;
		}
		else if (arg0 instanceof OlapDimension)
		{
			// A dimension must resolve to one hierarchy, and the last, finest level of that
			// hierarchy is used, as for a hierarchy argument.
			level = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0).getLastLevel();
		}
		else if (arg0 instanceof OlapHierarchy)
		{
			level = ((OlapHierarchy) arg0).getLastLevel();
		}
		else
		{
			return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension|level", arg0.getFriendlyTypeName());
		}
		// isDateType tells the subclass which key class to build, so the key's equality and lookup
		// match the level's stored keys.
		boolean isDateType;
		if (level.isKeyType(LocalDate.class))
		{
			isDateType = true;
		}
		else if (level.isKeyType(LocalDateTime.class))
		{
			isDateType = false;
		}
		else
		{
			return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
				level.getUniqueName(OlapNameContext.DEFAULT_VALUES),
				Arrays.toString(level.getMemberKeyType()));
		}
		Object transformedDateTime = getLookupKey(context, args, isDateType);
		// A subclass may return null for a missing value; the function then yields MDX null
		// instead of an error.
		if (transformedDateTime == null)
		{
			return asNull();
		}
		OlapMember retMember = level.lookupMemberByKeyValue(transformedDateTime);
		OlapLevelType levelType = level.getLevelType();
		// The fallback needs a level type to know how to snap a key. For example, a date inside a
		// month that has no member of its own can map onto a key that exists; levels without a
		// type get no second try.
		if (retMember == null && levelType != null)
		{
			if (transformedDateTime instanceof LocalDateTime)
			{
				LocalDateTime dateTime = (LocalDateTime)transformedDateTime;
				LocalDateTime t = levelType.transformToValidDate(dateTime, context.getLocale());
				retMember = level.lookupMemberByKeyValue(t);
			}
			else if (transformedDateTime instanceof LocalDate)
			{
				LocalDate localDate = (LocalDate)transformedDateTime;
				// transformToValidDate works on LocalDateTime, so a LocalDate is widened to
				// midnight and narrowed back afterwards to match date-keyed members.
				LocalDateTime t = levelType.transformToValidDate(localDate.toLocalDateTime(new LocalTime(0)), context.getLocale());
				retMember = level.lookupMemberByKeyValue(t.toLocalDate());
			}
		}
		OlapMemberFilter memberFilter = args.getSchemaPermissionsWithoutPerspective(context).getDimensionsPermissions(
			args.getCube(context)).getMemberFilter();
		// && binds tighter than ||, so null is returned either when no member was found or when a
		// filter exists and rejects the member.
		return retMember == null || memberFilter != null && !memberFilter.isAccepting(retMember) ? asNull() : retMember;
	}

	/**
	 * Subclasses return a key of the class matching isDateType, or null.
	 */
	@Nullable
	abstract Object getLookupKey(GFContext context, GFFunctionArgs args, boolean isDateType);
}
