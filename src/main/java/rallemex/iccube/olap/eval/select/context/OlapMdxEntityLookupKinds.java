/*
 * Bit flags, combined with |, that choose which kinds of entity a lookup may return.
 */
package rallemex.iccube.olap.eval.select.context;

public abstract class OlapMdxEntityLookupKinds {
	public static int USER_DEFINED_MEASURE = 0x01;
	public static int CALC_MEMBER = 0x02;
	public static int SET = 0x04;
	public static int CUBE_ENTITY = 0x08;
	public static int ALL = USER_DEFINED_MEASURE | CALC_MEMBER | SET | CUBE_ENTITY;
	
	/**
	 * 0x0F ^ 0x04 = 0x0B, which keeps measures, calculated members and cube entities but drops
	 * sets.
	 */
	public static int ALL_BUT_SET = ALL ^ SET;
}
