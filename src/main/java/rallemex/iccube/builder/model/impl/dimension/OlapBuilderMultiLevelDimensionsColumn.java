/*
 * Describes one input column and the names of the dimension, hierarchy and level built from it.
 * The R getters fall back to the column name whenever the matching explicit name is null or blank.
 * getColType turns the stored type text into an OlapBuilderInputType constant.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.List;

public class OlapBuilderMultiLevelDimensionsColumn {
	/** Column name */
	public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "name");
	/** Column type */
	public static final CdProperty TYPE = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "type");

	/** Dimension name */
	public static final CdProperty DIMENSION_NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "dimensionName");
	/** Hierarchy name */
	public static final CdProperty HIERARCHY_NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "hierarchyName");
	/** Level name */
	public static final CdProperty LEVEL_NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "levelName");
	/** Name proposal */
	public static final CdProperty NAME_PROPOSAL = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "nameProposal");

	/** Usages */
	public static final CdProperty USAGES = new CdReadWriteProperty(OlapBuilderMultiLevelDimensionsColumn.class, "usages");


	private String name;
	private String type;

	private String dimensionName;
	private String hierarchyName;
	private String levelName;
	private String nameProposal;

	private List<String> usages;


	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public String getLevelName() {
		return levelName;
	}


	/**
	 * Returns the same value as getName under a second accessor name.
	 */
	public String getColName() {
		return name;
	}

	public OlapBuilderInputType getColType() {
		// Enum.valueOf needs the exact constant name: a null type throws NullPointerException, and
		// an unknown or differently cased one throws IllegalArgumentException.
		return OlapBuilderInputType.valueOf(type);
	}

	public String getDimensionNameR() {
		// For example, with name sales and dimensionName null or blank this returns sales; with
		// dimensionName Revenue it returns Revenue. The hierarchy and level variants below follow
		// the same rule.
		return CdStringUtils.isNotNullAndNotBlank(dimensionName) ? dimensionName : name;
	}

	public String getHierarchyNameR() {
		return CdStringUtils.isNotNullAndNotBlank(hierarchyName) ? hierarchyName : name;
	}

	public String getLevelNameR() {
		return CdStringUtils.isNotNullAndNotBlank(levelName) ? levelName : name;
	}
}
