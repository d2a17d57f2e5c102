package com.obneza.ggcd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web page's part, for the start command and the tests: hands each message to the TapTapBridge
 * that MainActivity registered and collects every script the activity then evaluates in its WebView.
 */
final class Page {
    final MainActivity activity;
    final SystemWebView webView;
    final MainActivity.TapTapBridge bridge;

    Page(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.findViewById(100); // CordovaActivity gives its WebView the id 100
        this.bridge = (MainActivity.TapTapBridge) shadowOf(webView).getJavascriptInterface("TapTapBridge");
    }

    static Page open() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    void setPreference(String name, String value) {
        webView.getCordovaWebView().getPreferences().set(name, value);
    }

    /** The scripts the message makes the activity evaluate; a redeemCode reply comes from OkHttp's thread: waits up to 10 s for it. */
    List<String> send(String message) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView shadow = shadowOf(webView);
        List<String> scripts = new ArrayList<>();
        String last = shadow.getLastEvaluatedJavascript();
        long deadline = System.currentTimeMillis() + (message.startsWith("redeemCode:") ? 10_000 : 0);
        bridge.postMessage(message);
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadow.getLastEvaluatedJavascript();
                if (script != last) { // each reply is a new string, even when its text repeats
                    scripts.add(script);
                    last = script;
                }
            }
            if (!scripts.isEmpty() || System.currentTimeMillis() >= deadline) {
                return scripts;
            }
            Thread.sleep(20);
        }
    }

    /** The data of each reply the message brings. */
    List<JSONObject> replies(String message) throws InterruptedException, JSONException {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : send(message)) {
            replies.add(data(script));
        }
        return replies;
    }

    /** The data of the one reply the message brings. */
    JSONObject reply(String message) throws InterruptedException, JSONException {
        List<JSONObject> replies = replies(message);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    static void assertReply(JSONObject reply, String req, int code, String msg) throws JSONException {
        assertEquals(req, reply.getString("req"));
        assertEquals(code, reply.getInt("code"));
        assertEquals(msg, reply.getString("msg"));
    }

    /** The data of the message event that a reply script dispatches (org.json reads its unquoted keys). */
    static JSONObject data(String script) throws JSONException {
        return new JSONObject(script.substring(script.indexOf("data: ") + 6, script.lastIndexOf("}));")));
    }
}
