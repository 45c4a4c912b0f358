/*
 * A plain ArrayList that also records whether more results exist beyond those it holds, and how
 * many. Both values are set separately, and nothing ties them to the list's contents.
 */
package rallemex.common.collection;

import java.util.ArrayList;

public class CdTruncatedList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 7117896106234804689L;

	private boolean moreSuggestions = false;
	private int numMoreSuggestions = 0;

	public boolean isMoreSuggestions() {
		return moreSuggestions;
	}

	public void setMoreSuggestions(boolean moreSuggestions) {
		this.moreSuggestions = moreSuggestions;
	}

	public int getNumMoreSuggestions() {
		return numMoreSuggestions;
	}

	public void setNumMoreSuggestions(int numMoreSuggestions) {
		this.numMoreSuggestions = numMoreSuggestions;
	}
}
