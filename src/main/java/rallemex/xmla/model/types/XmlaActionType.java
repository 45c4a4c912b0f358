package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A bitmap type rather than an enum, so one instance can carry several action types OR-ed
 * together. For example URL plus HTML is 0x0003.
 */
public class XmlaActionType extends CdAbstractBitmapEnum<XmlaActionType> {

    /**
     * Used only when requesting actions, retrieves all action types.
     */
    public static final XmlaActionType MDACTION_TYPE_ALL = new XmlaActionType(0);

    /**
     * The return string is a universal resource identifier.
     */
    public static final XmlaActionType MDACTION_TYPE_URL = new XmlaActionType(0x0001);

    /**
     * The return string contains HTML code.
     */
    public static final XmlaActionType MDACTION_TYPE_HTML = new XmlaActionType(0x0002);

    /**
     * Thee action contains an expression that should be used to return a statement.
     */
    public static final XmlaActionType MDACTION_TYPE_STATEMENT = new XmlaActionType(0x0004);

    /**
     * The Action expression used to return a cellset or rowset DataSet.
     */
    public static final XmlaActionType MDACTION_TYPE_DATASET = new XmlaActionType(0x0008);

    /**
     * The action is used to return a Rowset.
     */
    public static final XmlaActionType MDACTION_TYPE_ROWSET = new XmlaActionType(0x0010);

    /**
     * The Action Command is to be performed by a Command Line application.
     */
    public static final XmlaActionType MDACTION_TYPE_COMMANDLINE = new XmlaActionType(0x0020);

    /**
     * The Provider will return an error denoting the action is for custom use.
     */
    public static final XmlaActionType MDACTION_TYPE_PROPRIETARY = new XmlaActionType(0x0040);

    /**
     * The action is a regular reporting action.
     */
    public static final XmlaActionType MDACTION_TYPE_REPORT = new XmlaActionType(0x0080);

    /**
     * The action is a drill-through action.
     */
    public static final XmlaActionType MDACTION_TYPE_DRILLTHROUGH = new XmlaActionType(0x0100);

    /**
     * Any int is accepted, including combinations and bits that no constant here names.
     */
    public XmlaActionType(int bitmap) {
        super(bitmap);
    }

    /**
     * Lets the base class build a new value of this same type from a computed bitmap.
     */
    @Override
    public XmlaActionType newInstance(int bitmap) {
        return new XmlaActionType(bitmap);
    }

    /**
     * Maps the raw integer in XML to a bitmap instance and back. Use it where a field may hold
     * combined flags.
     */
    public static class Adapter extends XmlAdapter<Integer, XmlaActionType> {

        @Override
        public XmlaActionType unmarshal(Integer v) throws Exception {
            // Unboxing a null Integer here throws NullPointerException. An absent value must not
            // reach this call.
            return new XmlaActionType(v);
        }

        @Override
        public Integer marshal(XmlaActionType v) throws Exception {
            // A null value gives a null result, so the element or attribute is left out of the
            // output.
            if (v == null) {
                return null;
            }

            return v.getPosition();
        }
    }
}
