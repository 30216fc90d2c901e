// Stand-in for the servers the phone app names and that can't be had: the watch face catalogue
// server (http://www.watchfaces.example, the app's HttpConstant/Api, with its package downloads on
// dl.watchfaces.example), the DIY parts server (FaceApi.BASE_URL http://www.facegallery.example/
// gallery2/ and the part files under http://faces.example/clockadmin/upload/) and the weather
// source (http://weather.watchfaces.example). One small HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1 that computes its answers from the data folder
// server-data/ on the class path (stubs/src/main/resources/server-data).
//
// The app keeps its URLs: the server is the JVM's HTTP proxy. start() sets
//   http.proxyHost=127.0.0.1  http.proxyPort=<port>
// so HttpURLConnection (Volley's HurlStack, Picasso, Glide), OkHttp/Retrofit and the Apache
// HttpClient built with useSystemProperties() send it absolute-URI requests
// ("GET http://www.watchfaces.example/api/theme/types HTTP/1.1"), which it routes by host and path.
// Run alone: java stubs.server.StandInServer [port], then start the other JVM with those two
// properties.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final String PROXY_HOST_PROPERTY = "http.proxyHost";
    public static final String PROXY_PORT_PROPERTY = "http.proxyPort";

    /** A site answers the requests of its host names. */
    interface Site {
        /** False when no route matches, which answers 404. */
        boolean handle(Call call) throws IOException;
    }

    private static HttpServer sServer;
    private static ExecutorService sExecutor;

    private StandInServer() {
    }

    /**
     * Starts the server on a free port, or returns the port of the one already running, and
     * points the JVM's HTTP proxy at it.
     */
    public static synchronized int start() throws IOException {
        return start(0);
    }

    /**
     * Starts the server on the given port (0: a free one) with a fresh state read from the data
     * folder, or keeps the one already running, and points the JVM's HTTP proxy at it. Returns
     * the port.
     */
    public static synchronized int start(int port) throws IOException {
        if (sServer == null) {
            DataFolder data = DataFolder.open();
            final Map<String, Site> sites = new HashMap<>();
            Site catalogue = new CatalogueSite(data);
            sites.put(CatalogueSite.HOST, catalogue);
            sites.put(CatalogueSite.DOWNLOAD_HOST, catalogue);
            Site diy = new DiySite(data);
            sites.put(DiySite.HOST, diy);
            sites.put(DiySite.FILE_HOST, diy);
            sites.put(WeatherSite.HOST, new WeatherSite(data));

            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(sites, exchange);
                }
            });
            sExecutor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(sExecutor);
            startDaemon(server);
            sServer = server;
        }
        int actualPort = sServer.getAddress().getPort();
        System.setProperty(PROXY_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(PROXY_PORT_PROPERTY, String.valueOf(actualPort));
        return actualPort;
    }

    /**
     * The server's dispatcher thread takes its daemon flag from the thread that starts it: started
     * from a daemon thread it doesn't keep the JVM of a launcher or test alive.
     */
    private static void startDaemon(final HttpServer server) throws IOException {
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        }, "stand-in-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    /** The running server's port, or -1. */
    public static synchronized int port() {
        return sServer == null ? -1 : sServer.getAddress().getPort();
    }

    /**
     * Stops the server; its state (download counts, cloud lists, orders) is dropped. Clears the
     * proxy properties when they still point at it.
     */
    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        String port = String.valueOf(sServer.getAddress().getPort());
        sServer.stop(0);
        sExecutor.shutdownNow();
        sServer = null;
        sExecutor = null;
        if (port.equals(System.getProperty(PROXY_PORT_PROPERTY))) {
            System.clearProperty(PROXY_HOST_PROPERTY);
            System.clearProperty(PROXY_PORT_PROPERTY);
        }
    }

    private static void dispatch(Map<String, Site> sites, HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            Site site = sites.get(call.host);
            if (site == null || !site.handle(call)) {
                call.sendText(404, "not found: " + call.host + call.path);
            }
        } catch (RuntimeException e) {
            Call.sendPlain(exchange, 500, "stand-in server error: " + e);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server on 127.0.0.1:" + port
                + " (use -D" + PROXY_HOST_PROPERTY + "=127.0.0.1 -D" + PROXY_PORT_PROPERTY + "=" + port + ")");
        // The server's threads are daemons: this thread keeps the JVM running until it is killed.
        try {
            new java.util.concurrent.CountDownLatch(1).await();
        } catch (InterruptedException e) {
            stop();
        }
    }
}
