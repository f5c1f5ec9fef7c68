// A plain stand-in for the ad server that the library talks to. It is not the real service and
// rebuilds none of it: it answers each path just enough for the library's code to run.
// JDK only. Run: java [-DprizeCount=4 -DpauseLocation=middle -DpauseFile=stubs/pause.png] stubs/AdServer.java PORT APPID APPKEY
// (APPKEY: 16 characters, AES-128).
// Tests start it in-process with AdServer.start(0, appId, appKey) on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {
    /** One request as the stand-in got it: its path, its form fields (if a form) and its body. */
    public static class Received {
        public final String path;
        public final Map<String, String> form;
        public final String body;

        Received(String path, Map<String, String> form, String body) {
            this.path = path;
            this.form = form;
            this.body = body;
        }
    }

    private static final Pattern RIGHT = Pattern.compile("\"right\"\\s*:\\s*\"?(\\d+)");

    private final HttpServer server;
    private final String appId;
    private final String appKey;
    private final Random random = new Random();

    /** Settings. */
    public int prizeCount = 4;
    public String pauseLocation = "middle";
    public String pauseFile = "stubs/pause.png";

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    private AdServer(int port, String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port, String appId, String appKey) throws IOException {
        return new AdServer(port, appId, appKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        server.stop(1);   // lets an answer in flight finish
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && "/pause.png".equals(path)) {
                send(exchange, 200, Files.readAllBytes(Paths.get(pauseFile)));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            received.add(new Received(path, form, body));
            switch (path) {
                case "/log":
                case "/follow":
                    System.out.println("[AdServer] " + path + " " + body);
                    send(exchange, 200, "{}");
                    return;
                case "/statistic":
                case "/luckyDraw":
                case "/pause":
                    if (!appId.equals(form.get("app_id"))) {
                        send(exchange, 200, "{\"status\":401,\"msg\":\"unknown app_id\"}");
                        return;
                    }
                    send(exchange, 200, encrypt(answer(path, form)));
                    return;
                default:
                    send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{}");
        }
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/statistic": {
                Matcher right = RIGHT.matcher(form.getOrDefault("data", ""));
                return right.find()
                        ? "{\"data\":{\"code\":200,\"result\":{\"id\":" + right.group(1) + "}}}"
                        : "{\"data\":{\"code\":200}}";
            }
            case "/luckyDraw":
                return "{\"data\":{\"code\":200,\"result\":{\"id\":" + random.nextInt(prizeCount) + "}}}";
            default:
                return "{\"data\":{\"pause\":{\"materiel\":{\"url\":\"" + url("/pause.png")
                        + "\",\"location\":\"" + pauseLocation + "\"}}}}";
        }
    }

    /** Base64 of AES/ECB/PKCS5Padding with the app key: the protocol the library's CryptoUtils reads. */
    private String encrypt(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args[2].length() != 16) {
            System.err.println("usage: java stubs/AdServer.java PORT APPID APPKEY(16 characters)");
            System.exit(2);
        }
        AdServer adServer = start(Integer.parseInt(args[0]), args[1], args[2]);
        adServer.prizeCount = Integer.getInteger("prizeCount", adServer.prizeCount);
        adServer.pauseLocation = System.getProperty("pauseLocation", adServer.pauseLocation);
        adServer.pauseFile = System.getProperty("pauseFile", adServer.pauseFile);
        System.out.println("stand-in ad server on " + adServer.url("/"));
    }
}
