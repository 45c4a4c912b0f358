/*
 * Pairs an OlapPath with an optional array of string pairs, storing both as passed; params is
 * empty when no pairs are given, or null if null is passed explicitly.
 */
package rallemex.iccube.fs;

import rallemex.common.collection.CdStrPair;

import org.jetbrains.annotations.Nullable;

public class OlapPathX
{
    private final OlapPath path;
    @Nullable
    private final CdStrPair[] params;

    public OlapPathX(OlapPath path, @Nullable CdStrPair...params)
    {
        this.path = path;
        this.params = params;
    }

    public OlapPath getPath() {
        return path;
    }

    @Nullable
    public CdStrPair[] getParams() {
        return params;
    }
}
