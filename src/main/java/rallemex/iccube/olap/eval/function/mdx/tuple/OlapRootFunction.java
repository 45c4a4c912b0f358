/*
 * Builds a tuple of root members. With no argument it covers every hierarchy of every dimension. A
 * dimension or hierarchy argument covers all permitted hierarchies of that dimension. A tuple
 * argument keeps its own members and fills the other hierarchies of its dimensions. Each filled
 * hierarchy uses its all member, or else its default member passing the member filter. If a
 * hierarchy has neither, the result is the filtered-out tuple. An MDX null gives the invalid
 * tuple, and an invalid or filtered-out tuple argument is returned unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapFilteredOutTuple;
import rallemex.iccube.olap.entity.tuple.OlapInvalidTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OlapRootFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Root";
	/**
	 * Zero or one argument, with the default type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs( 0, 1 ) {
		@Override public OlapFunctionArgumentType getType( final int pos ) {
			return switch( pos ) {
				default -> super.getType( pos );
			};
		}
	};

	public OlapRootFunction() {
		super( NAME, ARGS );
	}

	@Override
	public OlapNonScalarEntity evalForCluster( final GFContext context, final GFFunctionArgs args ) {
		// Covers the empty call Root(), because position 0 is missing when no argument is given.
		if( args.isMissingArg( 0 ) ) {
			return evalForAllDimensions( context, args );
		}
		final OlapEntity arg0 = args.getNonMissingArgEntity( context, 0, "tuple|hierarchy|dimension" );
		if( arg0.isMdxNull() ) {
			return OlapInvalidTuple.INSTANCE;
		}
		if( arg0 instanceof OlapDimension ) {
			return evalForDimension( context, args, (OlapDimension)arg0 );
		}
		if( arg0 instanceof OlapHierarchy ) {
			// A hierarchy is widened to its dimension, so the result also carries roots for the
			// sibling hierarchies of that dimension.
			return evalForDimension( context, args, ((OlapHierarchy)arg0).getDimension() );
		}
		if( arg0 instanceof OlapTuple tuple ) {
			if( tuple.isKO() ) {
				return tuple; //invalid or filtered out - returned as is
			}
			return evalForTuple( context, args, tuple );
		}
		return (OlapNonScalarEntity)args.onFunctionArgTypeMismatchError( context, 0, "tuple|hierarchy|dimension", arg0.getFriendlyTypeName() );
	}

	private static OlapNonScalarEntity evalForAllDimensions( final GFContext context, final GFFunctionArgs args ) {
		final List<OlapDimension> dimensions = args.getAllDimensions( context );
		final List<OlapHierarchy> hierarchies = getAllHierarchies( context, args, dimensions );
		return evalForHierarchies( context, args, hierarchies );
	}

	private static OlapNonScalarEntity evalForDimension( final GFContext context, final GFFunctionArgs args, final OlapDimension dimension ) {
		// Only the hierarchies returned for the context's dimension permissions take part.
		return evalForHierarchies( context, args, dimension.getHierarchies( args.getDimensionsPermissions( context ) ) );
	}

	/**
	 * Produces one member per hierarchy, in list order. The first hierarchy with no all member and
	 * no filtered default member stops the loop and yields the filtered-out tuple.
	 */
	private static OlapNonScalarEntity evalForHierarchies( final GFContext context, final GFFunctionArgs args, final List<OlapHierarchy> hierarchies ) {
		final int hierarchiesSize = hierarchies.size();
		final OlapMember[] members = new OlapMember[hierarchiesSize];
		for( int idx = 0; idx < hierarchiesSize; idx++ ) {
			final OlapHierarchy hierarchy = hierarchies.get( idx );
			OlapMember member = hierarchy.getAllMember();
			if( member == null ) {
				member = hierarchy.getNullableDefaultMember( args.getMemberFilter( context ) );
				if( member == null ) {
					return OlapFilteredOutTuple.INSTANCE;
				}
			}
			members[idx] = member;
		}
		return asTuple( context, args, members );
	}

	private static OlapNonScalarEntity evalForTuple( final GFContext context, final GFFunctionArgs args, final OlapTuple tuple ) {
		// If two members of the tuple share a hierarchy, the later one overwrites the earlier.
		final Map<OlapHierarchy, OlapMember> tupleMembersByHierarchy = new HashMap<>();
		for( int idx = 0; idx < tuple.getMemberCount(); idx++ ) {
			final OlapMember member = tuple.getMember( idx );
			tupleMembersByHierarchy.put( member.getHierarchy(), member );
		}
		// Only hierarchies of the tuple's own dimensions are used, and a tuple member whose
		// hierarchy is not in that permitted list is dropped. For example, a tuple with a member
		// on hierarchy A of a dimension that also has hierarchy B yields that member for A and B's
		// all member.
		final List<OlapDimension> dimensions = tuple.getDimensions();
		final List<OlapHierarchy> hierarchies = getAllHierarchies( context, args, dimensions );
		final OlapMember[] members = new OlapMember[hierarchies.size()];
		final int hierarchiesSize = hierarchies.size();
		for( int idx = 0; idx < hierarchiesSize; idx++ ) {
			final OlapHierarchy hierarchy = hierarchies.get( idx );
			OlapMember member = tupleMembersByHierarchy.get( hierarchy );
			if( member == null ) {
				member = hierarchy.getAllMember();
				if( member == null ) {
					member = hierarchy.getNullableDefaultMember( args.getMemberFilter( context ) );
					if( member == null ) {
						return OlapFilteredOutTuple.INSTANCE;
					}
				}
			}
			members[idx] = member;
		}
		return asTuple( context, args, members );
	}

	private static OlapNonScalarEntity asTuple( final GFContext context, final GFFunctionArgs args, final OlapMember[] members ) {
		final OlapTupleDimensionalityCache cache = args.getTupleDimensionalityCache( context );
		// The dimensionality is passed as null, and the cast fixes which factory overload is
		// chosen.
		final OlapTuple roots = OlapTupleFactory.instance( args.getErrorContext( context ), cache, (OlapTupleDimensionality)null, members );
		return roots;
	}

	/**
	 * Concatenates the permitted hierarchies of each dimension in iteration order, and does not
	 * remove duplicates.
	 */
	private static List<OlapHierarchy> getAllHierarchies( final GFContext context, final GFFunctionArgs args, final Collection<OlapDimension> dimensions ) {
		final List<OlapHierarchy> allHierarchies = new ArrayList<>();
		for( final OlapDimension dimension : dimensions ) {
			final List<OlapHierarchy> hierarchies = dimension.getHierarchies( args.getDimensionsPermissions( context ) );
			allHierarchies.addAll( hierarchies );
		}
		return allHierarchies;
	}
}
