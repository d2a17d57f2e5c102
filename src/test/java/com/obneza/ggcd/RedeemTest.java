/*
 * Each test starts its own MockWebServer and points the activity at it before sending any
 * redeemCode message. A successful redemption maps the server's fields onto the reply: content_obj
 * becomes items, and gift_id becomes giftId. Server errors keep their numeric code with a mapped
 * message. Unreadable answers and network failures become 500, and malformed requests become 400
 * without reaching the server. Page.send waits up to 10 s here, because these replies come from
 * OkHttp's thread.
 */
package com.obneza.ggcd;

import static com.obneza.ggcd.Page.assertReply;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

/** Gift-code redemption, against a local server that the GiftRedeemUrl preference points at. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    private final MockWebServer server = new MockWebServer();
    private Page page;

    @Before
    public void open() throws Exception {
        server.start();
        page = Page.open();
        // Must follow Page.open, as the preference is set on the opened WebView's preferences and
        // has to be in place before any redeem.
        page.setPreference("GiftRedeemUrl", server.url("/cdk/submit").toString());
    }

    @After
    public void close() throws Exception {
        server.shutdown();
    }

    private JSONObject redeem(String code, String unionId) throws Exception {
        // The bridge message is the prefix redeemCode: followed by the request as JSON text.
        return page.reply("redeemCode:" + new JSONObject().put("code", code).put("unionId", unionId));
    }

    private JSONObject redeemAnswered(String answer) throws Exception {
        // MockWebServer answers requests in the order responses were enqueued, one per request.
        server.enqueue(new MockResponse().setBody(answer));
        return redeem("WELCOME", "player-1");
    }

    @Test
    public void aRedeemedCodeRepliesItsContentItemsAndGiftId() throws Exception {
        JSONObject reply = redeemAnswered(
                "{\"success\":true,\"content\":\"金币 x100\",\"content_obj\":[{\"name\":\"金币\",\"count\":100}],\"gift_id\":\"g1\"}");
        assertEquals("giftRedeem", reply.getString("req"));
        assertEquals(200, reply.getInt("code"));
        assertEquals("金币 x100", reply.getString("content"));
        assertEquals(100, reply.getJSONArray("items").getJSONObject(0).getInt("count"));
        assertEquals("g1", reply.getString("giftId"));

        // The request body carries gift_code and character_id, taken from the message's code and
        // unionId.
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("WELCOME", sent.getString("gift_code"));
        assertEquals("player-1", sent.getString("character_id"));
        String signed = sent.getString("timestamp") + sent.getString("nonce_str") + sent.getString("client_id");
        // The sign is the SHA-1 hex of timestamp, nonce_str and client_id joined in that order,
        // with no separator.
        assertEquals(ByteString.encodeUtf8(signed).sha1().hex(), sent.getString("sign"));
    }

    @Test
    public void aServerErrorKeepsItsCodeWithTheMappedMessage() throws Exception {
        JSONObject reply = redeemAnswered("{\"success\":false,\"error\":100025,\"message\":\"used\"}");
        // The server's error 100025 stays as the code, but its message "used" is replaced with the
        // mapped Chinese text.
        assertReply(reply, "giftRedeem", 100025, "兑换码已被使用");
        assertEquals("SERVER_ERROR", reply.getString("type"));
    }

    @Test
    public void anUnreadableAnswerOrNoConnectionReplies500() throws Exception {
        assertReply(redeemAnswered("<html>busy</html>"), "giftRedeem", 500, "响应解析失败");
        // The connection drops while the body is being read, so the reply is a network failure,
        // not a parse failure.
        server.enqueue(new MockResponse().setBody("{\"success\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertReply(redeem("WELCOME", "player-1"), "giftRedeem", 500, "网络请求失败");
        // With the server down the connection itself fails, and the reply is the same 500.
        server.shutdown();
        assertReply(redeem("WELCOME", "player-1"), "giftRedeem", 500, "网络请求失败");
    }

    @Test
    public void badRequestsAreRefusedBeforeAnyCall() throws Exception {
        // Unparseable JSON after the prefix is answered under req redeemCode, not giftRedeem.
        assertReply(page.reply("redeemCode:{code:"), "redeemCode", 400, "JSON解析失败");
        // The rejected cases are an empty code, an empty unionId, and a unionId of 51 characters.
        String[][] cases = {{"", "player-1", "兑换码不能为空"}, {"WELCOME", "", "用户ID不能为空"}, {"WELCOME", "p".repeat(51), "用户ID超长"}};
        for (String[] c : cases) {
            assertReply(redeem(c[0], c[1]), "giftRedeem", 400, c[2]);
        }
        // None of these requests reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
