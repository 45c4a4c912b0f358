/*
 * Integer comparison helper giving a negative, zero or positive result.
 */
package rallemex.common.lang;

public abstract class MathX {

    private MathX() {
    }

    public static int compare(int x, int y) {
        return Integer.compare(x, y);
    }
}
