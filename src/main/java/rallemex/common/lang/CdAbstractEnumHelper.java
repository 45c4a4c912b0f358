/*
 * Reverse lookup that scans an enum's constants in declaration order and returns the first whose
 * getPosition equals the given int, throwing IllegalArgumentException when none does.
 */
package rallemex.common.lang;

public abstract class CdAbstractEnumHelper
{
	public static <T extends CdAbstractEnum> T fromPosition(Class<T> clazz, int position)
	{
		T[] enumValues = clazz.getEnumConstants();

		for(T enumValue : enumValues)
		{
			if(enumValue.getPosition() == position)
			{
				return enumValue;
			}
		}

		throw new IllegalArgumentException("Invalid position [" + position + "] for "
			+ clazz.getName());
	}
}
