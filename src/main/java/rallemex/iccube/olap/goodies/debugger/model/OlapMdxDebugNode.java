/*
 * Base node of the debugger's evaluation tree. Each node links to a parent and to an ordered,
 * lazily created children list, and registers itself with the collector's node count. It also
 * carries start and end times, default members, a cache flag, statistics and crossjoin notes.
 * Subclasses override the kind predicates, title, range and return-value strings, which default to
 * neutral values here. Once evaluation is done, fixTupleNodes, fixPreparedAxisNodes and
 * fixOnDemandNodes reshape the tree by pruning and regrouping, while getDefaultMembers and
 * getExecTimeMillis walk up or down the tree to derive display values.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapIteratorTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugNode {
  protected final OlapMdxDebugNodeCollector collector;
  /**
   * Name/value rows filled by addStats; nothing here resets them, so repeated calls add duplicate
   * rows.
   */
  private final List<Info> infos = new ArrayList<>();
  protected long startTime;
  protected @Nullable OlapMdxDebugNode parent;
  /**
   * Null until the first addChild; readers treat null like an empty list.
   */
  protected @Nullable List<OlapMdxDebugNode> children;
  protected long endTime;
  private boolean evalCached;
  /**
   * Once invalidateRangeR sets this, getRange returns null whatever the subclass reports.
   */
  private boolean rangeInvalid;
  /**
   * Null unless passed to the protected constructor or filled by onDefaultMember;
   * getDefaultMembersR looks upward when it is null or empty.
   */
  private List<OlapMember> defaultMembers;
  /**
   * Newline-joined notes built up by onFastCrossjoinNonEmptyBehavior.
   */
  private @Nullable String fastCrossjoinNonEmptyBehavior;

  public OlapMdxDebugNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    // Passing -1 for both times makes the start the current clock, while the end stays -1 until
    // onEnd or setEndTime.
    this(collector, parent, -1, -1);
  }

  public OlapMdxDebugNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, long startTime, long endTime) {
    this.collector = collector;
    this.parent = parent;
    if (parent != null) {
      // Attachment happens inside the superclass constructor, so the node is appended as the
      // parent's last child before any subclass fields are assigned.
      parent.addChild(this);
    }
    this.startTime = startTime == -1 ? System.currentTimeMillis() : startTime;
    this.endTime = endTime;
    // Every node built is counted here, including forks and the grouping nodes made by the fix
    // methods.
    this.collector.incrementNodeCount();
  }

  protected OlapMdxDebugNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent,
                             @Nullable List<OlapMember> defaultMembers, long startTime, long endTime) {
    this.collector = collector;
    this.parent = parent;
    if (parent != null) {
      parent.addChild(this);
    }
    this.startTime = startTime == -1 ? System.currentTimeMillis() : startTime;
    this.endTime = endTime;
    this.defaultMembers = defaultMembers;
    this.collector.incrementNodeCount();
  }

  public boolean isScript() {
    return false;
  }

  public boolean isWith() {
    return false;
  }

  public boolean isAxes() {
    return false;
  }

  public boolean isAxis() {
    return false;
  }

  public boolean isSlicer() {
    return false;
  }

  public boolean isSubSelect() {
    return false;
  }

  public boolean isCells() {
    return false;
  }

  public boolean isTupleNode() {
    return false;
  }

  public boolean isOnDemand() {
    return false;
  }

  public void onFastCrossjoinNonEmptyBehavior(String nonEmptyBehavior) {
    if (fastCrossjoinNonEmptyBehavior == null) {
      fastCrossjoinNonEmptyBehavior = nonEmptyBehavior;
    } else {
      // The first call stores its argument as is; for example, "a" then "b" gives "a", a newline,
      // then "b".
      fastCrossjoinNonEmptyBehavior += "\n" + nonEmptyBehavior;
    }
  }

  public @Nullable String getFastCrossjoinNonEmptyBehavior() {
    return fastCrossjoinNonEmptyBehavior;
  }

  public void onDefaultMember(OlapMember member) {
    if (defaultMembers == null) {
      defaultMembers = new ArrayList<>();
    }
    defaultMembers.add(member);
  }

  /**
   * May return null when no default member was recorded on this node itself; getDefaultMembers
   * with a naming context also looks at ancestors.
   */
  public List<OlapMember> getDefaultMembers() {
    return defaultMembers;
  }

  public void onCachedTupleValue(boolean cached) {
    this.evalCached = cached;
  }

  public boolean isEvalCached() {
    return evalCached;
  }

  public void clearChildren() {
    if (children != null) {
      children.clear();
    }
  }

  public int getChildrenCount() {
    return children == null ? 0 : children.size();
  }

  public int indexOfChild(OlapMdxDebugNode child) {
    if (children == null) {
      return -1;
    }
    return children.indexOf(child);
  }

  public void addChild(OlapMdxDebugNode child) {
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(child);
  }

  public void addChild(int pos, OlapMdxDebugNode child) {
    if (children == null) {
      // A positional insert needs an existing list; moveBefore calls this only after finding the
      // anchor in that list.
      throw new CdProgrammingException("inconsistent call: no children");
    }
    children.add(pos, child);
  }

  public void removeChild(OlapMdxDebugNode child) {
    if (children != null) {
      children.remove(child);
    }
  }

  public OlapMdxDebugNode getChild(int index) {
    if (children == null) {
      throw new IndexOutOfBoundsException("empty-" + index);
    }
    return children.get(index);
  }

  public void sortChildren(Comparator<OlapMdxDebugNode> comparator) {
    if (children != null) {
      Collections.sort(children, comparator);
    }
  }

  public void adoptChildren(OlapMdxDebugNode from) {
    // The count is read once and children are fetched by index before the source list is cleared,
    // so each moved child ends up only under this node.
    int fromChildrenCount = from.getChildrenCount();
    for (int idx = 0; idx < fromChildrenCount; idx++) {
      OlapMdxDebugNode fromChild = from.getChild(idx);
      // addChild only changes the list, so the parent link is updated here.
      fromChild.parent = this;
      addChild(fromChild);
    }
    from.clearChildren();
  }

  public void moveToNode(OlapMdxDebugNode node) {
    if (parent != null) {
      parent.removeChild(this);
    }
    this.parent = node;
    // The target must be non-null; this node becomes its last child.
    this.parent.addChild(this);
  }

  public void moveLast() {
    OlapMdxDebugNode myParent = this.parent;
    if (myParent != null) {
      // Removing and then re-adding moves this node to the end of its parent's list.
      myParent.removeChild(this);
      myParent.addChild(this);
    }
  }

  public void moveBefore(OlapMdxDebugNode node) {
    OlapMdxDebugNode myParent = this.parent;
    if (myParent != null) {
      // Removal comes first so the anchor's index is taken without this node: with [a, this, b]
      // and anchor b, the list becomes [a, b], b is at 1, and inserting there gives [a, this, b].
      myParent.removeChild(this);
      int pos = myParent.indexOfChild(node);
      if (pos != -1) {
        myParent.addChild(pos, this);
      }
    }
  }

  public @Nullable OlapMdxDebugNode getParent() {
    return parent;
  }

  public void setAsOrphan() {
    // Clears only the link; unlike remove, the former parent's list still holds this node.
    this.parent = null;
  }

  public void remove() {
    if (parent != null) {
      parent.removeChild(this);
      parent = null;
    }
  }

  public List<OlapMdxDebugNode> getChildren() {
    // Returns the field's own list when present, so changes made through it change the tree; the
    // empty case is an immutable list.
    return children == null ? Collections.emptyList() : children;
  }

  public boolean hasChildren() {
    return children != null && !children.isEmpty();
  }

  public String getTitle(OlapNameContext nameContext) {
    return "?";
  }

  public String getFormula() {
    return "";
  }

  public @Nullable String getTuple(OlapNameContext nameContext) {
    return null;
  }

  public final @Nullable Range getRange() {
    if (rangeInvalid) {
      return null;
    }
    return doGetRange();
  }

  protected Range doGetRange() {
    // null: no range
    return null;
  }

  protected void invalidateRangeR() {
    // Applies to the whole subtree, which getRange then reports as having no range.
    rangeInvalid = true;

    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        child.invalidateRangeR();
      }
    }
  }

  public int getDepth() {
    // A root is at depth 0; each level adds 1 while recursing up to the root.
    return parent == null ? 0 : parent.getDepth() + 1;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getExecTimeMillis() {
    // Only an end time of exactly 0 with children falls back to the children's sum; otherwise,
    // with start 1000 and end 1250, the result is 250.
    if (endTime == 0 && children != null && !children.isEmpty()) {
      return getExecTimeMillisFromChildren();
    }

    return endTime - startTime;
  }

  public long getExecTimeMillisFromChildren() {
    if (children != null) {
      // Adds up each child's getExecTimeMillis, which may itself recurse into grandchildren.
      return children.stream().mapToLong(OlapMdxDebugNode::getExecTimeMillis).sum();
    }

    return 0;
  }

  public void onEnd() {
    setEndTime();
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  /**
   * Removes leaf tuple nodes, except directly under axis and slicer nodes.
   */
  public void fixTupleNodes() {
    // Children are fixed first, so a tuple node whose own tuple children were pruned becomes a
    // leaf that this level can then remove.
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        child.fixTupleNodes();
      }

      if (!isAxis() && !isSlicer()) {
        // Removals are collected first because remove changes the very children list the loop is
        // iterating.
        List<OlapMdxDebugNode> toRemove = new ArrayList<>();

        for (OlapMdxDebugNode child : children) {
          if (child.isTupleNode() && child.getChildrenCount() == 0) {
            toRemove.add(child);
          }
        }

        for (OlapMdxDebugNode node : toRemove) {
          node.remove();
        }
      }
    }
  }

  public void fixPreparedAxisNodes() {
    if (children != null) {
      List<OlapMdxDebugInstrPrepareNode> pNodes = new ArrayList<>();

      for (OlapMdxDebugNode child : children) {
        // Only the first axes child is examined; the break below ends the scan after it.
        if (!(child instanceof OlapMdxDebugAxesNode)) {
          continue;
        }
        OlapMdxDebugAxesNode axes = (OlapMdxDebugAxesNode) child;
        for (OlapMdxDebugNode axesChild : axes.children) {
          if (axesChild instanceof OlapMdxDebugInstrPrepareNode) {
            pNodes.add((OlapMdxDebugInstrPrepareNode) axesChild);
          }
        }
        break;
      }

      if (!pNodes.isEmpty()) {
        // The constructor appends the grouping node as this node's last child; it is created only
        // when at least one prepare node was found.
        OlapMdxDebugPreparedNodes preparedNodes = new OlapMdxDebugPreparedNodes(collector, this);

        for (OlapMdxDebugInstrPrepareNode pNode : pNodes) {
          // Detaches the node from the axes node before adding it under the grouping node.
          pNode.remove();
          preparedNodes.addChild(pNode);
        }
      }
    }
  }

  public void fixOnDemandNodes() {
    // Nodes are collected before the grouping node is created, so the grouping node is never
    // searched itself.
    List<OlapMdxDebugNode> onDemandNodes = new ArrayList<>();
    findOnDemandNodes(onDemandNodes);

    if (!onDemandNodes.isEmpty()) {
      OlapMdxDebugOnDemandNodes onDemandNode = new OlapMdxDebugOnDemandNodes(collector, this);

      for (OlapMdxDebugNode node : onDemandNodes) {
        OlapMdxDebugNode nodeParent = node.getParent();
        // A node under a prepare step keeps that context: a parentless fork with the same
        // instruction and times is placed between it and the grouping node.
        if (nodeParent instanceof OlapMdxDebugInstrPrepareNode) {
          OlapMdxDebugNode parentX = ((OlapMdxDebugInstrPrepareNode) nodeParent).forkForOnDemandFix();

          node.remove();
          parentX.addChild(node);
          onDemandNode.addChild(parentX);
        } else {
          node.remove();
          onDemandNode.addChild(node);
        }
      }
    }
  }

  private void findOnDemandNodes(List<OlapMdxDebugNode> onDemandNodes) {
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        if (child.isOnDemand()) {
          onDemandNodes.add(child);
          // Once an on-demand child is found, the rest of this children list is skipped and that
          // child's subtree is not searched. With children [x, a, b] where a and b are both on
          // demand, only a is collected, after x's subtree.
          return;
        }

        child.findOnDemandNodes(onDemandNodes);
      }
    }
  }

  protected String asReturnType(@Nullable OlapScalarEntity value) {
    // A null value prints "<null>"; otherwise the scalar's XMLA type is fetched with a null
    // argument.
    return value == null ? "<null>" : value.getXmlaType(null).toString();
  }

  protected String asReturnValue(@Nullable OlapEntity value) {
    return value == null ? "<null>" : value.toString();
  }

  protected String asReturnValueExtraInfo(@Nullable OlapEntity value) {
    return "";
  }

  protected String asReturnType(@Nullable OlapEntity value) {
    return value == null ? "<null>" : value.getFriendlyTypeName();
  }

  protected String asReturnValue(OlapNameContext nameContext, @Nullable OlapEntity entity) {
    if (entity == null) {
      return "<null>";
    } else if (entity instanceof OlapCalculatedMember) {
      OlapCalculatedMember calculatedMember = (OlapCalculatedMember) entity;
      return calculatedMember.getFormula().toStringForDebugger();
    } else if (entity instanceof OlapIteratorTupleSet) {
      return "{...}";
    }

    return entity.toStringForDebuggerAsValue();
  }

  protected String asReturnValueExtraInfo(OlapNameContext nameContext, OlapEntity entity) {
    if (entity instanceof OlapTupleSet) {
      // Iterator sets report no size; other sets call _sizeSlow, so a set of three tuples gives
      // size:3.
      if (entity instanceof OlapIteratorTupleSet) {
        return "size: unknown";
      } else {
        OlapTupleSet set = (OlapTupleSet) entity;
        return "size:" + set._sizeSlow();
      }
    }

    return "";
  }

  protected String asReturnType(Throwable exception) {
    return exception.getClass().getSimpleName();
  }

  protected String asReturnValue(Throwable exception) {
    // getMessage can be null for exceptions built without a message.
    return exception.getMessage();
  }

  public String getReturnType() {
    return "";
  }

  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    return "";
  }

  private @Nullable List<OlapMember> getDefaultMembersR() {
    // An empty list counts as unset, so the nearest node with at least one member wins, checking
    // this node first and then its ancestors; the result is null if none is found up to the root.
    if (defaultMembers != null && !defaultMembers.isEmpty()) {
      return defaultMembers;
    }

    if (parent != null) {
      return parent.getDefaultMembersR();
    }

    return null;
  }

  public String getDefaultMembers(OlapNameContext nameContext) {
    List<OlapMember> members = getDefaultMembersR();
    if (members != null && !members.isEmpty()) {
      StringBuilder sb = new StringBuilder();

      for (OlapMember defaultMember : members) {
        String name = defaultMember.getUniqueName(nameContext);
        // Names are joined by a comma with no spaces, so members A and B give A,B; if no node up
        // the tree has members, the result is an empty string.
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(name);
      }

      return sb.toString();
    }

    return "";
  }

  public String getReturnValue(OlapNameContext nameContext) {
    return "";
  }

  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }

  public void addStats(OlapMdxStatementEvalStatistics stats) {
    // Each call appends three rows, with the counts stored as decimal strings.
    infos.add(new Info("tuple-aggregate", String.valueOf(stats.tupleAggregateCount())));
    infos.add(new Info("tuple-aggregate-set", String.valueOf(stats.tupleAggregateSetCount())));
    infos.add(new Info("set-evaluator", String.valueOf(stats.setEvaluatorCount())));
  }

  public List<Info> getInfos() {
    return infos;
  }

  @Override
  public String toString() {
    // Passes a null naming context, so subclass titles receive null here.
    return getTitle(null);
  }

  public void visitNodes(Predicate<OlapMdxDebugNode> visitor) {
    // Pre-order walk; when the predicate returns false, that node's descendants are skipped but
    // its siblings are still visited.
    if (visitor.test(this) && children != null) {
      children.forEach(child -> child.visitNodes(visitor));
    }
  }

  public @Nullable OlapMdxDebugNode lookupNode(GFNode iNode) {
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        // Depth-first search: a matching child is returned before its own subtree is searched, and
        // children of other kinds are still searched; matching is by identity.
        if (child instanceof OlapMdxDebugNodeNode) {
          OlapMdxDebugNodeNode node = (OlapMdxDebugNodeNode) child;
          if (node.isMatchingNode(iNode)) {
            return node;
          }
        }

        OlapMdxDebugNode node = child.lookupNode(iNode);
        if (node != null) {
          return node;
        }
      }
    }

    return null;
  }

  public String getExecTimeMillisAsString() {
    return CdTimeUtils.formatMillis(getExecTimeMillis());
  }

  public static class Range {
    /**
     * Values copied from an instruction's location range: the MDX hash, the from/to span and the
     * line number.
     */
    public final String mdxHash;
    public final int from;
    public final int to;
    public final int lineNumber;

    public Range(String mdxHash, int from, int to, int lineNumber) {
      this.mdxHash = mdxHash;
      this.from = from;
      this.to = to;
      this.lineNumber = lineNumber;
    }
  }

  public static class Info {
    /**
     * A name/value row kept on a node, as built by addStats.
     */
    public final String name;
    public final String value;

    public Info(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }
}
