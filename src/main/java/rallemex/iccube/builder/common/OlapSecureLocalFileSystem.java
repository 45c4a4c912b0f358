package rallemex.iccube.builder.common;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileNameFilter;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.List;

/**
 * Local file system rooted at a directory given as a string, resolved and checked on onOpen.
 */
public class OlapSecureLocalFileSystem extends OlapSecureAbstractLocalFileSystem
{
    private final String untrustedDirectory;

    OlapSecureLocalFileSystem(final String untrustedDirectory)
    {
        this.untrustedDirectory = untrustedDirectory;
    }

    @Override
    public void onOpen(final OlapRuntimeContext context) throws OlapBuilderErrorException
    {
        // Always opened as a directory, never as a single file.
        onOpen(context, untrustedDirectory, false);
    }

    @Override
    public void onClose()
    {
    }

    //======================================= //
    // file operations on secure file system   //
    //======================================= //

    /**
     * get the list of all local file names under resolvedTrustedDirectory
     *
     * @param filter file name filter
     * @return the list of all local file names under resolvedTrustedDirectory
     */
    @Override
    public List<String> listLocalFileNames(final OlapFileNameFilter filter)
    {
        // Throws NullPointerException if called before onOpen has set resolvedTrustedDirectory.
        return resolvedTrustedDirectory.listLocalFileNames(filter);
    }

    /**
     * determine whether the untrustedFileName resolved exists or not
     *
     * @param untrustedFileName untrusted file name
     * @return true if the file exist
     */
    @Override
    public boolean fileExists(final OlapRuntimeContext context, final String untrustedFileName)
    {
        // Unlike getExistingFile, a missing file or a directory does not throw here; exists alone
        // decides the result.
        final OlapFile file = getFile(context, untrustedFileName);
        return file.exists();
    }

    /**
     * return the absolute path (untrustedFileName resolved) of the underlying file
     * <p>
     * It returns the local file system location of the given file for displaying to the user.
     *
     * @param untrustedFileName untrusted file name
     * @return the absolute path (untrustedFileName resolved) of the underlying file
     * @throws OlapBuilderErrorException if the file does not exist or is not a file
     */
    @Override
    public String getUnderlyingAbsolutePathForUserError(final OlapRuntimeContext context, final String untrustedFileName)
    {
        // The path is only returned for an existing regular file; any other path throws instead of
        // being returned.
        final OlapFile file = getExistingFile(context, untrustedFileName);

        return file.getUnderlyingAbsolutePathForUserError();
    }


    /**
     * Null until onOpen has completed successfully.
     */
    public OlapFile getResolvedTrustedDirectory()
    {
        return resolvedTrustedDirectory;
    }
}
