/*
 * Factory that gives a pointable Roaring buffer for one member's meta, optionally combined with a
 * mapped container.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import org.jetbrains.annotations.Nullable;

public interface N_PointableRoaringArrayDataReaderI {

    N_PointableRoaringBuffer create(N_FactPageImmutableContainersI iContainers, @Nullable N_RoaringMappableContainer mContainer);

}
