package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the two outside servers the app's util classes call: the document vault (sign-in,
 * users, Base64 JSON documents, blobs; paths /v1/...) and the vendor API (video library, uploads,
 * activation codes and e-mails, groups, assigning exercises; paths /api/... and /s3/...), as
 * shared/api.md describes. Everything is kept in memory, starting from seed.json.
 */
public final class StandInServer {

    /** One answer: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    /** user id to {username, password, attributes} */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** access token to user id */
    private final Map<String, String> tokens = new HashMap<>();
    /** vault name to (document id to JSON text), in stored order */
    private final Map<String, Map<String, String>> vaults = new HashMap<>();
    /** "vault/blob id" to the stored text */
    private final Map<String, String> blobs = new HashMap<>();
    private final List<JsonObject> library = new ArrayList<>();
    /** upload name to its bytes */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** e-mail to activation code */
    private final Map<String, String> activationCodes = new HashMap<>();
    private final List<String> groupMembers = new ArrayList<>();
    private final List<String> mails = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        seed();
        server.start();
    }

    /** Starts a server on the port (0 = a free one), seeded from seed.json. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Runs on the system property port (default 8080) until killed. */
    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start(Integer.getInteger("port", 8080)).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON texts of a vault's documents, in stored order. */
    public synchronized List<String> documents(String vault) {
        return new ArrayList<>(vault(vault).values());
    }

    /** The activation e-mails sent so far. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** Loads seed.json; "${url}" in it stands for this server's address. */
    private void seed() throws IOException {
        String text = new String(readAll(StandInServer.class.getResourceAsStream("/seed.json")), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text.replace("${url}", url())).getAsJsonObject();
        for (Map.Entry<String, JsonElement> user : seed.getAsJsonObject("users").entrySet()) {
            users.put(user.getKey(), user.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> vault : seed.getAsJsonObject("vaults").entrySet()) {
            for (Map.Entry<String, JsonElement> document : vault.getValue().getAsJsonObject().entrySet()) {
                vault(vault.getKey()).put(document.getKey(), document.getValue().toString());
            }
        }
        for (Map.Entry<String, JsonElement> blob : seed.getAsJsonObject("blobs").entrySet()) {
            blobs.put(blob.getKey(), blob.getValue().getAsString());
        }
        for (JsonElement entry : seed.getAsJsonArray("library")) {
            library.add(entry.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> upload : seed.getAsJsonObject("uploads").entrySet()) {
            uploads.put(upload.getKey(), Base64.getDecoder().decode(upload.getValue().getAsString()));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = answer(method, path, exchange.getRequestHeaders().getFirst("Authorization"),
                    readAll(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            reply = error(400, e.toString());
        }
        System.out.println(method + " " + path + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply answer(String method, String path, String authorization, byte[] body) {
        String route = method + " " + path;
        String[] part = path.split("/");
        if (route.equals("POST /v1/auth/login")) {
            return login(form(body));
        }
        if (path.startsWith("/v1/") && signedIn(authorization) == null) {
            return error(401, "missing or unknown token");
        }
        if (route.equals("POST /v1/users")) {
            return createUser(form(body));
        }
        if (route.matches("GET /v1/users/[^/]+")) {
            JsonObject user = users.get(part[3]);
            return user == null ? error(404, "no such user") : json(object("user", object(
                    "user_id", part[3], "username", user.get("username"),
                    "attributes", base64(user.get("attributes").toString()))));
        }
        if (route.matches("POST /v1/vaults/[^/]+/search")) {
            return search(part[3], form(body));
        }
        if (route.matches("POST /v1/vaults/[^/]+/documents")) {
            return store(part[3], UUID.randomUUID().toString(), fromBase64(field(form(body), "document")));
        }
        if (route.matches("PUT /v1/vaults/[^/]+/documents/[^/]+")) {
            return vault(part[3]).containsKey(part[5])
                    ? store(part[3], part[5], fromBase64(field(form(body), "document")))
                    : error(404, "no such document");
        }
        if (route.matches("POST /v1/vaults/[^/]+/blobs")) {
            String id = UUID.randomUUID().toString();
            blobs.put(part[3] + "/" + id, new String(body, StandardCharsets.UTF_8));
            return json(object("blob_id", id));
        }
        if (route.matches("GET /v1/vaults/[^/]+/blobs/[^/]+")) {
            String blob = blobs.get(part[3] + "/" + part[5]);
            return blob == null ? error(404, "no such blob") : text(blob);
        }
        if (route.equals("POST /api/groups/patients")) {
            groupMembers.add(field(form(body), "user_id"));
            return success();
        }
        if (route.equals("POST /api/activation-codes")) {
            Map<String, String> form = form(body);
            activationCodes.put(field(form, "email"), field(form, "code"));
            return success();
        }
        if (route.equals("POST /api/activation-emails")) {
            Map<String, String> form = form(body);
            String mail = "To " + field(form, "email") + " (phone " + field(form, "phone") + "): Hello "
                    + field(form, "first_name") + ", your activation code is " + field(form, "code") + ".";
            mails.add(mail);
            System.out.println("mail: " + mail);
            return success();
        }
        if (route.equals("GET /api/library")) {
            JsonArray all = new JsonArray();
            for (JsonObject entry : library) {
                all.add(entry);
            }
            return json(all);
        }
        if (route.equals("POST /api/library")) {
            Map<String, String> form = form(body);
            JsonObject entry = object("SnapVideoID", UUID.randomUUID().toString(), "Name", field(form, "name"),
                    "S3URL", uploadAddress(field(form, "file")), "S3ImgURL", "");
            library.add(entry);
            return json(entry);
        }
        if (route.matches("PUT /api/library/[^/]+")) {
            Map<String, String> form = form(body);
            for (JsonObject entry : library) {
                if (entry.get("SnapVideoID").getAsString().equals(part[3])) {
                    entry.addProperty("S3URL", field(form, "url"));
                    entry.addProperty("Name", field(form, "name"));
                    return json(entry);
                }
            }
            return error(404, "no such library entry");
        }
        if (route.equals("POST /api/exercises")) {
            return store("exercises", UUID.randomUUID().toString(), new String(body, StandardCharsets.UTF_8));
        }
        if (route.equals("POST /api/uploads")) {
            return text(uploadAddress(field(form(body), "name")));
        }
        if (route.matches("PUT /s3/[^/]+")) {
            uploads.put(part[2], body);
            return success();
        }
        if (route.matches("GET /s3/[^/]+")) {
            byte[] upload = uploads.get(part[2]);
            return upload == null ? error(404, "no such upload") : new Reply(200, "application/octet-stream", upload);
        }
        return error(404, "no such call");
    }

    private Reply login(Map<String, String> form) {
        for (Map.Entry<String, JsonObject> user : users.entrySet()) {
            if (user.getValue().get("username").getAsString().equals(field(form, "username"))
                    && user.getValue().get("password").getAsString().equals(field(form, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getKey());
                return json(object("user", object("access_token", token, "user_id", user.getKey())));
            }
        }
        return error(401, "wrong username or password");
    }

    private Reply createUser(Map<String, String> form) {
        for (JsonObject user : users.values()) {
            if (user.get("username").getAsString().equals(field(form, "username"))) {
                return error(409, "username taken");
            }
        }
        String id = UUID.randomUUID().toString();
        users.put(id, object("username", field(form, "username"), "password", field(form, "password"),
                "attributes", new JsonObject()));
        return json(object("user", object("user_id", id)));
    }

    /** The documents whose fields all equal the given ones, compared as text. */
    private Reply search(String vault, Map<String, String> fields) {
        JsonArray found = new JsonArray();
        for (Map.Entry<String, String> document : vault(vault).entrySet()) {
            JsonObject fieldsOfDocument = JsonParser.parseString(document.getValue()).getAsJsonObject();
            boolean matches = true;
            for (Map.Entry<String, String> field : fields.entrySet()) {
                JsonElement value = fieldsOfDocument.get(field.getKey());
                matches &= value != null
                        && field.getValue().equals(value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            if (matches) {
                found.add(object("document_id", document.getKey(), "document", base64(document.getValue())));
            }
        }
        return json(object("data", object("documents", found)));
    }

    /** Stores (or replaces) a document; the text must be a JSON object. */
    private Reply store(String vault, String id, String json) {
        vault(vault).put(id, JsonParser.parseString(json).getAsJsonObject().toString());
        return json(object("document_id", id));
    }

    private Map<String, String> vault(String name) {
        return vaults.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    /** The user id of a "Basic base64(token:)" authorization, or null. */
    private String signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = fromBase64(authorization.substring(6).trim());
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : tokens.get(credentials.substring(0, colon));
    }

    private String uploadAddress(String name) {
        try {
            return url() + "/s3/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (!pair.isEmpty()) {
                    String[] nameValue = pair.split("=", 2);
                    fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    /** A form field; a missing one is a bad request. */
    private static String field(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing form field " + name);
        }
        return value;
    }

    /** A JSON object of name, value pairs; values are strings or JSON elements. */
    private static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : new JsonPrimitive((String) value));
        }
        return object;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String fromBase64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static Reply json(JsonElement json) {
        return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String text) {
        return new Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply success() {
        return json(object("result", "success"));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json", object("error", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
