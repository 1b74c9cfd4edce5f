/*
 * Runs a two-step Telegram account link. start asks the server for a bot deep link and opens it,
 * and confirm then asks whether linking finished. Both capture the identity epoch before posting
 * and ignore a success reply if the epoch changed meanwhile.
 */
package com.soltatro.android;

import java.net.URI;

import org.json.JSONObject;

final class TelegramAccountLink {
  private TelegramAccountLink() {}

  /**
   * Accepts only an https t.me link to the fixed bot path, with no port, user info or fragment,
   * and a query of exactly one start token of 1 to 128 URL-safe characters. For example,
   * ?start=abc passes and ?start=abc&x=1 fails.
   */
  static boolean safeBot(String raw) {
    try {
      URI uri = new URI(raw);
      return "https".equals(uri.getScheme()) && "t.me".equals(uri.getHost()) && "/example_service_bot".equals(uri.getPath())
        && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getFragment() == null
        && uri.getRawQuery() != null && uri.getRawQuery().matches("start=[A-Za-z0-9_-]{1,128}");
    } catch (Exception ignored) { return false; }
  }

  static void start(MainActivity activity) {
    Api api = activity.api; long epoch = api.identityEpoch();
    activity.job("Готовим привязку Telegram…", () ->
      api.postForIdentity("/api/miniapp/v1/account/telegram/start", Api.obj(), epoch), (ui, reply) -> {
        if (api.identityEpoch() != epoch) return;
        JSONObject res = (JSONObject) reply;
        // If the account is already linked, the profile is refreshed instead of opening the bot.
        if (res.optBoolean("linked")) { ui.profile(); return; }
        String url = res.optString("url");
        if (!safeBot(url)) { ui.error("Не удалось получить ссылку Telegram. Повторите позже."); return; }
        ui.open(url);
        ui.toast("Подтвердите привязку в боте, затем вернитесь и нажмите «Проверить привязку Telegram».");
      });
  }

  static void confirm(MainActivity activity) {
    Api api = activity.api; long epoch = api.identityEpoch();
    activity.job("Проверяем привязку Telegram…", () ->
      api.postForIdentity("/api/miniapp/v1/account/telegram/confirm", Api.obj(), epoch), (ui, reply) -> {
        if (api.identityEpoch() != epoch) return;
        if (!((JSONObject) reply).optBoolean("linked")) {
          ui.error("Подтвердите привязку в Telegram, затем повторите проверку.");
          return;
        }
        ui.profile(); ui.toast("Telegram привязан к вашему аккаунту Nimbus");
      }, (ui, err) -> {
        if (err instanceof Api.SessionExpired) ui.showFailure(err);
        else if (err instanceof SubscriptionFetch.Failure && ((SubscriptionFetch.Failure) err).status == 409) {
          ui.error("Привязка ещё не подтверждена. Откройте бота, подтвердите привязку и повторите проверку.");
        } else ui.showFailure(err);
      });
  }
}
