/*
 * Base for trees where each node holds a data value, a parent link and children keyed by their
 * data in a HashMap. Subclasses build child nodes in createChildNode, so the tree uses their own
 * node type K. addChild replaces any child already stored under the same data, while
 * getOrCreateChild reuses it. forEachChild walks depth-first, visiting each level's children in
 * comparator order, and goes below a child only when the visitor returns true.
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CdTreeNode<T, K extends CdTreeNode<T, K>> {
    private final T data;
    private final @Nullable K parent;
    private final Map<T, K> children;

    public CdTreeNode(T data, @Nullable K parent) {
        this.data = data;
        this.parent = parent;
        children = new HashMap<>();
    }

    public CdTreeNode() {
        this(null, null);
    }

    public K addChild(T child) {
        K childNode = createChildNode(child);
        children.put(child, childNode);
        return childNode;
    }

    protected abstract @NotNull K createChildNode(T child);

    public @Nullable K getParent() {
        return parent;
    }

    public T getData() {
        return data;
    }

    public K getChild(T child) {
        return children.get(child);
    }

    public K getOrCreateChild(T child) {
        K node = children.get(child);
        if (node != null) {
            return node;
        }
        return addChild(child);
    }

    @FunctionalInterface
    public interface CdTreeNodeVisitor<K> {
        /**
         * index is the child's zero-based position among its siblings after sorting.
         */
        boolean accept(K parent, K child, int index);
    }

    public void forEachChild(CdTreeNodeVisitor<K> visitor, Comparator<K> comparator) {
        ArrayList<K> sorted = new ArrayList<>(children.values());
        sorted.sort(comparator);
        for (int i = 0; i < sorted.size(); i++) {
            K child = sorted.get(i);
            boolean ret = visitor.accept(child.getParent(), child, i);
            if (ret) {
                child.forEachChild(visitor, comparator);
            }
        }
    }
}
