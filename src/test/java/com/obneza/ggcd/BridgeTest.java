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

import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 6: the bridge's messages on the TapTap stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Page page;

    @Before
    public void open() {
        TapTapLogin.logout(); // the stand-in's account is static; each test's application starts uninitialised
        page = Page.open();
    }

    private List<JSONObject> replies(String message) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : page.send(message)) {
            replies.add(Page.data(script));
        }
        return replies;
    }

    private JSONObject reply(String message) throws Exception {
        List<JSONObject> replies = replies(message);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    private String signIn() throws Exception {
        reply("initTapSDK");
        List<JSONObject> replies = replies("login");
        assertReply(replies.get(0), "login", 200, "登录成功");
        return replies.get(0).getString("unionId");
    }

    @Test
    public void initTapSDKInitialisesOnce() throws Exception {
        assertReply(reply("initTapSDK"), "initSDK", 200, "SDK初始化成功");
        assertReply(reply("initTapSDK"), "initSDK", 200, "SDK已经初始化过");
    }

    @Test
    public void loginNeedsTheSdkThenSignsInAndStartsCompliance() throws Exception {
        assertReply(reply("login"), "login", 400, "登录失败");
        reply("initTapSDK");
        List<JSONObject> replies = replies("login");
        assertEquals(2, replies.size());
        assertReply(replies.get(0), "login", 200, "登录成功");
        assertEquals(TapTapLogin.getCurrentTapAccount().getUnionId(), replies.get(0).getString("unionId"));
        assertReply(replies.get(1), "compliance", 500, "合规认证成功，进入游戏");

        TapTapLogin.endNextLogin(true);
        assertReply(reply("login"), "login", 300, "登录取消");
    }

    @Test
    public void currentAccountIsTheSignedInOne() throws Exception {
        assertReply(reply("getCurrentTapAccount"), "getCurrentTapAccount", 404, "未登录");
        String unionId = signIn();
        JSONObject current = reply("getCurrentTapAccount");
        assertReply(current, "getCurrentTapAccount", 200, "登录成功");
        assertEquals(unionId, current.getString("unionId"));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        signIn();
        assertReply(reply("logout"), "logout", 200, "退出成功");
        assertReply(reply("getCurrentTapAccount"), "getCurrentTapAccount", 404, "未登录");
    }

    @Test
    public void complianceResultsBecomeTheirMessages() throws Exception {
        reply("initTapSDK");
        int[] codes = {9002, 1100, 1050, 1030, 1200, 4242};
        String[] messages = {"实名认证取消", "年龄限制无法进入游戏", "无可玩时长", "当前时间无法进行游戏", "网络或应用信息错误", "未知状态"};
        for (int i = 0; i < codes.length; i++) {
            TapTapCompliance.answerNextStartup(codes[i]);
            List<JSONObject> replies = replies("login");
            assertReply(replies.get(1), "compliance", i < 5 ? codes[i] : -1, messages[i]);
        }
    }

    @Test
    public void switchAccountSignsOutAndInAgain() throws Exception {
        reply("initTapSDK");
        TapTapCompliance.answerNextStartup(1001);
        List<JSONObject> replies = replies("login");
        assertEquals(2, replies.size());
        assertReply(replies.get(1), "compliance", 500, "合规认证成功，进入游戏");
        assertNotEquals(replies.get(0).getString("unionId"), TapTapLogin.getCurrentTapAccount().getUnionId());
    }

    @Test
    public void aGoneActivityIsReported() throws Exception {
        page.activity.finish();
        assertReply(reply("initTapSDK"), "initSDK", 500, "Activity不可用");
        assertReply(reply("login"), "login", 500, "Activity不可用");
    }
}
