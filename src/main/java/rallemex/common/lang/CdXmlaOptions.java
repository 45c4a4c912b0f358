/*
 * Immutable holder for a single boolean option, excelXsdLong, fixed at construction.
 */
package rallemex.common.lang;

public class CdXmlaOptions
{
	public final boolean excelXsdLong;

	public CdXmlaOptions(boolean excelXsdLong)
	{
		this.excelXsdLong = excelXsdLong;
	}
}
