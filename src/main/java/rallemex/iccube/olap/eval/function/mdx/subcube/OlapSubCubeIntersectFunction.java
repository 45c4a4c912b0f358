/*
 * Binds the name SubCubeIntersect to the shared sub-cube evaluation, which combines one or more
 * resolved set or sub-cube arguments into an intersect entity.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeIntersectEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

public class OlapSubCubeIntersectFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeIntersect";
	/**
	 * Accepts 1 to Integer.MAX_VALUE arguments; getType only delegates to the default type for
	 * every position.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 1, Integer.MAX_VALUE ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeIntersectFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		// The resolved list is passed unchanged to the entity.
		return new OlapSubCubeIntersectEntity( args );
	}
}
