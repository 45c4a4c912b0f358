/*
 * Returns the member at a position in a tuple, or the tuple at a position in a set. The first
 * argument is tried as a tuple, and a single member counts as a tuple. Only if that fails is it
 * read as a set. Null input, filtered-out tuples and out-of-range positions yield the MDX null
 * entity.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.literal.OlapLongLiteralInstr;

public class OlapItemFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Item";
	/**
	 * Two or more arguments are accepted, and position 1, the index, is typed VALUE.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 2, Integer.MAX_VALUE ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				case 1 -> OlapFunctionArgumentType.VALUE;
				default -> super.getType( pos );
			};
		}
	};

	public OlapItemFunction() {
		super( NAME, ARGS );
	}

	@Override
	public int getLambdaLimit( final OlapInstr[] args ) {
		// A literal index lets evaluation stop after index + 1 items. For example, Item(set, 4)
		// needs indices 0 through 4, so the limit is 5. A non-literal index gives -1.
		if( args.length >= 2 ) {
			final OlapInstr index = args[1];
			if( index instanceof OlapLongLiteralInstr indexI ) {
				final int indexV = indexI.getValue().intValue();
				return indexV + 1;
			}
		}
		return -1;
	}

	@Override
	public OlapNonScalarEntity evalForCluster( final GFContext context, final GFFunctionArgs args ) {
		// The index is read before the first argument is checked, so it is evaluated even when the
		// result is null.
		final int index = args.toInteger( context, 1 );
		final OlapEntity arg0 = args.getNonMissingArgEntity( context, 0, "tuple|set" );
		if( arg0.isMdxNull() ) {
			return asNull();
		}
		final OlapTuple tuple = args.toTupleOptionalIfApplicable( context, 0 ); //single member=tuple, tuple=tuple
		if( tuple != null ) {
			if( tuple.isFilteredOut() ) {
				return asNull();
			}
			// Positions are zero-based. For a three-member tuple, indices 0 to 2 return a member,
			// and 3 or -1 return null.
			if( 0 <= index && index < tuple.getMemberCount() ) {
				return tuple.getMember( index );
			}
			return asNull();
		}
		final OlapTupleSet set = args.toSet( context, 0 );
		// Out-of-range handling on the set path is left to _getSlow, and asNullable wraps its
		// result.
		return asNullable( set._getSlow( index ) );
	}
}
