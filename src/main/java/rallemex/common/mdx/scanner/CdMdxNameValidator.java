/*
 * Validation for MDX object names: every check requires a non-null name with at least one
 * non-whitespace character. Level names also reject "all" in any case, and attribute names must
 * pass both checks.
 */
package rallemex.common.mdx.scanner;

public abstract class CdMdxNameValidator {

  public static boolean isValidDimensionName(String name) {
    return isValid(name);
  }

  public static boolean isValidHierarchyName(String name) {
    return isValid(name);
  }

  public static boolean isValidAllMemberName(String name) {
    return isValid(name);
  }

  public static boolean isValidAllLevelName(String name) {
    return isValid(name);
  }

  public static boolean isValidCalcMemberName(String name) {
    return isValid(name);
  }

  public static boolean isValidFunctionName(String name) {
    return isValid(name);
  }

  // "all" is not accepted as a level name (case insensitive)
  public static boolean isValidLevelName(String name) {
    return isValid(name) && !"all".equalsIgnoreCase(name);
  }

  public static boolean isValidAttributeName(String name) {
    // The hierarchy check adds nothing beyond the level check, so "All" and "  " both fail.
    return isValidHierarchyName(name) && isValidLevelName(name);
  }

  public static boolean isValidPropertyName(String name) {
    return isValid(name);
  }

  public static boolean isValidMeasureName(String name) {
    return isValid(name);
  }

  public static boolean isValidSchemaName(String name) {
    return isValid(name);
  }

  public static boolean isValidSchemaGroup(String name) {
    return isValid(name);
  }

  public static boolean isValidCubeName(String name) {
    return isValid(name);
  }

  /**
   * trim strips characters up to the space code, so a name of only spaces or tabs is invalid.
   */
  private static boolean isValid(String name) {
    return name != null && !name.trim().isEmpty();
  }
}
