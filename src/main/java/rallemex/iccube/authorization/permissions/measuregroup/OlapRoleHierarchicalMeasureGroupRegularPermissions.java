/*
 * Holds the cell restrictions a role places on one measure group: an optional iterator of allowed
 * tuples and an optional iterator of denied tuples. The constructor requires at least one of them,
 * and the getters return the result of newInstance() on the stored iterator, or null, rather than
 * the stored iterator itself.
 */
package rallemex.iccube.authorization.permissions.measuregroup;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupRegularPermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalMeasureGroupRegularPermissions extends OlapRoleMeasureGroupRegularPermissions {
  @Nullable
  private final OlapIterator<? extends OlapTuple> allowedCells;
  @Nullable
  private final OlapIterator<? extends OlapTuple> deniedCells;

  public OlapRoleHierarchicalMeasureGroupRegularPermissions(@NotNull IOlapBuilderBaseFactsDef measureGroup,
                                                            @Nullable OlapIterator<? extends OlapTuple> allowedCells,
                                                            @Nullable OlapIterator<? extends OlapTuple> deniedCells) {
    super(measureGroup);
    this.allowedCells = allowedCells;
    this.deniedCells = deniedCells;

    // At least one side must be given; a restriction with neither allowed nor denied cells is
    // treated as a programming error and fails construction.
    if (allowedCells == null && deniedCells == null)  {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  @Nullable
  public OlapIterator<? extends OlapTuple> getAllowedCells() {
    // Handing out newInstance() instead of the field keeps callers from moving the stored
    // iterator's position; null means no allowed-cell restriction was defined.
    return allowedCells != null ? allowedCells.newInstance() : null;
  }

  @Nullable
  public OlapIterator<? extends OlapTuple> getDeniedCells() {
    return deniedCells != null ? deniedCells.newInstance() : null;
  }
}
