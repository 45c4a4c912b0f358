/*
 * Builds a SubCubeOthers entity. Unlike the other sub-cube functions, it accepts zero arguments,
 * which give an empty list, and a single level argument, which is wrapped in a one-item list.
 * Every other call falls back to the shared sub-cube evaluation, which resolves sets and
 * sub-cubes.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeOthersEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.ArrayList;
import java.util.List;

public class OlapSubCubeOthersFunction extends OlapMdxSubCubeFunction {
	public static final String NAME = "SubCubeOthers";
	/**
	 * Accepts 0 to Integer.MAX_VALUE arguments. The minimum of 0 is why evalForCluster must handle
	 * the empty case itself.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 0, Integer.MAX_VALUE ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapSubCubeOthersFunction() {
		super( NAME, ARGS );
	}

	@Override
	protected OlapNonScalarEntity createOlapSubCube( final List<OlapNonScalarEntity> args ) {
		return new OlapSubCubeOthersEntity( args );
	}

	@Override
	public OlapNonScalarEntity evalForCluster( final GFContext context, final GFFunctionArgs args ) {
		// The base evaluation reports an error for zero arguments, so this case returns before
		// delegating.
		if( args.size() == 0 ) {
			return createOlapSubCube( new ArrayList<>() );
		}
		else if( args.size() == 1 ) {
			// A non-level single argument is evaluated here and then again by the base evaluation.
			final OlapEntity entity = args.getNonMissingArgEntity( context, 0, "level" );
			if( entity instanceof OlapLevel ) {
				return createOlapSubCube( new CdSingleItemList<>( (OlapLevel)entity ) );
			}
			//may be set - handled below
		}
		return super.evalForCluster( context, args ); //--> further processing
	}
}
