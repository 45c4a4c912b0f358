/*
 * Interface for saving a measure group's facts and restoring a schema's facts, given an opaque
 * database context.
 */
package rallemex.iccube.cluster.node.backup;

import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_Schema;

public interface N_BackupManager {


	void saveFacts(Object dbContext, N_MeasureGroup measureGroup);

	void restoreFacts(Object dbContext, N_Schema schema);
}
