/*
 * Opens an HTTP client that offers a user and password to the base URL's host, then proves the
 * connection by sending one GET to the base URL straight away. It replaces the parent's onOpen, so
 * every reopen the parent triggers from execute rebuilds this authenticated client and repeats the
 * check. Any failure closes the client before the exception leaves.
 */
package rallemex.iccube.builder.datasource.http;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * HTTP connection that sends Basic-style user and password credentials to the base URL's host for
 * any realm and scheme, and checks the base URL answers 200 as soon as it opens.
 */
public class OlapBuilderHttpBaseAuthenticationConnection<DATASOURCE extends OlapBuilderBaseDataSource> extends OlapBuilderHttpConnection<DATASOURCE> {

    public final static Logger LOGGER = OlapLoggers.BUILDER;

    private final String user;
    private final String pwd;

    /**
     * The header text is passed up unchanged; user and password are kept here, and each onOpen
     * call reads them to build fresh credentials.
     */
    public OlapBuilderHttpBaseAuthenticationConnection(String baseUrl, String user, String pwd, String httpHeader) {
        super(baseUrl, httpHeader);
        this.user = user;
        this.pwd = pwd;
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        try {
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, pwd);
            // A malformed base URL raises URISyntaxException, which is reported as an IO error.
            // When the URL has no explicit port, getPort returns -1, which AuthScope treats as any
            // port.
            URI ur = new URI(this.baseUrl);
            // The credentials are offered only to the host (and port) of the base URL.
            provider.setCredentials(new AuthScope(ur.getHost(), ur.getPort()), credentials);

            httpclient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(provider)
                    .build();

            HttpGet httpGet = new HttpGet(ur);
            addHeader(httpGet);

            // The configured extra headers go on this probe too, so servers that expect them see
            // them here.
            HttpResponse response = httpclient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                HttpEntity entity = response.getEntity();
                String content = entity != null ? EntityUtils.toString(entity) : "";
                // The client is closed before the error is raised, so a failed open leaves no
                // client in httpclient.
                onClose();
                onHttpRequestError(baseUrl, statusCode, content);
            }
        } catch (IOException | URISyntaxException ex) {
            onClose();
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
        }
    }

    @NotNull
    protected void onHttpRequestError(String url, int status, String content) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "Error connecting to " + url + ":" + content + " (" + status + ")");
    }
}
