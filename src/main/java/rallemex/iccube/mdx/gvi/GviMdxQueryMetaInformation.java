/*
 * Holds what is known about one MDX query run: the schema and cube it ran against, a non-empty
 * flag and a hierarchy name list for each of axes 0 to 2, slicer hierarchies, filter tuple sets, a
 * drilldown-stop mark and an execution time. The constructor sets every final field once, and each
 * getter hands back the stored value, so there is no logic or call order to respect. Lists are
 * kept as the references passed in, so whoever built them still shares them with anyone reading
 * this object.
 */
package rallemex.iccube.mdx.gvi;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviMdxQueryMetaInformation
{
	/**
	 * May be null, and getInfo passes that null straight through, so callers must check before
	 * use.
	 */
	@Nullable
	private final OlapResultStoreInformation info;
	private final String schemaName;
	private final String cubeName;
	/**
	 * Boxed so that null can mean no timestamp; getDataTimestamp returns it unchanged, and
	 * unboxing it into a long without a null check throws NullPointerException.
	 */
	@Nullable
	private final Long dataTimestamp;
	private final String hierarchyUniqueNameStyle;
	/**
	 * A flag and a list sharing a digit describe the same axis, from 0 to 2; the slicer has a
	 * hierarchy list but no flag.
	 */
	private final boolean isNonEmptyAxis0;
	private final boolean isNonEmptyAxis1;
	private final boolean isNonEmptyAxis2;
	private final List<String> axis0hierarchies;
	private final List<String> axis1hierarchies;
	private final List<String> axis2hierarchies;
	private final List<String> slicerHierarchies;
	private final List<OlapTupleSet<? extends OlapTuple>> filterByInfo;
	private final boolean markedForDrilldownStop;
	/**
	 * A primitive long, so unlike dataTimestamp it always holds a value and zero cannot be told
	 * apart from absent.
	 */
	private final long executionTimeMS;

	/**
	 * Stores every argument as given, with no null checks or copying; only info and dataTimestamp
	 * are annotated as nullable.
	 */
	public GviMdxQueryMetaInformation(@Nullable OlapResultStoreInformation info, String schemaName, String cubeName, @Nullable Long dataTimestamp, String hierarchyUniqueNameStyle, boolean isNonEmptyAxis0, boolean isNonEmptyAxis1, boolean isNonEmptyAxis2, List<String> axis0hierarchies, List<String> axis1hierarchies, List<String> axis2hierarchies, List<String> slicerHierarchies, List<OlapTupleSet<? extends OlapTuple>> filterByInfo, boolean markedForDrilldownStop, long executionTimeMS)
	{
		super();
		this.info = info;
		this.schemaName = schemaName;
		this.cubeName = cubeName;
		this.dataTimestamp = dataTimestamp;
		this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle;
		this.isNonEmptyAxis0 = isNonEmptyAxis0;
		this.isNonEmptyAxis1 = isNonEmptyAxis1;
		this.isNonEmptyAxis2 = isNonEmptyAxis2;
		this.axis0hierarchies = axis0hierarchies;
		this.axis1hierarchies = axis1hierarchies;
		this.axis2hierarchies = axis2hierarchies;
		this.slicerHierarchies = slicerHierarchies;
		this.filterByInfo = filterByInfo;
		this.markedForDrilldownStop = markedForDrilldownStop;
		this.executionTimeMS = executionTimeMS;
	}

	@Nullable
	public OlapResultStoreInformation getInfo()
	{
		return info;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getCubeName()
	{
		return cubeName;
	}

	@Nullable
	public Long getDataTimestamp()
	{
		return dataTimestamp;
	}

	public String getHierarchyUniqueNameStyle()
	{
		return hierarchyUniqueNameStyle;
	}

	public boolean isNonEmptyAxis0()
	{
		return isNonEmptyAxis0;
	}

	public boolean isNonEmptyAxis1()
	{
		return isNonEmptyAxis1;
	}

	public boolean isNonEmptyAxis2()
	{
		return isNonEmptyAxis2;
	}

	public List<String> getAxis0hierarchies()
	{
		return axis0hierarchies;
	}

	public List<String> getAxis1hierarchies()
	{
		return axis1hierarchies;
	}

	public List<String> getAxis2hierarchies()
	{
		return axis2hierarchies;
	}

	public List<String> getSlicerHierarchies()
	{
		return slicerHierarchies;
	}

	public List<OlapTupleSet<? extends OlapTuple>> getFilterByInfo()
	{
		return filterByInfo;
	}

	public boolean isMarkedForDrilldownStop()
	{
		return markedForDrilldownStop;
	}

	public long getExecutionTimeMS()
	{
		return executionTimeMS;
	}
}
