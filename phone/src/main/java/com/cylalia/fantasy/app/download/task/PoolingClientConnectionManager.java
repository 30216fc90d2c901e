/*
 * Builds a fresh Apache HttpClient on every call, each with its own pooled connection manager
 * sized and timed by the constants of BasicHttpClient. The pool decides how many connections may
 * be open and how data is buffered, the request config decides how long each step may wait, and
 * the builder adds the user agent, the retry handler and the system proxy settings.
 */
package com.cylalia.fantasy.app.download.task;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.nio.charset.Charset;

/**
 * Hands out the Apache HttpClient that the download tasks use, set from BasicHttpClient's
 * constants. It follows the JVM's proxy settings (http.proxyHost, http.proxyPort) and leaves
 * redirects to the caller, since DownloadTaskImpl handles 302 itself.
 */
public class PoolingClientConnectionManager implements BasicHttpClient {

    /**
     * A client over its own connection pool: DownloadTaskImpl shuts the client's connection
     * manager down after every request, so a shared pool would be closed for the other tasks.
     * Only plain http is registered (the catalogue's packages are http): httpclient's TLS socket
     * factory can't load next to the older org.apache.http.conn.ssl classes Android carries.
     */
    public static HttpClient get() {
        // With only "http" in the registry, a request to an https address fails, as no socket
        // factory is known for that scheme.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(CONN_PER_ROUTE_MAX);
        manager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(SOCKET_TIMEOUT).build());
        manager.setDefaultConnectionConfig(ConnectionConfig.custom()
                .setBufferSize(SOCKET_BUFFER_SIZE)
                .setCharset(Charset.forName(CHARSET))
                .build());

        // TIMEOUT bounds the wait for a free connection from the pool, CONNECTION_TIMEOUT the TCP
        // connect, and SOCKET_TIMEOUT the gap between incoming packets.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();

        // RETRY_COUNT caps the retries after an I/O error; the false means a request already sent
        // in full is retried only when httpclient treats its method as idempotent.
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setConnectionManager(manager)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(USERAGENT)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(RETRY_COUNT, false))
                .disableRedirectHandling()
                .build();
    }
}
