/*
 * Bitmap value for a cube source, with CUBE at bit 0x0001 and DIMENSION at bit 0x0002, so one int
 * can hold both, as in 3. The nested Adapter lets JAXB carry the value as a plain Integer: it
 * wraps an incoming int in a new instance and writes back getPosition() on output.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaCubeSource extends CdAbstractBitmapEnum<XmlaCubeSource> {

    /**
     * identifies the cube in a given position
     */
    public static final XmlaCubeSource CUBE = new XmlaCubeSource(0x0001);

    /**
     * identifies the dimension in a given position
     */
    public static final XmlaCubeSource DIMENSION = new XmlaCubeSource(0x0002);

    private XmlaCubeSource() {
    }

    public XmlaCubeSource(int bitmap) {
        super(bitmap);
    }

    @Override
    public XmlaCubeSource newInstance(int bitmap) {
        return new XmlaCubeSource(bitmap);
    }

    public static class Adapter extends XmlAdapter<Integer, XmlaCubeSource> {

        @Override
        public XmlaCubeSource unmarshal(Integer v) throws Exception {
            return new XmlaCubeSource(v);
        }

        @Override
        public Integer marshal(XmlaCubeSource v) throws Exception {
            // A null value marshals to null instead of dereferencing v, so a missing value stays
            // missing on output.
            if (v == null) {
                return null;
            }

            return v.getPosition();
        }
    }
}
