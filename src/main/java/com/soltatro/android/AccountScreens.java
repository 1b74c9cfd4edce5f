package com.soltatro.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account screens: the subscription tab and the profile, the access status they and home
 * show, and the account's connection data: the trial, this device's binding and a personal link.
 */
final class AccountScreens {
    private AccountScreens() {}

    /** A server instant in the device's zone; an empty or unreadable one is not known yet. */
    static String date(String instant) {
        try {
            return I18n.date(instant, ZoneId.systemDefault());
        } catch (RuntimeException unreadable) {
            return I18n.text(R.string.kaa_date_unknown);
        }
    }

    static void account(MainActivity screen) {
        screen.page = "account";
        screen.shell(I18n.text(R.string.kaa_message_0ff13535b1));
        if (!screen.api.canResumeSession()) {
            screen.text(I18n.text(R.string.kaa_message_1544086f06), 15, KaaUi.MUTED);
            screen.button(I18n.text(R.string.kaa_message_ea1ba1436b), true, screen::login);
        } else {
            access(screen);
            screen.refreshHomeDashboard();
        }
        LinearLayout connection = screen.card();
        connection.addView(screen.label(I18n.text(R.string.kaa_message_6d0ae16ce9), 17, KaaUi.TEXT, true));
        screen.gap(connection, 8);
        JSONObject saved = connection(screen.api);
        if (saved == null) {
            connection.addView(screen.label(I18n.text(R.string.kaa_message_32a7ddcd46), 14, KaaUi.MUTED, false));
        } else {
            long updated = saved.optLong("updated_at");
            connection.addView(screen.label(I18n.text(R.string.kaa_message_2fe8f2fd72) + ": "
                + date(Instant.ofEpochMilli(updated).toString()) + "\n"
                + I18n.text(R.string.kaa_message_e54f7727d5)
                + date(Instant.ofEpochMilli(updated + ConnectionCache.MAX_AGE_MILLIS).toString()), 14, KaaUi.MUTED, false));
        }
        screen.add(connection, 16);
        if (saved != null)
            screen.button(I18n.text(R.string.kaa_message_8cb970394a), false, () -> refreshConnection(screen, true));
        screen.button(I18n.text(R.string.kaa_message_d2c134f3fb), false, () -> personalLink(screen));
        if (screen.api.canResumeSession())
            screen.button(I18n.text(R.string.kaa_message_d626c3df66), false, screen::profile);
    }

    /** The access the dashboard reports: paid, a trial in one of its states, or none. */
    static void access(MainActivity screen) {
        LinearLayout card = screen.card();
        card.addView(screen.label(I18n.text(R.string.kaa_message_a6a60f97b0), 17, KaaUi.TEXT, true));
        JSONObject dashboard = screen.dashboard;
        JSONObject trial = dashboard == null ? null : dashboard.optJSONObject("home_trial");
        String text;
        if (dashboard == null) {
            text = screen.dashboardError.isEmpty() ? I18n.text(R.string.kaa_message_c469a13a3d) : screen.dashboardError;
        } else if (dashboard.optBoolean("entitled")) {
            text = I18n.text(R.string.kaa_access_active) + "\n" + term(dashboard.optString("expires"));
        } else if (trial == null || "available".equals(trial.optString("state"))) {
            text = I18n.text(R.string.kaa_message_c38c5b6d37);
        } else {
            String state = trial.optString("state");
            text = I18n.text(R.string.kaa_access_trial) + "\n" + ("expired".equals(state)
                ? I18n.text(R.string.kaa_message_44e2df8d3e)
                : "exhausted".equals(state) ? UserErrors.server(403, "TRAFFIC_EXHAUSTED")
                : trial.optBoolean("waiting_first_connection") ? I18n.text(R.string.kaa_message_14cae27043)
                : term(trial.optString("expires")))
                + "\n" + quota(screen, trial.optLong("used_bytes"), trial.optLong("total_bytes"));
        }
        screen.gap(card, 8);
        card.addView(screen.label(text, 15, KaaUi.MUTED, false));
        screen.add(card, 16);
        if (trial != null && "available".equals(trial.optString("state")))
            screen.button(I18n.text(R.string.kaa_trial_activate), true, () -> activateTrial(screen));
    }

