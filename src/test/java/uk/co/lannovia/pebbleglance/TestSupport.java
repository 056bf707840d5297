package uk.co.lannovia.pebbleglance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the watch's side of the broadcasts, the premium switch (test code only),
 * a local web server standing in for the app's http:// services, and a recorder of https:// requests.
 */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the billing stand-in to paid or unpaid; a test that sets paid sets it back. */
    static void setPremium(boolean paid) throws Exception {
        Field f = PlayStoreBilling.class.getDeclaredField("purchased");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    /** Every message sent to the watch so far, each as key character -> value (bytes decoded to text). */
    static List<Map<String, String>> watchMessages() throws Exception {
        List<Map<String, String>> out = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (!"com.getpebble.action.app.SEND".equals(i.getAction()))
                continue;
            Map<String, String> m = new LinkedHashMap<>();
            JSONArray dict = new JSONArray(i.getStringExtra("msg_data"));
            for (int t = 0; t < dict.length(); t++) {
                JSONObject o = dict.getJSONObject(t);
                String v = o.getString("value");
                if (o.getString("type").equals("bytes"))
                    v = new String(Base64.decode(v), "ISO-8859-1");
                m.put("" + (char) o.getInt("key"), v);
            }
            out.add(m);
        }
        return out;
    }

    /** The value last sent to the watch under key, or null. */
    static String lastSent(String key) throws Exception {
        String v = null;
        for (Map<String, String> m : watchMessages())
            if (m.containsKey(key))
                v = m.get(key);
        return v;
    }

    /** The app as the watch sees it after this: nothing sent yet. */
    static void clearWatch() {
        shadowOf(app()).clearBroadcastIntents();
    }

    static final List<HttpURLConnection> https = new Vector<>();
    static boolean recording;

    /** Records the https:// requests from now on (the factory is set once per JVM); each fails as an unknown host, as offline. */
    static void recordHttps() {
        if (!recording)
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) {
                    return new HttpURLConnection(u) {
                        final OutputStream body = new ByteArrayOutputStream();
                        public OutputStream getOutputStream() { return body; }
                        public InputStream getInputStream() throws IOException { connect(); return null; }
                        public int getResponseCode() throws IOException { connect(); return -1; }
                        public void connect() throws IOException {
                            https.add(this);
                            throw new UnknownHostException(u.getHost());
                        }
                        public void disconnect() {}
                        public boolean usingProxy() { return false; }
                    };
                }
            });
        recording = true;
        https.clear();
    }

    /**
     * A local HTTP server. For the app's own http:// URLs it is made the JVM's proxy, so the URLs
     * stay as written; a URL the user types points at url(path) directly.
     */
    static class WebServer implements AutoCloseable {
        final HttpServer server;
        final Map<String, String[]> routes = new LinkedHashMap<>();
        final List<String> requests = new ArrayList<>();
        final List<String> bodies = new ArrayList<>();

        WebServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String uri = ex.getRequestURI().toString();
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                synchronized (this) {
                    requests.add(ex.getRequestMethod() + " " + uri);
                    bodies.add(body.toString("UTF-8"));
                }
                String[] answer = {"404", "not found"};
                for (Map.Entry<String, String[]> r : routes.entrySet())
                    if (uri.contains(r.getKey()))
                        answer = r.getValue();
                byte[] b = answer[1].getBytes("UTF-8");
                ex.sendResponseHeaders(Integer.parseInt(answer[0]), b.length);
                OutputStream os = ex.getResponseBody();
                os.write(b);
                os.close();
            });
            server.start();
        }

        /** Answers requests whose URL contains part with status and body. */
        WebServer route(String part, int status, String body) {
            routes.put(part, new String[]{"" + status, body});
            return this;
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /** Makes this server the proxy of every http:// request of the app. */
        WebServer asProxy() {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            return this;
        }

        synchronized List<String> requests() {
            return new ArrayList<>(requests);
        }

        @Override
        public void close() {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
