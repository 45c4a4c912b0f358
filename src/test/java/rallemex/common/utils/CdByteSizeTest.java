/*
 * Checks that CdByteSize.parse reads a bare number as bytes, and K, MB and gb as powers of 1024 in
 * any letter case.
 */
package rallemex.common.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CdByteSizeTest {

    @Test
    void parsesOneAndTwoLetterUnits() {
        assertEquals(512, CdByteSize.parse("512").getSize());
        assertEquals(64 * 1024, CdByteSize.parse("64K").getSize());
        assertEquals(10L * 1024 * 1024, CdByteSize.parse("10MB").getSize());
        // 2 GiB does not fit in an int, so the expected value is computed in long.
        assertEquals(2L * 1024 * 1024 * 1024, CdByteSize.parse("2gb").getSize());
    }
}
