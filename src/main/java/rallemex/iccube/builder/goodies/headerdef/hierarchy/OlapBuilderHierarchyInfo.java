/*
 * Immutable result of parsing one hierarchy column header. It holds the hierarchy name, the level
 * name, the property the column feeds, the all-level definition, and the flags set by annotations:
 * default hierarchy, unique level, time, default time and statistical.
 * OlapBuilderHierarchyInfoParser creates it, and the class only exposes these values.
 */
package rallemex.iccube.builder.goodies.headerdef.hierarchy;

import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.enums.OlapLevelType;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderHierarchyInfo
{
	private final String name;
	private final boolean isDefault;
	private final OlapBuilderAllLevelParsedDefinition allLevelDef;
	private final String levelName;
	/**
	 * Null when the header carried no level-type annotation.
	 */
	@Nullable
	private final OlapLevelType levelType;
	private final boolean levelUnique;
	/**
	 * Ties the third header token to the column this hierarchy reads from.
	 */
	private final OlapBuilderLevelInfo property;
	private final boolean isTime;
	private final boolean isDefaultTime;
	private final boolean isStatistical;

	public OlapBuilderHierarchyInfo(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef, String levelName, @Nullable OlapLevelType levelType, boolean levelUnique, OlapBuilderLevelInfo property, boolean time, boolean defaultTime, boolean statistical)
	{
		this.name = name;
		this.isDefault = isDefault;
		this.allLevelDef = allLevelDef;
		this.levelName = levelName;
		this.levelType = levelType;
		this.levelUnique = levelUnique;
		this.property = property;
		isTime = time;
		isDefaultTime = defaultTime;
		isStatistical = statistical;
	}

	public String getName()
	{
		return name;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public OlapBuilderAllLevelParsedDefinition getAllLevelDef()
	{
		return allLevelDef;
	}

	@Nullable
	public String getLevelName()
	{
		return levelName;
	}

	/**
	 * True when the header had an all-level or all-member annotation, because the parser stores
	 * UNDEFINED only when both are absent.
	 */
	public boolean isAllLevel()
	{
		return !OlapBuilderAllLevelParsedDefinition.UNDEFINED.equals(allLevelDef);
	}

	public OlapBuilderLevelInfo getProperty()
	{
		return property;
	}

	@Nullable
	public OlapLevelType getLevelType()
	{
		return levelType;
	}

	public boolean isLevelUnique()
	{
		return levelUnique;
	}

	public boolean isDefaultTime()
	{
		return isDefaultTime;
	}

	public boolean isStatistical()
	{
		return isStatistical;
	}

	public boolean isTime()
	{
		return isTime;
	}
}
