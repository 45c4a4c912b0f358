/*
 * Checks CdMdxColorUtils packing of red, green and blue into one int, its hex form, the HSV and
 * HSL conversions with their hue conventions, and HSV interpolation.
 */
package rallemex.common.mdx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CdMdxColorUtilsTest {

    @Test
    void packsAsVbaRgb() {
        assertEquals(255, CdMdxColorUtils.rgb(255, 0, 0));
        // Red goes in the low byte: 0x12, 0x34, 0x56 packs to 0x563412, and hexValue writes red
        // first again as #123456.
        assertEquals(0x563412, CdMdxColorUtils.rgb(0x12, 0x34, 0x56));
        assertEquals("#123456", CdMdxColorUtils.hexValue(CdMdxColorUtils.rgb(0x12, 0x34, 0x56)));
    }

    @Test
    void convertsHsvAndHsl() {
        // hsv takes its hue as a fraction of a turn (120/360), while hsl below takes it in
        // degrees.
        assertEquals(CdMdxColorUtils.rgb(0, 255, 0), CdMdxColorUtils.hsv(120 / 360d, 1, 1));
        // Value 128/255 gives a maximum channel of 128, and saturation 0.5 lowers the others to
        // 128 × 0.5 = 64.
        assertEquals(CdMdxColorUtils.rgb(128, 64, 64), CdMdxColorUtils.hsv(0, 0.5, 128 / 255d));
        assertEquals(CdMdxColorUtils.rgb(0, 0, 255), CdMdxColorUtils.hsl(240, 1, 0.5));
        // A hue of -300 degrees wraps to 60, yellow.
        assertEquals(CdMdxColorUtils.rgb(255, 255, 0), CdMdxColorUtils.hsl(-300, 1, 0.5));
        // With L 0.5 and S 0.5, the chroma is 0.5. Red is 0.75 × 255 = 191.25, giving 191, and the
        // other channels are 0.25 × 255 = 63.75, giving 64.
        assertEquals(CdMdxColorUtils.rgb(191, 64, 64), CdMdxColorUtils.hsl(0, 0.5, 0.5));
        // With saturation 0 the hue has no effect and the result is grey at the lightness.
        assertEquals(CdMdxColorUtils.rgb(128, 128, 128), CdMdxColorUtils.hsl(200, 0, 0.5));
    }

    @Test
    void interpolatesHsvTheShortWayRound() {
        final int red = CdMdxColorUtils.rgb(255, 0, 0);
        final int blue = CdMdxColorUtils.rgb(0, 0, 255);
        assertEquals(red, CdMdxColorUtils.interpolateHSV(red, blue, 0));
        assertEquals(blue, CdMdxColorUtils.interpolateHSV(red, blue, 1));
        // red (0) to blue (240) passes by magenta (300), not by green (120)
        assertEquals(CdMdxColorUtils.rgb(255, 0, 255), CdMdxColorUtils.interpolateHSV(red, blue, 0.5));
    }
}
