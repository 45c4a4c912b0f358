/*
 * Returns the ordinal of the tuple currently being iterated in a named set. Only identifiable
 * tuple sets are accepted, and the ordinal itself comes from getIteratedTupleOrdinal on the
 * arguments.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapCurrentOrdinalFunction extends OlapScalarEntityFunction {
	public static final String NAME = "CurrentOrdinal";
	/**
	 * Exactly one argument is declared, and its type is the default.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 1 ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapCurrentOrdinalFunction() {
		super( NAME, ARGS );
	}

	@Override
	public OlapScalarEntity evalForCluster( final GFContext context, final GFFunctionArgs args ) {
		final OlapEntity arg0 = args.getNonMissingArgEntity( context, 0, "namedSet" );
		// A tuple set that is not identifiable is rejected like any other type, because the
		// ordinal lookup needs a set that can be recognised during iteration.
		if( arg0 instanceof OlapTupleSet set && set.isIdentifiable() ) {
			return args.getIteratedTupleOrdinal( context, set );
		}
		// Every non-matching argument ends here, reported as a mismatch with "namedSet" as the
		// expected type.
		return (OlapScalarEntity)args.onFunctionArgTypeMismatchError( context, 0, "namedSet", arg0.getFriendlyTypeName() );
	}
}
