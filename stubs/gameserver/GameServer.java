/*
 * Stand-in for the game's server, which cannot be had here: a small HTTP server on 127.0.0.1, on a
 * free port, with the paths that the plug-ins call under its url().
 *   POST /authorization      Apple's form post (code, id_token, user): a page with the sign-in's
 *                            JSON in a <pre>, which AppleSinginActivity reads; it keeps the tokens
 *                            it issues. {"success":false} without a code.
 *   POST /validation         refresh_token=<token>: {"success":true,"data":{"access_token",
 *                            "expires_in"}} for a token it issued, else {"success":false}.
 *   POST /mycard/authcode    {"id","CustomerId","FacTradeSeq","HasSandBox"}: {"ReturnCode":1,
 *                            "AuthCode"} made from the request, or another ReturnCode with a
 *                            ReturnMsg when the id or the CustomerId is missing.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public static final int EXPIRES_IN = 3600;
    private static final String FAILED = "{\"success\":false}";

    private final HttpServer mServer;
    private final Set<String> mIssued = ConcurrentHashMap.newKeySet();

    public GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/authorization", exchange -> answer(exchange, "text/html", authorization(form(exchange))));
        mServer.createContext("/validation", exchange -> answer(exchange, "application/json", validation(form(exchange))));
        mServer.createContext("/mycard/authcode", exchange -> answer(exchange, "application/json", authCode(body(exchange))));
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private String authorization(Map<String, String> form) {
        String code = form.get("code");
        if (code == null || code.isEmpty()) return "<pre>" + FAILED + "</pre>";
        try {
            JSONObject data = new JSONObject();
            data.put("access_token", issue("a."));
            data.put("refresh_token", issue("r."));
            data.put("id_token", form.containsKey("id_token") ? form.get("id_token") : issue("i."));
            data.put("expires_in", EXPIRES_IN);
            JSONObject given = new JSONObject(form.containsKey("user") ? form.get("user") : "{}");
            JSONObject name = given.optJSONObject("name");
            JSONObject user = new JSONObject();
            user.put("sub", md5(code));
            if (name != null) user.put("name", (name.optString("firstName") + " " + name.optString("lastName")).trim());
            if (given.has("email")) user.put("email", given.getString("email"));
            user.put("auth_time", System.currentTimeMillis() / 1000);
            return "<html><body><pre>" + new JSONObject().put("success", true).put("data", data).put("user", user) + "</pre></body></html>";
        } catch (Exception e) {
            return "<pre>" + FAILED + "</pre>";
        }
    }

    private String validation(Map<String, String> form) {
        try {
            if (!mIssued.contains(String.valueOf(form.get("refresh_token")))) return FAILED;
            JSONObject data = new JSONObject().put("access_token", issue("a.")).put("expires_in", EXPIRES_IN);
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception e) {
            return FAILED;
        }
    }

    private String authCode(String body) {
        try {
            JSONObject request = new JSONObject(body);
            String id = request.optString("id");
            String customerId = request.optString("CustomerId");
            if (id.isEmpty() || customerId.isEmpty()) {
                return new JSONObject().put("ReturnCode", 0).put("ReturnMsg", "id and CustomerId are required.").toString();
            }
            String authCode = md5(id + ":" + customerId + ":" + request.optString("FacTradeSeq") + ":" + request.optBoolean("HasSandBox"));
            return new JSONObject().put("ReturnCode", 1).put("AuthCode", authCode).toString();
        } catch (Exception e) {
            return "{\"ReturnCode\":0,\"ReturnMsg\":\"Bad request.\"}";
        }
    }

    private String issue(String prefix) {
        String token = prefix + UUID.randomUUID().toString().replace("-", "");
        mIssued.add(token);
        return token;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
