package rallemex.iccube.olap.facts;

import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

/**
 * Stands for one measure group in the caches keyed by measure group (e.g. the default members of
 * a role); each manager has a single surrogate, so equality is identity.
 */
public class OlapFactMeasureGroupSurrogate
	{
	private final OlapFactMeasureGroupBaseManager measureGroup;

	public OlapFactMeasureGroupSurrogate(OlapFactMeasureGroupBaseManager measureGroup)
		{
		this.measureGroup = measureGroup;
		}

	public List<OlapDimension> getIndexingDimensions()
		{
		return measureGroup.getIndexingDimensions();
		}

	@Override
	public String toString()
		{
		// The name is only for messages and debug output; equality never looks at it, since equals
		// is not overridden.
		return measureGroup.getName();
		}
	}
