package rallemex.iccube.cluster.shared.context;

/**
 * What the node needs to create the context of an MDX session.
 */
public class S_MdxSessionContextInitData {
	/**
	 * A session context needs only its ref to be created.
	 */
	private final S_MdxSessionContextRef ref;

	public S_MdxSessionContextInitData(S_MdxSessionContextRef ref) {
		this.ref = ref;
	}

	public S_MdxSessionContextRef getRef() {
		return ref;
	}
}
