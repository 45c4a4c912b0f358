/*
 * Tree operation flags as an integer bitmap on CdAbstractBitmapEnum, with six single-bit constants
 * and an XML adapter between an Integer and this type.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class XmlaTreeOp extends CdAbstractBitmapEnum<XmlaTreeOp> {

	public XmlaTreeOp(int bitmap)  {
		super(bitmap);
	}

	/**
	 * Bits run from 1 to 32, so children plus self is 1 | 8 = 9, and all six together give 63.
	 */
	public static final XmlaTreeOp MDTREEOP_CHILDREN = new XmlaTreeOp(1);
	public static final XmlaTreeOp MDTREEOP_SIBLINGS = new XmlaTreeOp(2);
	public static final XmlaTreeOp MDTREEOP_PARENT = new XmlaTreeOp(4);
	public static final XmlaTreeOp MDTREEOP_SELF = new XmlaTreeOp(8);
	public static final XmlaTreeOp MDTREEOP_DESCENDANTS = new XmlaTreeOp(16);
	public static final XmlaTreeOp MDTREEOP_ANCESTORS = new XmlaTreeOp(32);

	@Override
	public XmlaTreeOp newInstance(int bitmap) {
		return new XmlaTreeOp(bitmap);
	}
	
	/**
	 * Unmarshal wraps the integer as given; marshal maps null to null and otherwise returns
	 * getPosition().
	 */
	public static class Adapter extends XmlAdapter<Integer, XmlaTreeOp> {
		@Override
		public XmlaTreeOp unmarshal(Integer v) throws Exception {
			return new XmlaTreeOp(v);
		}

		@Override
		public Integer marshal(XmlaTreeOp v) throws Exception {
			if(v == null) {
				return null;
			}
			return v.getPosition();
		}
	}
}
