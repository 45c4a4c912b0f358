/*
 * Declares an MDX function taking one or more arguments. The subcube base class gathers the
 * evaluated arguments, and this class wraps them in a complement entity.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeComplementEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.List;

/**
 * Complement of one or more sub-cubes or sets: the facts outside all of them.
 */
public class OlapSubCubeComplementFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeComplement";
	/**
	 * The upper bound of Integer.MAX_VALUE leaves the argument count open. The switch has only a
	 * default branch, so every position keeps the inherited type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 1, Integer.MAX_VALUE ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeComplementFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		// The evaluated arguments are handed over as a list, in the order given.
		return new OlapSubCubeComplementEntity( args );
	}
}
