/*
 * Builds a directed Guava graph with self loops allowed from set evaluation stacks and tests it
 * for a cycle. Each stack adds an edge between every pair of neighbouring entries, so a set
 * present in several stacks links them together.
 */
package rallemex.iccube.olap.eval.select.context.sets;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;

public class OlapSetGraph {
    private final MutableGraph<OlapSetDeclaration> graph;

    public OlapSetGraph() {
        graph = GraphBuilder.directed().allowsSelfLoops(true).build();
    }

    public void add(OlapStack<OlapSetDeclaration> stack) {
        stack.forEachItem((prev, item, count, index) -> {
            // The first item has no predecessor and adds no edge, so a stack holding one set adds
            // nothing to the graph, not even a node.
            if (prev != null) {
                graph.putEdge(prev, item);
            }

            return true;
        });
    }

    public boolean hasCycle() {
        return Graphs.hasCycle(graph);
    }

    @Override
    public String toString() {
        return graph.toString();
    }
}
