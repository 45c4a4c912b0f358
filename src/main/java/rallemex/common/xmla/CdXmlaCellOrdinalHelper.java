package rallemex.common.xmla;

/**
 * Helper to compute ordinal of a cell (from a position).
 */
public class CdXmlaCellOrdinalHelper
{
    /**
     * Uk holds the cardinality of each axis. Ei holds the stride of each axis, with axis 0 varying
     * fastest.
     */
    private final int[] Uk;
    private final int[] Ei;
    private final int count;

    /**
     * Construct a cell ordinal helper.
     *
     * @param Uk cardinality of every axis
     */
    public CdXmlaCellOrdinalHelper(int[] Uk)
    {
        this.Uk = Uk;
        final int[] ei = new int[Uk.length];
        int size = 1;
        for (int i = 0; i < ei.length; i++)
        {
            // For Uk = {3, 4, 2}: Ei = {1, 3, 12} and the count is 24. Large axes can overflow int
            // without any check.
            ei[i] =
                    i == 0
                            ? 1
                            : (Uk[i - 1] * ei[i - 1]);
            size *= Uk[i];
        }
        this.Ei = ei;
        this.count = size;
    }

    public int[] getUk()
    {
        return Uk;
    }

    /**
     * Get the number of cells.
     *
     * @return the number of cells
     */
    public int getCellCount()
    {
        return count;
    }

    /**
     * Compute the ordinal/index of cell at a position.
     *
     * @param Si position on every axis - must have same size as Uk / Ei
     * @return the ordinal of cell at a position
     */
    public int computeCellOrdinal(int... Si)
    {
        if (Si == null && Ei.length != 0)
            throw new IllegalArgumentException("Wrong Si (null) Ei.length (" + Ei.length + ")");
        if (Si != null && Si.length != Ei.length)
            throw new IllegalArgumentException("Wrong Si.length (" + Si.length + ") Ei.length (" + Ei.length + ")");

        int ordinal = 0;
        if (Si != null) // null only allowed when there is no axis
            for (int i = 0, p = Si.length; i < p; i++)
                ordinal += (Si[i] * Ei[i]);
        return ordinal;
    }
}
