package com.obneza.ggcd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): runs MainActivity under Robolectric, hands each line of the file named by
 * -Dpage to TapTapBridge.postMessage, and prints every script the activity evaluates in the WebView.
 * -DGiftRedeemUrl, when given, sets the activity's GiftRedeemUrl preference.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Page page = Page.open();
        String giftRedeemUrl = System.getProperty("GiftRedeemUrl");
        if (giftRedeemUrl != null) {
            page.setPreference("GiftRedeemUrl", giftRedeemUrl);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            for (String script : page.send(line)) {
                System.out.println(script);
            }
        }
    }
}
