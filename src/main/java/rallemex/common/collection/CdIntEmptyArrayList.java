/*
 * A shared list with no elements and no storage: size and memory report 0, trimming does nothing,
 * and toMutable returns a new list from the caller's supplier.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.util.function.Supplier;

public class CdIntEmptyArrayList implements CdIIntArrayList {

    public static CdIntEmptyArrayList INSTANCE = new CdIntEmptyArrayList();

    @Override
    public int getInt(int idx) {
        // With no elements every index is out of range, so any read throws.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public long sizeOf() {
        return 0;
    }

    @Override
    public void trimToSize() {

    }

    @Override
    public CdIIntArrayList toMutable(Supplier<CdIIntArrayList> constructor) {
        return constructor.get();
    }
}
