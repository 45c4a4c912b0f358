/*
 * Level origin as a bitmap with four single-bit constants: 0x01 user defined, 0x02 attribute, 0x04
 * key attribute and 0x08 internal. One int can set several of these, so 0x02 | 0x04 = 6 marks an
 * attribute hierarchy on a key column. The nested Adapter lets JAXB carry the value as an Integer:
 * it builds a new instance on read and writes getPosition() on output.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaLevelOrigin extends CdAbstractBitmapEnum<XmlaLevelOrigin> {

    /**
     * Level is a user defined hierarchy level.
     */
    public static final XmlaLevelOrigin MD_ORIGIN_USER_DEFINED = new XmlaLevelOrigin(0x01);

    /**
     * Level is an attribute hierarchy.
     */
    public static final XmlaLevelOrigin MD_ORIGIN_ATTRIBUTE = new XmlaLevelOrigin(0x02);

    /**
     * Level is an attribute hierarchy for a key column.
     */
    public static final XmlaLevelOrigin MD_ORIGIN_KEY_ATTRIBUTE = new XmlaLevelOrigin(0x04);

    /**
     * Level is an internal implementation detail.
     */
    public static final XmlaLevelOrigin MD_ORIGIN_INTERNAL = new XmlaLevelOrigin(0x08);

    private XmlaLevelOrigin() {
    }

    public XmlaLevelOrigin(int bitmap) {
        super(bitmap);
    }

    /**
     * Overrides the base factory so that a raw int yields an XmlaLevelOrigin rather than some
     * other subclass.
     */
    @Override
    public XmlaLevelOrigin newInstance(int bitmap) {
        return new XmlaLevelOrigin(bitmap);
    }

    public static class Adapter extends XmlAdapter<Integer, XmlaLevelOrigin> {

        @Override
        public XmlaLevelOrigin unmarshal(Integer v) throws Exception {
            return new XmlaLevelOrigin(v);
        }

        @Override
        public Integer marshal(XmlaLevelOrigin v) throws Exception {
            // Null passes through as null instead of dereferencing v.
            if (v == null) {
                return null;
            }
            return v.getPosition();
        }
    }
}
