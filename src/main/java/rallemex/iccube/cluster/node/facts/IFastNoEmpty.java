/*
 * Emptiness tester for a single member, found by hierarchy and member index, or for a bitmap the
 * caller already holds. isAlwaysZero defaults to false.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;

public interface IFastNoEmpty extends IBaseFastNoEmpty {
    @Override
    default boolean isAlwaysZero() {
        return false;
    }

    boolean isNoEmpty(int hierIndex, int memberIndex);

    boolean isNoEmpty(@Nullable OlapFactsBitmap bitmap);
}
