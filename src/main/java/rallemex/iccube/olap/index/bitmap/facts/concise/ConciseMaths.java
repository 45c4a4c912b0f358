/*
 * Bit helpers for 32-bit compressed words: a set top bit marks a literal with 31 payload bits.
 * Otherwise bit 30 separates a run of ones from a run of zeros, bits 25 to 29 hold an optional
 * flipped-bit position, and the low 25 bits count extra 31-bit blocks.
 */
package rallemex.iccube.olap.index.bitmap.facts.concise;

public abstract class ConciseMaths {
    // all purpose constants
    static final int ALL_ONES_LITERAL = 0xFFFFFFFF; // 31 ones after MSB
    static final int ALL_ZEROS_LITERAL = 0x80000000; // 31 zeros after MSB

    static final int SEQUENCE_BIT = 0x40000000;
    static final int SEQUENCE_MASK = 0xBFFFFFFF;

    public static int literalLengthMultiplication(int n) {
        // Multiplies by 31 with a shift, so n=3 gives 96-3 = 93 bits.
        return (n << 5) - n;
    }

    static boolean isLiteral(int word) {
        return (word & ALL_ZEROS_LITERAL) != 0;
    }

    static boolean isOneSequence(int word) {
        return (word & 0xC0000000) == SEQUENCE_BIT;
    }

    static boolean isZeroSequence(int word) {
        return (word & 0xC0000000) == 0;
    }

    static int getSequenceBlockCount(int word) {
        return word & 0x01FFFFFF;
    }

    static int getSequenceBitPos(int word) {
        return ((word & SEQUENCE_MASK) >>> 25) - 1;
    }

    static int getLiteral(int word) {
        if (isLiteral(word)) return word;

        // Java masks a shift count to 5 bits, so bit 30 drops out and only the position field
        // counts. For field 3, 1<<3 = 8, then >>>1 gives 4, which is bit 2 (the same position
        // getSequenceBitPos returns). For field 0 the result is 0, so no bit is flipped.
        int literal = 1 << (word >>> 25);
        literal >>>= 1;
        if (isZeroSequence(word)) {
            literal |= ALL_ZEROS_LITERAL;
        } else {
            literal = ~literal;
            literal &= ALL_ONES_LITERAL;
        }
        return literal;
    }
}
