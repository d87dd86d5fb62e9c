/*
 * Stand-in for the statistics sync server, which can't be had: a small working replacement for
 * the one call that SuiviData makes, POST <onlineSyncUrl>setappconsumption.
 *
 * It takes the form fields device_id, date_jour, apps and sig; checks sig with the app's rule (the
 * MD5 of "SetAppConsumption", then each other field as name=value in name order, then the shared
 * secret); decodes apps (Base64 of a 16-byte IV and the AES/CBC/PKCS5Padding cipher text, under
 * the first 16 bytes of the SHA-256 of the secret) into {"apps":[{package_name,tx,rx}...]};
 * records that day's per-app figures for the device; and answers "ok", or "error: ..." with
 * status 403 or 400.
 *
 * Run: java stubs/syncserver/SyncServer.java <port> <secret>   (listens on loopback only)
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {
    private static final Pattern APP = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern NAME = Pattern.compile("\"package_name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TX = Pattern.compile("\"tx\"\\s*:\\s*(-?\\d+)");
    private static final Pattern RX = Pattern.compile("\"rx\"\\s*:\\s*(-?\\d+)");

    private final HttpServer server;
    private final String secret;
    /** device -> day -> package -> {tx, rx} */
    private final Map<String, Map<String, Map<String, long[]>>> devices = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public SyncServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give the app as its onlineSyncUrl. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public int requests() {
        return requests.get();
    }

    /** The figures recorded for a device on a day, package -> {tx, rx}; null when none. */
    public Map<String, long[]> day(String device, String date) {
        Map<String, Map<String, long[]>> days = devices.get(device);
        return days == null ? null : days.get(date);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        String answer = "ok";
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/setappconsumption")) {
                status = 404;
                answer = "error: unknown call";
            } else {
                Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String sig = fields.remove("sig");
                if (sig == null || !sig.equals(signature("SetAppConsumption", fields))) {
                    status = 403;
                    answer = "error: bad signature";
                } else {
                    Map<String, long[]> apps = new TreeMap<>();
                    Matcher app = APP.matcher(decrypt(fields.get("apps")));
                    while (app.find()) {
                        Matcher name = NAME.matcher(app.group());
                        Matcher tx = TX.matcher(app.group());
                        Matcher rx = RX.matcher(app.group());
                        if (name.find() && tx.find() && rx.find()) {
                            apps.put(name.group(1), new long[] {Long.parseLong(tx.group(1)), Long.parseLong(rx.group(1))});
                        }
                    }
                    devices.computeIfAbsent(fields.get("device_id"), d -> new ConcurrentHashMap<>()).put(fields.get("date_jour"), apps);
                    System.out.println("recorded " + fields.get("date_jour") + " for " + fields.get("device_id") + ": " + apps.size() + " apps");
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = "error: " + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private String signature(String method, Map<String, String> fields) throws Exception {
        StringBuilder text = new StringBuilder(method);
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue());
        }
        text.append(secret);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private String decrypt(String apps) throws Exception {
        byte[] data = Base64.getDecoder().decode(apps);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/syncserver/SyncServer.java <port> <secret>");
            System.exit(2);
        }
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("sync server replacement at " + server.url());
    }
}
