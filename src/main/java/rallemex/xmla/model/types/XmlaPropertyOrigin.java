/*
 * Property origin flags as an integer bitmap on CdAbstractBitmapEnum, with one constant per bit
 * and an XML adapter between an Integer and this type.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaPropertyOrigin extends CdAbstractBitmapEnum<XmlaPropertyOrigin> {
	private XmlaPropertyOrigin() {
	}
	
	public XmlaPropertyOrigin(int bitmap) {
		super(bitmap);
	}

	/**
	 * The flags occupy bits 1, 2 and 4, so any combination lies in 0 to 7; user-defined plus
	 * system-enabled gives 3.
	 */
	public static final XmlaPropertyOrigin MD_USER_DEFINED = new XmlaPropertyOrigin(1);
	public static final XmlaPropertyOrigin MD_SYSTEM_ENABLED = new XmlaPropertyOrigin(2);
	public static final XmlaPropertyOrigin MD_SYSTEM_DISABLED = new XmlaPropertyOrigin(4);
	
	@Override
	public XmlaPropertyOrigin newInstance(int bitmap) {
		return new XmlaPropertyOrigin(bitmap);
	}
	
	/**
	 * Unmarshal wraps whatever integer it receives; marshal maps null to null and otherwise
	 * returns getPosition().
	 */
	public static class Adapter extends XmlAdapter<Integer, XmlaPropertyOrigin> {
		@Override
		public XmlaPropertyOrigin unmarshal(Integer v) throws Exception {
			return new XmlaPropertyOrigin(v);
		}

		@Override
		public Integer marshal(XmlaPropertyOrigin v) throws Exception {
			if(v == null) {
				return null;
			}
			return v.getPosition();
		}
	}
}
