package rallemex.xmla.model.annotation;

public enum XmlaAnRestriction {
  NOT_RESTRICTABLE,
  /**
   * It is possible to have discover type W/O actual restrictions declared. In such case, funny restriction error messages
   * will be returned like:
   * <faultstring>The XML for Analysis preparser detected an error on the server returned from the server: The 'CATALOG_NAME' restriction was ignored.</faultstring>
   * <faultdetail>
   * <Error ErrorCode="3238002998" Description="The 'CATALOG_NAME' restriction was ignored." Source="Unknown" HelpFile="" />
   * </faultdetail>
   */
  RESTRICTABLE,
  /**
   * Unlike the other two values, this one carries no explanation of its own.
   */
  RESTRICTION_ONLY,
}
