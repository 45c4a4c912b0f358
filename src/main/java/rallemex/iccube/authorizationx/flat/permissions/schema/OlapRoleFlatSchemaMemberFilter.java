/*
 * Builds a role's flat permission filter and answers member, level and hierarchy checks for it.
 * While the role definition is read, the authorize and add methods fill a map from each authorized
 * hierarchy to its own filter, or record tuple rules in a separate tuple filter. Errors are
 * reported to the error manager, and the call simply returns. onBuildDone then records the
 * authorized measure groups and finalizes every hierarchy filter already in the map. Afterwards
 * the isAccepting methods consult that map, and a hierarchy without an entry is denied unless its
 * scope is REQUEST.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapAuthorizedMeasureGroupMemberFilterHelper;
import rallemex.iccube.olap.eval.filter.dimension.OlapMeasureGroupMemberFilterHelper;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatSchemaMemberFilter extends OlapAbstractMemberFilter {

	private final String name;
	// authorized hierarchies and their filters
	private final Map<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> authorizedHierarchyFilters;
	// measure groups filter
	private final OlapMeasureGroupMemberFilterHelper authorizedMeasureGroups;
	// tuples filter
	private final OlapRoleFlatSchemaMemberTupleFilter authorizedTuples;

	public OlapRoleFlatSchemaMemberFilter(String name) {
		this.name = name;
		this.authorizedHierarchyFilters = new HashMap<>();
		this.authorizedMeasureGroups = new OlapAuthorizedMeasureGroupMemberFilterHelper();
		this.authorizedTuples = new OlapRoleFlatSchemaMemberTupleFilter();
	}

	private OlapRoleFlatSchemaMemberFilter(String name, Map<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> authorizedHierarchyFilters, OlapMeasureGroupMemberFilterHelper authorizedMeasureGroups, OlapRoleFlatSchemaMemberTupleFilter authorizedTuples) {
		this.name = name;
		this.authorizedHierarchyFilters = authorizedHierarchyFilters;
		this.authorizedMeasureGroups = authorizedMeasureGroups;
		this.authorizedTuples = authorizedTuples;
	}

	/**
	 * The copy shares the same map, measure-group helper and tuple filter instances with this
	 * filter, so changes made through either one are seen by both; the same holds for the two copy
	 * methods below.
	 */
	public OlapRoleFlatSchemaMemberFilter copyForIncrementalLoad(OlapSchemaIncrLoadInfo incrLoadInfo) {
		return new OlapRoleFlatSchemaMemberFilter(name, authorizedHierarchyFilters, authorizedMeasureGroups, authorizedTuples);
	}

	public OlapRoleFlatSchemaMemberFilter copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		return new OlapRoleFlatSchemaMemberFilter(name, authorizedHierarchyFilters, authorizedMeasureGroups, authorizedTuples);
	}

	public OlapRoleFlatSchemaMemberFilter copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		return new OlapRoleFlatSchemaMemberFilter(name, authorizedHierarchyFilters, authorizedMeasureGroups, authorizedTuples);
	}

	@Nullable
	public OlapRoleFlatSchemaMemberTupleFilter getAuthorizedTuples() {
		// Returns null when no tuple rule was ever added, so a caller can skip tuple filtering
		// entirely.
		if (authorizedTuples.isEmpty()) {
			return null;
		}
		return authorizedTuples;
	}

	/**
	 * authorize a regular hierarchy
	 * the hierarchy should not be the Measures
	 *
	 * @param errorManager error manager
	 * @param hierarchy    hierarchy to be authorized
	 */
	public void authorizeRegularHierarchy(OlapRoleDefinitionErrorManager errorManager, OlapHierarchy hierarchy) {
		if (hierarchy.isMeasures()) {
			// Measures has its own filter with an explicit measure set, which is built by
			// authorizeMeasuresHierarchy.
			errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+hierarchy cannot reference the [Measures] hierarchy");
			return;
		}
		// Map put replaces any earlier filter for the same hierarchy, discarding the default
		// member and denied levels already set on it.
		this.authorizedHierarchyFilters.put(hierarchy, new OlapRoleFlatRegularHierarchyMemberFilter(hierarchy));
	}

	/**
	 * authorize Measures hierarchy, with some measures
	 *
	 * @param errorManager      error manager
	 * @param hierarchy         Measures hierarchy
	 * @param authorizedMeasure measures authorized for the role
	 */
	public void authorizeMeasuresHierarchy(OlapRoleDefinitionErrorManager errorManager, OlapHierarchy hierarchy, Set<OlapMeasureMember> authorizedMeasure) {
		// Unlike authorizeRegularHierarchy, this method does not check isMeasures on the hierarchy
		// it is given.
		this.authorizedHierarchyFilters.put(hierarchy, new OlapRoleFlatMeasuresHierarchyMemberFilter(hierarchy, authorizedMeasure));
	}

	/**
	 * add a defaultMember redefinition for authorized hierarchy
	 *
	 * @param errorManager error manager
	 * @param member       redefined defaultMember
	 */
	public void addRedefinedDefaultMember(OlapRoleDefinitionErrorManager errorManager, OlapMember member) {
		// find authorized hierarchy filter
		OlapHierarchy hierarchy = member.getHierarchy();
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		// A default member can only be redefined after its hierarchy has been authorized, so the
		// authorize calls must come first.
		if (filter == null) {
			errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+defaultMember (" + member.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES) + ") is from a denied hierarchy : " + hierarchy.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES));
			return;
		}
		// add to filter
		filter.setRedefinedDefaultMember(member);
	}

	/**
	 * add a denied level
	 *
	 * @param errorManager error manager
	 * @param level        denied level
	 */
	public void addHierarchyDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level) {
		OlapHierarchy hierarchy = level.getHierarchy();
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		// A denied level on a hierarchy that is not authorized is ignored without an error, since
		// every level of such a hierarchy is already rejected.
		if (filter != null) {
			filter.addDeniedLevel(errorManager, level);
		}
	}

	/**
	 * authorize a member, a set of members or a set of tuples
	 *
	 * @param errorManager      error manager
	 * @param forAttributes     if true, attributes with same target-level are also filtered
	 * @param plus              if true, command was +, otherwise it was -
	 * @param noDescendant      if true, do not authorize descendants
	 * @param entity            a member or a set of tuples expression
	 */
	public void authorizeTuples(OlapRoleDefinitionErrorManager errorManager, boolean forAttributes, boolean plus, boolean noDescendant, OlapEntity entity) {
		// The three cases are a single member, a set of members, and any other tuple or tuple set.
		// Only the last case ends up in authorizedTuples.
		if (entity instanceof OlapMember) {
			// single-member
			OlapMember member = (OlapMember) entity;
			OlapHierarchy hierarchy = member.getHierarchy();
			OlapRoleFlatHierarchyMemberFilter authorizedHierarchyFilter = this.authorizedHierarchyFilters.get(hierarchy);
			// If the member's hierarchy is not authorized, nothing is recorded for it and no error
			// is raised.
			if (authorizedHierarchyFilter != null) {
				authorizedHierarchyFilter.authorizeMember(errorManager, plus, noDescendant, (OlapMember) entity);
			}
			// For a base hierarchy with forAttributes set, the same +/- and noDescendant rule is
			// also applied to the member's counterpart in each authorized attribute hierarchy of
			// the same dimension. This only happens when the base hierarchy itself is authorized
			// (checked below).
			if (forAttributes && hierarchy.isBase()) {
				Stream<OlapHierarchy> attributes = hierarchy.getDimension().getHierarchies().stream().filter(OlapHierarchy::isAttributeHierarchy);
				attributes.forEach(h -> {
					OlapRoleFlatHierarchyMemberFilter f = this.authorizedHierarchyFilters.get(h);
					if (authorizedHierarchyFilter != null && f != null) {
						OlapMember attributeMember = member.getAttributeMember(h);
						if (attributeMember != null) {
							f.authorizeMember(errorManager, plus, noDescendant, attributeMember);
						}
					}
				});
			}
			return;
		} else if (entity instanceof OlapTupleSet) {
			// check if we have a member set
			// extract members
			OlapTupleSet<?> tuples = (OlapTupleSet<?>) entity;
			// When the set can be viewed as members, it is handled member by member through the
			// hierarchy filters rather than as tuples.
			OlapTupleSet<OlapMember> members = tuples.asMemberSet();
			if (members != null) {
				// iterate through all members
				OlapIterator<OlapMember> iterator = members.getIterator(false);
				// The iterator is reset before the first next().
				iterator.reset();
				OlapMember member = iterator.next();
				if (member != null) {
					// take first member to identify hierarchy
					OlapHierarchy hierarchy = member.getHierarchy();
					OlapRoleFlatHierarchyMemberFilter authorizedHierarchyFilter = this.authorizedHierarchyFilters.get(hierarchy);
					if (authorizedHierarchyFilter != null) {
						while (member != null) {
							authorizedHierarchyFilter.authorizeMember(errorManager, plus, noDescendant, member);
							if (forAttributes && hierarchy.isBase()) {
								// The list of attribute hierarchies is recomputed for each member
								// of the set.
								List<OlapHierarchy> attributes = hierarchy.getDimension().getHierarchies().stream().filter(OlapHierarchy::isAttributeHierarchy).collect(Collectors.toList());
								if (!attributes.isEmpty()) {
									OlapMember finalMember = member;
									attributes.forEach(h -> {
										OlapRoleFlatHierarchyMemberFilter f = this.authorizedHierarchyFilters.get(h);
										if (f != null) {
											OlapMember attributeMember = finalMember.getAttributeMember(h);
											if (attributeMember != null) {
												f.authorizeMember(errorManager, plus, noDescendant, attributeMember);
											}
										}
									});
								}
							}
							member = iterator.next();
						}
					}
				}
				// Returns without an error even when the member set is empty or its hierarchy is
				// not authorized.
				return;
			}
		}
		if (entity instanceof OlapTuple) {
			// A lone tuple is wrapped in a one-element set so that it follows the tuple-set path
			// below.
			entity = OlapSetFactory.singleton((OlapTuple) entity);
		}
		if (entity instanceof OlapTupleSet) {
			// full tuple-set
			OlapTupleSet<?> tuples = (OlapTupleSet<?>) entity;
			OlapListTupleSet list = tuples.asTupleList();
			List<OlapTuple> tuple = list.getTuples();
			// An empty tuple list falls through to the error below instead of returning.
			if (!tuple.isEmpty()) {
				for (OlapTuple t : tuple) {
					this.authorizedTuples.authorizeTuple(errorManager, plus, t);
				}
				return;
			}
		}
		// Also reached for entities that are neither members, tuples nor tuple sets.
		errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+tuples (D) expects a member/tuple set expression (actual:" + entity.getFriendlyTypeName() + ")");
	}

	/**
	 * Must run after all authorize calls; hierarchy filters added later never receive onBuildDone.
	 */
	public void onBuildDone(OlapRoleDefinitionErrorManager errorManager, Set<OlapMeasureGroup> authorizedMeasureGroups) {
		this.authorizedMeasureGroups.addAuthorizedMeasureGroups(authorizedMeasureGroups);
		for (OlapRoleFlatHierarchyMemberFilter hierarchyMemberFilter : this.authorizedHierarchyFilters.values()) {
			hierarchyMemberFilter.onBuildDone(errorManager);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isAccepting(OlapHierarchy hierarchy) {
		return this.authorizedHierarchyFilters.containsKey(hierarchy);
	}

	@Override
	@Nullable
	public boolean isNotFiltering(OlapHierarchy hierarchy) {
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		// A hierarchy that is not authorized reports false, meaning it is treated as filtered.
		return filter != null && filter.isNotFiltering();
	}

	@Override
	public boolean isAccepting(OlapLevel level) {
		OlapHierarchy hierarchy = level.getHierarchy();
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		if (filter != null) {
			return filter.isAccepting(level);
		}
		// Levels of hierarchies that are not authorized are rejected.
		return false;
	}

	@Override
	@Nullable
	public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		if (filter != null) {
			return filter.getRedefinedDefaultMember();
		}
		return null;
	}

	@Override
	public boolean isAccepting(OlapMember member) {
		boolean accepted = this.isAcceptingWithoutMeasureGroup(member);
		// The hierarchy-level verdict is passed to the measure-group helper, which makes the final
		// decision using the measure groups registered in onBuildDone.
		return this.authorizedMeasureGroups.isAuthorized(member, accepted);
	}


	@Override
	public boolean isAccepting(String propertyName, OlapLevel level) {
		OlapHierarchy hierarchy = level.getAttributeHierarchy(propertyName);
		// A property with no attribute hierarchy is always accepted; otherwise it is accepted only
		// if that attribute hierarchy is authorized.
		return hierarchy == null || isAccepting(hierarchy);
	}

	private boolean isAcceptingWithoutMeasureGroup(OlapMember member) {
		// The check runs on the member returned by getMemberForSecurity, so its hierarchy, not the
		// original member's, selects the filter.
		member = member.getMemberForSecurity();
		OlapHierarchy hierarchy = member.getHierarchy();
		OlapRoleFlatHierarchyMemberFilter filter = this.authorizedHierarchyFilters.get(hierarchy);
		if (filter != null) {
			return filter.isAccepting(member);
		}
		OlapHierarchyScope scope = hierarchy.getScope();
		// For example, a member of a hierarchy with no filter is accepted only when that
		// hierarchy's scope is REQUEST; any other scope denies it.
		return scope == OlapHierarchyScope.REQUEST;
	}
}
