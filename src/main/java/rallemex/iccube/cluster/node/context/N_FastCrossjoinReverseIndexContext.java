/*
 * Holds only a mutable global flag, which is on by default.
 */
package rallemex.iccube.cluster.node.context;

public class N_FastCrossjoinReverseIndexContext {
	public static boolean ACTIVATED_ALGO = true;


}
