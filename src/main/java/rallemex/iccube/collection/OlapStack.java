package rallemex.iccube.collection;

import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Stack of items; the visiting methods go from the top (the last pushed item) down to the bottom.
 * pop and peek throw EmptyStackException on an empty stack.
 */
public class OlapStack<T>
{
    /**
     * The end of the list is the top of the stack: push, pop and peek all work on the last
     * element.
     */
    private final List<T> items;

    public OlapStack()
    {
        items = new ArrayList<>();
    }

    private OlapStack(List<T> items)
    {
        this.items = items;
    }

    /**
     * Visits one item; returning false stops the visit.
     */
    public interface Processor<T>
    {
        boolean process(T item);
    }

    /**
     * Visits one item with the item visited before it (null for the top one), the stack size and
     * the item position counted from the top; returning false stops the visit.
     */
    public interface ItemProcessor<T>
    {
        boolean process(@Nullable T prev, T item, int count, int index);
    }

    public void push(T item)
    {
        items.add(item);
    }

    public T pop()
    {
        if (items.isEmpty())
        {
            throw new EmptyStackException();
        }

        return items.removeLast();
    }

    public T peek()
    {
        if (items.isEmpty())
        {
            throw new EmptyStackException();
        }

        return items.getLast();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * The current top item, or null for an empty stack; resetToMark pops back to it.
     */
    @Nullable
    public T mark()
    {
        // If the same instance is pushed again later, resetToMark stops at that later occurrence,
        // not at this one.
        return items.isEmpty() ? null : items.getLast();
    }

    /**
     * Pops every item pushed after the mark was taken: the stack ends with the mark on top (same
     * instance), or empty for a null mark.
     */
    public void resetToMark(@Nullable T mark)
    {
        // Compares by reference. A mark that is not in the stack, or a null one, empties the
        // stack.
        while (!items.isEmpty() && items.getLast() != mark)
        {
            items.removeLast();
        }
    }

    /**
     * True when the very same instance is in the stack.
     */
    public boolean containsRef(T item)
    {
        for (T current : items)
        {
            if (current == item)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Visits the items from the top down while the processor returns true.
     *
     * @return false when the processor stopped the visit
     */
    public boolean process(Processor<T> processor)
    {
        for (int ii = items.size() - 1; ii >= 0; ii--)
        {
            if (!processor.process(items.get(ii)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Visits the items from the top down until the processor returns true.
     *
     * @return true when the processor returned true for an item
     */
    public boolean processB(Processor<T> processor)
    {
        for (int ii = items.size() - 1; ii >= 0; ii--)
        {
            if (processor.process(items.get(ii)))
            {
                return true;
            }
        }

        return false;
    }

    public void forEachItem(ItemProcessor<T> processor)
    {
        final int count = items.size();

        T prev = null;
        // ii walks the list backwards while index counts from the top. With 3 items, ii = 2 gets
        // index 0 and ii = 0 gets index 2.
        for (int ii = count - 1, index = 0; ii >= 0; ii--, index++)
        {
            T item = items.get(ii);
            if (!processor.process(prev, item, count, index))
            {
                // A stop leaves the remaining lower items unvisited.
                return;
            }
            prev = item;
        }
    }

    /**
     * A copy of this stack holding the same items.
     */
    public OlapStack<T> saveEx()
    {
        // The new list lets later pushes and pops on either stack leave the other alone. The item
        // objects themselves are shared.
        return new OlapStack<>(new ArrayList<>(items));
    }

    /**
     * Replaces the content of this stack by the one of the saved stack.
     */
    public void restore(OlapStack<T> saved)
    {
        items.clear();
        // The saved stack keeps its items, so it can be restored again.
        items.addAll(saved.items);
    }

    /**
     * Replaces the content of this stack by the items of the given one; items that can be forked
     * for a parallel lambda run are replaced by their fork.
     */
    @SuppressWarnings("unchecked")
    public void setupForParallelLambdaProcessing(OlapStack<T> from)
    {
        items.clear();
        for (T item : from.items)
        {
            if (item instanceof IOlapLambdaProcessingEnabled<?> enabled)
            {
                // Assumes the fork is of the same type T as the item it replaces.
                items.add((T) enabled.forkForParallelLambdaProcessing());
            }
            else
            {
                items.add(item);
            }
        }
    }
}
