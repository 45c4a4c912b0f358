/*
 * Property visibility flags as an integer bitmap on CdAbstractBitmapEnum, with two single-bit
 * constants and an XML adapter between an Integer and this type.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaPropertyVisibility extends CdAbstractBitmapEnum<XmlaPropertyVisibility> {
	private XmlaPropertyVisibility() {
	}
	
	/**
	 * Package-private, so code outside this package gets instances only from the constants,
	 * newInstance or the Adapter.
	 */
	XmlaPropertyVisibility(int bitmap) {
		super(bitmap);
	}

	public static XmlaPropertyVisibility VISIBLE = new XmlaPropertyVisibility(1);
	public static XmlaPropertyVisibility NOT_VISIBLE = new XmlaPropertyVisibility(2);
	
	@Override
	public XmlaPropertyVisibility newInstance(int bitmap) {
		return new XmlaPropertyVisibility(bitmap);
	}
	
	/**
	 * Unmarshal wraps the integer as given; marshal maps null to null and otherwise returns
	 * getPosition().
	 */
	public static class Adapter extends XmlAdapter<Integer, XmlaPropertyVisibility> {
		@Override
		public XmlaPropertyVisibility unmarshal(Integer v) throws Exception {
			return new XmlaPropertyVisibility(v);
		}

		@Override
		public Integer marshal(XmlaPropertyVisibility v) throws Exception {
			if(v == null) {
				return null;
			}
			return v.getPosition();
		}
	}
}
