// Stand-in for the PSDK's own servers (remote config, privacy/consent, promotions and the static files they point to;
// also DeltaDNA collect/engage, receipt validation and the subscription report), for the examples and tests on this
// machine: a small HTTP server on localhost answering from the folder it is given.
package com.privotec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PsdkServer {
    private final HttpServer server;
    private final File folder;
    /** Each request as "METHOD path body", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The consent set per user (idfa), as the server keeps it. */
    public final Map<String, JSONObject> consents = new ConcurrentHashMap<>();
    /** DeltaDNA engage: the parameters answered per decision point. */
    public final Map<String, JSONObject> engagements = new ConcurrentHashMap<>();
    /** Receipt validation: the purchase tokens the billing service knows as paid. */
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

    public PsdkServer(File folder) throws IOException {
        this(folder, 0);
    }

    /** On the given port of localhost (0: a free one). */
    public PsdkServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        handle("/remote-config/v4/", this::remoteConfig);
        handle("/privacy/v4/rest/consent/config/", this::consentConfig);
        handle("/privacy/v4/rest/consent/user/set/", body -> { consents.put(body.getString("idfa"), body); return reply(200, "{}"); });
        handle("/privacy/v4/rest/consent/user/forget/", body -> { consents.remove(body.getString("idfa")); return reply(200, "{}"); });
        handle("/collect/", body -> reply(200, "{}"));
        handle("/engage/", body -> reply(200, engagements.containsKey(body.getString("decisionPoint"))
                ? new JSONObject().put("parameters", engagements.get(body.getString("decisionPoint"))).toString() : "{}"));
        handle("/check", this::check);
        handle("/subscriptions/subscription-start", body -> reply(200, "{}"));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " ");
            File file = new File(folder, exchange.getRequestURI().getPath());
            File zipped = new File(folder, exchange.getRequestURI().getPath().replaceAll("\\.zip$", ""));
            send(exchange, file.isFile() ? new Reply(200, Files.readAllBytes(file.toPath()))
                    : zipped.isDirectory() && !zipped.equals(file) ? new Reply(200, zip(zipped)) : reply(404, ""));
        });
        server.createContext("/rest/promotions/", this::promotions);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A POST endpoint: answers the request's JSON body, given the rest of the path after its prefix. */
    public interface Endpoint {
        Reply answer(String rest, JSONObject body) throws Exception;
    }

    public interface BodyEndpoint {
        Reply answer(JSONObject body) throws Exception;
    }

    public static class Reply {
        final int code;
        final byte[] body;
        final Map<String, String> headers = new ConcurrentHashMap<>();

        public Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static Reply reply(int code, String body) {
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8));
    }

    public void handle(String prefix, BodyEndpoint endpoint) {
        handle(prefix, (rest, body) -> endpoint.answer(body));
    }

    public void handle(String prefix, Endpoint endpoint) {
        server.createContext(prefix, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            Reply reply;
            try {
                reply = endpoint.answer(path.substring(path.indexOf(prefix) + prefix.length()), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (Exception e) {
                reply = reply(400, String.valueOf(e.getMessage()));
            }
            send(exchange, reply);
        });
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // A folder <name>/ of the folder is served as <name>.zip, zipped on request.
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    // GET /rest/promotions/<store>/<appId>/<location>/: the location's stored content.json, with
    // an ETag; 304 when the request's If-None-Match matches it.
    private void promotions(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add("GET " + path + "?" + exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
        File file = new File(folder, path.replace("/rest/", "/") + "content.json");
        if (!file.isFile()) {
            send(exchange, reply(404, ""));
            return;
        }
        String content = text(file);
        String etag = "\"" + Integer.toHexString(content.hashCode()) + "\"";
        send(exchange, (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? reply(304, "") : reply(200, content)).header("ETag", etag));
    }

    /** A stored file's text; "${port}" in it stands for this server's port. */
    private String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${port}", String.valueOf(getPort()));
    }

    /** A JSON file of the folder, or null. */
    public JSONObject json(String path) throws IOException, JSONException {
        File file = new File(folder, path);
        return file.isFile() ? new JSONObject(text(file)) : null;
    }

    // POST /remote-config/v4/<store>/<appId>: the dictionaries of the stored config that the request's "type" list names.
    private Reply remoteConfig(String storeAndApp, JSONObject body) throws Exception {
        JSONObject stored = json("remote-config/" + storeAndApp.replaceAll("/+$", "") + ".json");
        if (stored == null)
            return reply(404, "");
        JSONObject answer = new JSONObject();
        for (String type : body.optString("type").split(",")) {
            if (stored.has(type.trim()))
                answer.put(type.trim(), stored.get(type.trim()));
        }
        return reply(200, answer.toString());
    }

    // POST /check (receipt validation): verified only for a paid purchase token; nonce_alt = SHA-256 hex of "tt-" + the request's nonce.
    private Reply check(JSONObject body) throws Exception {
        JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(body.getString("receipt")), StandardCharsets.UTF_8));
        boolean paid = paidTokens.contains(new JSONObject(receipt.getString("json")).getString("purchaseToken"));
        StringBuilder nonceAlt = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(("tt-" + body.getString("nonce")).getBytes(StandardCharsets.UTF_8)))
            nonceAlt.append(String.format("%02x", b));
        JSONObject answer = new JSONObject().put("verified", paid).put("nonce_alt", nonceAlt.toString());
        return reply(200, (paid ? answer : answer.put("error", "purchase not found")).toString());
    }

    // POST /privacy/v4/rest/consent/config/<store>/<appId>: the stored consent settings, with the mode the user has set.
    private Reply consentConfig(String storeAndApp, JSONObject body) throws Exception {
        JSONObject answer = json("privacy/" + storeAndApp.replaceAll("/+$", "") + ".json");
        if (answer == null)
            answer = new JSONObject();
        JSONObject consent = consents.get(body.optString("idfa"));
        if (consent != null)
            answer.put("remoteConsentMode", consent.getString("consentMode"));
        return reply(200, answer.toString());
    }
}
