/*
 * Models a level-uniqueness setting as an integer bitmap on CdAbstractBitmapEnum, with named flag
 * constants and an XML adapter between an Integer and this type.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaLevelUniqueSetting extends CdAbstractBitmapEnum<XmlaLevelUniqueSetting> {
	private XmlaLevelUniqueSetting() {
	}
	
	public XmlaLevelUniqueSetting(int bitmap) {
		super(bitmap);
	}

	/**
	 * Zero sets no flag; the two flags use bits 1 and 2, so both together give 3.
	 */
	public static final XmlaLevelUniqueSetting UNDEFINED = new XmlaLevelUniqueSetting(0);
	public static final XmlaLevelUniqueSetting MDDIMENSIONS_MEMBER_KEY_UNIQUE = new XmlaLevelUniqueSetting(1);
	public static final XmlaLevelUniqueSetting MDDIMENSIONS_MEMBER_NAME_UNIQUE = new XmlaLevelUniqueSetting(2);

	@Override
	public XmlaLevelUniqueSetting newInstance(int bitmap) {
		return new XmlaLevelUniqueSetting(bitmap);
	}

	/**
	 * Unmarshal wraps the integer as given; marshal maps null to null and otherwise returns
	 * getPosition().
	 */
	public static class Adapter extends XmlAdapter<Integer, XmlaLevelUniqueSetting> {
		@Override
		public XmlaLevelUniqueSetting unmarshal(Integer v) throws Exception {
            return new XmlaLevelUniqueSetting(v);
		}

		@Override
		public Integer marshal(XmlaLevelUniqueSetting v) throws Exception {
			if(v == null) {
				return null;
			}
            return v.getPosition();
		}
	}
}
