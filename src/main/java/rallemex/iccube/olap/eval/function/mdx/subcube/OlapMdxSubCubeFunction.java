/*
 * Evaluates sub-cube functions by resolving each argument into either a sub-cube entity or a
 * materialized tuple set, then passing the list to a subclass factory. evalForCluster rejects an
 * empty argument list and any missing argument. Sub-cube arguments are kept as they are. Other
 * arguments are converted to sets, materialized and checked so that no tuple holds a calculated or
 * measure member. The resolved list keeps argument order and goes to createOlapSubCube, so
 * subclasses only choose which entity combines it.
 */
package rallemex.iccube.olap.eval.function.mdx.subcube;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapMdxSubCubeFunction extends OlapNonScalarEntityFunction {
	public OlapMdxSubCubeFunction( final String name, final OlapFunctionArgs arguments ) {
		super( name, arguments );
	}

	@Override
	public boolean withPostFixedNotation() {
		return false;
	}

	@Override
	public boolean isSubCubeXyz() {
		return true;
	}

	@Override
	public OlapNonScalarEntity evalForCluster( final GFContext context, final GFFunctionArgs args ) {
		final List<OlapNonScalarEntity> resolvedArgs = new ArrayList<>();
		final int size = args.size();
		if( size == 0 ) {
			// Guards the zero-argument call, which would otherwise build a sub-cube from an empty
			// list.
			return (OlapNonScalarEntity)args.onFunctionError( context, OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT, "0", "1..N" );
		}
		for( int ii = 0; ii < size; ii++ ) {
			if( args.isMissingArg( ii ) ) {
				return (OlapNonScalarEntity)args.onFunctionError( context, OlapErrorCode.FUNCTION_ARGUMENT_NULL, "0", "set|sub-cube" );
			}
			final OlapEntity arg = args.getNonMissingArgEntity( context, ii, "set|sub-cube" );
			if( arg instanceof OlapSubCubeEntity ) {
				resolvedArgs.add( (OlapSubCubeEntity)arg );
			}
			else {
				// A null result means the argument cannot be read as a set, and that is reported
				// as a type mismatch for position ii.
				final OlapTupleSet<? extends OlapTuple> asSet = args.toSetIfApplicable( context, ii );
				if( asSet == null ) {
					return (OlapNonScalarEntity)args.onFunctionArgTypeMismatchError( context, ii, "set|sub-cube", arg.getFriendlyTypeName() );
				}
				// The same materialized set is both checked and stored, so the entity receives
				// exactly the tuples that were inspected.
				final OlapTupleSet<? extends OlapTuple> materializedSet = asSet.materialize();
				assertSetConsistency( context, args, materializedSet );
				resolvedArgs.add( materializedSet );
			}
		}
		return createOlapSubCube( resolvedArgs );
	}

	// reports calculated and measure members, which are not allowed in a sub-cube set
	private void assertSetConsistency( final GFContext context, final GFFunctionArgs args, final OlapTupleSet<? extends OlapTuple> set ) {
		// reset puts the iterator at its start, and next returns null once the tuples are
		// exhausted, which ends the loop.
		final OlapIterator<? extends OlapTuple> tuples = set.getIterator( false );
		tuples.reset();
		OlapTuple tuple;
		while( (tuple = tuples.next()) != null ) {
			final int count = tuple.getMemberCount();
			for( int ii = 0; ii < count; ii++ ) {
				final OlapMember member = tuple.getMember( ii );
				// Calculated is tested first, so a member that is both calculated and a measure is
				// reported as calculated.
				if( member.isCalculated() ) {
					args.onFunctionError( context, OlapErrorCode.SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER, ONames.uname4Log( member ) );
				}
				else if( member.isMeasure() ) {
					args.onFunctionError( context, OlapErrorCode.SUB_CUBE_UNEXPECTED_MEASURE_MEMBER, ONames.uname4Log( member ) );
				}
			}
		}
	}

	/**
	 * Receives one entry per argument, in argument order, each either an OlapSubCubeEntity or a
	 * materialized OlapTupleSet.
	 */
	protected abstract OlapNonScalarEntity createOlapSubCube( List<OlapNonScalarEntity> args );
}
