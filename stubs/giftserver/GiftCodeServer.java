// Stand-in for the publisher's gift-code server, which cannot be had here: a small working replacement for the
// POST endpoint that MainActivity's redeemCode calls. It redeems the codes in codes.json beside it, on 127.0.0.1
// at the port given as its first argument (see README), and keeps its redemptions in memory.
package giftserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GiftCodeServer {
    private static final String[] FIELDS = {"client_id", "gift_code", "character_id", "nonce_str", "timestamp", "sign"};

    private final JSONObject codes; // gift code -> { gift_id, content, items, left }
    private final Set<String> redeemed = new HashSet<>(); // gift code + "/" + character_id

    GiftCodeServer(JSONObject codes) {
        this.codes = codes;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        GiftCodeServer gifts = new GiftCodeServer(new JSONObject(Files.readString(Paths.get("stubs/giftserver/codes.json"))));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                answer = gifts.redeem(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                answer = error(100001, "request is not a JSON object").toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("gift-code server on http://127.0.0.1:" + port + "/");
    }

    synchronized JSONObject redeem(JSONObject request) throws JSONException {
        for (String field : FIELDS) {
            if (request.optString(field).isEmpty()) {
                return error(100001, "missing " + field);
            }
        }
        String clientId = request.getString("client_id");
        if (!request.getString("sign").equals(sha1(request.getString("timestamp") + request.getString("nonce_str") + clientId))) {
            return error(100004, "bad sign");
        }
        String code = request.getString("gift_code");
        JSONObject gift = codes.optJSONObject(code);
        if (gift == null) {
            return error(100016, "unknown gift code");
        }
        String redemption = code + "/" + request.getString("character_id");
        if (redeemed.contains(redemption)) {
            return error(100025, "already redeemed by this character");
        }
        if (gift.getInt("left") <= 0) {
            return error(100012, "none left");
        }
        gift.put("left", gift.getInt("left") - 1);
        redeemed.add(redemption);
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = UUID.randomUUID().toString().substring(0, 8);
        return new JSONObject()
                .put("success", true)
                .put("content", gift.getString("content"))
                .put("content_obj", gift.getJSONArray("items"))
                .put("gift_id", gift.getString("gift_id"))
                .put("nonce_str", nonce)
                .put("timestamp", timestamp)
                .put("sign", sha1(timestamp + nonce + clientId));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("success", false).put("error", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
