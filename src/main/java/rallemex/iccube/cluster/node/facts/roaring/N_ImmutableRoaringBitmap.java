package rallemex.iccube.cluster.node.facts.roaring;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.PointableRoaringArray;

/**
 * Immutable roaring bitmap read over the given containers (e.g. those of a fact page index)
 * instead of a serialized buffer.
 */
public class N_ImmutableRoaringBitmap extends ImmutableRoaringBitmap {

    public N_ImmutableRoaringBitmap(PointableRoaringArray highLowContainer) {
        this.highLowContainer = highLowContainer;
    }
}
