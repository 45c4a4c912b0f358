package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * The value of a member property ("ANALYZER_CAPTION", for instance). It can be <tt>null</tt>.
 */
public interface IXmlaPropertyValue {

  /**
   * True for an MDX NULL value, which is distinct from a missing property.
   */
  boolean isMdxNull();

  CdXmlaSchemaType getXmlaType();

  String asString();
}
