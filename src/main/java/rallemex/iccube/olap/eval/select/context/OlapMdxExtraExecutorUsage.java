/*
 * Names what an extra execution lock is requested for; the crossjoin context uses CROSSJOIN.
 */
package rallemex.iccube.olap.eval.select.context;

public enum OlapMdxExtraExecutorUsage {
	LAMBDA,
	CROSSJOIN,
	ITERATOR;
}
