/*
 * Base of one result cell, identified by its ordinal and holding the requested cell properties and
 * their values as parallel list and array. The constructor rejects an empty or mismatched pair and
 * forces any CELL_ORDINAL entry to the cell's own ordinal, so that property always agrees with the
 * cell's position. Values are found by property with a linear search or by index. A cell measure
 * can be attached after construction and stays null until then. The base answers as a non-error,
 * non-empty cell, and subclasses must provide toString.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.model.IResCell;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResCell implements IResCell
{
    // ---------------------------------------------------------------------------

    public static final OlapScalarEntity[] NO_VALUES = new OlapScalarEntity[0];

    // ---------------------------------------------------------------------------

    private final int                                ordinal;
    /**
     * Position idx here describes values[idx]; the constructor enforces equal sizes.
     */
    private final List<OlapCellProperty>             requestedProperties;
    private final OlapScalarEntity[]                 values;

    // ---------------------------------------------------------------------------

    @Nullable // Optional (null = value not yet computed)
    private OlapEvalResultCellValue                   cellMeasure;


    protected OlapResCell(int ordinal)
    {
        this(ordinal, Collections.emptyList(), NO_VALUES);
    }

    protected OlapResCell(int                        ordinal,
                          List<OlapCellProperty>     requestedProperties,
                          OlapScalarEntity[]         values)
    {
        this.ordinal             = ordinal;
        this.requestedProperties = requestedProperties;
        this.values              = values;

        // At least one requested property is required, and there must be exactly one value per
        // property.
        if ((requestedProperties.size() == 0)
            || (requestedProperties.size() != values.length))
        {
            throw new CdProgrammingException("Inconsistent cell [properties:" + requestedProperties.size() + "][values:" + values.length + "]");
        }

        // Correct CELL_ORDINAL value to be sure it's consistent
        for (int idx = 0; idx < requestedProperties.size(); idx++)
        {
            OlapCellProperty     property   = requestedProperties.get(idx);
            // The caller's array is overwritten in place, since this.values is the same array.
            // Example: ordinal 5 with properties [VALUE, CELL_ORDINAL] replaces values[1] with a
            // numeric 5 typed as CELL_ORDINAL's XMLA type.
            if (property.isCellOrdinal())
                values[idx] = new OlapNumericEntity(OlapIntrinsicCellProperties.CELL_ORDINAL.getXmlaType(), ordinal);
        }
    }

    // ---------------------------------------------------------------------------

    public int getOrdinal()
    {
        return ordinal;
    }

    /**
     * Base answers for a cell that holds a value: no error, no exception and not empty.
     */
    @Override
    public boolean isOnError()
    {
        return false;
    }

    @Override
    @Nullable
    public OlapException getException()
    {
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    // ---------------------------------------------------------------------------

    public List<OlapCellProperty> getRequestedProperties()
    {
        return requestedProperties;
    }

    public OlapScalarEntity[] getRequestedPropertyValues()
    {
        return values;
    }

    @Override
    @Nullable // Optional
    public OlapScalarEntity getRequestPropertyValue(OlapCellProperty property)
    {
        // Linear search by equals over the requested properties; a property that was not requested
        // gives null.
        for (int pos = 0; pos < requestedProperties.size(); pos++)
        {
            OlapCellProperty xproperty = requestedProperties.get(pos);
            if (xproperty.equals(property))
                return values[pos];
        }
        return null;
    }

    @Nullable // Optional
    public OlapScalarEntity getRequestPropertyValue(int property)
    {
        // Index-based access with no extra bounds check, so an index past the values throws
        // ArrayIndexOutOfBoundsException.
        return values[property];
    }

    // ---------------------------------------------------------------------------

	public void attachCellMeasure(OlapEvalResultCellValue cellMeasure)
	{
		// Replaces any earlier measure; passing null brings back the not-yet-computed state.
		this.cellMeasure = cellMeasure;
	}

	@Nullable // Optional
	public OlapEvalResultCellValue getAttachedCellMeasure()
	{
		return cellMeasure;
	}

    @Override
    public abstract String toString();

    // ---------------------------------------------------------------------------

}
