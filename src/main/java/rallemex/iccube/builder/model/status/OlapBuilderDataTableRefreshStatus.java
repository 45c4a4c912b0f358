/*
 * Status record for one data table that also collects the statuses of its columns. Adding a
 * changed column status raises the table itself to UPDATED.
 */
package rallemex.iccube.builder.model.status;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderDataTableRefreshStatus extends OlapBuilderBaseRefreshStatus
{
	private final List<OlapBuilderDataColumnRefreshStatus> columns = new ArrayList<>();
	
	public OlapBuilderDataTableRefreshStatus(String name)
	{
		super(name);
	}

	public List<OlapBuilderDataColumnRefreshStatus> getColumns()
	{
		// A copy is returned so that columns can only be added through addColumnStatus, which
		// keeps the table status in step with its columns.
		return new ArrayList<>(this.columns);
	}
	
	public void addColumnStatus(OlapBuilderDataColumnRefreshStatus columnStatus)
	{
		this.columns.add(columnStatus);
		// Any kind other than UNCHANGED counts as a change and overwrites the table status, so a
		// table marked ADDED becomes UPDATED once a changed column is added; nothing here sets it
		// back to UNCHANGED.
		if (columnStatus.getStatus() != OlapBuilderRefreshStatusKind.UNCHANGED)
			this.setStatus(OlapBuilderRefreshStatusKind.UPDATED);
	}

}
