/*
 * Stand-in server for the backends the app names (the account and card-reader API, the card-reader
 * app service, the Salesforce proxy and the Salesforce login host). It is not the real service:
 * one small HTTPS server on port 443 of this machine that keeps its users, tokens, tags, cards, zaps and
 * Salesforce records in memory and computes every answer from what it was sent. The JVM reaches it
 * through the hosts file and trust store in stubs/ (see README).
 */
package com.telterel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by its Host header and the longest matching path prefix to a handler. The
 * handlers of each backend share the users and tokens kept here.
 */
public class StandInServer {

    /** One backend endpoint group: answers the requests under its prefix. */
    public interface Route {
        void handle(Request request) throws IOException;
    }

    private static StandInServer sServer;

    private final HttpsServer mServer;
    /** The routes by host followed by path prefix, e.g. "api.telterel.com/v2/tags". */
    private final Map<String, Route> mRoutes = new LinkedHashMap<String, Route>();
    /** Access tokens handed out, to the email they belong to. */
    private final Map<String, String> mTokens = new LinkedHashMap<String, String>();

    /** Registered users by email: {password, givenName, familyName}. */
    public final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
    /** Cards each account (by email) has uploaded; an upload past cardQuota is refused (403). */
    public final Map<String, Integer> cardsUsed = new LinkedHashMap<String, Integer>();
    public int cardQuota = 10;
    /** Accounts (by email) with a subscription synced from the store; v2/account.json reports them premium. */
    public final Set<String> premium = new LinkedHashSet<String>();

    private StandInServer(InetAddress address, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"));
        keys.load(in, "standin".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(address, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /**
     * Starts the server once per JVM class loader; later calls return the running one. It listens
     * where the hosts file puts the API's host name.
     */
    public static synchronized StandInServer start() throws Exception {
        if (sServer == null) {
            sServer = new StandInServer(InetAddress.getByName("api.telterel.com"), 443);
            sServer.registerRoutes();
            sServer.mServer.start();
        }
        return sServer;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mServer.stop(0);
            sServer = null;
        }
    }

    /** Each backend's routes; every class here keeps its own records. */
    private void registerRoutes() {
        route(CardReaderWebhook.HOST, CardReaderWebhook.PREFIX, new CardReaderWebhook(this));
        route(CardReaderApi.HOST, CardReaderApi.PREFIX, new CardReaderApi(this));
        AccountApi.register(this);
        route(TagsRoute.HOST, TagsRoute.PREFIX, new TagsRoute(this));
        route(ZapsRoute.HOST, ZapsRoute.PREFIX, new ZapsRoute(this));
        route(PurchaseRoute.HOST, PurchaseRoute.PREFIX, new PurchaseRoute(this));
        SalesforceRoutes.register(this);
    }

    /** Hands out a new access token for the account. */
    public synchronized String newToken(String email) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, email);
        return token;
    }

    /** Registers the route for requests to host whose path starts with prefix. */
    public synchronized void route(String host, String prefix, Route route) {
        mRoutes.put(host + prefix, route);
    }

    /** The route registered for host and prefix, for the operator calls of its class. */
    public synchronized Route routeAt(String host, String prefix) {
        return mRoutes.get(host + prefix);
    }

    /** The email of the account the token belongs to, or null. */
    public synchronized String userOf(String token) {
        return token == null ? null : mTokens.get(token);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        String target = request.host + request.path;
        Route best = null;
        int bestLength = -1;
        synchronized (this) {
            for (Map.Entry<String, Route> route : mRoutes.entrySet()) {
                if (target.startsWith(route.getKey()) && route.getKey().length() > bestLength) {
                    best = route.getValue();
                    bestLength = route.getKey().length();
                }
            }
        }
        try {
            if (best == null) {
                request.reply(404, "text/plain", "No route for " + request.host + request.path);
            } else {
                best.handle(request);
            }
        } catch (RuntimeException e) {
            request.reply(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** One request: its host, path, headers, query and form parameters, and body. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        public final String path;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<String, String>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            body = exchange.getRequestBody().readAllBytes();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, "UTF-8"));
            }
        }

        private void parse(String pairs) throws IOException {
            if (pairs == null || pairs.isEmpty()) {
                return;
            }
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(URLDecoder.decode(key, "UTF-8"), value);
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() throws IOException {
            return new String(body, "UTF-8");
        }

        public void reply(int status, String contentType, String text) throws IOException {
            byte[] bytes = text.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }

        public void json(int status, String json) throws IOException {
            reply(status, "application/json", json);
        }
    }
}
