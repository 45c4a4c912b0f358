/*
 * Builds a tree of many-to-many nodes, where each level holds its own nodes plus nested infos. It
 * counts as empty only when it has neither.
 */
package rallemex.iccube.cluster.node.facts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_FactM2MInfo {
    private final List<N_FactM2MNode> nodes = new ArrayList<>();
    private final List<N_FactM2MInfo> nested = new ArrayList<>();

    public void addNode(N_FactM2MNode m2m) {
        nodes.add(m2m);
    }

    /**
     * A null child is dropped, so callers can pass an optional nested info straight in.
     */
    public void addNested(@Nullable N_FactM2MInfo m2m) {
        if (m2m != null) {
            nested.add(m2m);
        }
    }

    /**
     * Returns the stored list itself, so changes to it affect this object.
     */
    public List<N_FactM2MNode> getNodes() {
        return nodes;
    }

    public List<N_FactM2MInfo> getNested() {
        return nested;
    }

    public boolean isEmpty() {
        return nodes.isEmpty() && nested.isEmpty();
    }
}
