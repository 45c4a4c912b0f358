/*
 * Tests whether a tuple from one crossjoin list and a tuple from another can form a non-empty
 * pair. Filters that answer with a precomputed bitmap instead override isBitmapBased and
 * getBitmap.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface CjFastTwoFilter {
    boolean isNoEmpty(OlapTuple fromTuple, OlapTuple toTuple, int fromIndex, int toIndex);

    /**
     * The default throws, so callers must check isBitmapBased before asking for a bitmap.
     */
    @Nullable
    default CjBitmapHelper.CjBitmap getBitmap(OlapTuple tuple, int tupleIndex) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    default boolean isBitmapBased() {
        return false;
    }

    default void performInit() {
    }

    default String logName() {
        return getClass().getSimpleName();
    }
}
