/*
 * Base for the dt-prefixed navigation functions, which map a time member or set to other members
 * on the same level. evalForCluster passes each input member to getNavigatedMember. That method
 * checks the numeric parameters, the level's key type and level type, moves the key with the
 * subclass's apply and snaps week levels to the week's first day. It then looks the key up on the
 * same level and drops members rejected by the member filter. A set input keeps only members that
 * could be navigated.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.ReadablePartial;

public abstract class OlapTimeDimensionFunction extends OlapMdxTimeNavigationFunction
{
	/**
	 * Shared argument specs: one member argument, or a member followed by one or two numeric VALUE
	 * arguments.
	 */
	protected static final OlapFunctionArgs ARGS_1 = new OlapFunctionArgs(1);
	protected static final OlapFunctionArgs ARGS_2 = new OlapFunctionArgs(2)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			return pos < 1 ? super.getType(pos) : OlapFunctionArgumentType.VALUE;
		}
	};
	protected static final OlapFunctionArgs ARGS_3 = new OlapFunctionArgs(3)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			return pos < 1 ? super.getType(pos) : OlapFunctionArgumentType.VALUE;
		}
	};
	static final String PREFIX = "dt";

	OlapTimeDimensionFunction(String name, OlapFunctionArgs args)
	{
		// Every subclass name gets the "dt" prefix, so a subclass name "FirstDayOfWeekOfYear" is
		// exposed as "dtFirstDayOfWeekOfYear".
		super(PREFIX + name, args);
	}

	OlapTimeDimensionFunction(String name)
	{
		this(name, ARGS_1);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapEntity arg = args.getNonMissingArgEntity(context, 0, "member|set");
		if (arg.isMdxNull())
		{
			return asNull();
		}
		OlapMemberFilter memberFilter = args.getSchemaPermissionsWithoutPerspective(context).getDimensionsPermissions(
			args.getCube(context)).getMemberFilter();
		// A single-member argument gives a single member, or null when navigation fails; otherwise
		// the argument is handled as a set.
		if (arg.isToMemberApplicable(context.getPrepareContext()))
		{
			OlapMember member = args.toMember(context, 0, true, true);
			return asNullable(getNavigatedMember(context, args, member, memberFilter));
		}
		OlapTupleSet<OlapMember> set = args.toMemberSet(context, 0, false);
		OlapIterator<? extends OlapMember> iter = set.getIterator(false);
		iter.reset();
		ArrayList<OlapMember> newSet = new ArrayList<OlapMember>();
		OlapMember member;
		while ((member = iter.next()) != null)
		{
			OlapMember navigatedMember = getNavigatedMember(context, args, member, memberFilter);
			if (navigatedMember != null)
			{
				newSet.add(navigatedMember);
			}
		}
		// Members with no navigated counterpart are skipped, so the result may be shorter than the
		// input or empty.
		return newSet.isEmpty() ? OlapSetFactory.empty() : OlapSetFactory.instance(newSet);
	}

	@Nullable
	private OlapMember getNavigatedMember(GFContext context, GFFunctionArgs args, @Nullable OlapMember member,
		@Nullable OlapMemberFilter memberFilter)
	{
		// Null and MDX-null members produce no result rather than an error.
		if (member == null || member.isMdxNull())
		{
			return null;
		}
		// The All member has no date key, so it is passed through unchanged.
		if (member.isAll())
		{
			return member;
		}
		// Parameters are evaluated again for each member; the array is sized to the argument count
		// and slot 0 is left empty so parameters[i] matches argument i.
		OlapNumericEntity[] parameters = null;
		if (args.getArgLength() > 1)
		{
			parameters = new OlapNumericEntity[args.getArgLength()];
			for (int i = 1; i < args.getArgLength(); i++)
			{
				parameters[i] = args.toNumeric(context, i);
				// Subclasses can reject a parameter value; the message is reported against that
				// argument's position.
				String error = validateParameter(i, parameters[i]);
				if (error != null)
				{
					throw new OlapFunctionEvaluationException(args.getErrorContext(context, i), getName(), OlapErrorCode.FUNCTION_ARGUMENT_ERROR,
						i, error);
				}
			}
		}
		OlapLevel level = member.getLevel();
		OlapLevelType levelType = level.getLevelType();
		OlapBuilderInputType[] keyType = level.getMemberKeyType();
		// Keys must be a single date-typed column; a null key type skips this check.
		if (keyType != null && (keyType.length != 1 || !keyType[0].isDateType()))
		{
			return (OlapMember) args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
				level.getUniqueName(OlapNameContext.DEFAULT_VALUES), Arrays.toString(keyType));
		}
		OlapLevelType levelChanged = getLevelChanged();
		// Navigation is rejected on levels whose type comes before the level the function changes,
		// as ordered by OlapLevelType.isBefore.
		if (levelType != null && levelChanged != null && levelType.isBefore(levelChanged))
		{
			return (OlapMember) args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_EXPECTED_LEVEL_TYPE,
				level.getUniqueName(OlapNameContext.DEFAULT_VALUES),
				levelChanged.toString(),
				Arrays.toString(keyType));
		}
		ReadablePartial partial;
		try
		{
			Comparable dateTime = member.getKeyValue();
			if (dateTime instanceof LocalDate)
			{
				LocalDate t = apply((LocalDate) dateTime, parameters);
				// On week levels the result is moved to day-of-week 1, Monday in Joda-Time, so it
				// can match keys that sit on a week's first day.
				if (level.getLevelType() == OlapLevelType.WEEK)
				{
					t = t.withDayOfWeek(1);
				}
				partial = t;
			}
			else if (dateTime instanceof LocalDateTime)
			{
				LocalDateTime t = apply((LocalDateTime) dateTime, parameters);
				if (level.getLevelType() == OlapLevelType.WEEK)
				{
					t = t.withDayOfWeek(1);
				}
				partial = t;
			}
			else
			{
				return (OlapMember) args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
					level.getUniqueName(OlapNameContext.DEFAULT_VALUES),
					dateTime.getClass().getSimpleName());
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new OlapFunctionEvaluationException(args.getErrorContext(context, 1), getName(), OlapErrorCode.FUNCTION_ARGUMENT_ERROR, 1,
			        ex.toString());
		}
		// The lookup stays on the member's own level, so the result is on the same level as the
		// input.
		OlapMember retMember = level.lookupMemberByKeyValue(partial);
        return retMember == null || memberFilter != null && !memberFilter.isAccepting(retMember) ? null : retMember;
    }

	/** Methods to validate the optional parameters of the Method */
	@Nullable
	protected String validateParameter(int i, OlapNumericEntity parameter)
	{
		// By default every parameter value is accepted.
		return null;
	}

	protected abstract LocalDateTime apply(LocalDateTime t, OlapNumericEntity[] parameters);

	protected abstract LocalDate apply(LocalDate t, OlapNumericEntity[] parameters);

	/**
	 * Needs at least two arguments, because parameters is null otherwise; the value is truncated
	 * toward zero, so 2.9 becomes 2.
	 */
	int firstAsInteger(OlapNumericEntity[] parameters)
	{
		return (int) parameters[1].value();
	}

	/**
	 * Needs three arguments.
	 */
	int secAsInteger(OlapNumericEntity[] parameters)
	{
		return (int) parameters[2].value();
	}

	/**
	 * Returning null disables the level-type check.
	 */
	@Nullable
	protected abstract OlapLevelType getLevelChanged();
}
