package rallemex.iccube.olap.entity.scalar;

/**
 * Base for non-scalar entities that are neither members, tuples nor sets (cubes, options,
 * functions, results, ...): by default equality is identity.
 */
public abstract class OlapOtherNonScalarAbstractEntity extends OlapNonScalarAbstractEntity {

  @Override
  public boolean equals(Object o) {
    // Matches the identity hash below, so two distinct instances are never equal as map keys.
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }
}
