/*
 * Base transform whose reset does nothing and whose stop never ends iteration early.
 */
package rallemex.iccube.collection;

public abstract class OlapIteratorTransform<T, V>
    implements IOlapIteratorTransform<T, V>
{
    public void reset()
    {
    }

    public boolean stop(T t)
    {
        return false;
    }
}
