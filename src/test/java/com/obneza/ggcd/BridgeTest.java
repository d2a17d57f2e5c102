/*
 * Drives MainActivity's TapTap bridge through Page, which posts one message and parses each reply
 * script into its req, code and msg. The stub SDK keeps static state between tests, so open()
 * clears the signed-in account first. Its one-shot hooks, endNextLogin and answerNextStartup,
 * decide how the next login or compliance startup ends. A successful login brings two replies, the
 * login and then the compliance result, so those tests use replies; reply asserts exactly one.
 */
package com.obneza.ggcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static com.obneza.ggcd.Page.assertReply;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The bridge's messages on the TapTap stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Page page;

    @Before
    public void open() {
        TapTapLogin.logout(); // the stand-in's account is static; each test's application starts uninitialised
        page = Page.open();
    }

    /**
     * Leaves the SDK initialised and a stub account current, which the callers' later messages
     * rely on.
     */
    private String signIn() throws Exception {
        page.reply("initTapSDK");
        List<JSONObject> replies = page.replies("login");
        assertReply(replies.get(0), "login", 200, "登录成功");
        return replies.get(0).getString("unionId");
    }

    @Test
    public void initTapSDKInitialisesOnce() throws Exception {
        assertReply(page.reply("initTapSDK"), "initSDK", 200, "SDK初始化成功");
        // The stub compares the initialised application with the activity's, and each Robolectric
        // test gets a fresh one, so only this second call reports the earlier init.
        assertReply(page.reply("initTapSDK"), "initSDK", 200, "SDK已经初始化过");
    }

    @Test
    public void loginNeedsTheSdkThenSignsInAndStartsCompliance() throws Exception {
        // Before initTapSDK, the stub's isInitialized is false, so loginWithScopes fails, and
        // reply shows no compliance reply follows.
        assertReply(page.reply("login"), "login", 400, "登录失败");
        page.reply("initTapSDK");
        List<JSONObject> replies = page.replies("login");
        assertEquals(2, replies.size());
        assertReply(replies.get(0), "login", 200, "登录成功");
        assertEquals(TapTapLogin.getCurrentTapAccount().getUnionId(), replies.get(0).getString("unionId"));
        // 500 is the stub startup's default answer when no code was queued.
        assertReply(replies.get(1), "compliance", 500, "合规认证成功，进入游戏");

        TapTapLogin.endNextLogin(true);
        // A cancelled login brings a single reply, so compliance is not started.
        assertReply(page.reply("login"), "login", 300, "登录取消");
    }

    @Test
    public void currentAccountIsTheSignedInOne() throws Exception {
        assertReply(page.reply("getCurrentTapAccount"), "getCurrentTapAccount", 404, "未登录");
        String unionId = signIn();
        JSONObject current = page.reply("getCurrentTapAccount");
        assertReply(current, "getCurrentTapAccount", 200, "登录成功");
        assertEquals(unionId, current.getString("unionId"));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        signIn();
        assertReply(page.reply("logout"), "logout", 200, "退出成功");
        assertReply(page.reply("getCurrentTapAccount"), "getCurrentTapAccount", 404, "未登录");
    }

    @Test
    public void complianceResultsBecomeTheirMessages() throws Exception {
        page.reply("initTapSDK");
        int[] codes = {9002, 1100, 1050, 1030, 1200, 4242};
        String[] messages = {"实名认证取消", "年龄限制无法进入游戏", "无可玩时长", "当前时间无法进行游戏", "网络或应用信息错误", "未知状态"};
        // Each pass logs in again because answerNextStartup lasts one startup; the first five
        // codes come back unchanged, while 4242 (i = 5) becomes -1 with the unknown-status
        // message.
        for (int i = 0; i < codes.length; i++) {
            TapTapCompliance.answerNextStartup(codes[i]);
            List<JSONObject> replies = page.replies("login");
            assertReply(replies.get(1), "compliance", i < 5 ? codes[i] : -1, messages[i]);
        }
    }

    @Test
    public void switchAccountSignsOutAndInAgain() throws Exception {
        page.reply("initTapSDK");
        // After 1001 only two replies arrive, and the compliance one is the stub's default 500,
        // since the queued 1001 was used up; the current account then differs from the unionId the
        // login reply gave.
        TapTapCompliance.answerNextStartup(1001);
        List<JSONObject> replies = page.replies("login");
        assertEquals(2, replies.size());
        assertReply(replies.get(1), "compliance", 500, "合规认证成功，进入游戏");
        assertNotEquals(replies.get(0).getString("unionId"), TapTapLogin.getCurrentTapAccount().getUnionId());
    }

    @Test
    public void aGoneActivityIsReported() throws Exception {
        // With the activity finished, init and login each answer one 500 reply instead of calling
        // the SDK.
        page.activity.finish();
        assertReply(page.reply("initTapSDK"), "initSDK", 500, "Activity不可用");
        assertReply(page.reply("login"), "login", 500, "Activity不可用");
    }
}
