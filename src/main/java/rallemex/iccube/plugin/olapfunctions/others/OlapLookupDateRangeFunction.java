/*
 * Collects into a set every member of a date-keyed level whose period overlaps a range between a
 * start date and an end date. Level validation, granularity and value conversion come from the
 * LookupDate function's static helpers, so the same level rules and error reporting apply. Members
 * come from the level filtered by the schema member filter and keep the iteration order.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapLookupDateRangeFunction extends OlapMdxNavigationFunction {
	public static final String NAME = "LookupDateRange";
	// n(level, start value, end value)
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3);

	public OlapLookupDateRangeFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapLevel level = args.toLevel(context, 0);
		OlapLevelType levelType = OlapLookupDateFunction.checkLevelIsDate(context, args, level, getName());

		IOlapSchemaPermission schemaPermissions = args.getSchemaPermissionsWithoutPerspective(context);
		OlapMemberFilter memberFilter = schemaPermissions
				.getDimensionsPermissions(args.getCube(context))
				.getMemberFilter();

		OlapScalarEntity startValue = args.toValue(context, 1, "scalar");
		OlapScalarEntity endValue = args.toValue(context, 2, "scalar");

		// Either bound may come back null from an MDX null, which leaves that side of the range
		// open. With both bounds null, every date-keyed member is returned.
		LocalDate lookupStart = OlapLookupDateFunction.toLocalDate(context, args, startValue, getName());
		LocalDate lookupEnd = OlapLookupDateFunction.toLocalDate(context, args, endValue, getName());

		List<OlapMember> members = new ArrayList<>();
		OlapIterator<OlapMember> iter = level.getMembers(memberFilter).getIterator(false);
		// The iterator is reset before use, and a null from next() marks the end of the members.
		iter.reset();
		OlapMember member;
		while ((member = iter.next()) != null) {
			Comparable keyValue = member.getKeyValue();
			LocalDate start;
			if (keyValue instanceof LocalDate) {
				start = (LocalDate) keyValue;
			} else if (keyValue instanceof LocalDateTime) {
				start = ((LocalDateTime) keyValue).toLocalDate();
			} else {
				continue;
			}

			// Here DAY levels also go through getNextDate, so every member covers the half-open
			// span from its start to the start of the next period.
			LocalDate end = levelType.getNextDate(start.toLocalDateTime(LocalTime.MIDNIGHT)).toLocalDate();

			// A member is dropped when its exclusive end is on or before lookupStart, or when it
			// starts after lookupEnd, so the end bound is inclusive. A month member is kept for a
			// lookupStart on its last day, because its end is the first of the next month.
			boolean notInRange = (lookupStart != null && CdTimeUtils.isAfterOrEquals(lookupStart, end))
					|| (lookupEnd != null && start.isAfter(lookupEnd));
			if (notInRange) {
				continue;
			}

			members.add(member);
		}

		// If no member overlaps, the list is empty and so is the returned set.
		return OlapSetFactory.instance(members);
	}

}
