/*
 * Models one OLAP dimension of a schema: it owns an ordered list of hierarchies, at most one of
 * which is recorded as the base hierarchy. Building code adds hierarchies through addHierarchy,
 * then may add an unknown member and call onFinishBuild. Methods that need the base hierarchy
 * throw until one has been added. MDX evaluation (set, tuple, member, value) is handed to the
 * hierarchy when the caller's permissions authorize exactly one. Identifier lookup, member counts
 * and stats walk the same list in insertion order.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionAllPermissions;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.type.MembersBehavior;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDimensionIndex;
import rallemex.iccube.olap.schema.OlapSchemaReference;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapHierarchyStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapDimension extends OlapNonScalarAbstractEntity 
			 			   implements OlapNameIdentifiableEntity
{
	public static final String FRIENDLY_NAME = "dimension";
	
	/**
	 * Built in the constructor with this dimension as owner, so it exists before any hierarchy is
	 * added.
	 */
	private final OlapRoleDimensionAllPermissions allPermissions;
	private final OlapSchemaReference schemaReference;
	private final IOlapFactListFactory listFactory;
	private final String name;
	private final @Nullable String description;
	private final @Nullable MembersBehavior membersBehavior;
	private final boolean isFactIndexing;
	private final boolean indexingByRange;
	private final OlapSchemaDimensionIndex dimensionalityIndex;
	private final List<OlapHierarchy> hierarchies = new ArrayList<>();
	private final boolean alwaysVisibleReporting;
	private final MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;
	/**
	 * Stays null until addHierarchy receives a hierarchy whose isBase() is true; set at most once.
	 */
	private @Nullable OlapHierarchy baseHierarchy;
	/**
	 * Lazily filled by getUniqueName from the raw name and reused afterwards.
	 */
	private String uniqueName;
	/**
	 * The base hierarchy's leaf created by addUnknownMember, or whatever setUnknownMember was
	 * given; null until then.
	 */
	private @Nullable OlapMember unknownMember;
	/**
	 * Starts true; setCanNotDoHollow is the only thing here that changes it, and nothing sets it
	 * back.
	 */
	private boolean canDoHollow = true;
	private int loadingRowCount = 0;
	/**
	 * Volatile so a value written by one thread is visible to a thread reading it, e.g. through
	 * createStats; -1 means not yet measured.
	 */
	private volatile long processingElapsedMS;

	/**
	 * With a null dimensionDef, description, membersBehavior and the case strategy are null and
	 * alwaysVisibleReporting is false.
	 */
	public OlapDimension(@Nullable IOlapBuilderDimensionDef dimensionDef,
						 OlapSchema schema, 
						 IOlapFactListFactory listFactory, 
						 int dimensionIndex,
						 boolean isFactIndexing,
						 String name,
						 boolean indexingByRange)
	{
		super();
		allPermissions = new OlapRoleDimensionAllPermissions(this);
		schemaReference = new OlapSchemaReference(schema);
		this.listFactory = listFactory;
		this.name = name;
		description = dimensionDef != null ? dimensionDef.getDescription() : null;
		membersBehavior = dimensionDef != null ? dimensionDef.getMembersBehavior() : null;
		this.isFactIndexing = isFactIndexing;
		this.indexingByRange = indexingByRange;
		alwaysVisibleReporting = dimensionDef != null && dimensionDef.getAlwaysVisibleReporting();
		// A null strategy here makes membersUpperLowerCaseStrategy() fall back to the schema's
		// setting.
		membersUpperLowerCaseStrategy = dimensionDef != null ? dimensionDef.getMembersUpperLowerCaseStrategy() : null;

		// Only -1 is rejected; any other value, negative or not, is wrapped as the dimension
		// index.
		if ( dimensionIndex == -1 )
			throw new RuntimeException("internal error: inconsistent index ["+dimensionIndex+"] for dimension ["+name+"]");
		
		dimensionalityIndex = new OlapSchemaDimensionIndex(dimensionIndex);
		processingElapsedMS = -1L;
	}
	
	@Override
	public OlapEntityVarType getVarType()
	{
		return OlapEntityVarType.DIMENSION;
	}
	
	/**
	 * Rebinds the schema reference, the dimension index and each hierarchy to otherSchema,
	 * shifting their indices by the given offsets.
	 */
	public void resetForSchema(OlapSchema otherSchema, int nextDimensionIndexOffset, int nextHierarchyIndexOffset)
	{
		schemaReference.resetForSchema(otherSchema);
		for (OlapHierarchy hierarchy : hierarchies)
		{
			dimensionalityIndex.resetForSchema(otherSchema, nextDimensionIndexOffset);
			
			hierarchy.resetForSchema(otherSchema, nextHierarchyIndexOffset);
		}
	}
	
	/**
	 * Problems are collected in errorManager rather than thrown. An empty dimension gets
	 * DIMENSION_NO_HIERARCHY and the loop then has nothing to validate.
	 */
	public void validateConsistency(OlapBuilderErrorManager errorManager)
	{
		List<OlapHierarchy> myHierarchies = getHierarchies();
		if ( myHierarchies.isEmpty() )
			errorManager.addError(OlapBuilderErrorCode.DIMENSION_NO_HIERARCHY, ONames.uname4Log(this));

		for (OlapHierarchy hierarchy : myHierarchies)
			hierarchy.validateConsistency(errorManager);
	}
	
	public IOlapFactListFactory getListFactory()
	{
		return listFactory;
	}

	/**
	 * No cube at this level; the dimension is reached through its schema.
	 */
	public @Nullable OlapCube getCube()
	{
		return null;
	}

	public OlapRoleDimensionPermissions getAllPermissions()
	{
		return allPermissions;
	}

	public OlapSchema getSchema() 
	{
		return schemaReference.getSchema();
	}

	public String getNameX() 
	{
		return getName(OlapNameContext.DEFAULT_VALUES);
	}

	@Override
	public String getName(OlapNameContext nameContext) 
	{
		return nameContext.getDimensionName(this, name);
	}
	
	/**
	 * When the name context supplies a new unique name, the result is rebuilt from the context
	 * name on every call and never cached. Otherwise the bracketed raw name is cached, e.g. name
	 * Time gives [Time] when escaping leaves it unchanged.
	 */
	@Override
	public String getUniqueName(OlapNameContext nameContext) 
	{
		if ( nameContext.hasNewUniqueName(this) ) 
			return "[" + CdMdxUtils.escape(getName(nameContext)) + "]";
					   
		if ( uniqueName == null )
			uniqueName = createUniqueName(); // NO CONCURRENCY CHECK... AT WORST: THE NAME WILL BE CREATED MULTIPLE TIMES...
		return uniqueName;
	}
	
	private String createUniqueName() 
	{
		return "[" + CdMdxUtils.escape(name) + "]";
	}
	
	/**
	 * The localized caption wins; a null or blank one falls back to the context-aware name.
	 */
	@Override
	public String getCaption(Locale locale, OlapNameContext nameContext) 
	{
		OlapSchema schema = getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		String caption = localization.getDimensionCaption(locale, this);
		if ( CdStringUtils.isNullOrBlank(caption) )
			caption = getName(nameContext);
		return caption;
	}

	/**
	 * A non-blank localized description wins; otherwise the one from the definition is used, which
	 * is null when no definition was given.
	 */
	@Override
	public @Nullable String getDescription(Locale locale) 
	{
		OlapSchema schema = getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		String descriptionL = localization.getDimensionDescription(locale, this);
		if ( CdStringUtils.isNotNullAndNotBlank(descriptionL) )
			return descriptionL;
		return description;
	}
	
	@Override
	public boolean isAllMember()
	{
		return false;
	}

	public boolean isIndexingByRange() 
	{
		return indexingByRange;
	}

	/**
	 * Failure comes from getBaseHierarchy when no base hierarchy exists, or from the isBase()
	 * check.
	 */
	public OlapHierarchy getFactIndexingHierarchy() 
	{
		// ONLY ONE POSSIBLE INDEXING HIERARCHY = THE BASE HIERARCHY
		OlapHierarchy hierarchy = getBaseHierarchy();
		if ( ! hierarchy.isBase() )
			throw new CdProgrammingException("Hierarchy '"+hierarchy+"' is not a base hierarchy");
		return hierarchy;
	}
	
	/**
	 * isMeasures() is false at this level, so this throws unless a subclass overrides isMeasures.
	 */
	public OlapHierarchy getMeasureHierarchy() 
	{
		if ( isMeasures() )
			return getBaseHierarchy();
		
		throw new CdProgrammingException("[Measures] only!");
	}

	public OlapHierarchy getBaseHierarchy() 
	{
		// The field is read once into a local, so the null check and the return use the same
		// value.
		OlapHierarchy myBaseHierarchy = baseHierarchy;
		if ( myBaseHierarchy == null )
			throw new CdProgrammingException("No base hierarchy has been defined in the dimension [" + ONames.name4Log(this) + "].");	
		
		return myBaseHierarchy;
	}
	
	/**
	 * Unlike getBaseHierarchy, returns null instead of throwing when no base hierarchy was added.
	 */
	public @Nullable OlapHierarchy getBaseHierarchyEx() 
	{
		return baseHierarchy;
	}
	
	public int getHierarchyCount() 
	{
		return getHierarchies().size();
	}
	
	public int getHierarchyCount(IOlapDimensionsPermission permissions) 
	{
		return getHierarchies(permissions).size();
	}

	/**
	 * Exactly one authorized hierarchy is the condition every isTo...Applicable method checks
	 * before delegating.
	 */
	public boolean isSingleHierarchy(IOlapDimensionsPermission permissions) 
	{
		return getHierarchyCount(permissions) == 1;
	}

	/**
	 * Throws when permissions authorize zero hierarchies or more than one.
	 */
	public OlapHierarchy getSingleHierarchy(IOlapDimensionsPermission permissions) 
	{
		List<OlapHierarchy> authorized = getHierarchies(permissions);
		if ( authorized.size() == 1 )
			return authorized.get(0);
		
		throw new CdDoNotCallMeProgrammingException();
	}
	
	/**
	 * isDefaultTimeDimension() is false here, so this throws unless overridden. Otherwise it gives
	 * the first authorized hierarchy in insertion order, or null when none is authorized.
	 */
	public @Nullable OlapHierarchy getDefaultTimeHierarchy(IOlapDimensionsPermission permissions)
	{
		if ( ! isDefaultTimeDimension() )
			throw new CdDoNotCallMeProgrammingException();
		
		List<OlapHierarchy> authorized = getHierarchies(permissions);
		if ( ! authorized.isEmpty() )
			return authorized.get(0);
		
		return null;
	}

	/**
	 * Returns the internal list itself, so callers see later additions and removals.
	 */
	public List<OlapHierarchy> getHierarchies() 
	{
		return hierarchies;
	}

	public List<OlapHierarchy> getHierarchies(IOlapDimensionsPermission permissions) 
	{
		IOlapDimensionPermission    dimensionPermissions = permissions.getDimensionPermissions(this);
		return getHierarchies(dimensionPermissions);
	}

	/**
	 * Rejects a permission object that belongs to another dimension. Otherwise it builds a new
	 * list of the authorized hierarchies, keeping insertion order.
	 */
	public List<OlapHierarchy> getHierarchies(IOlapDimensionPermission permissions) 
	{
		if ( permissions.getDimension().equals(this) == false )
			throw new CdProgrammingException("internal error : unexpected dimension ["+ ONames.name4Log(permissions.getDimension())+"] : " + ONames.name4Log(this));
		
		List<OlapHierarchy> authorized = new ArrayList<>();
		for (OlapHierarchy hierarchy : getHierarchies())
			if ( permissions.isHierarchyAuthorized(hierarchy) )
				authorized.add(hierarchy);
		
		return authorized;
	}

	/**
	 * Appends in call order, which is the order lookups and getSingleHierarchy see. A base
	 * hierarchy also becomes baseHierarchy, and a second one raises CdProgrammingException. The
	 * argument is returned with its own type.
	 */
	public <T extends OlapHierarchy> T addHierarchy(T hierarchy) 
	{
		hierarchies.add(hierarchy);
		if ( hierarchy.isBase() ) 
		{
			OlapHierarchy myBaseHierarchy = baseHierarchy;
			if ( myBaseHierarchy != null )
				throw new CdProgrammingException("In dimension [" + ONames.name4Log(this) + "]," +
						                         " cannot add the base hierarchy [" + ONames.name4Log(hierarchy) + "]" +
 	      		    		                     " because of an existing base hierarchy ["+ONames.name4Log(myBaseHierarchy)+"]" +
	      		    		                     " - only one base hierarchy is authorized.");
			baseHierarchy = hierarchy;
		}
		
		return hierarchy;
	}

	public boolean isMeasures() 
	{
		return false;
	}

	public boolean isTime() 
	{
		return false;
	}

	/**
	 * Succeeds under the same condition isToSetApplicable reports. Any RuntimeException, including
	 * one thrown by the hierarchy's own toSet, is turned into the
	 * TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY evaluation error.
	 */
	@Override
	protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) 
	{
		try
		{
			return getSingleHierarchy(context.getDimensionsPermissions()).toSet(context);
		}
		catch (RuntimeException ignore) 
		{
			// getSingleHierarchy(...) FAILS WHEN THERE IS NOT EXACTLY ONE AUTHORIZED HIERARCHY
			throw new OlapEvaluationException(context, 
	   										  OlapErrorCode.TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, 
	   										  getName(context.getNameContext()));
		}
	}
	
	@Override
	public boolean isToSetApplicable(IOlapPrepareContext context) 
	{
		return isSingleHierarchy(context.getDimensionsPermissions());
	}

	/**
	 * Unlike toSet_, failures here are not translated: with zero or several authorized
	 * hierarchies, CdDoNotCallMeProgrammingException propagates.
	 */
	@Override
	public OlapTuple toTuple(IOlapPrepareContext context) 
	{
		return getSingleHierarchy(context.getDimensionsPermissions()).toTuple(context);
	}
	
	@Override
	public boolean isToTupleApplicable(IOlapPrepareContext context) 
	{
		return isSingleHierarchy(context.getDimensionsPermissions());
	}

	@Override
	@Nullable("possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
	public OlapMember toNullableMember(IOlapPrepareContext context) 
	{
		return getSingleHierarchy(context.getDimensionsPermissions()).toNullableMember(context);
	}
	
	@Override
	public boolean isToMemberApplicable(IOlapPrepareContext context) 
	{
		return isSingleHierarchy(context.getDimensionsPermissions());
	}

	@Override
	public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) 
	{
		return getSingleHierarchy(context.getDimensionsPermissions()).toValue(context, evaluator);
	}

	@Override
	public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator)
	{
		return isSingleHierarchy(context.getDimensionsPermissions());
	}

	/**
	 * Because equals is identity, a member scopes this dimension only when its dimension is this
	 * very instance.
	 */
	@Override
	public boolean isScoping(OlapMember member) 
	{
		return member.getDimension().equals(this);
	}
	
	@Override
	public boolean isScoping(OlapHierarchy hierarchy) 
	{
		return hierarchy.getDimension().equals(this);
	}

	@Override
	public OlapEntityType getEntityType() 
	{
		return OlapEntityType.DIMENSION;
	}

	/**
	 * Searches extraHierarchies first, then this dimension's authorized hierarchies, and returns
	 * OlapNullEntity.INSTANCE when neither finds anything. Example: for [Geo].[Europe], a
	 * hierarchy named Geo is chosen and [Europe] is resolved inside it.
	 */
	public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, 
			                                               IOlapDimensionsPermission permissions,
														   @Nullable List<OlapHierarchy> extraHierarchies, 
														   OlapEntityIdentifier id) 
	{
		OlapNonScalarEntity entity = null;
		if ( extraHierarchies != null && ! extraHierarchies.isEmpty() )
			entity = doLookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, id);
		
		if ( entity == null ) 
		{
			List<OlapHierarchy> myHierarchies = getHierarchies(permissions);
			entity = doLookupEntityByMdxIdentifier(nameContext, permissions, myHierarchies, id);
		}
		
		return entity != null ? entity : OlapNullEntity.INSTANCE;
	}
	
	private static @Nullable OlapNonScalarEntity doLookupEntityByMdxIdentifier(
			                      OlapNameContext nameContext, 
			                      IOlapDimensionsPermission permissions,
								  List<OlapHierarchy> hierarchies, 
								  OlapEntityIdentifier id) 
	{
		// The first identifier part is tried as a hierarchy name.
		OlapEntityIdentifierPart hierarchyId = id.getPart(0);
		
		int hierarchiesSize = hierarchies.size();
		for (int idx = 0; idx < hierarchiesSize; idx++) 
		{
			OlapHierarchy hierarchy = hierarchies.get(idx);
			if ( hierarchyId.isIdentifying(nameContext, hierarchy) ) 
			{
				// A one-part identifier naming a hierarchy resolves to the hierarchy itself.
				if ( id.getPartCount() == 1 ) 
					return hierarchy;
				
				OlapEntityIdentifier next = id.subIdentifier(1);
				// Once a hierarchy name matches, that hierarchy's result is returned even if it is
				// the MDX null entity; the second pass is not reached.
				return hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, next);
			}
		}
	
		// Second pass: when no hierarchy name matched, the full identifier is tried in each
		// hierarchy, and the first non-null result in list order wins.
		for (int idx = 0; idx < hierarchiesSize; idx++) 
		{
			OlapHierarchy hierarchy = hierarchies.get(idx);
			OlapNonScalarEntity entity = hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, id);
			if ( entity.isMdxNull() == false )
				return entity;
		}
		
		return null;
	}

	public boolean isDefaultTimeDimension() 
	{
		return false;
	}

	/**
	 * Case-insensitive match over every hierarchy regardless of permissions; the first match in
	 * insertion order is returned.
	 */
	public @Nullable OlapHierarchy lookupHierarchyByName(OlapNameContext nameContext, String name) 
	{
		int size = hierarchies.size();
		for (int ii = 0; ii < size; ii++) 
		{
			OlapHierarchy hierarchy = hierarchies.get(ii);
			if ( OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), name) )
				return hierarchy;
		}
		
		return null;
	}

	public @Nullable OlapHierarchy lookupHierarchyByName(OlapNameContext nameContext, 
			                                             IOlapDimensionsPermission permissions, 
			                                             String name) 
	{
		for (OlapHierarchy hierarchy : getHierarchies(permissions)) 
		{
			if ( OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), name) )
				return hierarchy;
		}
		
		return null;
	}
	
	public int getDimensionalityIndex() 
	{
		return	dimensionalityIndex.getValue();
	}	
	
	/**
	 * Unlike getDimensionalityIndex, this comes from the base hierarchy and throws when none
	 * exists.
	 */
	public int getTupleDimensionalityIndex() 
	{
		return getBaseHierarchy().getTupleDimensionalityIndex();
	}

	/**
	 * Identity equality, final so subclasses keep it consistent with the identity-based hashCode
	 * below.
	 */
	@Override
	public final boolean equals(Object obj) 
	{
		return this == obj;
	}
	
	@Override
	public final int hashCode() 
	{
		return System.identityHashCode(this);
	}
	
	/**
	 * Ignores nameContext, truncate and maxSize and always renders the bracketed raw name.
	 */
	@Override
	public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) 
	{
		return "[" + CdMdxUtils.escape(name) + "]"; 
	}
	
	@Override
	public String getFriendlyTypeName()
	{
		return FRIENDLY_NAME;
	}

	@Override
	public String toString()
	{
		return name + " (" + getDimensionalityIndex() + ")";
	}

	public @Nullable OlapMember getUnknownMemberForFacts() 
	{
		return unknownMember;
	}
	
	public void setUnknownMember(OlapMember unknownMember)
	{
		this.unknownMember = unknownMember;
	}

	/**
	 * Returns null on success. When the base hierarchy adds no member, it returns that hierarchy's
	 * name and leaves the other hierarchies and unknownMember untouched. The base hierarchy goes
	 * first because each other hierarchy receives its new leaf.
	 */
	public @Nullable String addUnknownMember(OlapBuilderContext context, String unknownMemberName) 
	{
		OlapNameContext nameContext = context.getNameContext();
		
		// BASE HIERARCHY
		OlapHierarchy baseHierarchy = getBaseHierarchy();
		OlapMember leafBaseMember = baseHierarchy.addUnknownMember(context, null, unknownMemberName);
		if ( leafBaseMember == null )
			return baseHierarchy.getName(nameContext);
		
		// SUB HIERARCHIES
		for (int i = 0; i < hierarchies.size(); i++) 
		{
			OlapHierarchy hierarchy = hierarchies.get(i);
			if ( ! hierarchy.isBase() )
				hierarchy.addUnknownMember(context, leafBaseMember, unknownMemberName);
		}

		// Recorded only after every hierarchy has received its unknown member.
		setUnknownMember(leafBaseMember);
		
		// LET EACH LEVEL DATA HANDLER PROCESS THE ATTRIBUTES, INCLUDING THE NEWLY ADDED MEMBERS
		getHierarchies().forEach(
	            	hier -> hier.getLevels().forEach(
	            			olapLevel -> olapLevel.getDataHandler().onProcessAttributes()));
	
		return null;
	}

	/**
	 * Passes both incremental-load flags to each hierarchy in insertion order.
	 */
	public void onFinishBuild(boolean incrLoad, boolean incrLoadActive) 
	{
		for (int ii = 0, size = hierarchies.size(); ii < size; ii++) 
		{
			OlapHierarchy hierarchy = hierarchies.get(ii);
			hierarchy.onFinishBuild(incrLoad, incrLoadActive);
		}
	}

	public void setProcessingElapsedMS(long processingElapsedMS)
	{
		this.processingElapsedMS = processingElapsedMS;
	}
	
	public long getProcessingElapsedMS()
	{
		return this.processingElapsedMS;
	}

	public boolean isFactIndexing()
	{
		return isFactIndexing;
	}
	
	/**
	 * Hollow hierarchies are skipped; each other hierarchy in the list applies action from
	 * baseMember.
	 */
	public void forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action)
	{
		for (OlapHierarchy hierarchy : hierarchies)
		{
			if ( !hierarchy.isHollow() )
				hierarchy.forEachNoBaseTerminalMember(baseMember, action);
		}
	}
	
	public boolean excludeDimensionName()
	{
		OlapSchema schema = getSchema();
		return schema.excludeDimensionName();
	}

    /**
     * Returns its argument unchanged at this level.
     */
    public Comparable adaptKeyValue(Comparable javaNativeDataValue)
    {
        return javaNativeDataValue;
    }
    
    /**
     * Sums the counts of all hierarchies, ignoring permissions, so a member reachable in several
     * hierarchies is counted once per hierarchy.
     */
    public int getMemberCount()
	{
    	int count = 0;
    	for (OlapHierarchy hierarchy : getHierarchies())
			count += hierarchy.getMemberCount();
		return count;
	}

	/**
	 * Compares by reference and throws when this exact hierarchy instance is already in the list.
	 */
	public void assertMissingHierarchy(OlapHierarchy hierarchy)
	{
		for (OlapHierarchy olapHierarchy : hierarchies)
		{
			if ( olapHierarchy == hierarchy )
				throw new RuntimeException("internal error : unexpected hierarchy : "+ ONames.uname4Log(hierarchy));
		}
	}

	/**
	 * Runs in two phases because removing from the ArrayList while iterating it with for-each
	 * would raise ConcurrentModificationException. A hierarchy that accepts category members but
	 * is not itself a category loses only those members and stays.
	 */
	public void removeAllCategoryHierarchies()
	{
		// FIRST, REMOVE MEMBERS OF ALL CATEGORIES
		List<OlapHierarchy> toDelete = new ArrayList<>();
		for (OlapHierarchy hierarchy : hierarchies)
		{
			if ( hierarchy.acceptCategoryMembers() )
			{
				hierarchy.deleteAllCategoryMembers();
				if ( hierarchy.isCategory() )
					toDelete.add(hierarchy);
			}
		}

		// THEN REMOVE CATEGORIES
		for (OlapHierarchy hierarchy : toDelete)
			removeCategoryHierarchy(hierarchy);
	}

	/**
	 * The hierarchy's tuple index goes back to the schema only when the hierarchy was actually in
	 * the list, so a second call for the same one releases nothing.
	 */
	public boolean removeCategoryHierarchy(OlapHierarchy hierarchy)
	{
		if ( hierarchies.remove(hierarchy) )
		{
			OlapSchema schema = getSchema();
			int index = hierarchy.getTupleDimensionalityIndex();
			schema.releaseNextHierarchyIndex(index);
		}

		return false;
	}

	/**
	 * Takes one stats entry per hierarchy in list order; the elapsed time is -1 if never set.
	 */
	public OlapDimensionStats createStats()
	{
		List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
		for (OlapHierarchy hierarchy : hierarchies)
			hierarchyStats.add(hierarchy.createStats());
		return new OlapDimensionStats(name, hierarchyStats, getProcessingElapsedMS());
	}

	/**
	 * Same shape as createStats, but collects each hierarchy's incremental-load stats.
	 */
	public OlapDimensionStats createIncrLoadStats()
	{
		List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
		for (OlapHierarchy hierarchy : hierarchies)
			hierarchyStats.add(hierarchy.createIncrLoadStats());
		return new OlapDimensionStats(name, hierarchyStats, getProcessingElapsedMS());
	}

	/**
	 * Uses default names, so the result normally comes from the cached unique name.
	 */
	@Override
	public String toStringForDebugger()
	{
		return getUniqueName(OlapNameContext.DEFAULT_VALUES);
	}

	public void setCanNotDoHollow()
	{
		canDoHollow = false;
	}
	
	public boolean canDoHollow()
	{
		return canDoHollow;
	}

	public boolean isAlwaysVisibleReporting()
	{
		return alwaysVisibleReporting;
	}
	
	/**
	 * False when no definition was given, since membersBehavior is then null.
	 */
	public boolean isMembersAllMembers()
	{
		return membersBehavior == MembersBehavior.ALL_MEMBERS;
	}

	/**
	 * Exact, case-sensitive comparison on getNameX over every hierarchy, unlike
	 * lookupHierarchyByName; null when nothing matches.
	 */
	public OlapHierarchy getHierarchyByName(String hierarchyName)
	{
		for(int i = 0 ; i<hierarchies.size() ;i++)
		{
			OlapHierarchy olapHierarchy = hierarchies.get(i);
			if( olapHierarchy.getNameX().equals(hierarchyName) )
			{
				return olapHierarchy;
			}
		}
		return null;
	}

	/**
	 * The counter only grows; nothing here resets it.
	 */
	public void incrementOnNewLoadRowToBuild()
	{
		loadingRowCount++;
	}

	public int rowCount()	
	{
		return loadingRowCount;
	}


	/**
	 * The dimension's own strategy takes precedence, and the schema's applies only when none was
	 * defined.
	 */
	public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy()
	{
		return membersUpperLowerCaseStrategy == null ? getSchema().membersUpperLowerCaseStrategy() : membersUpperLowerCaseStrategy;
	}
	
}
