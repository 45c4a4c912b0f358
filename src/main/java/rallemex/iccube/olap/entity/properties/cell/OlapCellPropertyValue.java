/*
 * Base for a value bound to one cell property, keeping that property and the source expression
 * text. Subclasses decide whether the value is MDX, how it reads as a plain string and how it
 * evaluates for a given cell.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCellPropertyValue {

	protected final OlapCellProperty property;
	private final String expression;

	protected OlapCellPropertyValue(final OlapCellProperty property, final String expression) {
		this.property = property;
		this.expression = expression;
	}

	public boolean isIgnoredForCalcMemberPropsSetup() {
		// True when the property reports itself as the cell ordinal, formatted value or extended
		// formatted value; these values are skipped when calculated-member properties are set up.
		return property.isCellOrdinal() || property.isFormattedValue() || property.isFormattedValueEx();
	}

	public OlapCellProperty getProperty() {
		return property;
	}

	public String getExpression() {
		return expression;
	}

	public abstract boolean isMdx();

	@Nullable
	public abstract String asStringValue();

	@Nullable
	public abstract OlapScalarEntity eval(final GFCellPropertyEvalContext context, @Nullable final OlapScalarEntity cellValue);

	@Override
	public String toString() {
		// For a property named "X" with an MDX expression "e" this gives "X :  (MDX) e", with two
		// spaces after the colon; non-MDX values give "X : e".
		return property.getName() + " : " + (isMdx() ? " (MDX) " : "") + expression;
	}
}
