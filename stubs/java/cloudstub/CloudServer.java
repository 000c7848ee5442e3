/*
 * Serves an in-memory JSON object store over HTTP on the loopback address, with one table per
 * class name, created on first use. Every request and lookup is synchronized on the class. handle
 * routes each request by method and the slash-split path segments, after checking that the app id
 * and key headers are present. start publishes the bound port through a system property, and a
 * restart after stop reuses that port.
 */
package cloudstub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's cloud backend, which cannot be had here: a small in-memory HTTP server
 * on 127.0.0.1 for tests and the example. It answers only what the client calls:
 * POST 1.0/classes/Class (create), PUT 1.0/classes/Class/id ($set update) and
 * POST 1.0/user/loginWithoutPwd. Pointer fields are stored as _type, _class and _id, and every
 * answer gives them with the pointed object's stored fields as _content. Dates carry a six-digit
 * microsecond fraction.
 */
public class CloudServer {
    /** The system property that CloudClient reads its base URL from. */
    public static final String BASE_URL_PROPERTY = "com.obbelix.cloud.baseUrl";

    private static final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private static HttpServer server;
    private static int port = 0;

    /**
     * Starts the server, on the port it had before if it was stopped, and points the base URL
     * setting at it. Does nothing while it runs.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            port = server.getAddress().getPort();
            server.createContext("/", CloudServer::handle);
            server.start();
            System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + port + "/");
        }
        return System.getProperty(BASE_URL_PROPERTY);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The stored objects of a class, as the server holds them. */
    public static synchronized List<JSONObject> objects(String className) {
        return new ArrayList<>(table(className).values());
    }

    private static Map<String, JSONObject> table(String className) {
        return classes.computeIfAbsent(className, c -> new LinkedHashMap<>());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : JSONObject.parseObject(text);
            if (isEmpty(exchange.getRequestHeaders().getFirst("X-MeCloud-AppID"))
                    || isEmpty(exchange.getRequestHeaders().getFirst("X-MeCloud-AppKey"))) {
                status = 401;
                reply = error(102, "App id or app key is missing.");
            } else if (path.length == 4 && path[2].equals("classes") && method.equals("POST")) {
                reply = answer(create(path[3], body));
            } else if (path.length == 5 && path[2].equals("classes") && method.equals("PUT")) {
                JSONObject object = table(path[3]).get(path[4]);
                if (object == null) {
                    status = 404;
                    reply = error(101, "Object not found.");
                } else {
                    apply(object, body);
                    reply = answer(object);
                }
            } else if (path.length == 4 && path[2].equals("user") && path[3].equals("loginWithoutPwd")
                    && method.equals("POST")) {
                String username = body.getString("username");
                if (isEmpty(username)) {
                    status = 400;
                    reply = error(200, "Username is missing or empty");
                } else {
                    JSONObject user = table("_User").values().stream()
                            .filter(u -> username.equals(u.getString("username"))).findFirst().orElse(null);
                    if (user == null) {
                        user = create("_User", body);
                    } else {
                        apply(user, body);
                    }
                    reply = answer(user);
                }
            } else {
                status = 404;
                reply = error(1, "Unknown request " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = error(1, "Internal server error: " + e);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JSONObject error(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("errCode", code);
        error.put("errMsg", message);
        return error;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
    }

    private static JSONObject create(String className, JSONObject fields) {
        JSONObject object = new JSONObject();
        object.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        object.put("createAt", now());
        setFields(object, fields);
        object.put("updateAt", object.get("createAt"));
        table(className).put(object.getString("_id"), object);
        return object;
    }

    /** Applies a body's $set, or the body itself when it has none, and renews updateAt. */
    private static void apply(JSONObject object, JSONObject body) {
        setFields(object, body.containsKey("$set") ? body.getJSONObject("$set") : body);
        object.put("updateAt", now());
    }

    private static void setFields(JSONObject object, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject && "pointer".equals(((JSONObject) value).getString("_type"))) {
                value = storePointer((JSONObject) value);
            }
            object.put(field.getKey(), value);
        }
    }

    /**
     * Creates the pointed object from _content, or applies _content to the one with that _id,
     * and gives the descriptor to store.
     */
    private static JSONObject storePointer(JSONObject pointer) {
        String className = pointer.getString("_class");
        JSONObject content = pointer.containsKey("_content") ? pointer.getJSONObject("_content") : new JSONObject();
        JSONObject target = pointer.containsKey("_id") ? table(className).get(pointer.getString("_id")) : null;
        if (target == null) {
            target = create(className, content);
        } else {
            apply(target, content);
        }
        JSONObject stored = new JSONObject();
        stored.put("_type", "pointer");
        stored.put("_class", className);
        stored.put("_id", target.getString("_id"));
        return stored;
    }

    /**
     * The object as answered: each pointer with its object's stored fields as _content, its own
     * pointers answered the same way.
     */
    private static JSONObject answer(JSONObject object) {
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Object> field : object.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject && "pointer".equals(((JSONObject) value).getString("_type"))) {
                JSONObject pointer = (JSONObject) ((JSONObject) value).clone();
                JSONObject target = table(pointer.getString("_class")).get(pointer.getString("_id"));
                pointer.put("_content", target == null ? new JSONObject() : answer(target));
                value = pointer;
            }
            answer.put(field.getKey(), value);
        }
        return answer;
    }
}
