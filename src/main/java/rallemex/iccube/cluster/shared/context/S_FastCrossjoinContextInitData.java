package rallemex.iccube.cluster.shared.context;

/**
 * What the node needs to create the context of a fast crossjoin: the statement it runs in.
 */
public class S_FastCrossjoinContextInitData {
	/**
	 * Lets the node reach the context of the statement this crossjoin runs in.
	 */
	private final S_MdxStatementRequestContextRef mdxStatementContextRef;
	/**
	 * The created context binds itself to this ref.
	 */
	private final S_FastCrossjoinContextRef ref;

	public S_FastCrossjoinContextInitData(S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef ref) {
		this.mdxStatementContextRef = mdxStatementContextRef;
		this.ref = ref;
	}

	public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
		return mdxStatementContextRef;
	}

	public S_FastCrossjoinContextRef getRef() {
		return ref;
	}
}
