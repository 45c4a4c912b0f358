/*
 * Binds the name SubCubeUnion to the shared sub-cube evaluation, which merges one or more resolved
 * set or sub-cube arguments into a union entity.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeUnionEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

public class OlapSubCubeUnionFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeUnion";
	/**
	 * Accepts 1 to Integer.MAX_VALUE arguments, each with the default type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 1, Integer.MAX_VALUE ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeUnionFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		// The resolved list is handed over unchanged.
		return new OlapSubCubeUnionEntity( args );
	}
}
