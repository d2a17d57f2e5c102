package com.zenbevio.xy;

import android.content.Context;

/**
 * Static holder only; start never reads its Context, so null is accepted.
 */
public class ExitHelper {

    // The exit hook is disabled; this entry point does nothing.
    public static void start(Context pContext) {
    }
}
