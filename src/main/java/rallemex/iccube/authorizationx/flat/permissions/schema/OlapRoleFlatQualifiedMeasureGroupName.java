package rallemex.iccube.authorizationx.flat.permissions.schema;

/**
 * Pair to map a measure:<br>
 * - cube: cube for a measure<br>
 * - measureGroup: measureGroup for a measure
 */
public class OlapRoleFlatQualifiedMeasureGroupName {
  public final String cube;
  public final String measureGroup;

  public OlapRoleFlatQualifiedMeasureGroupName(String cube, String measureGroup) {
    this.cube = cube;
    this.measureGroup = measureGroup;
  }
}
