/*
 * Gathers fact bitmaps for one set operation, defined by the subclass, and solves them into a
 * single OlapFactsBitmap. A nested tor of the same class, or one that reduces to at most one
 * bitmap, has its bitmaps copied into this list. Any other nested tor is frozen, solved at once,
 * and its result stored as one operand. When the list passes the subclass threshold, it is
 * compacted into one bitmap. A frozen tor rejects every add.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBitmapTor {

    protected List<OlapFactsBitmap> bitmaps = new ArrayList<>();
    /**
     * Set once this tor has been solved as an operand of another tor. Every add path checks it.
     */
    private boolean freeze;

    protected OlapBitmapTor() {
    }

    protected OlapBitmapTor asBasicOperation() {
        return this;
    }

    public boolean isEmpty() {
        return bitmaps.isEmpty();
    }

    protected boolean isSimpleBitmap() {
        return isEmpty() || bitmaps.size() == 1;
    }

    private void addBitmap(OlapFactsBitmap bitmap) {
        if (freeze) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        bitmaps.add(bitmap);
        // With a threshold of 50, the 51st add compacts all 51 bitmaps into one, leaving a list of
        // size 1.
        if (bitmaps.size() > getBitmapSizeBeforeSolving()) {
            OlapFactsBitmap res = compactExisting();
            bitmaps.clear();
            bitmaps.add(res);
        }
    }

    /**
     * By default compaction is a full solve. A subclass whose solve changes meaning, such as a
     * complement, overrides this.
     */
    protected OlapFactsBitmap compactExisting() {
        return solve();
    }

    abstract int getBitmapSizeBeforeSolving();

    private void addAlgebra(OlapBitmapTor algebra) {
        if (freeze) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        // Frozen before solving so the nested tor takes no more operands once its result stands in
        // as one operand here.
        algebra.freeze();
        bitmaps.add(algebra.solve());
    }

    private void freeze() {
        freeze = true;
    }

    public void add(@Nullable OlapFactsBitmap bitmap) {
        if (freeze) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        if (bitmap == null) {
            return;
        }
        addBitmap(bitmap);
    }

    public void add(OlapBitmapTor algebra) {
        if (freeze) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        // An empty nested tor adds no operand here.
        if (algebra.isEmpty()) {
            return;
        }
        OlapBitmapTor representation = algebra.asBasicOperation();
        // Flattening is only correct when the nested tor applies the same operation, or when it
        // holds at most one bitmap that stands for its own result.
        if (representation.getClass() == getClass() || representation.isSimpleBitmap()) {
            if (!representation.bitmaps.isEmpty()) {
                for (OlapFactsBitmap bitmap : representation.bitmaps) {
                    addBitmap(bitmap);
                }
            }
        } else {
            addAlgebra(algebra);
        }
    }

    public abstract OlapFactsBitmap solve();

    public interface Builder {
        OlapBitmapTor asTor();

        void add(OlapBitmapTor item);

        void add(@Nullable OlapFactsBitmap item);
    }
}
