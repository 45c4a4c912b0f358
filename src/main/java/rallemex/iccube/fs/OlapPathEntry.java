package rallemex.iccube.fs;

/**
 * One segment of an {@link OlapPath}: the plain (unescaped) name of a directory or a file.
 */
public class OlapPathEntry
{
    private final String name;

    private OlapPathEntry(String name)
    {
        this.name = name;
    }

    /**
     * The name is kept as given: it is neither checked nor escaped.
     */
    public static OlapPathEntry create(String name)
    {
        return new OlapPathEntry(name);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Error messages show the plain name, unchanged.
     */
    public String toErrorPath()
    {
        return name;
    }

    /**
     * Equality and hash use the name only, case-sensitively, so the name must not be null.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return name.equals(((OlapPathEntry) o).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
