/*
 * Contract for enums identified by an int position, which CdAbstractEnumHelper searches.
 */
package rallemex.common.lang;

public interface CdAbstractEnum
{
	public int getPosition();
}
