/*
 * Refers to a cube with a debug label and an id unique among cube refs, taken from a shared atomic
 * counter.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

public class S_CubeRef extends S_ObjectRef {
	private static final AtomicLong NEXT_UID = new AtomicLong(0);

	public S_CubeRef(String __debug) {
		super(__debug, NEXT_UID.getAndIncrement());
	}
}
