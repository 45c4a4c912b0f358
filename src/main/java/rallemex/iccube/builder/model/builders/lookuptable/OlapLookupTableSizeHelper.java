/*
 * Sums the memory size each lookup table reports; an empty collection gives 0.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import java.util.Collection;

public abstract class OlapLookupTableSizeHelper {

  public static long sizeOf(Collection<OlapLookupTable> tables) {
    long size = 0L;
    for (OlapLookupTable table : tables) {
      size += table.sizeOf();
    }
    return size;
  }

}
