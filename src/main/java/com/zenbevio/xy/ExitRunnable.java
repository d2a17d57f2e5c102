package com.zenbevio.xy;

/**
 * Terminates the process when run.
 */
final class ExitRunnable implements  Runnable {
    public void run() {
        // Status 0 reports normal termination; nothing after this call ever runs.
        System.exit(0);
    }
}
