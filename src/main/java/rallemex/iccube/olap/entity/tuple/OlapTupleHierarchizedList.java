/*
 * Keeps tuples sorted as they are added, using the POST_ON or POST_OFF hierarchizer comparator
 * chosen by postOn, with each tuple wrapped in a TupleWithRank. Insertion is stable: a tuple that
 * compares equal to existing entries goes after all of them. resetAndGetTupleList unwraps the
 * entries in place and consumes the list.
 */
package rallemex.iccube.olap.entity.tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OlapTupleHierarchizedList {

	/**
	 * A raw list: it holds TupleWithRank wrappers while building, and plain tuples after
	 * resetAndGetTupleList.
	 */
	private ArrayList tupleWithRank;

	private final Comparator<OlapTupleHierarchizer.TupleWithRank> comparator;

	public OlapTupleHierarchizedList(boolean postOn) {
		super();
		comparator = postOn ? OlapTupleHierarchizer.POST_ON : OlapTupleHierarchizer.POST_OFF;
		tupleWithRank = new ArrayList();
	}

	public OlapTupleHierarchizedList(List<? extends OlapTuple> tuples, boolean postOn) {
		super();
		comparator = postOn ? OlapTupleHierarchizer.POST_ON : OlapTupleHierarchizer.POST_OFF;
		tupleWithRank = new ArrayList(tuples.size());
		for (int i = 0; i < tuples.size(); i++) {
			OlapTuple tuple = tuples.get(i);
			add(tuple);
		}
	}

	public boolean add(OlapTuple tuple) {

		final OlapTupleHierarchizer.TupleWithRank allInOne = new OlapTupleHierarchizer.TupleWithRank(tuple);

		// A hit starts the search just after that index. A miss uses the insertion point -val-1,
		// so val = -3 gives position 2.
		int val = Collections.binarySearch(tupleWithRank, allInOne, comparator);
		if (val >= 0) {
			return addInternal(val + 1, allInOne);
		}

		return addInternal(-val - 1, allInOne);
	}

	private boolean addInternal(int pos, OlapTupleHierarchizer.TupleWithRank allInOne) {

		// binarySearch can land on any of several equal entries, so this skips past all of them to
		// keep ties in the order they were added.
		while (pos < tupleWithRank.size() && comparator.compare(allInOne, (OlapTupleHierarchizer.TupleWithRank) tupleWithRank.get(pos)) == 0) {
			pos++;
		}

		if (pos >= tupleWithRank.size()) {
			tupleWithRank.add(allInOne);
		} else {
			tupleWithRank.add(pos, allInOne);
		}

		return true;
	}

	/**
	 * One-shot: after this call the field is null, so the object cannot be added to or reset
	 * again. The same ArrayList is returned, with each wrapper replaced by its tuple.
	 */
	public List resetAndGetTupleList() {
		ArrayList tuples = tupleWithRank;
		tupleWithRank = null;

		for (int i = 0; i < tuples.size(); i++) {
			tuples.set(i, ((OlapTupleHierarchizer.TupleWithRank) tuples.get(i)).tuple);
		}

		return tuples;
	}
}
