/*
 * Property type flags as an integer bitmap on CdAbstractBitmapEnum: four single-bit constants, one
 * constant combining them all, and an XML adapter between an Integer and this type.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaPropertyType extends CdAbstractBitmapEnum<XmlaPropertyType> {
	
	private XmlaPropertyType() {
	}

	public XmlaPropertyType(int bitmap)  {
		super(bitmap);
	}

	public static final XmlaPropertyType MDPROP_MEMBER = new XmlaPropertyType(1);
	public static final XmlaPropertyType MDPROP_CELL = new XmlaPropertyType(2);
	public static final XmlaPropertyType MDPROP_SYSTEM = new XmlaPropertyType(4);
	public static final XmlaPropertyType MDPROP_BLOB = new XmlaPropertyType(8);
	
	/**
	 * ORs the four bitmaps, 1 | 2 | 4 | 8 = 15; it must stay declared after them, because static
	 * fields are initialised in textual order.
	 */
	public static final XmlaPropertyType MDPROP_ALL = new XmlaPropertyType(
			MDPROP_MEMBER.bitmap     | 
			MDPROP_CELL.bitmap       | 
			MDPROP_SYSTEM.bitmap     |
			MDPROP_BLOB.bitmap
			);

	@Override
	public XmlaPropertyType newInstance(int bitmap) {
		return new XmlaPropertyType(bitmap);
	}
	
	/**
	 * Unmarshal wraps the integer as given; marshal maps null to null and otherwise returns
	 * getPosition().
	 */
	public static class Adapter extends XmlAdapter<Integer, XmlaPropertyType> {
		@Override
		public XmlaPropertyType unmarshal(Integer v) throws Exception {
			return new XmlaPropertyType(v);
		}

		@Override
		public Integer marshal(XmlaPropertyType v) throws Exception {
			if(v == null) {
				return null;
			}
			return v.getPosition();
		}
	}
}
