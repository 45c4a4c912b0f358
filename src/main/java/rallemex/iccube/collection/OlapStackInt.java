/*
 * Stack of primitive ints backed by a fastutil IntArrayList whose end is the top, so values are
 * not boxed. pop, peek, replace and increment throw EmptyStackException on an empty stack.
 */
package rallemex.iccube.collection;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.EmptyStackException;

public class OlapStackInt
{
    private final IntArrayList items;

    public OlapStackInt()
    {
        items = new IntArrayList();
    }

    public void push(int item)
    {
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public int pop()
    {
        if (items.isEmpty())
        {
            throw new EmptyStackException();
        }

        return items.removeLast();
    }

    public int peek()
    {
        if (isEmpty())
        {
            throw new EmptyStackException();
        }

        return items.getInt(items.size() - 1);
    }

    /**
     * Adds one to the top in place and returns the new value; a top of Integer.MAX_VALUE wraps to
     * Integer.MIN_VALUE.
     */
    public int increment()
    {
        return replace(peek() + 1);
    }

    public int replace(int item)
    {
        if (isEmpty())
        {
            throw new EmptyStackException();
        }
        // Overwrites the top without changing the size.
        items.set(items.size() - 1, item);
        return item;
    }

    public void clear()
    {
        items.clear();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }
}
