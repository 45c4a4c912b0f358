package rallemex.iccube.cluster.node.facts.roaring;

import org.roaringbitmap.buffer.MappeableArrayContainer;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;

/**
 * The kind of a roaring container. Its ordinal is saved with each container, so the order of the
 * constants must stay.
 */
public enum Type {
    ARRAY,
    BITMAP,
    RUN;

    /**
     * Any container that is neither an array nor a bitmap is taken as a run container.
     */
    public static Type of(MappeableContainer container) {
        if (container instanceof MappeableArrayContainer) {
            return ARRAY;
        }
        if (container instanceof MappeableBitmapContainer) {
            return BITMAP;
        }
        return RUN;
    }
}
