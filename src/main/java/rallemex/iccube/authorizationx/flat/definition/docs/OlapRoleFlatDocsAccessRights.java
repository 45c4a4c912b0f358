package rallemex.iccube.authorizationx.flat.definition.docs;

/**
 * This class represents access rights for a docs path
 *
 */
public enum OlapRoleFlatDocsAccessRights {

  /**
   * Parsed with Enum.valueOf, so rule text must spell these names exactly in upper case.
   */
  READ,
  WRITE
}
