package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of the node-side context of one fast crossjoin; it keeps the master-side context it was
 * created for.
 */
public class S_FastCrossjoinContextRef extends S_ContextRef {
	/**
	 * Uids are unique only among refs of this class. Since equals compares the class too, other
	 * ref classes may reuse the same numbers.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final OlapFastCrossjoinContext context;

	public S_FastCrossjoinContextRef(OlapFastCrossjoinContext context) {
		super(context.__debug(), NEXT_UID.getAndIncrement());
		this.context = context;
	}

	public OlapFastCrossjoinContext context() {
		return context;
	}
}
