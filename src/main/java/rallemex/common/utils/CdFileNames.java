package rallemex.common.utils;

import java.util.List;

/**
 * When truncated is true, names holds only part of the full set. The flag can be changed after
 * construction.
 */
public class CdFileNames {

    /**
     * List of file names
     */
    public final List<String> names;

    /**
     * Whether the list of names is truncated
     */
    public boolean truncated;

    public CdFileNames(List<String> names, boolean truncated) {
        this.names = names;
        this.truncated = truncated;
    }

}
