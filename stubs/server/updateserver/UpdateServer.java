// Stand-in for the app's update server (the real one cannot be had here): a small working server on 127.0.0.1 that
// answers the two update checks from a release folder and serves that folder's files, honouring Range.
// The release folder holds release.properties (version_code, build, rn_native_version, rn_version), app.apk and
// bundle.zip. The app reaches the server through the system property agentapp.baseUrl, which serve() sets.
package updateserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static final String BASE_URL_PROPERTY = "agentapp.baseUrl";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static UpdateServer instance;

    private final String baseUrl;
    private volatile File releaseFolder;

    /** Starts the one server of this JVM on a free loopback port, or points the running one at the release folder. */
    public static synchronized UpdateServer serve(File releaseFolder) throws IOException {
        if (instance == null) {
            instance = new UpdateServer();
        }
        instance.releaseFolder = releaseFolder;
        return instance;
    }

    private UpdateServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/1.0/agent_app/check_update", exchange -> checkUpdate(exchange));
        server.createContext("/1.0/agent_app/check_rn_update", exchange -> checkRnUpdate(exchange));
        server.createContext("/files/", exchange -> serveFile(exchange));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "update-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(BASE_URL_PROPERTY, baseUrl);
    }

    public String fileUrl(String name) {
        return baseUrl + "/files/" + name;
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        Properties release = release();
        Map<String, Object> data = new HashMap<>();
        data.put("version_code", Integer.parseInt(release.getProperty("version_code", "0")));
        data.put("build", Integer.parseInt(release.getProperty("build", "0")));
        data.put("url", fileUrl("app.apk"));
        answer(exchange, data);
    }

    private void checkRnUpdate(HttpExchange exchange) throws IOException {
        Properties release = release();
        Map<String, String> query = query(exchange);
        boolean update = release.getProperty("rn_native_version", "").equals(query.get("native_version"))
                && Integer.parseInt(release.getProperty("rn_version", "0")) > parseInt(query.get("rn_version"));
        Map<String, Object> data = new HashMap<>();
        data.put("update", update);
        if (update) {
            data.put("url", fileUrl("bundle.zip"));
        }
        answer(exchange, data);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(releaseFolder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range);
        boolean partial = matcher.matches();
        if (partial) {
            from = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(from);
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            int read;
            while (left > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                output.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException e) {
            // the client stopped the transfer
        }
        exchange.close();
    }

    private Properties release() throws IOException {
        Properties release = new Properties();
        try (InputStream input = new FileInputStream(new File(releaseFolder, "release.properties"))) {
            release.load(input);
        }
        return release;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void answer(HttpExchange exchange, Map<String, Object> data) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("code", 0);
        body.put("data", data);
        byte[] bytes = new ObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
