/*
 * Base for JSON connections that fetch documents over HTTP and hand them back as streaming Gson
 * readers. onOpen builds the HTTP client that every request goes through and onClose releases it,
 * so requests only work between the two calls. executeGet and executePost build a request, let the
 * caller adjust it, then pass it to executeClientRequest, which turns a 2xx body into a JsonReader
 * and routes other statuses to the overridable onHttpRequestError.
 */
package rallemex.iccube.builder.datasource.json.base;

import com.google.gson.stream.JsonReader;

import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderJsonBaseConnection<DS extends OlapBuilderJsonBaseDataSource>
        extends OlapBuilderAbstractConnection<DS>
        implements IOlapBuilderJsonConnection {


    /**
     * Null before onOpen and again after onClose.
     */
    protected CloseableHttpClient httpclient;

    public OlapBuilderJsonBaseConnection(DS dataSource) {
        super(dataSource);
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        httpclient = HttpClients.custom()
                .setDefaultCredentialsProvider(credsProvider)
                .build();

    }

    @Override
    protected void onClose() {
        // closeQuietly swallows close errors, so shutdown cannot fail here.
        IOUtils.closeQuietly(httpclient);
        this.httpclient = null;
    }

    public JsonReader executePost(URI uri, Consumer<HttpPost> requestModifier) {

        HttpPost clientRequest = new HttpPost(uri);
        // The modifier runs before sending, so headers or a body set on the request take effect.
        requestModifier.accept(clientRequest);

        return executeClientRequest(clientRequest, null);
    }

    public JsonReader executeGet(URI uri, Consumer<HttpGet> requestModifier) {
        return executeGet(uri, requestModifier, null);
    }

    public JsonReader executeGet(URI uri, Consumer<HttpGet> requestModifier, @Nullable Function<IOException, Boolean> ignoreError) {

        HttpGet clientRequest = new HttpGet(uri);
        requestModifier.accept(clientRequest);

        return executeClientRequest(clientRequest, ignoreError);

    }

    /**
     * The ignoreError callback decides, for each IOException, whether to return null instead of
     * failing. OlapBuilderErrorException is unchecked, since this method declares no throws, so it
     * passes straight through the IOException catch.
     */
    public JsonReader executeClientRequest(HttpRequestBase clientRequest, @Nullable Function<IOException, Boolean> ignoreError) {
        try {

            CloseableHttpResponse httpResponse = httpclient.execute(clientRequest);
            int status = httpResponse.getStatusLine().getStatusCode();

            HttpEntity entity = httpResponse.getEntity();

            if (status >= 200 && status < 300) {
                // A 2xx response with no entity, such as a 204, fails with an Empty content error
                // instead of returning a reader.
                InputStream content = entity != null ? entity.getContent() : null;
                if (content == null) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "Error connecting to " + clientRequest.getURI().toString() + ":Empty content");
                }

                // The caller owns the returned reader; closing it also closes the response content
                // stream.
                JsonReader reader = new JsonReader(new InputStreamReader(content));
                return reader;
            }

            // For a 404, the body is read fully as text and passed with the status; an absent
            // entity is passed as an empty string.
            return onHttpRequestError(clientRequest.getURI().toString(), status, entity != null ? EntityUtils.toString(entity) : "");

        } catch (IOException ex) {
            // An IOException from the request, from reading the error body, or from
            // onHttpRequestError ends up here.
            if (ignoreError != null && ignoreError.apply(ex)) {
                return null;
            }

            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getClass().getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Subclasses may override this to recover with a reader; the default always throws, with the
     * URL, body and status in the message.
     */
    @NotNull
    protected JsonReader onHttpRequestError(String url, int status, String content) throws IOException {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "Error connecting to " + url + ":" + content + " (" + status + ")");
    }

}
