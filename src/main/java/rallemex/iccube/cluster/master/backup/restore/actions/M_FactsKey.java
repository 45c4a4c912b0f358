/*
 * Value key naming one measure group of one cube, compared on all three names.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

/**
 * Key for backup const data for facts (partitions)
 */
public class M_FactsKey {

  public final String cube;
  public final String measureGroup;
  public final String measureGroupF;

  public M_FactsKey( final String cube, final String measureGroup, final String measureGroupF ) {
    this.cube = cube;
    this.measureGroup = measureGroup;
    this.measureGroupF = measureGroupF;
  }

  @Override
  public boolean equals( final Object o ) {
    if ( this == o ) return true;
    if ( o == null || getClass( ) != o.getClass( ) ) return false;

    final M_FactsKey key = (M_FactsKey) o;

    // All three fields take part in equality and hashing, so two keys match only when the cube,
    // measure group and F name all match; a null field throws NullPointerException here and in
    // hashCode.
    if ( !cube.equals( key.cube ) ) return false;
    if ( !measureGroup.equals( key.measureGroup ) ) return false;
    return measureGroupF.equals( key.measureGroupF );

  }

  @Override
  public int hashCode( ) {
    int result = cube.hashCode( );
    result = 31 * result + measureGroup.hashCode( );
    result = 31 * result + measureGroupF.hashCode( );
    return result;
  }

  @Override
  public String toString( ) {
    return this.cube + " / " + this.measureGroup + "  / " + this.measureGroupF;
  }

}
