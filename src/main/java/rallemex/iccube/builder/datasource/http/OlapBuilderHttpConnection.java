/*
 * Runs HTTP GET requests against paths under a base URL and gives back the body as an entity, a
 * stream or a reader. A single client and the latest response are kept in fields. Each execute
 * closes the previous response before sending. Flags set by the server's Connection header, by a
 * closed reader or by a lost response make the next execute reopen the client through onOpen
 * first. Extra request headers come from a text block parsed by addHeader.
 */
package rallemex.iccube.builder.datasource.http;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * Connection with no credentials; onOpen creates a default client, and subclasses may put a
 * configured one in httpclient instead.
 */
@SuppressWarnings("rawtypes")
public class OlapBuilderHttpConnection<DATASOURCE extends OlapBuilderBaseDataSource> extends OlapBuilderAbstractConnection<DATASOURCE> {

    public final static Logger LOGGER = OlapLoggers.BUILDER;

    final String baseUrl;
    /**
     * Package-visible so a subclass's onOpen can install its own client; onClose sets it to null.
     */
    CloseableHttpClient httpclient;

    private boolean serverRequestCloseAfterRequest; // if the WEB server tell us with Response Header "Connection=Close" => newHttpClient

    private CloseableHttpResponse response;
    /**
     * Set when the reader from executeToReader is closed. That close also shuts the client, so the
     * next execute must call onOpen again.
     */
    private boolean forcedClosed;

    private final String httpHeader;

    public OlapBuilderHttpConnection(String baseUrl, String httpHeader) {
        super(null);
        this.baseUrl = baseUrl;
        this.httpHeader = httpHeader;
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        this.httpclient = HttpClients.createDefault();
    }

    @Override
    protected void onClose() {
        // The response is closed before the client. The finally block nulls both even if a close
        // fails, so no later call reuses a half-closed object.
        try {
            if (this.response != null) {
                this.response.close();
            }
            if (this.httpclient != null) {
                this.httpclient.close();
            }
        } catch (IOException ex) {
            LOGGER.warn("Impossible to close HTTP connection", ex);
        } finally {
            this.response = null;
            this.httpclient = null;
        }
    }


    /**
     * The returned stream reads from this.response. It stays valid only until the next execute or
     * onClose closes that response. A response with no entity gives an empty stream in the given
     * encoding.
     */
    public InputStream getInputStream(OlapRuntimeContext context, String path, String encoding) throws OlapBuilderErrorException {
        String uri = buildUri(baseUrl, path);
        HttpEntity entity = this.execute(context, uri);
        if (entity == null) {
            return IOUtils.toInputStream("", encoding);
        }
        try {
            return entity.getContent();
        } catch (UnsupportedEncodingException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
        } catch (Exception ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
        }
    }

    /**
     * Closing the returned reader also closes the HTTP connection and marks it closed. The next
     * execute on this object then opens a new client.
     */
    public BufferedReader executeToReader(OlapRuntimeContext context, String path, final String encoding) throws OlapBuilderErrorException {
        InputStream inputStream = getInputStream(context, path, encoding);
        try {
            return new BufferedReader(new InputStreamReader(inputStream, encoding)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    forcedClosed = true;
                    onClose();
                }
            };
        } catch (UnsupportedEncodingException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
        } catch (Exception ex) {
            // The URI is rebuilt here only for the error message.
            String uri = buildUri(baseUrl, path);
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
        }
    }

    private String buildUri(String baseUrl, String targetUri) {
        boolean needsSlash = !baseUrl.endsWith("/") && !targetUri.startsWith("/");
        return baseUrl + (needsSlash ? "/" : "") + targetUri;
    }

    /**
     * Because onOpen is overridable, a reopen here runs a subclass's onOpen, such as its
     * credential set-up and probe. After a forced close the client is already null, so only onOpen
     * is needed.
     */
    public HttpEntity execute(OlapRuntimeContext context, String uri) throws OlapBuilderErrorException {
        if (this.serverRequestCloseAfterRequest) {
            this.forcedClosed = false;
            this.onClose();
            this.onOpen(context);
        } else if (this.forcedClosed) {
            this.forcedClosed = false;
            this.onOpen(context);
        }

        try {
            HttpGet httpget = new HttpGet(uri);
            addHeader(httpget);

            // The previous response is closed before it is replaced; callers are expected to
            // consume it first.
            IOUtils.closeQuietly(this.response);
            this.response = this.httpclient.execute(httpget);
            this.serverRequestCloseAfterRequest = hasCloseConnectionHeader(this.response);
        } catch (NoHttpResponseException ex) {
           // A lost response on a client that was just reopened is fatal. Otherwise the flag is
           // set and execute runs once more, reopening first, so there is at most one retry.
           if(this.serverRequestCloseAfterRequest) {
               throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
           } else {
               this.serverRequestCloseAfterRequest = true;
               return this.execute(context, uri);
           }
        } catch (Exception ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.HTTP_URI_EXCEPTION, uri, ex.getMessage());
        }
        // On a non-200 status the response stays stored until the next execute or onClose closes
        // it.
        if (this.response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HTTP_URI_WRONG_STATUS_CODE, uri, this.response.getStatusLine().getStatusCode(), this.response.getStatusLine().getReasonPhrase());
        }
        return response.getEntity();
    }

    protected void addHeader(HttpRequestBase request) {
        addHeader(request, this.httpHeader);
    }

    private boolean hasCloseConnectionHeader(HttpResponse response) {
        // check to see if the response has a "Connection" header
        Header[] conHeaders = response.getHeaders("Connection");
        // Only the first Connection header is checked, and the match is case-sensitive:
        // "keep-alive" or "Close" leave the client open, while "close" forces a reopen.
        return conHeaders != null && conHeaders.length >= 1 && conHeaders[0].getValue().contains("close");
    }

    /**
     * Each line of the text is read as name=value, split at the first '='. Lines that are blank or
     * start with '#' are skipped, as are lines with no '=' or a blank name. For example, "X-Key =
     * a=b" adds header X-Key with value "a=b". An empty value is allowed.
     */
    public static void addHeader(HttpMessage httpGetOrPost, String httpLoginHeader) {
        if (!CdStringUtils.isNullOrBlank(httpLoginHeader)) {
            String[] lines = httpLoginHeader.split("\n");
            for (int i = 0; i < lines.length; ++i) {
                String line = lines[i].trim();
                if (!CdStringUtils.isNullOrBlank(line) && !line.startsWith("#")) {
                    String[] params = line.split("=", 2);
                    if (params.length >= 2) {
                        String name = params[0].trim();
                        String value = params[1].trim();
                        if (!CdStringUtils.isNullOrBlank(name)) {
                            httpGetOrPost.addHeader(name, value);
                        }
                    }
                }
            }
        }
    }
}
