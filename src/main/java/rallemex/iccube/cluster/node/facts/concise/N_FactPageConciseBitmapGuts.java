/*
 * Callback that receives one restored member bitmap as raw words, tagged with its hierarchy and
 * member index.
 */
package rallemex.iccube.cluster.node.facts.concise;

@FunctionalInterface
public interface N_FactPageConciseBitmapGuts {
    void onGuts(int hierarchyIdx, int memberIdx, int[] words);
}
