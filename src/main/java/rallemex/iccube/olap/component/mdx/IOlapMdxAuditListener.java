/*
 * Callback for executed MDX statements; OlapMdxAuditManager forwards the arguments of each call
 * unchanged to every registered listener.
 */
package rallemex.iccube.olap.component.mdx;

import org.jetbrains.annotations.Nullable;

public interface IOlapMdxAuditListener {
	void onMdxExecuted(boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user,
			String schemaName, @Nullable String cubeName, String statement, long statementStartTs, long statementTimeMs);
}
