/*
 * Orders nodes into depth levels from named parent-child relations, after merging nodes declared
 * one-to-one into one representative. Callers register merges with setOneOneRelation and edges
 * with setParentChild, then call solveOrder. solveOrder flattens substitution chains and rewrites
 * each edge onto representatives. It then repeatedly peels off parents that are no longer the
 * child of any pending edge, giving each round the next depth. A round that finds nothing to peel
 * raises GraphCycleException.
 */
package rallemex.common.math;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CdSortingGraph<Node> {

  public static final Logger BUILDER = Logger.getLogger("icCube.builder");

  /**
   * Maps a merged node to its representative; each key may be registered once, and chains such as
   * C->B->A are flattened only when solveOrder runs.
   */
  private Map<Node, Node> subtitutionMap = new HashMap<>();
  private ArrayList<Relation<Node>> parentChildRelations = new ArrayList<>();

  public void setOneOneRelation(Node parent, Node child) {
    BUILDER.debug("[graph] one-one [p:" + parent + "] [" + child + "]");
    // Resolving the parent first means registering B->A and then C->B stores C->A directly.
    Node newParent = subtitutionMap.getOrDefault(parent, parent);
    if (subtitutionMap.put(child, newParent) != null) {
      throw new CdShouldNotBeHereProgrammingException(child.toString() + " -> " + parent.toString());
    }
  }

  public void setParentChild(String relationName, Node parent, Node child) {
    BUILDER.debug("[graph] parent-child [" + relationName + "] [p:" + parent + "] [" + child + "]");
    Relation<Node> relationDef = new Relation<>(relationName, parent, child);
    parentChildRelations.add(relationDef);
  }

  public Map<Node, Integer> solveOrder() throws GraphCycleException {
    if (parentChildRelations.isEmpty()) {
      return Collections.emptyMap();
    }
    buildSubstitutions();
    // Each relation adds a fresh ChildDef key, and ChildDef keeps identity equality, so every
    // relation stays its own entry with a one-element parent set.
    Map<ChildDef, Set<ChildDef>> childParent = new HashMap<>();
    Set<Node> allNodes = new HashSet<>();
    parentChildRelations.forEach(
        rel -> {
          rel.actualParent = subtitutionMap.getOrDefault(rel.parent, rel.parent);
          rel.actualChild = subtitutionMap.getOrDefault(rel.child, rel.child);
          ChildDef<Node> parent = new ChildDef<>(rel, rel.actualParent);
          ChildDef<Node> child = new ChildDef<>(rel, rel.actualChild);
          childParent.computeIfAbsent(child, node -> new HashSet<>()).add(parent);
          allNodes.add(parent.node);
          allNodes.add(child.node);
        });
    Map<Node, Integer> solvedNodes = new HashMap<>();
    int depth = 0;
    // depth is post-incremented, so after the loop it is one past the last round's depth. Example
    // with edges A->B and B->C: round 0 peels A and drops B's entry, and round 1 peels B and drops
    // C's entry. depth ends at 2, so C gets 2, giving A:0, B:1, C:2.
    while (doSolveOrder(childParent, solvedNodes, depth++)) {
      // loop
    }
    int leafNodes = depth;
    allNodes.stream()
        .filter(node -> !solvedNodes.containsKey(node))
        .forEach( node -> solvedNodes.put(node, leafNodes));
    BUILDER.debug("[graph] solved orders : [ " + solvedNodes.entrySet().stream().map(e -> String.valueOf(e.getKey()) + ":" + e.getValue()).collect(Collectors.joining(", ")) + " ]");
    return solvedNodes;
  }

  /**
   * Repeats passes until none replaces anything, rewriting each target that is itself a key to
   * that key's target. Example: {B->A, C->B} becomes {B->A, C->A}, and the next pass changes
   * nothing.
   */
  private void buildSubstitutions() {
    if (subtitutionMap.size() <= 1) {
      return;
    }
    boolean changed;
    do {
      changed = false;
      HashSet<Map.Entry<Node, Node>> entries = new HashSet<>(subtitutionMap.entrySet());
      for (Map.Entry<Node, Node> entry : entries) {
          Node substitute = subtitutionMap.get(entry.getValue());
          if (substitute != null) {
            subtitutionMap.put(entry.getKey(), substitute);
            changed = true;
          }
      }
    } while (changed) ;
  }

  /**
   * Roots are actual parents that are neither solved nor the child of a remaining entry. Entries
   * whose parents are all roots are then removed, and the true result asks solveOrder for another
   * round.
   */
  private boolean doSolveOrder(Map<ChildDef, Set<ChildDef>> childParent, Map<Node, Integer> solvedNodes, int depth) throws GraphCycleException {
    Set<Node> roots = parentChildRelations.stream()
      .map(rel -> rel.actualParent)
      .filter(actualParent -> !containsKey(childParent, actualParent) && !solvedNodes.containsKey(actualParent))
      .collect(Collectors.toSet());

    // A root must exist while entries remain; otherwise every remaining parent is still some
    // entry's child, which is a cycle.
    if (roots.isEmpty()) {
      return reportError(childParent.keySet());
    }

    roots.forEach(root -> solvedNodes.put(root, depth));

    childParent.entrySet().removeIf(child -> containsAll(roots, child.getValue()));

    return !childParent.isEmpty();
  }

  /**
   * Always throws, naming the distinct relations and each remaining edge as child->parent on
   * representatives; the boolean return only lets doSolveOrder return it.
   */
  private boolean reportError(Set<ChildDef> childDefs) throws GraphCycleException {
    Set<Relation> relations = childDefs.stream().map(def -> def.relation).collect(Collectors.toSet());
    String viewsNames = relations.stream().map(rel -> rel.name).collect(Collectors.toSet()).stream().collect(Collectors.joining(", ", "[", "]"));
    String childNames = relations.stream().map(rel -> rel.actualChild.toString() + "->" + rel.actualParent.toString()).collect(Collectors.joining(", ", "[", "]"));
    throw new GraphCycleException("Cycle found in views " + viewsNames + ", cycle found on final nodes " + childNames + ". Hints: Tables are read just once. Some views, e.g. join, fix a relation read table A before B, that might not be possible to solve if they are cycles (e.g. read A before A)");
  }

  private boolean containsAll(Set<Node> roots, Set<ChildDef> children) {
    for (ChildDef child : children) {
      if (!roots.contains(child.node)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Matches with == against each remaining key's node, a linear scan.
   */
  private boolean containsKey(Map<ChildDef, Set<ChildDef>> childParent, Node lookupNode) {
    for (ChildDef childDef : childParent.keySet()) {
      if (childDef.node == lookupNode) {
        return true;
      }
    }
    return false;
  }

  /**
   * One setParentChild call; actualParent and actualChild stay null until solveOrder fills them.
   */
  private static class Relation<Node> {
    private final String name;
    private final Node parent;
    private final Node child;

    public Node actualParent;
    public Node actualChild;

    public Relation(String name, Node parent, Node child) {
      this.name = name;
      this.parent = parent;
      this.child = child;
    }
  }

  static class ChildDef<Node> {
      final Relation relation;
      final Node node;

      public ChildDef(Relation relation, Node node) {
        this.relation= relation;
        this.node = node;
      }
    }

  public static class GraphCycleException extends Exception {

    private static final long serialVersionUID = -3290354227600126361L;

    GraphCycleException(String errorMessage){
      super(errorMessage);
    }

  }
}
