/*
 * Represents one tuples statement of a role as a fact filter line: the filtering entity, the
 * statement's plus flag and the measure groups it targets. The constructor turns measure-group
 * names into upper-cased cube.group keys. isForGroup and filter pick the lines that apply to a
 * given measure group, and isIndexingOrEmpty tells whether a line's dimensionality covers a
 * hierarchy the fact bitmap container indexes.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.IOlapWithTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class OlapRoleFlatSchemaFactFilterLine {

  private final MdxAuthorizationTuplesStatement statement;
  public final boolean plus;
  public final OlapNonScalarAbstractEntity entity;
  /**
   * Inverted from the minus flag passed in: true means the line applies only to the named groups,
   * false means it applies to every group except them.
   */
  public final boolean measureGroupNamesPlus;
  // upper-cased "cube.measureGroup" names
  public final Set<String> qualifiedMeasureGroupNamesU;

  public OlapRoleFlatSchemaFactFilterLine(MdxAuthorizationTuplesStatement statement, OlapNonScalarAbstractEntity entity, boolean measureGroupNamesMinus, List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames) {
    this.statement = statement;
    plus = statement.isPlus();
    this.entity = entity;
    measureGroupNamesPlus = !measureGroupNamesMinus;
    // A null list leaves the set null, which isForGroup treats like an empty list, so the line
    // applies to all groups.
    if (measureGroupNames != null) {
      qualifiedMeasureGroupNamesU = new HashSet<>();
      for (OlapRoleFlatQualifiedMeasureGroupName measureGroupName : measureGroupNames) {
        String name = measureGroupName.cube + "." + measureGroupName.measureGroup;
        // Upper-casing here and in isForGroup makes matching case-insensitive; for example cube
        // Sales with group Orders is stored as SALES.ORDERS.
        qualifiedMeasureGroupNamesU.add(name.toUpperCase());
      }
    } else {
      qualifiedMeasureGroupNamesU = null;
    }
  }

  public boolean isForGroup(String cubeName, String measureGroupName) {
    if (qualifiedMeasureGroupNamesU == null || qualifiedMeasureGroupNamesU.isEmpty()) {
      return true;
    }
    String name = cubeName + "." + measureGroupName;
    boolean found = qualifiedMeasureGroupNamesU.contains(name.toUpperCase());
    if (found) {
      // Example: with plus and names {SALES.ORDERS}, Sales/Orders gives true and Sales/Returns
      // false; with minus both answers flip.
      return measureGroupNamesPlus;
    }
    return !measureGroupNamesPlus;
  }

  /**
   * Keeps the input order and returns a new list, leaving the given one untouched.
   */
  public static List<OlapRoleFlatSchemaFactFilterLine> filter(List<OlapRoleFlatSchemaFactFilterLine> lines, String cube, String measureGroup) {
    return lines.stream().filter(line -> line.isForGroup(cube, measureGroup)).collect(Collectors.toList());
  }

  public boolean isIndexingOrEmpty(N_FactBitmapContainer bitmapContainer) {
    // Entities that carry a tuple dimensionality are checked against it directly.
    if (entity instanceof IOlapWithTupleDimensionality entityWD) {
      OlapTupleDimensionality dim = entityWD.getTupleDimensionality();
      return isIndexing(bitmapContainer, dim);
    }
    if (entity instanceof OlapTupleSet<?> entityTS) {
      OlapTupleDimensionality dim = entityTS.getTupleDimensionality();
      // A tuple set with no dimensionality is reported as true without consulting the container.
      if (dim != null) {
        return isIndexing(bitmapContainer, dim);
      }
      return true;
    }
    // Any other entity kind is logged with its statement and then raised as an authorization
    // runtime exception.
    OlapLoggers.AUTHORIZATION.error("permissions : dimensionality error for class : " + entity.getClass());
    OlapLoggers.AUTHORIZATION.error("permissions : dimensionality error for statement : " + statement.asMdx());
    throw new OlapRoleAuthorizationRuntimeException("permissions : dimensionality error for class : " + entity.getClass());
  }

  public String asMdx() {
    return statement.asMdx();
  }

  /**
   * Walks the set bits of the dimensionality, each used as a hierarchy index, and stops at the
   * first one the container indexes; an empty bit set gives false.
   */
  private static boolean isIndexing(N_FactBitmapContainer bitmapContainer, OlapTupleDimensionality dim) {
    OlapBitSet bs = dim.asBitSet();
    for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
      if (bitmapContainer.isIndexingHierarchy(i)) {
        return true;
      }
    }
    return false;
  }
}
