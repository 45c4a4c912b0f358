/*
 * Binds the name SubCubeMinus to the shared sub-cube evaluation and builds a minus entity from the
 * resolved arguments.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeMinusEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

public class OlapSubCubeMinusFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeMinus";
	/**
	 * Declared with a count of 2; getType falls through to the default for every position.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 2 ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeMinusFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		// The list order is kept from the call, so the first argument stays first.
		return new OlapSubCubeMinusEntity( args );
	}
}
