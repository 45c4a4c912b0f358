package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the dtWithXxx functions that set one field of a date to the value given as parameter;
 * subclasses give the accepted range of that value.
 */
public abstract class OlapTimeDimensionWith extends OlapTimeDimensionFunction
{
	OlapTimeDimensionWith(String name)
	{
		super(name, ARGS_2);
	}

	abstract int minValue();

	abstract int maxValue();

	@Nullable
	@Override
	protected String validateParameter(int i, OlapNumericEntity parameter)
	{
		// Every parameter index is checked against the same range. The cast truncates, so 12.7 is
		// tested as 12.
		int value = (int) parameter.value();
		// Both bounds are inclusive.
		if (value < minValue() || value > maxValue())
		{
			return "value expected between " + minValue() + " and " + maxValue() + " : " + value;
		}
		return null;
	}
}
