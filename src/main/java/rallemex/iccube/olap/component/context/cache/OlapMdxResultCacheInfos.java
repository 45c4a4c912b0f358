/*
 * Ordered list of MDX result cache info records, appended one at a time. getRequests returns the
 * live list, so changes made through it show up in size and isEmpty.
 */
package rallemex.iccube.olap.component.context.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OlapMdxResultCacheInfos implements Serializable {
	private final List<OlapMdxResultCacheInfo> requests = new ArrayList<>();

	public OlapMdxResultCacheInfos() {
	}

	public boolean isEmpty() {
		return requests.isEmpty();
	}

	public int size() {
		return requests.size();
	}

	public List<OlapMdxResultCacheInfo> getRequests() {
		return requests;
	}

	public void add(OlapMdxResultCacheInfo request) {
		requests.add(request);
	}
}
