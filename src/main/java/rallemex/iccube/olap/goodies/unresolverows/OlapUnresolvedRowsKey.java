/*
 * Value key pairing a cube name with a facts name, with equality and hash built from both so it
 * can be used as a map key. Both names must be non-null, since equals and hashCode dereference
 * them.
 */
package rallemex.iccube.olap.goodies.unresolverows;

public class OlapUnresolvedRowsKey {

	private final String cube;
	private final String facts;

	public OlapUnresolvedRowsKey(String cube, String facts) {
		this.cube = cube;
		this.facts = facts;
	}

	/**
	 * Returns the same text as toString, the cube and facts joined by " : ".
	 */
	public String getNameForLogging() {
		return cube + " : " + facts;
	}

	public String getCube() {
		return cube;
	}

	public String getFacts() {
		return facts;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OlapUnresolvedRowsKey key = (OlapUnresolvedRowsKey) o;

		// Two keys are equal only when both the cube and the facts names match exactly, comparing
		// case.
		if (!cube.equals(key.cube)) return false;
		if (!facts.equals(key.facts)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines both hashes with the factor 31, so swapping the cube and facts names usually
		// gives a different hash.
		int result = cube.hashCode();
		result = 31 * result + facts.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return cube + " : " + facts;
	}
}
