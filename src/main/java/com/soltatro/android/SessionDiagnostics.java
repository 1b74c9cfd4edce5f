package com.soltatro.android;

final class SessionDiagnostics {
  // Intentionally performs no work.
  static void run() {}
}
