// Stand-in for the game's NAS server (dl.mergekitchen.example), which can't be had here. It serves
// what CloudSupport and NasTransport read, over HTTPS on [::1]:8443 (direct) and 127.0.0.1:443
// (relay), keeping saves in memory. Start: java stubs/nas/NasStandIn.java KEYSTORE APK CODE NAME
package nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NasStandIn {
    /** One stored save of a key: its revision, time, and the save's JSON text. */
    record Backup(long revision, long updatedAt, String save) {}

    final Map<String, List<Backup>> saves = new HashMap<>();
    final Map<String, String> answered = new HashMap<>();
    final File apk;
    final String latest;
    public final HttpsServer direct, relay;

    public NasStandIn(File keystore, File apk, long versionCode, String versionName) throws Exception {
        this.apk = apk;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest(Files.readAllBytes(apk.toPath()))) hex.append(String.format("%02x", b & 255));
        latest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\",\"notes\":\"版本 " + versionName
                + "\",\"apk\":\"downloads/" + apk.getName() + "\",\"size\":" + apk.length() + ",\"sha256\":\"" + hex + "\"}";
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        direct = listen(new InetSocketAddress("::1", 8443), tls);
        relay = listen(new InetSocketAddress("127.0.0.1", 443), tls);
    }

    HttpsServer listen(InetSocketAddress address, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(address, 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/meiweihehe/", exchange -> {
            try { serve(exchange); } catch (Exception e) { reply(exchange, 500, "{}"); }
        });
        server.start();
        return server;
    }

    public void stop() {
        direct.stop(0);
        relay.stop(0);
    }

    synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/meiweihehe/".length());
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        if (path.equals("health")) { reply(exchange, 200, "{\"ok\":true}"); return; }
        if (path.equals("latest.json")) { reply(exchange, 200, latest); return; }
        if (path.equals("downloads/" + apk.getName())) { download(exchange); return; }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) { reply(exchange, 401, "{}"); return; }
        List<Backup> backups = saves.computeIfAbsent(auth.substring(7), key -> new ArrayList<>());
        long head = backups.isEmpty() ? 0 : backups.get(backups.size() - 1).revision;
        if (path.equals("api/save") && method.equals("PUT")) {
            String id = exchange.getRequestHeaders().getFirst("X-Request-Id");
            String save = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (id != null && answered.containsKey(id)) { reply(exchange, 200, answered.get(id)); return; }
            if (!String.valueOf(head).equals(exchange.getRequestHeaders().getFirst("If-Match"))) { reply(exchange, 409, "{}"); return; }
            Backup added = new Backup(head + 1, System.currentTimeMillis(), save);
            backups.add(added);
            String answer = "{\"revision\":" + added.revision + ",\"updatedAt\":" + added.updatedAt + "}";
            if (id != null) answered.put(id, answer);
            reply(exchange, 200, answer);
        } else if (path.equals("api/save") && query != null && query.startsWith("revision=")) {
            long revision = Long.parseLong(query.substring(9));
            for (Backup backup : backups) if (backup.revision == revision) {
                reply(exchange, 200, "{\"save\":" + backup.save + ",\"headRevision\":" + head + "}");
                return;
            }
            reply(exchange, 404, "{}");
        } else if (path.equals("api/backups")) {
            StringBuilder list = new StringBuilder();
            for (int i = backups.size() - 1; i >= 0; i--) {
                Backup backup = backups.get(i);
                list.append(list.length() == 0 ? "" : ",").append("{\"revision\":").append(backup.revision)
                        .append(",\"updatedAt\":").append(backup.updatedAt).append(",\"level\":").append(number(backup.save, "xp") / 100 + 1)
                        .append(",\"coins\":").append(number(backup.save, "coins")).append('}');
            }
            reply(exchange, 200, "{\"backups\":[" + list + "]}");
        } else reply(exchange, 404, "{}");
    }

    /** Reads a top-level whole number of the save, such as "xp" or "coins". */
    static long number(String save, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(save);
        return value.find() ? Long.parseLong(value.group(1)) : 0;
    }

    void download(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        long size = apk.length(), from = 0, to = size - 1;
        if (range != null) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Long.parseLong(bounds[0]);
            to = Math.min(size - 1, Long.parseLong(bounds[1]));
        }
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            file.seek(from);
            file.readFully(body);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        send(exchange, range != null ? 206 : 200, body);
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        new NasStandIn(new File(args[0]), new File(args[1]), Long.parseLong(args[2]), args[3]);
        System.out.println("NAS stand-in on [::1]:8443 and 127.0.0.1:443");
    }
}
