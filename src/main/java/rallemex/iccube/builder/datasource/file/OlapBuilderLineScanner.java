/*
 * Abstract source of split lines: `nextLine` returns the next line's fields or null at the end,
 * `getLineNumber` and `getCurrentFileName` report the position, and `closeQuietly` releases the
 * input.
 */
package rallemex.iccube.builder.datasource.file;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderLineScanner {
    protected final String tableName;


    public OlapBuilderLineScanner(String tableName) {
        this.tableName = tableName;
    }

    @Nullable
    public abstract String[] nextLine();

    public abstract int getLineNumber();
    
    public abstract void closeQuietly();

    public abstract String getCurrentFileName();
}
