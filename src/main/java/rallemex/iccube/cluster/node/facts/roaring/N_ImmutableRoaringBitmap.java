package rallemex.iccube.cluster.node.facts.roaring;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.PointableRoaringArray;

/**
 * Immutable roaring bitmap read over the given containers (e.g. those of a fact page index)
 * instead of a serialized buffer. The library keeps the containers in a package-private field,
 * which is set through a private lookup.
 */
public class N_ImmutableRoaringBitmap extends ImmutableRoaringBitmap {
    private static final VarHandle HIGH_LOW_CONTAINER;

    static {
        try {
            // The lookup needs the library's package open to this class; otherwise it throws
            // IllegalAccessException, a ReflectiveOperationException.
            HIGH_LOW_CONTAINER = MethodHandles.privateLookupIn(ImmutableRoaringBitmap.class, MethodHandles.lookup())
                    .findVarHandle(ImmutableRoaringBitmap.class, "highLowContainer", PointableRoaringArray.class);
        } catch (ReflectiveOperationException ex) {
            // After a failed lookup, every later use of this class fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public N_ImmutableRoaringBitmap(PointableRoaringArray highLowContainer) {
        HIGH_LOW_CONTAINER.set(this, highLowContainer);
    }
}
