/*
 * Base for refresh status records: a name fixed at construction plus a mutable status kind that
 * starts as UNCHANGED and is changed by subclasses or callers.
 */
package rallemex.iccube.builder.model.status;

public abstract class OlapBuilderBaseRefreshStatus
{
	private final String name;
	
	private OlapBuilderRefreshStatusKind status;

	public OlapBuilderBaseRefreshStatus(String name)
	{
		this.name = name;
		this.status = OlapBuilderRefreshStatusKind.UNCHANGED;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public OlapBuilderRefreshStatusKind getStatus()
	{
		return this.status;
	}

	public void setStatus(OlapBuilderRefreshStatusKind status)
	{
		this.status = status;
	}

}
