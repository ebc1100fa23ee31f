// Stand-in for the maker's HTTP API (the real server cannot be had here), answering from a data
// folder: phones/<phoneId>.json, update.json, files/<path> for downloads, and uploads/ where posted
// files land. It computes nothing; it serves files and stores uploads. Run it on its own with
// `java com.pellera.lmt.stubs.ApiServer <port|0> <dataDir>`, or from tests with start(port, dir).
package com.pellera.lmt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final String JSON = "application/json; charset=utf-8";
    private final File data;
    /** "METHOD uri" of every request served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiServer");
        t.setDaemon(true);
        return t;
    });

    private ApiServer(int port, File dataDir) throws IOException {
        data = dataDir.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ApiServer: http://127.0.0.1:" + s.port() + "/ data=" + s.data);
    }

    public int port() { return server.getAddress().getPort(); }
    public String apiUrl() { return "http://127.0.0.1:" + port() + "/api/"; }
    public String downloadUrl() { return "http://127.0.0.1:" + port() + "/download/"; }
    public File uploads() { return new File(data, "uploads"); }
    public File data() { return data; }
    /** How many requests so far asked for this path (with or without a query). */
    public long count(String path) { return requests.stream().filter(r -> r.split("[ ?]")[1].equals(path)).count(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code;
        try {
            code = route(ex, method, path);
        } catch (Exception e) {
            e.printStackTrace();
            code = reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        requests.add(method + " " + ex.getRequestURI());
        System.out.println("ApiServer: " + method + " " + ex.getRequestURI() + " -> " + code);
        ex.close();
    }

    private int route(HttpExchange ex, String method, String path) throws IOException {
        if ("GET".equals(method) && path.equals("/api/getInfoByPhoneId")) {
            String id = query(ex).getOrDefault("phoneId", "");
            return json(ex, id.matches("[A-Za-z0-9_.:-]+") && !id.contains("..") ? new File(data, "phones/" + id + ".json") : null);
        }
        if ("GET".equals(method) && path.equals("/api/checkUpdate")) return json(ex, new File(data, "update.json"));
        if ("POST".equals(method) && (path.equals("/api/uploadLogFile") || path.equals("/api/uploadWifiFingerFile"))) {
            return upload(ex, new File(uploads(), path.substring("/api/".length())));
        }
        if ("GET".equals(method) && path.startsWith("/download/") && !path.contains("..")) {
            File f = new File(data, "files/" + path.substring("/download/".length()));
            if (f.isFile()) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
                return 200;
            }
        }
        return reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private int json(HttpExchange ex, File f) throws IOException {
        byte[] body = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : "{}".getBytes(StandardCharsets.UTF_8);
        return reply(ex, 200, JSON, body);
    }

    private static int reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return code;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Minimal multipart/form-data parser on bytes: the part with a filename is the file. */
    private int upload(HttpExchange ex, File dir) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return reply(ex, 400, "text/plain", "no boundary".getBytes(StandardCharsets.UTF_8));
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delim = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        // pos + delim.length is the end of a "--boundary" line. The first one has no leading CRLF,
        // so it is searched without it and pos is shifted back by those two bytes.
        int pos = indexOf(body, delim, 2, 0) - 2;
        while (pos >= -2) {
            int start = pos + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0, start);
            int next = indexOf(body, delim, 0, start);
            if (hdrEnd < 0 || next < 0 || hdrEnd > next) break;
            String headers = new String(body, start + 2, hdrEnd - start - 2, StandardCharsets.UTF_8);
            String name = param(headers, "name"), partFilename = param(headers, "filename");
            byte[] value = Arrays.copyOfRange(body, hdrEnd + 4, next);
            if (partFilename != null) { fileName = new File(partFilename).getName(); file = value; }
            else if (name != null) fields.put(name, new String(value, StandardCharsets.UTF_8));
            pos = next;
        }
        if (file == null || fileName.isEmpty() || fileName.equals("..")) {
            return reply(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
        }
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), file);
        StringBuilder sb = new StringBuilder();
        fields.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        Files.write(new File(dir, fileName + ".fields").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return reply(ex, 200, JSON, "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Index of needle[skip..] in hay at or after from, or -1. */
    private static int indexOf(byte[] hay, byte[] needle, int skip, int from) {
        outer:
        for (int i = from; i <= hay.length - (needle.length - skip); i++) {
            for (int j = skip; j < needle.length; j++) if (hay[i + j - skip] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
