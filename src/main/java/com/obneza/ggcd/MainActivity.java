/*
 * Hosts a Cordova web app and gives its page a JavaScript bridge for TapTap SDK setup, login,
 * logout, account lookup, age-compliance checks and gift-code redemption. The page calls
 * TapTapBridge methods directly or sends string commands through postMessage. Every outcome comes
 * back later through sendMessageToWeb, which fires a window 'message' event whose data holds a req
 * field naming the operation and a code field. initTapSDK has to run first, because it registers
 * the compliance callback. Login then starts the compliance check, and its results arrive through
 * handleComplianceResult. Redemption signs a request with SHA-1 over the timestamp, nonce and
 * client id, posts it with OkHttp and relays a reshaped reply.
 */
package com.obneza.ggcd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    private static final String TAG = "MainActivity";
    /**
     * SDK init and redemption both use this value. In redemption it is a body field and also the
     * last part of the signed string, so both uses must see the same value.
     */
    private String clientId = "YOUR_CLIENT_ID";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 按需在后台启动
        Bundle extras = getIntent().getExtras();
        // The extra is read with a false default, so a launch intent that lacks it keeps the
        // activity in front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // 启动到主页面
        loadUrl(launchUrl);
        // TapTap通信通道创建
        SystemWebView webView = (SystemWebView) appView.getView();
        // The page reaches the bridge as the global TapTapBridge. The bridge keeps its own
        // activity handle only as a weak reference.
        webView.addJavascriptInterface(new TapTapBridge(webView, this), "TapTapBridge");
    }
    /**
     * Runs when the compliance result is 1000. finishAffinity closes this task's activities, then
     * System.exit ends the process, so no code after this call runs.
     */
    private void exitGame() {
        finishAffinity(); // 关闭所有当前应用相关的Activity
        System.exit(0); // 结束进程
    }
    /**
     * Reached from compliance result 1001. It logs the current account out and starts a fresh
     * login. On success it restarts compliance with the new unionId, which produces another
     * compliance result. Failure and cancel are reported under req 'compliance' with codes 400 and
     * 300, not under 'login'.
     */
    private void showTapTapStandardLoginUI() {
        // 强制登出当前用户
        TapTapLogin.logout();

        // 直接启动TapTap标准登录流程
        TapTapLogin.loginWithScopes(
                this,
                new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        String unionId = account.getUnionId();
                        TapTapCompliance.startup(MainActivity.this, unionId);
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        sendMessageToWeb("{ req: 'compliance', code: 400, msg: '登录失败' }");
                    }

                    @Override
                    public void onCancel() {
                        sendMessageToWeb("{ req: 'compliance', code: 300, msg: '登录取消' }");
                    }
                });
    }
    /**
     * Can be called from any thread. Bridge methods and OkHttp callbacks run off the UI thread, so
     * evaluateJavascript is posted to the WebView's thread. The message is inserted as JavaScript
     * source, not as a string, so it must be a valid JS expression. The single-quoted object
     * literals used across this class work for that reason, and the page receives an object in
     * event.data.
     */
    private void sendMessageToWeb(String message) {
        SystemWebView webView = (SystemWebView) appView.getView();
        webView.post(() ->
                webView.evaluateJavascript(
                        "window.dispatchEvent(new MessageEvent('message', { data: " + message + "}));",
                        null
                ));
    }

    /**
     * Returns a double-quoted, escaped string literal that can be inserted into those messages
     * without breaking the surrounding expression. For example, a"b becomes "a\"b". A null value
     * becomes the quoted text "null".
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and writes the 20-byte digest as 40 lowercase hex
     * characters. Any failure is rethrown as an unchecked exception.
     */
    private String shaEncode(String inStr) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
            byte[] byteArray = inStr.getBytes(StandardCharsets.UTF_8);
            byte[] hash = sha.digest(byteArray);

            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps the signed byte to 0–255. For example, byte -1 becomes
                // 255 and prints ff, not ffffffff. Values below 16, such as 10, print as the
                // single digit a, so a 0 is added first to keep two digits per byte.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException("SHA-1加密失败", e);
        }
    }

    /**
     * An inner class, so it can call the activity's sendMessageToWeb, exitGame, clientId and
     * Cordova preferences directly. activityRef supplies the Activity that is handed to the SDK
     * for init and login.
     */
    public class TapTapBridge {
        /**
         * Stops two initializations from running at the same time. Only the caller that switches
         * it from false to true goes on, and that caller clears it in finally.
         */
        private final AtomicBoolean isSDKInitializing = new AtomicBoolean(false);
        /**
         * Set once init succeeds. It is volatile so that a later call on another bridge thread
         * sees the update.
         */
        private volatile boolean isSDKInitialized = false;
        private final SystemWebView webView;
        private final WeakReference<Activity> activityRef; // 弱引用避免内存泄漏
        /**
         * Written only inside the claimed initialization section, so the compliance callback is
         * registered at most once for this bridge.
         */
        private boolean isComplianceCallbackRegistered = false;

        public TapTapBridge(SystemWebView webView, Activity activity) {
            this.webView = webView;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns null when the activity has been collected or is finishing. Init and login treat
         * null as 'Activity不可用' and reply with code 500.
         */
        private Activity getSafeActivity() {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null; // 活动已销毁
            }
            return activity;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            if (message.startsWith("redeemCode:")) {
               handleRedeemCode(message);
            } else if (message.equals("getCurrentTapAccount")) {
                handleGetCurrentTapAccount();
            } else if (message.equals("login")) {
                handleLogin();
            } else if (message.equals("logout")) {
                logout();
            } else if (message.equals("initTapSDK")) {
                initTapSDK();
            }
        }

        @JavascriptInterface
        public void initTapSDK() {
            initializeTapSDK();
        }

        private void initializeTapSDK() {
            // 1. 严格的重复初始化检查
            if (!isSDKInitializing.compareAndSet(false, true)) {
                sendMessageToWeb("{ req: 'initSDK', code: 202, msg: 'SDK正在初始化中' }");
                return;
            }

            try {
                Activity activity = getSafeActivity();
                // This return sits inside the try, so finally still releases the flag and a later
                // call can retry.
                if (activity == null) {
                    sendMessageToWeb("{ req: 'initSDK', code: 500, msg: 'Activity不可用' }");
                    return;
                }

                // 2. 尚未初始化时执行初始化
                if (!isSDKInitialized) {

                    Log.d("TapTapSDK", "开始初始化TapTap SDK...");

                    TapTapSdkOptions sdkOptions = new TapTapSdkOptions(
                            clientId,                      // client_id
                            "YOUR_CLIENT_TOKEN",           // client_token
                            0                              // 区域
                    );

                    // 关闭调试模式
                    sdkOptions.setEnableLog(false); // 关闭 TapSDK 日志

                    // 初始化SDK（含防沉迷配置）
                    TapTapSdk.init( activity, sdkOptions, new TapTapComplianceOptions(
                            true,
                            true
                    ));

                    // 注册防沉迷结果回调
                    if (!isComplianceCallbackRegistered) {
                        // This callback is the only way compliance results reach the page. A
                        // compliance check started by login reports nothing until this
                        // registration has run.
                        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                            @Override
                            public void onComplianceResult(int result, Map<String, ?> map) {
                                handleComplianceResult(result);
                            }
                        });
                        isComplianceCallbackRegistered = true;
                    }

                    // Set only after init and registration have both returned. If either throws,
                    // the catch replies 500, and the next call runs the whole sequence again.
                    isSDKInitialized = true;
                    Log.d("TapTapSDK", "TapTap SDK初始化成功");
                    sendMessageToWeb("{ req: 'initSDK', code: 200, msg: 'SDK初始化成功' }");
                } else {
                    // A repeat call after success still replies 200, with a different msg, so the
                    // page can call init more than once without harm.
                    sendMessageToWeb("{ req: 'initSDK', code: 200, msg: 'SDK已经初始化过' }");
                }

            } catch (Exception e) {
                // A null exception message becomes '未知错误'. Double quotes are swapped for single
                // quotes, and toJsString then escapes the text again.
                String errorMsg = e.getMessage() != null
                        ? e.getMessage().replace("\"", "'")
                        : "未知错误";
                Log.e("TapTapSDK", "初始化失败：" + errorMsg);
                sendMessageToWeb("{ req: 'initSDK', code: 500, msg: 'SDK初始化失败', error: " + toJsString(errorMsg) + " }");
            } finally {
                isSDKInitializing.set(false);
            }
        }

        // 处理合规结果
        private void handleComplianceResult(int result) {
            // Each SDK result goes to the page under req 'compliance' with the same code. 1000 and
            // 1001 send nothing here: they exit the process or restart login. Any result not
            // listed is reported as code -1.
            switch (result) {
                case 500:
                    sendMessageToWeb("{ req: 'compliance', code: 500, msg: '合规认证成功，进入游戏' }");
                    break;
                case 1000:
                    exitGame();
                    break;
                case 1001:
                    showTapTapStandardLoginUI();
                    break;
                case 9002:
                    sendMessageToWeb("{ req: 'compliance', code: 9002, msg: '实名认证取消' }");
                    break;

                case 1100:
                    sendMessageToWeb("{ req: 'compliance', code: 1100, msg: '年龄限制无法进入游戏' }");
                    break;
                case 1050:
                    sendMessageToWeb("{ req: 'compliance', code: 1050, msg: '无可玩时长' }");
                    break;
                case 1030:
                    sendMessageToWeb("{ req: 'compliance', code: 1030, msg: '当前时间无法进行游戏' }");
                    break;
                case 1200:
                    sendMessageToWeb("{ req: 'compliance', code: 1200, msg: '网络或应用信息错误' }");
                    break;
                default:
                    sendMessageToWeb("{ req: 'compliance', code: -1, msg: '未知状态' }");
                    break;
            }
        }

        private void handleRedeemCode(String message) {
            try {
                // Removes the 11-character 'redeemCode:' prefix. For example,
                // redeemCode:{"code":"X","unionId":"u1"} gives code X and unionId u1. A missing
                // key or malformed JSON is reported as 400 under req 'redeemCode', while every
                // later outcome uses req 'giftRedeem'.
                JSONObject json = new JSONObject(message.substring("redeemCode:".length()));
                String code = json.getString("code");
                String unionId = json.getString("unionId");
                redeemCode(code, unionId);
            } catch (JSONException e) {
                sendMessageToWeb("{ req: 'redeemCode', code: 400, msg: 'JSON解析失败', debug: " + toJsString(e.getMessage()) + " }");
            }
        }

        @JavascriptInterface
        public void logout()
        {
            // The reply is sent right after the SDK call and always carries code 200.
            TapTapLogin.logout();

            sendMessageToWeb(
                    "{ req: 'logout', " +
                            "code: 200, " +
                            "msg: '退出成功' }"
            );
        }

        /**
         * Three states, set by the account and its token. An account with a token gives 200 and
         * its unionId. An account without a token gives 300. No account gives 404. The last two
         * send an empty unionId.
         */
        private void handleGetCurrentTapAccount() {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            if (account != null) {
                if (account.getAccessToken() != null) {
                    sendMessageToWeb(
                            "{ req: 'getCurrentTapAccount', " +
                            "code: 200, " + // 已登录
                            "msg: '登录成功', " +
                            "unionId: " + toJsString(account.getUnionId()) + " }"
                    );
                } else {
                    sendMessageToWeb(
                            "{ req: 'getCurrentTapAccount', " +
                            "code: 300, " + // 登录已失效
                            "msg: '登录失效，请重新登录', " +
                            "unionId: '' }"
                    );
                }
            } else {
                sendMessageToWeb(
                        "{ req: 'getCurrentTapAccount', " +
                        "code: 404, " + // 未登录
                        "msg: '未登录', " +
                        "unionId: '' }"
                );
            }
        }

        private void handleLogin() {
            Activity activity = getSafeActivity();
            if (activity == null) {
                sendMessageToWeb("{ req: 'login', code: 500, msg: 'Activity不可用', unionId: '' }");
                return;
            }

            // The login reply goes out before compliance starts. The page sees login 200 first and
            // gets the compliance result later, through the callback registered in
            // initializeTapSDK.
            TapTapLogin.loginWithScopes(
                    activity,
                    new String[]{"public_profile"},
                    new TapTapCallback<TapTapAccount>() {
                        @Override
                        public void onSuccess(TapTapAccount account) {
                            sendMessageToWeb(
                                    "{ req: 'login', " +
                                    "code: 200, " +
                                    "msg: '登录成功', " +
                                    "unionId: " + toJsString(account.getUnionId()) + " }"
                            );

                            // 启动防沉迷
                            TapTapCompliance.startup(activity, account.getUnionId());
                        }

                        @Override
                        public void onFail(TapTapException e) {
                            sendMessageToWeb(
                                    "{ req: 'login', " +
                                    "code: 400, " +
                                    "msg: '登录失败', " +
                                    "unionId: '' }"
                            );
                        }

                        @Override
                        public void onCancel() {
                            sendMessageToWeb(
                                    "{ req: 'login', " +
                                    "code: 300, " +
                                    "msg: '登录取消', " +
                                    "unionId: '' }"
                            );
                        }
                    }
            );
        }

        /**
         * Checks run in order and stop at the first failure: empty code, then empty unionId, then
         * a unionId longer than 50 characters. For example, 51 characters gives '用户ID超长'.
         */
        private void redeemCode(String code, String unionId) {
            // 参数校验
            if (code == null || code.isEmpty()) {
                sendMessageToWeb("{ req: 'giftRedeem', code: 400, msg: '兑换码不能为空' }");
                return;
            }
            if (unionId == null || unionId.isEmpty()) {
                sendMessageToWeb("{ req: 'giftRedeem', code: 400, msg: '用户ID不能为空' }");
                return;
            }
            if (unionId.length() > 50) {
                sendMessageToWeb("{ req: 'giftRedeem', code: 400, msg: '用户ID超长' }");
                return;
            }

            // 生成签名信息
            long timestamp = System.currentTimeMillis() / 1000;
            String nonceStr = generateNonceStr();

            // The parts are joined with no separators. For example, timestamp 1234 and nonce aB3xZ
            // give 1234aB3xZ followed by the client id. The same timestamp and nonce values also
            // go into the body next to sign.
            String signSrc = timestamp + nonceStr + clientId;
            String signature = shaEncode(signSrc);

            // 构建请求参数
            JSONObject params = new JSONObject();
            try {
                params.put("client_id", clientId);
                params.put("gift_code", code);
                params.put("character_id", unionId);
                params.put("nonce_str", nonceStr);
                params.put("timestamp", timestamp);
                params.put("sign", signature);
            } catch (JSONException e) {
                sendMessageToWeb("{ req: 'giftRedeem', code: 500, msg: '参数构造失败', debug: " + toJsString(e.getMessage()) + " }");
                return;
            }

            // 创建OkHttp客户端
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(params.toString(), JSON);

            // The endpoint comes from the Cordova preference GiftRedeemUrl. The built-in address
            // is used only when that preference is absent. A new OkHttpClient is built for each
            // redemption.
            Request request = new Request.Builder()
                    .url(preferences.getString("GiftRedeemUrl", "https://poster-api.xd.cn/api/v1.0/cdk/game/submit-simple"))
                    .post(body)
                    .build();

            // 异步请求
            client.newCall(request).enqueue(new Callback() {
                // Runs on an OkHttp thread. Connection failures and IOExceptions from reading the
                // body in onResponse both end up here and are reported as 500 with the exception's
                // message.
                @Override
                public void onFailure(Call call, IOException e) {
                    // 网络请求失败
                    sendMessageToWeb("{ req: 'giftRedeem', code: 500, msg: '网络请求失败', debug: " + toJsString(e.getMessage()) + " }");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The outcome depends only on the body's success field, not on the HTTP
                    // status, so a non-2xx reply with a JSON body is handled like any other. A
                    // body that isn't JSON throws JSONException and becomes the 500 '响应解析失败'
                    // reply.
                    try {
                        // 解析响应数据
                        String responseData = response.body().string();

                        // 打印通讯结果
                        System.out.println("礼包兑换响应结果: " + responseData);

                        JSONObject jsonResponse = new JSONObject(responseData);
                        // The reply is built fresh rather than passing jsonResponse on, so only
                        // the listed fields reach the page. Some are renamed: custom becomes
                        // config, content_obj becomes items and gift_id becomes giftId.
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("req", "giftRedeem");

                        // 通用配置
                        if (jsonResponse.has("activity_id")) {
                            resultObj.put("activity_id", jsonResponse.getString("activity_id"));
                        }
                        if (jsonResponse.has("nonce_str")) {
                            resultObj.put("nonce_str", jsonResponse.getString("nonce_str"));
                        }
                        if (jsonResponse.has("timestamp")) {
                            resultObj.put("timestamp", jsonResponse.getLong("timestamp"));
                        }
                        if (jsonResponse.has("sign")) {
                            resultObj.put("sign", jsonResponse.getString("sign"));
                        }
                        if (jsonResponse.has("c_sign")) {
                            resultObj.put("c_sign", jsonResponse.getString("c_sign"));
                        }

                        // 自定义参数
                        if (jsonResponse.has("custom")) {
                            resultObj.put("config", jsonResponse.getJSONObject("custom"));
                        }

                        // 处理成功响应
                        if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                            // Success needs success to be present and true. The page then gets
                            // code 200 and error 0 next to any content fields.
                            resultObj.put("code", 200);
                            resultObj.put("error", 0);

                            // 礼包内容
                            if (jsonResponse.has("content")) {
                                resultObj.put("content", jsonResponse.getString("content"));
                            }

                            // 礼包物品
                            if (jsonResponse.has("content_obj")) {
                                resultObj.put("items", jsonResponse.getJSONArray("content_obj"));
                            }

                            // gift_id
                            if (jsonResponse.has("gift_id")) {
                                resultObj.put("giftId", jsonResponse.getString("gift_id"));
                            }
                        }
                        // 处理服务器返回的错误
                        else {
                            // Without success, the body must hold an integer error. If it is
                            // missing, getInt throws, and the reply becomes the 500 parse-failure
                            // message. In that case the fields copied above are dropped.
                            int errorCode = jsonResponse.getInt("error");
                            resultObj.put("code", errorCode);
                            // Adds a readable msg next to the server's own code. For example,
                            // 100025 gives '兑换码已被使用'.
                            resultObj.put("msg", parseErrorCode(errorCode));

                            // 添加服务器返回的原始错误信息
                            if (jsonResponse.has("message")) {
                                resultObj.put("detail_msg", jsonResponse.getString("message"));
                            }
                            // 提供错误详情
                            if (jsonResponse.has("info")) {
                                resultObj.put("debug_info", jsonResponse.getJSONObject("info"));
                            }

                            // 错误类型
                            resultObj.put("type", "SERVER_ERROR");
                        }

                        // 发送结构化结果到WebView
                        sendMessageToWeb(resultObj.toString());

                    } catch (JSONException e) {
                        // 处理JSON解析错误
                        JSONObject errorObj = new JSONObject();
                        // put can throw a checked exception, so it has its own try. If the
                        // exception message is null, org.json removes the debug key instead of
                        // storing null.
                        try {
                            errorObj.put("req", "giftRedeem");
                            errorObj.put("code", 500);
                            errorObj.put("msg", "响应解析失败");
                            errorObj.put("debug", e.getMessage());
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                        // Sent even if building errorObj failed partway, so the page still gets a
                        // reply, possibly with fewer fields.
                        sendMessageToWeb(errorObj.toString());
                    } catch (IOException e) {
                        // 读取响应中途失败，按网络请求失败处理
                        onFailure(call, e);
                    }
                }
            });
        }

        // 错误码解析方法
        private String parseErrorCode(int code) {
            // Used only for server errors. Any code not in the list keeps its number in the text.
            // For example, 123 gives '未知错误 (123)'.
            switch (code) {
                case 0: return "成功";
                case 100001: return "输入参数错误";
                case 100004: return "验证码错误";
                case 100008: return "活动已过期";
                case 100009: return "活动未开始";
                case 100012: return "库存不足";
                case 100016: return "无效兑换码";
                case 100025: return "兑换码已被使用";
                case 500001: return "服务器内部错误";
                default: return "未知错误 (" + code + ")";
            }
        }

        /**
         * Picks five characters from 62 letters and digits, so there are 62^5 = 916,132,832
         * possible nonces. A new SecureRandom is created on each call.
         */
        private String generateNonceStr() {
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            SecureRandom rand = new SecureRandom();
            StringBuilder sb = new StringBuilder(5);
            for (int i = 0; i < 5; i++) {
                sb.append(chars.charAt(rand.nextInt(chars.length())));
            }
            return sb.toString();
        }
    }
}
