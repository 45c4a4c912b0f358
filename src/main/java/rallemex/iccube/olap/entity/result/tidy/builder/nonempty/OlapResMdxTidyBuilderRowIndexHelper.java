/*
 * Turns a vector of per-axis si values into one row index by mixed-radix arithmetic, with Uk
 * giving the size of each axis.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

/* Helper class to compute cell row-index by cell si. */
@SuppressWarnings({"UnnecessaryLocalVariable"})

public class OlapResMdxTidyBuilderRowIndexHelper {
    final private int[] Uk;
    final private int[] Ei;

    public OlapResMdxTidyBuilderRowIndexHelper(int[] Uk) {
        this.Uk = Uk;
        int[] ei = new int[Uk.length];
        for (int i = ei.length - 1; i > -1; i--) {
            // Ei[i] is the product of the sizes of all later axes; e.g. Uk {3,4} gives Ei {4,1},
            // and Si {2,1} maps to 2*4+1 = 9.
            ei[i] = i == ei.length - 1 ? 1 : Uk[i + 1] * ei[i + 1];
        }
        this.Ei = ei;
    }

    public int computeRowIndex(int... Si) {
        // A null Si is accepted only when there are no axes, and then gives 0.
        if (Si == null && Ei.length != 0) {
            throw new IllegalArgumentException("Wrong Si (null) Ei.length (" + Ei.length + ")");
        }
        if (Si != null && Si.length != Ei.length) {
            throw new IllegalArgumentException("Wrong Si.length (" + Si.length + ") Ei.length (" + Ei.length + ")");
        }

        int ordinal = 0;

        if (Si != null) {
            int p = Si.length;
            for (int i = 0; i < p; i++) {
                ordinal += Si[i] * Ei[i];
            }
        }

        return ordinal;
    }
}
