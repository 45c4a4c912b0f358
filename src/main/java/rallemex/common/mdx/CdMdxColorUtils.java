package rallemex.common.mdx;

import java.awt.Color;

/**
 * MDX colors are integers packed as in VBA's RGB function: red + green * 256 + blue * 65536, so
 * RGB(255, 0, 0) is 255.
 */
public abstract class CdMdxColorUtils {

  private CdMdxColorUtils() {
  }

  /**
   * Components are expected in 0..255.
   */
  public static int rgb(int red, int green, int blue) {
    // The masks keep 8 bits per component, so 256 becomes 0 and -1 becomes 255. E.g., rgb(0, 128,
    // 255) is 128 * 256 + 255 * 65536 = 16744448.
    return (red & 0xFF) | ((green & 0xFF) << 8) | ((blue & 0xFF) << 16);
  }

  /**
   * The color as a CSS hex value, e.g. "#ff0000" for RGB(255, 0, 0).
   */
  public static String hexValue(int color) {
    return String.format("#%02x%02x%02x", red(color), green(color), blue(color));
  }

  /**
   * Hue, saturation and value in 0..1.
   */
  public static int hsv(double hue, double saturation, double value) {
    // HSBtoRGB returns 0xAARRGGBB with red high, so fromJavaRGB swaps red and blue and drops
    // alpha.
    return fromJavaRGB(Color.HSBtoRGB((float) hue, (float) saturation, (float) value));
  }

  /**
   * Hue in degrees (0..360), saturation and lightness in 0..1.
   */
  public static int hsl(double hue, double saturation, double lightness) {
    // Wraps any hue into 0..360: -30 gives 330, 390 gives 30.
    final double h = ((hue % 360) + 360) % 360;
    final double a = saturation * Math.min(lightness, 1 - lightness);
    // The offsets 0, 8 and 4 give red, green and blue. E.g., hsl(0, 1, 0.5) gives a = 0.5, red
    // 255, green 0, blue 0.
    return rgb(hslComponent(0, h, a, lightness), hslComponent(8, h, a, lightness), hslComponent(4, h, a, lightness));
  }

  /**
   * Interpolates hue, saturation and value between the two colors; perc 0 gives color1 and 1
   * gives color2. The hue goes the short way round the color wheel.
   */
  public static int interpolateHSV(int color1, int color2, double perc) {
    final float[] hsv1 = Color.RGBtoHSB(red(color1), green(color1), blue(color1), null);
    final float[] hsv2 = Color.RGBtoHSB(red(color2), green(color2), blue(color2), null);
    double hueDelta = hsv2[0] - hsv1[0];
    // Hues are in 0..1, so a gap over half goes the other way: 0.9 to 0.1 moves +0.2 through 0.
    if (hueDelta > 0.5) {
      hueDelta -= 1;
    } else if (hueDelta < -0.5) {
      hueDelta += 1;
    }
    double hue = hsv1[0] + perc * hueDelta;
    // Brings the hue back into 0..1 after crossing 0 or 1.
    hue = hue - Math.floor(hue);
    final double saturation = hsv1[1] + perc * (hsv2[1] - hsv1[1]);
    final double value = hsv1[2] + perc * (hsv2[2] - hsv1[2]);
    return hsv(hue, saturation, value);
  }

  private static int red(int color) {
    return color & 0xFF;
  }

  private static int green(int color) {
    return (color >> 8) & 0xFF;
  }

  private static int blue(int color) {
    return (color >> 16) & 0xFF;
  }

  private static int fromJavaRGB(int javaRGB) {
    return rgb((javaRGB >> 16) & 0xFF, (javaRGB >> 8) & 0xFF, javaRGB & 0xFF);
  }

  private static int hslComponent(int n, double hue, double a, double lightness) {
    final double k = (n + hue / 30) % 12;
    return toComponent(lightness - a * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1)));
  }

  private static int toComponent(double value) {
    // Clamps to 0..1, then rounds: 0.5 gives 128.
    return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
  }
}
