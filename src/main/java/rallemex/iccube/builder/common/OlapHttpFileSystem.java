/*
 * Reads files over HTTP from one base URL through a connection object chosen in the constructor:
 * the plain connection class when both user and password are null or blank, the authentication
 * connection class otherwise. onOpen opens the connection, and onClose closes it and clears the
 * field, so any read after onClose fails with a NullPointerException. Single-file streams and
 * readers are delegated to the connection by name. Every multi-file operation throws, listing
 * yields an empty list, existence is reported as true for any non-null name, and the name itself
 * serves as the user-facing path.
 */
package rallemex.iccube.builder.common;

import com.google.gson.stream.JsonReader;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.http.OlapBuilderHttpBaseAuthenticationConnection;
import rallemex.iccube.builder.datasource.http.OlapBuilderHttpConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.fs.OlapFileNameFilter;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class OlapHttpFileSystem extends OlapAbstractFileSystem
{
    private OlapBuilderHttpConnection connection;

    public OlapHttpFileSystem(final String baseUrl, final String user, final String pwd, final String httpHeader)
    {
        // Either credential being set is enough to select the authentication connection, for
        // example a user with a blank password.
        if (CdStringUtils.isNullOrBlank(user) && CdStringUtils.isNullOrBlank(pwd))
        {
            connection = new OlapBuilderHttpConnection<>(baseUrl, httpHeader);
        }
        else
        {
            connection = new OlapBuilderHttpBaseAuthenticationConnection<>(baseUrl, user, pwd, httpHeader);
        }
    }

    @Override
    public void onOpen(final OlapRuntimeContext context) throws OlapBuilderErrorException
    {
        connection.open(context);
    }

    @Override
    public void onClose()
    {
        connection.close();
        // Clearing the field makes later calls on this instance fail instead of reusing a closed
        // connection.
        connection = null;
    }

    @Override
    public InputStream getInputStream(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        return connection.getInputStream(context, untrustedFileName, fileEncoding);
    }

    @Override
    public BufferedReader getReader(final OlapRuntimeContext context, final String untrustedFileName, final String fileEncoding)
    {
        return connection.executeToReader(context, untrustedFileName, fileEncoding);
    }


    @Override
    public JsonReader createMultiFileJsonReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter, final String fileEncoding)
    {
        // Overrides the base class's chaining reader, which would otherwise reach
        // getMultiFileBufferedReaders below and throw there.
        throw new CdShouldNotBeHereProgrammingException("Not yet supported");
    }

    @Override
    public List<Supplier<BufferedReader>> getMultiFileBufferedReaders(final OlapRuntimeContext context, final @Nullable Predicate<String> fileFilter, final boolean sorted,
                                                                      final String fileEncoding)
    {
        throw new CdShouldNotBeHereProgrammingException("Not yet supported");
    }


    @Override
    public CdLineReader createMultiFileReader(final OlapRuntimeContext context, final boolean sorted, final @Nullable Predicate<String> fileFilter,
                                              final String fileEncoding)
    {
        throw new CdShouldNotBeHereProgrammingException("Not yet supported");
    }

    @Override
    public List<String> listLocalFileNames(final OlapFileNameFilter filter)
    {
        // The result is an empty list, not null, so callers iterating over local names simply see
        // none.
        return Collections.emptyList();
    }


    @Override
    public boolean fileExists(final OlapRuntimeContext context, final String untrustedFileName)
    {
        /* we assume the file exists */
        return untrustedFileName.equals(untrustedFileName);
    }

    @Override
    public String getUnderlyingAbsolutePathForUserError(final OlapRuntimeContext context, final String untrustedFileName)
    {
        /* the untrustedFileName contains just the absolute path ... :-/ */
        return untrustedFileName;
    }
}
