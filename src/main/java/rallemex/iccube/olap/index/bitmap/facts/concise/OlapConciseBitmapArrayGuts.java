/*
 * Holds the raw int array of a compressed bitmap. Its first slot stores the last used word index,
 * so the used length is that value plus START_WORD plus one. trimToSize copies the array down to
 * that length and reports whether it shrank.
 */
package rallemex.iccube.olap.index.bitmap.facts.concise;

import java.util.Arrays;

public class OlapConciseBitmapArrayGuts {
    private int[] words;

    public OlapConciseBitmapArrayGuts(int[] words) {
        this.words = words;
    }

    public int[] words() {
        return words;
    }

    public boolean trimToSize() {
        if (words == null) return false;

        int effectiveWordLength = getEffectiveWordLength();

        if (effectiveWordLength < words.length) {
            // Example: a last index of 4 gives length 8, so a 16-slot array is cut to 8 slots.
            words = Arrays.copyOf(words, effectiveWordLength);
            return true;
        }
        return false;
    }

    public int getWord(int offset) {
        return words[offset];
    }

    public int getLastWordArrayPos() {
        // Fails on a null array; getEffectiveWordLength guards this call with hasWords.
        return words[0];
    }

    public final int getEffectiveWordLength() {
        return !hasWords() ? 0 : getLastWordArrayPos() + OlapConciseBitmap.START_WORD + 1;
    }

    public boolean hasWords() {
        return words != null;
    }

}
