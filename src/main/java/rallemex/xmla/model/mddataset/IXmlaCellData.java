package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * The classical flattened array of cells used as a "physical storage" for cells in a XMLA
 * cellset.<br>
 * The flattening relies on {@link IXmlaCell#getOrdinal()} plus the information of the axes info.
 */
public interface IXmlaCellData {

    /**
     * Highest cell ordinal present; ordinals are the flattened positions built from the axes
     * coordinates.
     */
    int getMaxOrdinal();

    /**
     * Returns null if no cell with such ordinal is present.
     */
    @Nullable
    IXmlaCell getCellByOrdinal(int ordinal);

    /**
     * Gets back the cell at the next axes coordinates, null if such a cell is not present. For
     * instance, cell(1,2), means second tuple in first axis, and third tuple in second axis.
     */
    @Nullable
    IXmlaCell getCell(int... xmlaAxesCoordinates);

}
