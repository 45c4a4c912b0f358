/*
 * Three missing-member modes as a plain enum with no explicit numeric codes.
 */
package rallemex.xmla.model.types;

public enum XmlaMdxMissingMemberMode implements XmlaEnum {
	Default, Error, Ignore
}
