/*
 * Defines the fetch and pause callbacks, a failure carrying status, error code and retry hint, and
 * the timeout raised when retries run out.
 */
package com.soltatro.android;

import java.io.IOException;

// Retries a subscription fetch while the server reports that its nodes are
// still being prepared; every other failure is rethrown unchanged.
final class SubscriptionFetch {
  interface Fetch { String get() throws Exception; }
  interface Pause { void waitMillis(long millis) throws InterruptedException; }
  static class Failure extends IOException {
    final int status, retrySeconds;
    final String code;
    Failure(int status, String code, String message, int retrySeconds) {
      super(message); this.status = status; this.code = code; this.retrySeconds = retrySeconds;
    }
  }
  static final class PreparingTimeout extends IOException {
    PreparingTimeout() { super(I18n.text(R.string.kaa_message_7c67349854)); }
  }
  static String load(Fetch fetch, Pause pause, Runnable waiting) throws Exception {
    for (int attempt = 0; ; attempt++) {
      try { return fetch.get(); }
      catch (Failure failure) {
        if (failure.status != 503 || !"SUBSCRIPTION_NODES_PREPARING".equals(failure.code)) throw failure;
        // Attempts 0 to 4 make five fetches; a fifth preparing reply ends in PreparingTimeout with
        // no further wait.
        if (attempt == 4) throw new PreparingTimeout();
        waiting.run();
        // Clamps the retry hint to 1 to 30 seconds: 0 waits 1000 ms and 120 waits 30000 ms.
        pause.waitMillis(Math.max(1, Math.min(30, failure.retrySeconds)) * 1000L);
      }
    }
  }
}
