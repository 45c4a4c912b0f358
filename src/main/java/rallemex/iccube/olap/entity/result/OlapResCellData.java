/*
 * Holds the cells of a query result, indexed by ordinal, together with the requested cell
 * properties and a helper that maps axis positions to ordinals. getCell by positions asks the
 * helper for the ordinal and then goes through the ordinal lookup, whose range check uses the
 * helper's cell count rather than the array length. The error queries scan the cells in ordinal
 * order. EMPTY shares one instance with default properties, a helper reporting zero cells and no
 * cells, so its max ordinal is -1 and every getCell call throws.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.model.IResCellData;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResCellData implements IResCellData
{
	// ---------------------------------------------------------------------------

	public static final OlapResCellData EMPTY = new OlapResCellData();

	// ---------------------------------------------------------------------------

	private final List<OlapCellProperty>    requestedProperties;
	/**
	 * Converts position tuples to ordinals and supplies the cell count used for range checks.
	 */
	private final CdXmlaCellOrdinalHelper   ordinals;
	private final OlapResCell[]             cells;

	// ---------------------------------------------------------------------------

	private OlapResCellData()
	{
		// The helper overrides getCellCount to 0, which makes getMaxOrdinal return -1.
		this(OlapIntrinsicCellProperties.DEFAULT, new CdXmlaCellOrdinalHelper(new int[0]) { @Override public int getCellCount() { return 0; } }, new OlapResCell[0]);
	}

	public OlapResCellData(	List<OlapCellProperty>  requestedProperties,
			CdXmlaCellOrdinalHelper    ordinals,
							OlapResCell[]           cells)
	{
		this.requestedProperties  = requestedProperties;
		this.ordinals             = ordinals;
		this.cells                = cells;
	}

	// ---------------------------------------------------------------------------
	@Override
	public List<OlapCellProperty> getRequestedProperties()
	{
		return requestedProperties;
	}

	// ---------------------------------------------------------------------------

	@Override
	public int getCellCount()
	{
		// Counts the array itself, while getMaxOrdinal relies on the helper's count.
		return cells.length;
	}

	public CdXmlaCellOrdinalHelper getOrdinals()
	{
		return ordinals;
	}

	@Override
	public int getMaxOrdinal()
	{
		// Example: a helper count of 6 gives 5, so valid ordinals run from 0 to 5.
		return ordinals.getCellCount() - 1;
	}

	@Override
	public OlapResCell getCell(int ordinal)
	{
		// Rejects ordinals outside 0 to getMaxOrdinal with IllegalArgumentException, naming the
		// allowed range.
		if ((ordinal < 0) 
			|| (ordinal > getMaxOrdinal()))
			throw new IllegalArgumentException("Wrong ordinal [" + ordinal + "] (range:0:" + getMaxOrdinal() + ")");

		return cells[ordinal];
	}

	public OlapResCell getCell(int ... positions)
	{
		// One position per axis; the helper turns them into a single ordinal, which is then
		// range-checked as usual.
		int ordinal = this.ordinals.computeCellOrdinal(positions);
		return getCell(ordinal);
	}

	// ---------------------------------------------------------------------------

	@Override
	public boolean hasErrors()
	{
		// Stops at the first cell on error.
		for (int idx = 0; idx < cells.length; idx++)
		{
			OlapResCell cell = cells[idx];
			if (cell.isOnError())
				return true;
		}
		
		return false;
	}

	@Nullable // Optional
	public OlapException getError()
	{
		// Returns the first non-null exception in ordinal order, or null when no cell has one.
		for (int idx = 0; idx < cells.length; idx++)
		{
			OlapResCell cell = cells[idx];
			OlapException error = cell.getException();

			if (error != null)
				return error;
		}
		
		return null;
	}

	// ---------------------------------------------------------------------------
}
