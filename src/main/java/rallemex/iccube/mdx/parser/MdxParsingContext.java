/*
 * Holds what the MDX parser needs to classify names while parsing: the OLAP properties, a function
 * repository, a schema function snapshot, an intrinsic member property manager and a set of
 * declared function names, plus two flags. The public constructors fill in defaults and all funnel
 * into one private constructor. Unless a value is passed, they supply a new
 * OlapIntrinsicMemberPropertyManager, an empty declared set, true for assertLastTokenParsed and
 * false for acceptSCAN_EMPTY_DELIMITED_ID. Most name lookups simply delegate to the held objects,
 * and the declared function set is the only mutable state.
 */
package rallemex.iccube.mdx.parser;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessorRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MdxParsingContext
{
	private final OlapProperties properties;
	private final OlapFunctionRepository functionRepository;
	private final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot;
	private final OlapIntrinsicMemberPropertyManager memberPropertyManager;
	private final boolean assertLastTokenParsed;
	private final boolean acceptSCAN_EMPTY_DELIMITED_ID;
	/**
	 * Owned by this context: constructors copy names into it rather than keeping the caller's set,
	 * so it stays mutable even when built from Collections.emptySet().
	 */
	private final Set<String> declaredFunctions = new HashSet<>();

	public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot)
	{
		this(properties, functionRepository, schemaFunctionRepositorySnapshot, new OlapIntrinsicMemberPropertyManager(), true);
	}

	public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, Set<String> declaredFunctions)
	{
		this(properties, functionRepository, schemaFunctionRepositorySnapshot, new OlapIntrinsicMemberPropertyManager(), declaredFunctions, true, false);
	}

	public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, OlapIntrinsicMemberPropertyManager memberPropertyManager, boolean assertLastTokenParsed)
	{
		this(properties, functionRepository, schemaFunctionRepositorySnapshot, memberPropertyManager, Collections.emptySet(), assertLastTokenParsed, false);
	}

	public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, OlapIntrinsicMemberPropertyManager memberPropertyManager, boolean assertLastTokenParsed, boolean acceptSCAN_EMPTY_DELIMITED_ID)
	{
		this(properties, functionRepository, schemaFunctionRepositorySnapshot, memberPropertyManager, Collections.emptySet(), assertLastTokenParsed, acceptSCAN_EMPTY_DELIMITED_ID);
	}

	private MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot, OlapIntrinsicMemberPropertyManager memberPropertyManager, Set<String> declaredFunctions, boolean assertLastTokenParsed, boolean acceptSCAN_EMPTY_DELIMITED_ID)
	{
		super();
		this.properties = properties;
		this.functionRepository = functionRepository;
		this.schemaFunctionRepositorySnapshot = schemaFunctionRepositorySnapshot;
		this.memberPropertyManager = memberPropertyManager;

		// A null declared set is tolerated here and leaves the set empty; among the public
		// constructors, only the four-argument one can pass null, by forwarding the caller's
		// value.
		if (declaredFunctions != null)
			this.declaredFunctions.addAll(declaredFunctions);
		this.assertLastTokenParsed = assertLastTokenParsed;
		this.acceptSCAN_EMPTY_DELIMITED_ID = acceptSCAN_EMPTY_DELIMITED_ID;
	}

	public boolean isAssertLastTokenParsed()
	{
		return assertLastTokenParsed;
	}

	public boolean isAcceptSCAN_EMPTY_DELIMITED_ID()
	{
		return acceptSCAN_EMPTY_DELIMITED_ID;
	}

	public OlapProperties getProperties()
	{
		return properties;
	}

	/**
	 * Checks the plain function repository, whereas isFunctionName, isPostFixedFunctionName and
	 * getFunctionMaxParamCount go through the schema snapshot.
	 */
	public boolean isRegularFunctionName(String name)
	{
		return functionRepository.containsFunction(name);
	}

	public boolean isPostFixedFunctionName(String name)
	{
		return schemaFunctionRepositorySnapshot.containsPostFixedFunction(name);
	}

	public boolean isFunctionName(String name)
	{
		return schemaFunctionRepositorySnapshot.containsFunction(name);
	}

	public int getFunctionMaxParamCount(String name)
	{
		return schemaFunctionRepositorySnapshot.getFunctionMaxParamCount(name);
	}

	public boolean isParseableMemberPropertyName(String name)
	{
		return memberPropertyManager.isParseable(name);
	}

	/**
	 * Returns the internal set itself, so a caller adding or removing names changes what this
	 * context reports.
	 */
	public Set<String> getDeclaredFunctions()
	{
		return declaredFunctions;
	}

	/**
	 * Replaces the contents in place, clearing first and then copying, so the field keeps its
	 * identity and any set obtained earlier from getDeclaredFunctions sees the new names.
	 */
	public void setDeclaredFunctions(Set<String> declaredFunctions)
	{
		this.declaredFunctions.clear();
		this.declaredFunctions.addAll(declaredFunctions);
	}

	/**
	 * Reads the shared OlapTidyPostProcessorRepository singleton rather than any state of this
	 * context, so every context gives the same answer.
	 */
	public boolean isTidyPostProcessorName(String name)
	{
		return OlapTidyPostProcessorRepository.INSTANCE.getTidyPostProcessor(name) != null;
	}
}
