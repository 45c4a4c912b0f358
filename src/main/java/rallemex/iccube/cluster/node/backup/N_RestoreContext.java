/*
 * Restore context that can be cancelled, reports which format version applies, and supplies the
 * file cleaner.
 */
package rallemex.iccube.cluster.node.backup;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.context.N_CancellingContext;

public interface N_RestoreContext extends N_CancellingContext {

	boolean isVersion0();

	boolean isVersion1();

	OlapFileCleaner getFileCleaner();

}
