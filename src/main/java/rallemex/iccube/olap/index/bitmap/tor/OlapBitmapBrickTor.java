/*
 * Base for the and, or and not tors that act as their own builder: asTor returns this instance, so
 * builder adds go straight into it.
 */
package rallemex.iccube.olap.index.bitmap.tor;

public abstract class OlapBitmapBrickTor extends OlapBitmapTor implements OlapBitmapTor.Builder {

    final int numberOfRows;

    public OlapBitmapBrickTor(int numberOfRows) {
        this.numberOfRows = numberOfRows;
    }


    @Override
    public OlapBitmapTor asTor() {
        return this;
    }
}
