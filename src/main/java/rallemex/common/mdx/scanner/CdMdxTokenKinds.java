package rallemex.common.mdx.scanner;

/**
 * Each constant is one distinct bit, so the values can be combined and tested with &.
 */
public abstract class CdMdxTokenKinds {

	static final int IIF_HINT = 1;

	static final int IDENTIFIER = 2;

	static final int COMP_OPERATOR = 4;

	/**
	 * Options are token which are not keywords but words reserved inside clauses.
	 */
	static final int OPTION = 8;

	static final int INVISIBLE = 16;

	static final int AGGR_TYPE = 32;
}
