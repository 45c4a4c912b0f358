/*
 * Holds a list of column descriptions for a multi-level dimension built on the tabular dimension
 * base, exposed through a getter that never returns null.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderMultiLevelDimensions
		extends OlapBuilderTabularDataBasedDimension<OlapBuilderMultiLevelHierarchy> {
	/** Columns */
	public static final CdProperty COLUMNS = new CdReadWriteProperty(OlapBuilderMultiLevelDimensions.class, "columns");


	private List<OlapBuilderMultiLevelDimensionsColumn> columns;


	public List<OlapBuilderMultiLevelDimensionsColumn> getColumns() {
		// The empty list is new and never stored, so items added to it are lost while columns is
		// null.
		return columns != null ? columns : new ArrayList<>();
	}
}