    private static String gigabytes(long bytes) {
        return I18n.decimal(bytes / 1073741824.0);
    }

    /** The trial's traffic: in short on home, in full on the Subscription tab. */
    private static String quota(MainActivity screen, long used, long total) {
        if (!"account".equals(screen.page)) return I18n.text(R.string.kaa_quota_used_total, gigabytes(used), gigabytes(total));
        return I18n.text(R.string.kaa_message_3e3946c5c6) + ": " + I18n.text(R.string.kaa_count_used_of,
            I18n.text(R.string.kaa_data_gb, gigabytes(used)), I18n.text(R.string.kaa_data_gb, gigabytes(total)))
            + "\n" + I18n.text(R.string.kaa_remaining_amount,
                I18n.text(R.string.kaa_data_gb, gigabytes(Math.max(0, total - used))));
    }

    /** The expiry and the time left until it. */
    private static String term(String expires) {
        String text = I18n.text(R.string.kaa_expires_at, date(expires));
        try {
            long left = OffsetDateTime.parse(expires).toInstant().toEpochMilli() - System.currentTimeMillis();
            long hours = left / 3_600_000L;
            if (left <= 0) return text;
            return text + " · " + (hours >= 24 ? I18n.text(R.string.kaa_remaining_days, I18n.number(hours / 24))
                : hours >= 1 ? I18n.text(R.string.kaa_remaining_hours, I18n.number(hours))
                : I18n.text(R.string.kaa_remaining_less_hour));
        } catch (RuntimeException unreadable) {
            return text;
        }
    }

    // The connection data: saved as {url, raw, source, account, updated_at}.

