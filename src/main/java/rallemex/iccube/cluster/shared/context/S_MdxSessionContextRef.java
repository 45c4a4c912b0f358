package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of the node-side context of an MDX session; the session id is the debug label.
 */
public class S_MdxSessionContextRef extends S_ContextRef {
	private static final AtomicLong NEXT_UID = new AtomicLong(0);

	/**
	 * The session itself is not kept: only its label goes into the ref, so the init data carries
	 * just the ref.
	 */
	public S_MdxSessionContextRef(OlapEngineSessionContext session) {
		super(session.__debug(), NEXT_UID.getAndIncrement());
	}

	public S_MdxSessionContextInitData createObjectInitData() {
		return new S_MdxSessionContextInitData(this);
	}
}
