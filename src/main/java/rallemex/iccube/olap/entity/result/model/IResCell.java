/*
 * Read-only view of one result cell: error state and exception, emptiness, and requested property
 * values.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public interface IResCell {
	boolean isOnError();

	@Nullable
	OlapException getException();

	boolean isEmpty();

	@Nullable
	OlapScalarEntity getRequestPropertyValue(OlapCellProperty cellProperty);
}
