/*
 * Walks a compressed word array and reports its set bits to a callback as 31-bit literal blocks,
 * ranges of ones and single points, tracking the absolute bit position as it goes. Logical word i
 * is read at START_WORD + i of the backing array, whose slot 0 holds the last logical index. Every
 * 32nd logical index is skipped as a position word. apply runs the walk and calls onApplied only
 * when no callback stopped it.
 */
package rallemex.iccube.olap.index.bitmap.facts.concise;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import org.jetbrains.annotations.Nullable;

public class OlapConciseBitmap {
    public static final int POSITION_EACH = 32;
    public static final int POSITION_EACH_MASK = 0x1F;
    public static final int START_WORD = 3; // Position words are inserted every POSITION_EACH elements

    protected OlapConciseBitmapArrayGuts words; // the compressed bitmap

    public OlapConciseBitmap(@Nullable OlapConciseBitmapArrayGuts arrayGuts) {
        this.words = arrayGuts;
    }

    /**
     * Index 0 is a data word, while 32, 64 and so on are skipped by doApply without advancing the
     * bit position.
     */
    static boolean isPositionWord(int i) {
        // any multiple of POSITION_EACH
        return i != 0 && (i & POSITION_EACH_MASK) == 0;
    }

    int getWord(final int i) {
        return words.getWord(START_WORD + i);
    }

    int getLastWordArrayPos() {
        return words.getLastWordArrayPos();
    }

    public final boolean apply(OlapBitmapCallback callback) {
        return doApply(callback) && callback.onApplied();
    }

    private boolean doApply(OlapBitmapCallback callback) {
        // A null array holds no bits, so nothing is reported and apply still goes on to onApplied.
        if (words == null) return true;

        boolean cont = true;
        int currentPos = 0;
        final int lastWordArrayPos = getLastWordArrayPos();
        for (int i = 0; i <= lastWordArrayPos && cont; ++i) {
            if (isPositionWord(i)) continue;
            int word = getWord(i);
            if (ConciseMaths.isLiteral(word)) {
                cont = callback.onBlock(currentPos, word);
                currentPos += 31;
            } else if (ConciseMaths.isOneSequence(word)) {
                int spread = 31;
                // A one-run with a flipped bit decodes to a literal with one zero. That first
                // block is sent as a literal, and the run then covers only the block count, so
                // spread becomes 0. A pure run covers count+1 blocks: count 2 gives 2*31+31 = 93
                // bits.
                int val = ConciseMaths.getLiteral(word);
                // Special treatment for disguised literals
                if (val != ConciseMaths.ALL_ONES_LITERAL) {
                    // Returning here skips the position update and, through apply, onApplied.
                    if (!callback.onBlock(currentPos, val)) return false;
                    spread = 0;
                    currentPos += 31;
                }

                int nextSetPos = ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word)) + spread;
                cont = callback.onRange(currentPos, currentPos + nextSetPos);

                currentPos += nextSetPos;
            } else {
                // A zero-run reports at most its one flipped bit, and pos -1 means none. The run
                // still spans count+1 blocks, so count 0 advances 31 bits.
                int pos = ConciseMaths.getSequenceBitPos(word);
                if (pos >= 0) {
                    cont = callback.onPoint(currentPos + pos);
                }

                int numberOfBits = ConciseMaths.literalLengthMultiplication(ConciseMaths.getSequenceBlockCount(word)) + 31;
                currentPos += numberOfBits;
            }
        }
        // False whenever a callback stopped the walk, which makes apply skip onApplied.
        return cont;
    }
}