    static JSONObject connection(Api api) {
        try {
            String saved = api.vault.get("connection");
            return saved.isEmpty() ? null : new JSONObject(saved);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The saved configs, or an empty list when none are saved or they can't be read. */
    static List<JSONObject> configs(Api api) {
        JSONObject saved = connection(api);
        try {
            return saved == null ? List.of() : Configs.parse(saved.getString("raw"));
        } catch (Exception unreadable) {
            return List.of();
        }
    }

    private static Object save(Api api, String url, String raw, String source) throws Exception {
        Configs.parse(raw);
        api.vault.put("connection", Api.obj("url", url, "raw", raw, "source", source,
            "account", api.accountKey(), "updated_at", System.currentTimeMillis()).toString());
        return url;
    }

    private static void activateTrial(MainActivity screen) {
        Api api = screen.api;
        String account = api.accountKey();
        Runnable waiting = screen.preparing();
        screen.job(I18n.jobKey(R.string.kaa_message_041195c517), () -> {
            JSONObject reply = api.post(Api.MINI + "/trial/activate", Api.obj());
            JSONArray devices = reply.optJSONArray("devices");
            if (devices == null) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
            TrialDeviceRecovery.Result result = TrialDeviceRecovery.load(devices,
                reply.optString("public_url", null), url -> api.subscriptionForAccount(url, account, waiting));
            return save(api, result.url, result.raw, "account");
        }, (ui, url) -> {
            ui.toast(I18n.text(R.string.kaa_trial_activated));
            ui.dashboardUpdatedAt = 0;
            ui.accountGeneration++;
            ui.home();
        });
    }

    /**
     * Fetches the connection again when it is stale or when asked: a paid account binds this
     * device (or finds its binding) through DeviceSetup; otherwise the saved link is fetched.
     */
    static void refreshConnection(MainActivity screen, boolean force) {
        Api api = screen.api;
        JSONObject saved = connection(api);
        boolean entitled = screen.dashboard != null && screen.dashboard.optBoolean("entitled");
        if (!force && saved != null && ConnectionCache.isFresh(saved.optLong("updated_at"), System.currentTimeMillis())
            || !entitled && saved == null) return;
        long epoch = api.identityEpoch();
        String account = api.accountKey();
        Runnable waiting = screen.preparing();
        screen.job(I18n.jobKey(saved == null ? R.string.kaa_message_37ac3b661d : R.string.kaa_message_057bcc28ee), () -> {
            if (!entitled) {
                String url = saved.getString("url");
                String source = saved.optString("source");
                return save(api, url, "personal".equals(source) ? api.subscription(url, waiting)
                    : api.subscriptionForAccount(url, account, waiting), source);
            }
            DeviceSetup.Result result = DeviceSetup.load(account, api.hwid, Api.obj("name",
                Build.MANUFACTURER + " " + Build.MODEL, "platform", "Android", "hwid", api.hwid),
                backend(api, account, waiting), store(api), () -> {
                    if (api.identityEpoch() != epoch || !account.equals(api.accountKey())) throw new Api.AccountChanged();
                });
            if (result == null) throw new SubscriptionFetch.Failure(409, "DEVICE_LIMIT_REACHED",
                UserErrors.server(409, "DEVICE_LIMIT_REACHED"), 0);
            return save(api, result.url, result.raw, "account");
        }, (ui, url) -> {
            ui.toast(I18n.text(R.string.kaa_message_054aa14d1c));
            ui.show(ui.page);
        });
    }

    private static DeviceSetup.Backend backend(Api api, String account, Runnable waiting) {
        return new DeviceSetup.Backend() {
            @Override public JSONObject devices() throws Exception { return api.get(Api.MINI + "/devices"); }
            @Override public String link(String id) throws Exception {
                return api.post(Api.MINI + "/devices/" + id + "/link", Api.obj()).optString("subscription_url");
            }
            @Override public String fetch(String url) throws Exception {
                return api.subscriptionForAccount(url, account, waiting);
            }
            @Override public JSONObject create(JSONObject body, String operation) throws Exception {
                return api.postIdempotent(Api.MINI + "/devices", body, operation, account);
            }
            @Override public JSONObject activate(String claim, String operation) throws Exception {
                return api.postIdempotent(Api.MINI + "/devices/activate", Api.obj("claim_token", claim),
                    operation, account);
            }
        };
    }

    private static DeviceSetup.Store store(Api api) {
        return new DeviceSetup.Store() {
            @Override public JSONObject read(String id) throws Exception {
                String value = api.vault.get("device_setup_" + id);
                return value.isEmpty() ? null : new JSONObject(value);
            }
            @Override public void write(String id, JSONObject value) throws Exception {
                api.vault.put("device_setup_" + id, value.toString());
            }
        };
    }

    private static void personalLink(MainActivity screen) {
        screen.page = "link";
        screen.shell(I18n.text(R.string.kaa_message_d2c134f3fb));
        screen.text(I18n.text(R.string.kaa_message_7cf8b75cee), 15, KaaUi.MUTED);
        EditText link = screen.input(I18n.text(R.string.kaa_message_f018f4925f), InputType.TYPE_TEXT_VARIATION_URI);
        Api api = screen.api;
        screen.button(I18n.text(R.string.kaa_message_71038c53bb), true, () -> {
            String url = link.getText().toString().trim();
            if (url.isEmpty()) {
                screen.error(I18n.text(R.string.kaa_message_57c5dafe8e));
                return;
            }
            Runnable waiting = screen.preparing();
            screen.job(I18n.jobKey(R.string.kaa_message_057bcc28ee),
                () -> save(api, url, api.subscription(url, waiting), "personal"), (ui, saved) -> {
                    ui.toast(I18n.text(R.string.kaa_message_20e9b80541));
                    ui.home();
                });
        });
        screen.button(I18n.text(R.string.kaa_message_8441c98aeb), false, screen::account);
    }

    static void profile(MainActivity screen) {
        screen.page = "profile";
        if (!screen.api.canResumeSession()) {
            screen.login();
            return;
        }
        Api api = screen.api;
        screen.job(I18n.jobKey(R.string.kaa_message_48db2fee44), () -> api.get(Api.MINI + "/account"),
            (ui, value) -> {
                if (ui.api == api && "profile".equals(ui.page)) profile(ui, (JSONObject) value);
            });
    }

    private static void profile(MainActivity screen, JSONObject account) {
        screen.shell(I18n.text(R.string.kaa_message_d626c3df66));
        LinearLayout card = screen.card();
        card.addView(screen.label(I18n.text(R.string.kaa_message_9683f9fe78), 17, KaaUi.TEXT, true));
        screen.gap(card, 8);
        card.addView(screen.label(I18n.text(R.string.kaa_message_abd894bf06) + ": "
            + I18n.ltr(account.optString("email")), 15, KaaUi.MUTED, false));
        screen.gap(card, 6);
        boolean linked = account.optBoolean("telegram_linked");
        card.addView(screen.label("Telegram: " + (linked ? "привязан" : I18n.text(R.string.kaa_message_f66b7c67cb)),
            15, KaaUi.MUTED, false));
        screen.add(card, 0);
        if (!linked) {
            screen.button("Привязать Telegram", false, () -> TelegramAccountLink.start(screen));
            screen.button("Проверить привязку Telegram", false, () -> TelegramAccountLink.confirm(screen));
        }
        screen.button("Бонусы KAA", true, () -> ReferralController.open(screen, "home"));
        screen.text(I18n.text(R.string.kaa_language_title) + ": " + LocaleIds.flagLabel(AppLanguage.current()),
            15, KaaUi.MUTED);
        screen.button(I18n.text(R.string.kaa_language_action), false, () -> language(screen));
        screen.button(I18n.text(R.string.kaa_message_f6cb26f921), false, screen::tvApproval);
        screen.button(I18n.text(R.string.kaa_message_3364af49d2), false, () -> signOut(screen));
    }

    /** The interface languages; a choice waits for the account to confirm it. */
    static void language(MainActivity screen) {
        screen.page = "language";
        screen.shell(I18n.text(R.string.kaa_language_title));
        screen.text(I18n.text(screen.api.canResumeSession() ? R.string.kaa_language_account
            : R.string.kaa_language_device), 15, KaaUi.MUTED);
        for (int index = 0; index < LocaleIds.CODES.length; index++) {
            String code = LocaleIds.CODES[index];
            screen.button(LocaleIds.LABELS[index], code.equals(AppLanguage.current()), () -> {
                AppLanguage.select(screen, code, true);
                screen.toast(I18n.text(R.string.kaa_language_saved));
                LanguageSync.request(screen, true);
                screen.recreate();
            });
        }
    }

    /** Ends this sign-in after a confirmation; the server revokes its native session. */
    private static void signOut(MainActivity screen) {
        new AlertDialog.Builder(screen).setTitle(I18n.text(R.string.kaa_message_1d748c603b))
            .setMessage(I18n.text(screen.tv() ? R.string.kaa_message_6be97e4122 : R.string.kaa_message_2ab73c77f8)
                + I18n.text(R.string.kaa_message_8b335042f4))
            .setNegativeButton(I18n.text(R.string.kaa_action_cancel), null)
            .setPositiveButton(I18n.text(R.string.kaa_message_5690c2e63b), (dialog, which) ->
                screen.job(I18n.jobKey(R.string.kaa_message_ca2a34fca9), () -> {
                    Api api = screen.api;
                    api.logout();
                    api.vault.remove("connection");
                    return null;
                }, (ui, ignored) -> {
                    if (SoltaTroService.mode() != PowerConnectView.OFF) ui.startService(
                        new Intent(ui, SoltaTroService.class).setAction(SoltaTroService.DISCONNECT));
                    ui.googleLogin().clear(ui.getMainExecutor());
                    ui.dashboard = null;
                    ui.accountGeneration++;
                    ui.login();
                    ui.toast(I18n.text(R.string.kaa_message_344ad3c4e3));
                }))
            .show();
    }
}
