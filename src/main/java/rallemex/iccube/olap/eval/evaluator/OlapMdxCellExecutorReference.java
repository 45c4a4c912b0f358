package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor;

/**
 * <p>
 * Reference to a {@link rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor} instance managed by the
 * executors manager.
 * </p>
 *
 */
public class OlapMdxCellExecutorReference extends OlapMdxExecutorReference<OlapMdxCellExecutor> {

	/**
	 * Creates a reference.
	 *
	 * @param key
	 * 		the key of this reference in the manager
	 * @param executor
	 * 		the referenced executor
	 */
	protected OlapMdxCellExecutorReference(String key, OlapMdxCellExecutor executor) {
		// Only the manager creates these, since the constructor is protected and the key must
		// match its registry entry.
		super(key, executor);
	}

}
