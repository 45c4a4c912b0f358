/*
 * Binds the name SubCubeSymDifference to the shared sub-cube evaluation and wraps the resolved
 * arguments in a symmetric-difference entity.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeSymDifferenceEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

public class OlapSubCubeSymDifferenceFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeSymDifference";
	/**
	 * Declared with a count of 2; getType delegates to the default type for every position.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 2 ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeSymDifferenceFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		// Arguments reach the entity in call order.
		return new OlapSubCubeSymDifferenceEntity( args );
	}
}
