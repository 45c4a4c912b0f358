/*
 * Gives access to the result cells by ordinal, along with their requested properties and whether
 * any cell has errors.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;

import java.util.List;

public interface IResCellData {
	List<OlapCellProperty> getRequestedProperties();

	boolean hasErrors();

	int getMaxOrdinal();

	IResCell getCell(int ordinal);

	int getCellCount();
}
