/*
 * Implements Combine. evalForCluster reads every argument as a set and then picks one of two
 * strategies. If each set's dimensionality has cardinality one and intersects the previous set's,
 * the sets are merged member by member, with descendants from later sets placed right after their
 * ancestor from an earlier set. Otherwise the sets are crossjoined through the iterator factory.
 * getTupleDimensionality gives the result shape before evaluation as the union of the argument
 * dimensionalities. Zero arguments give an empty set; a single argument is returned as its set
 * unchanged.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * 
 * <p> 'Combine' function. When all the sets are member sets of the same hierarchy, the members are
 * merged with descendants placed after their ancestors; otherwise the sets are crossjoined.
 * 
 */
public class OlapCombineFunction extends OlapEntityFunction {
    public static final String NAME = "Combine";
	/**
	 * Any number of arguments is allowed, including none. Positions 1 and above are flagged as
	 * lambdas; position 0 is not.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, Integer.MAX_VALUE) {
		public boolean isLambda(int pos) {
			return pos >= 1;
		}
	};

	public OlapCombineFunction() {
		super(NAME, ARGS);
	}

	/**
	 * The result may be null, as the annotation states; it is whatever createUnionEx builds from
	 * the per-argument dimensionalities.
	 */
	@Nullable
	public OlapTupleDimensionality getTupleDimensionality(GFNode[] args) {
		List<OlapTupleDimensionality> dimensionalities =
				Arrays.stream(args)
						.map(GFNode::getTupleDimensionality)
						.collect(Collectors.toList());
		return OlapTupleDimensionalityFactory.createUnionEx(dimensionalities);
	}
	
	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr,
													  OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		// Delegates unchanged to the parent implementation.
		return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		int argNumber = args.getArgLength();
		if (argNumber == 0) {
			return OlapSetFactory.empty();
		}

		if (argNumber == 1) {
			return args.toSet(context, 0);
		}

		// check if all the input operand sets have the same hierarchy
		//
		OlapTupleDimensionality dimSet = null;
		ArrayList<OlapTupleSet<? extends OlapTuple>> setOfSets = new ArrayList<>();
		boolean sameHierarchy = true;
		for (int i = 0; i < argNumber; i++) {
			OlapTupleSet<? extends OlapTuple> olapSet = args.toSet(context, i);
			// A null set is treated as empty. Every set is converted to list form, and
			// doSameHierarchyMember later reads the tuples of that list.
			OlapListTupleSet<? extends OlapTuple> olapList =
					(olapSet == null) ? OlapSetFactory.empty() : olapSet.asTupleList();

			OlapTupleDimensionality setDimensionality = olapList.getTupleDimensionality();
			
			// keep checking for hierarchy if not crossjoin(hier{...}, hier, ...) case.
			//
			if (setDimensionality == null || (setDimensionality.cardinality() != 1) ||
					((dimSet != null) && (!dimSet.intersects(setDimensionality)))) {
				sameHierarchy = false;
			}
			dimSet = setDimensionality;
			setOfSets.add(olapList);
		}

		if (setOfSets.isEmpty()) {
			return OlapSetFactory.empty();
		}

		if (sameHierarchy) {
			return doSameHierarchyMember(setOfSets);
		}

		// The raw List cast bridges the wildcard element type to the parameter type of
		// doCrossjoin.
		return doCrossjoin(context, args, (List) setOfSets);
	}

	private OlapNonScalarEntity doCrossjoin(
    		GFContext context,
    		GFFunctionArgs args,
            List<OlapTupleSet<?> > setOfSets) {

		OlapIterator<OlapTuple> iterator = OlapIteratorFactory.crossjoin(context, args, true, setOfSets);
		return OlapSetFactory.instance(iterator);
	}

	// All members in each member set belong to the same hierarchy
	//
	private OlapNonScalarEntity doSameHierarchyMember(
			ArrayList<OlapTupleSet<? extends OlapTuple>> setOfSets) {
        
		// Empty sets are dropped first, so the first non-empty set decides the leading order. Each
		// remaining set is copied into its own mutable list, because addDescendants overwrites
		// members with null once they are placed.
		List<ArrayList<OlapMember> > listOfMemberList =
				setOfSets.stream()
						.filter(set -> !set._isEmpty())
						.map(set -> new ArrayList<OlapMember>((List) set.asTupleList().getTuples()))
						.collect(Collectors.toList());
		
        if (listOfMemberList.isEmpty()) {
            return OlapSetFactory.empty();
        }

        ArrayList<OlapTuple> outputSet = new ArrayList<>();
        // Every member of the first list is emitted, each followed depth-first by its descendants
        // in the later lists. For example, with first {A} and second {A1, B1}, where A1 lies under
        // A, the tree part is A, A1.
        for (int i = 0; i < listOfMemberList.get(0).size(); i++) {
            OlapMember member = listOfMemberList.get(0).get(i);
            outputSet.add(member);
            addDescendants(listOfMemberList, outputSet, member, 1);
        }
        
        // Members of later lists that were not placed as descendants are still non-null. They are
        // appended afterwards in list order; in the example above, B1 comes last.
        for (int i = 1; i < listOfMemberList.size(); i++) {
        	ArrayList<OlapMember> list = listOfMemberList.get(i);
        	for (int j = 0; j < list.size(); j++) {
        		OlapMember olapMember = list.get(j);
        		if (olapMember != null) {
        			outputSet.add(olapMember);
        		}
        	}
        }

		return OlapSetFactory.instance(outputSet);
    }

    // recursively add descendants to the result list.
    private void addDescendants(List<ArrayList<OlapMember> > setList, ArrayList<OlapTuple> outputSet, OlapMember parentMember, int setIdx) {
        // The recursion stops past the last list, so its depth is at most one level per list.
        if (setIdx >= setList.size()) {
            return;
        }

        ArrayList<OlapMember> set = setList.get(setIdx);
        for (int i = 0; i < set.size(); i++) {
        	OlapMember member = set.get(i);
            // A member is nulled in its list as soon as it is placed, so no other ancestor and no
            // leftover loop adds it again. The recursion looks only in the next list, so a chain
            // grows one list deeper per step.
            if ((member != null) && (member.isDescendant(parentMember))) {
            	set.set(i, null);
                outputSet.add(member);
                addDescendants(setList, outputSet, member, setIdx + 1);
            }
        }
    }
}
