/*
 * Base for local directory sources. onOpen(context, path, isFile) evaluates properties in the
 * path, resolves it through the runtime's root file system into resolvedTrustedDirectory, and
 * checks that it exists and is of the expected kind. Per-file names are then resolved against that
 * path by getFile, and getExistingFile adds the exists and is-a-file checks that getInputStream
 * and getReader run before opening anything. Multi-file reading lists the directory, keeps
 * existing regular files that pass the optional name filter, and opens each one only when asked.
 * The multi-file JSON reader throws here.
 */
package rallemex.iccube.builder.common;

import com.google.gson.stream.JsonReader;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdIoUtils;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSecureAbstractLocalFileSystem extends OlapAbstractFileSystem
{
    /**
     * Null until onOpen assigns it. It is set before validation, so after a failed check it holds
     * the rejected path. getFile and getFilesList read it, and the concrete subclass exposes it.
     */
    protected OlapFile resolvedTrustedDirectory;

    /**
     * Overload of the abstract onOpen: OlapSecureLocalFileSystem calls it with its directory and
     * isFile false, and isFile selects whether a regular file or a directory is required.
     */
    public void onOpen(final OlapRuntimeContext context, final String directoryOrFileName, final boolean isFile) throws OlapBuilderErrorException
    {
        // Properties are evaluated before create, so the stored file reflects the evaluated path,
        // not the raw string.
        final OlapFileSystem fs = context.getRootFileSystem();

        /* evaluate the properties used in the cubes location */
        final String evaluatedDirectoryOrFileName = fs.evalPropertyForCubesLocation(directoryOrFileName);

        /* get the trusted directory via the file system */
        resolvedTrustedDirectory = fs.create(evaluatedDirectoryOrFileName);

        // Existence is checked first, and the error code names a file or a directory according to
        // isFile.
        if (!resolvedTrustedDirectory.exists())
        {
            if (isFile)
            {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FILE_NOT_EXISTS, resolvedTrustedDirectory.getUnderlyingAbsolutePathForUserError());
            }
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DIRECTORY_NOT_EXISTS, resolvedTrustedDirectory.getUnderlyingAbsolutePathForUserError());
        }

        if (isFile && !resolvedTrustedDirectory.isFile())
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FILE_EXPECTED_FOR_THE_PROVIDED_PATH, resolvedTrustedDirectory.getUnderlyingAbsolutePathForUserError());
        }
        else if (!isFile && !resolvedTrustedDirectory.isDirectory())
        {
            // A directory was expected: an existing regular file, such as a path ending in
            // sales.csv, gets DIRECTORY_EXPECTED_GOT_FILE, while anything that is neither a file
            // nor a directory gets the more general code.
            if (resolvedTrustedDirectory.isFile())
            {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.DIRECTORY_EXPECTED_GOT_FILE, resolvedTrustedDirectory.getUnderlyingAbsolutePathForUserError());
            }
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DIRECTORY_EXPECTED_FOR_THE_PROVIDED_PATH, resolvedTrustedDirectory.getUnderlyingAbsolutePathForUserError());
        }
    }


    //=========== //
    // I/O streams //
    //=========== //

    @Override
    public InputStream getInputStream(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        // Existence and file checks run first, so a missing name raises DEFINITION_FILE_NOT_EXIST
        // before any stream is created.
        final OlapFile existingFile = getExistingFile(context, untrustedFileName);

        try
        {
            return existingFile.createInputStreamX(fileEncoding);
        }
        catch (final IOException ex)
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), existingFile.getUnderlyingAbsolutePathForUserError());
        }
    }

    @Override
    public BufferedReader getReader(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        final OlapFile existingFile = getExistingFile(context, untrustedFileName);

        try
        {
            // InputStreamReader throws UnsupportedEncodingException for an unknown charset name,
            // which is mapped below to CHAR_ENCODING_NOT_SUPPORTED.
            final InputStream inputStream = existingFile.createInputStreamX(fileEncoding);
            return new BufferedReader(new InputStreamReader(inputStream, fileEncoding));
        }
        catch (final UnsupportedEncodingException ex)
        {
            /* char encoding is not supported */
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, fileEncoding);
        }
        catch (final FileNotFoundException ex)
        {
            // Both specific exceptions subclass IOException, so their catches must stay ahead of
            // the generic one. A FileNotFoundException can still occur after the existence check,
            // for instance when the file cannot be opened.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DEFINITION_FILE_NOT_EXIST, existingFile.getUnderlyingAbsolutePathForUserError());
        }
        catch (final IOException ex)
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), existingFile.getUnderlyingAbsolutePathForUserError());
        }
    }


    //================ //
    // multiple readers //
    //================ //


    @Override
    public JsonReader createMultiFileJsonReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter, final String fileEncoding)
    {
        // This override bypasses the base class's chaining reader, so multi-file JSON is
        // unavailable for local sources.
        throw new CdShouldNotBeHereProgrammingException("Not yet supported");
    }

    @Override
    public List<Supplier<BufferedReader>> getMultiFileBufferedReaders(final OlapRuntimeContext context, final @Nullable Predicate<String> fileFilter, final boolean sorted,
                                                                      final String fileEncoding)
    {
        final List<File> files = getFilesList(context, sorted, fileFilter);

        // Each supplier opens its file only when get is called. An IOException then surfaces as an
        // unchecked OlapBuilderErrorException that carries the message but no path.
        return files.stream()
                .map((final File s) -> (Supplier<BufferedReader>) () ->
                {
                    try
                    {
                        return CdIoUtils.getBufferedReader(s, fileEncoding);
                    }
                    catch (final IOException e)
                    {
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e.getMessage());
                    }
                })
                .collect(Collectors.toList());
    }

    @Override
    public CdLineReader createMultiFileReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter,
                                              final String fileEncoding)
    {
        // Files come from getFilesList, so after a listing failure the line reader is handed an
        // empty list.
        final List<File> files = getFilesList(context, sorted, fileFilter);

        /* handle folder of files */
        return CdIoUtils.getFileReader(files, fileEncoding, true);
    }

    private List<File> getFilesList(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter)
    {
        try
        {
            final OlapFileSystem fs = context.getRootFileSystem();

            final List<OlapFile> files;

            if (sorted)
            {
                // Both branches list resolvedTrustedDirectory with the same arguments and differ
                // only in whether the file system sorts the result.
                files = fs.sortedList(1024, resolvedTrustedDirectory.getPath(), false);
            }
            else
            {
                files = fs.list(1024, resolvedTrustedDirectory.getPath(), false);
            }

            // Keeps entries that are regular files and exist, testing the filter against getName
            // only, so a null filter keeps every such file. The entries kept are unwrapped to
            // java.io.File for the readers.
            final List<File> filteredFiles = files.stream()
                    .filter(file -> file.isFile() && file.exists() && (fileFilter == null || fileFilter.test(file.getName())))
                    .map(OlapFile::__getUnderlying)
                    .collect(Collectors.toList());

            if (!filteredFiles.isEmpty())
            {
                return filteredFiles;
            }

            return Collections.emptyList();
        }
        catch (final IOException ex)
        {
            // Listing failures are logged and swallowed, so callers receive an empty list just as
            // they would for an empty directory.
            OlapLoggers.BUILDER.error("[builder] could not retrieve the list of files", ex);
            return Collections.emptyList();
        }
    }


    /**
     * return a OlapFile from untrustedFileName that MUST exist
     *
     * @param untrustedFileName untrusted file name
     * @return a OlapFile
     * @throws OlapBuilderErrorException if the file does not exist or is not a file
     */
    public OlapFile getExistingFile(final OlapRuntimeContext context, final String untrustedFileName)
    {
        final OlapFile trustedFile = getFile(context, untrustedFileName);

        // A missing file raises DEFINITION_FILE_NOT_EXIST, and an existing non-file such as a
        // subdirectory raises NOT_A_FILE_WAS_FOUND_FOR_THE_PATH.
        if (!trustedFile.exists())
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DEFINITION_FILE_NOT_EXIST, trustedFile.getUnderlyingAbsolutePathForUserError());
        }
        else if (!trustedFile.isFile())
        {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.NOT_A_FILE_WAS_FOUND_FOR_THE_PATH, trustedFile.getUnderlyingAbsolutePathForUserError());
        }

        return trustedFile;
    }

    /**
     * return the OlapFile given by untrustedFileName
     *
     * @param untrustedFileName untrusted file name
     * @return a OlapFile
     */
    public OlapFile getFile(final OlapRuntimeContext context, final String untrustedFileName)
    {
        final OlapFileSystem fs = context.getRootFileSystem();

        // Without a resolved directory, for example before onOpen, the name is resolved on its
        // own; otherwise the two-argument create resolves it relative to the directory.
        if (resolvedTrustedDirectory == null)
        {
            return fs.create(untrustedFileName);
        }

        return fs.create(resolvedTrustedDirectory, untrustedFileName);
    }
}
