/*
 * Builds the referral bonus screens on a MainActivity: the home summary with the permanent invite
 * link, the rules text, paged invited friends, the points history and the flow that trades points
 * for subscription days. Every loader captures the screen's Api and its identity epoch, runs the
 * request through screen.job and renders only if current() still matches, so a late response after
 * a logout or account switch is dropped. The exchange goes redeem, preview, quote, confirm. Before
 * each network step the calculation is stored in api.vault under a per-account key, so an
 * interrupted confirmation can be shown again and retried instead of starting over.
 */
package com.soltatro.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReferralController {
    /**
     * Vault key for the saved exchange calculation; each account gets its own key, so calculations
     * of different accounts never mix.
     */
    private static String pendingKey(String account) {
        return "referral_confirmation_" + account;
    }

    /**
     * Clears the current account's saved calculation unless its JSON says it was submitted; an
     * empty value means nothing is saved and is left as is. A submitted one is kept because the
     * server may already have applied it, and redeem uses it to offer a retry. Stored text that is
     * not valid JSON makes the JSONObject constructor throw to the caller.
     */
    static void clearUnconfirmed(Api api) throws Exception {
        String key = pendingKey(api.accountKey());
        String value = api.vault.get(key);
        if (!value.isEmpty() && !new JSONObject(value).optBoolean("submitted"))
            api.vault.put(key, "");
    }

    private ReferralController() {}

    /**
     * Entry point for every referral section. The page name and a loading placeholder are set
     * before the session check; without a resumable session the user is sent to login with a hint
     * and nothing is loaded. Any section other than rules, friends, history or redeem, including
     * null, falls through to home.
     */
    static void open(MainActivity screen, String section) {
        // Without an Api there is nothing to load, so the call does nothing.
        if (screen.api == null)
            return;
        screen.page = "referral_" + section;
        screen.shell("Бонусы KAA");
        screen.text("Загружаем сведения…", 15, KaaUi.MUTED);
        if (!screen.api.canResumeSession()) {
            screen.login();
            screen.toast("Войдите в KAA, чтобы открыть свою постоянную ссылку и бонусный баланс.");
            return;
        }
        if ("rules".equals(section))
            rules(screen);
        else if ("friends".equals(section))
            friends(screen, 0, false);
        else if ("history".equals(section))
            history(screen);
        else if ("redeem".equals(section))
            redeem(screen);
        else
            home(screen);
    }

    /**
     * True only while the screen still uses the same Api object and that Api's identity epoch
     * equals the one captured when the request started; callbacks render nothing otherwise.
     */
    private static boolean current(MainActivity screen, Api api, long generation) {
        return screen.api == api && api.identityEpoch() == generation;
    }

    /**
     * Expired sessions go to showFailure on their own path; every other error becomes a readable
     * message through ReferralData.failure and is shown with screen.error.
     */
    private static void failure(MainActivity screen, Exception error) {
        if (error instanceof Api.SessionExpired) screen.showFailure(error);
        else screen.error(ReferralData.failure(error));
    }

    /**
     * Loads the referral summary in the background and hands it to renderHome; rules and redeem
     * read the same endpoint.
     */
    private static void home(MainActivity screen) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Загружаем бонусы…",
            () -> api.get("/api/miniapp/v1/referral"),
            (owner, value) -> {
                if (current(owner, api, generation)) renderHome(owner, (JSONObject) value);
            },
            ReferralController::failure);
    }

    /**
     * Rebuilds the page from the summary JSON; missing numeric fields read as 0 through optLong
     * and optInt. Copy, share and QR actions appear only when publicLink returns a non-empty link,
     * otherwise a refresh hint replaces them.
     */
    private static void renderHome(MainActivity screen, JSONObject data) {
        screen.page = "referral_home";
        screen.shell("Пригласите друга в \u041a\u0410\u0410");
        String link = ReferralData.publicLink(data);
        LinearLayout balance = screen.card();
        balance.addView(screen.label("Бонусный баланс", 15, KaaUi.MUTED, false));
        screen.gap(balance, 8);
        balance.addView(screen.label(I18n.number(data.optLong("balance")) + " баллов", 28, KaaUi.ACCENT, true));
        screen.gap(balance, 12);
        balance.addView(screen.label("Приглашено: " + I18n.number(data.optInt("invited"))
            + " · Оплатили: " + I18n.number(data.optInt("qualified")), 14, KaaUi.MUTED, false));
        screen.add(balance, 0);

        screen.text("За первую подтверждённую покупку друга — " + I18n.number(data.optInt("reward"))
            + " баллов. " + I18n.number(data.optInt("day_cost"))
            + " баллов = 1 день доступа. Регистрация и Пробный доступ не начисляют этот бонус.", 15, KaaUi.MUTED);
        if (!link.isEmpty()) {
            LinearLayout invite = screen.card();
            invite.addView(screen.label("Ваша постоянная ссылка", 17, KaaUi.TEXT, true));
            screen.gap(invite, 10);
            TextView url = screen.label(link, 14, KaaUi.MUTED, false);
            // Forced left-to-right so the URL keeps its order inside right-to-left text;
            // selectable so it can also be copied by hand.
            url.setTextDirection(View.TEXT_DIRECTION_LTR);
            url.setTextIsSelectable(true);
            invite.addView(url);
            screen.add(invite, 16);
            // Puts the link on the system clipboard as plain text with an invite label.
            screen.button("Скопировать ссылку", true, () -> {
                ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Приглашение KAA", link));
                screen.toast("Ссылка скопирована");
            });
            // Sends the link through the system share chooser, so the user picks the target app
            // each time.
            screen.button("Поделиться приглашением", false, () -> {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Приглашаю в KAA \ud83d\udc0d: " + link);
                screen.startActivity(Intent.createChooser(share, "Приглашение KAA"));
            });
            screen.button("Показать QR-код", false, () -> qr(screen, link));
        } else screen.text("Не удалось получить ссылку. Обновите сведения.", 15, KaaUi.MUTED);

        // The redemption block may be absent; an empty reason is passed to ReferralData.reason in
        // that case so the status line is still drawn.
        JSONObject redeem = data.optJSONObject("redemption");
        String reason = ReferralData.reason(redeem == null ? "" : redeem.optString("reason"));
        screen.text(reason, 15, KaaUi.MUTED);
        screen.button("Правила программы", false, () -> rules(screen));
        screen.button("Обменять баллы на дни", true, () -> redeem(screen));
        screen.button("Приглашённые друзья", false, () -> friends(screen, 0, false));
        screen.button("История баллов", false, () -> history(screen));
        screen.button("Обновить сведения", false, () -> home(screen));
    }

    /**
     * Fetches the summary again only for the reward and day_cost numbers placed into the fixed
     * rule paragraphs; each paragraph becomes its own card.
     */
    private static void rules(MainActivity screen) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Загружаем правила…", () -> api.get("/api/miniapp/v1/referral"),
            (owner, value) -> {
                if (!current(owner, api, generation)) return;
                JSONObject data = (JSONObject) value;
                owner.page = "referral_rules";
                owner.shell("Правила программы");
                String[] paragraphs = new String[] {
                    "Ваша постоянная ссылка закреплена за аккаунтом KAA и одинакова на всех устройствах. Друг начинает на сайте и подтверждает электронную почту; Telegram не обязателен.",
                    "За первую оплаченную и подтверждённую сервером покупку нового друга начисляется "
                        + I18n.number(data.optInt("reward")) + " баллов. Переход по ссылке, регистрация, Пробный доступ и повторные покупки не дают повторного бонуса за этого друга.",
                    I18n.number(data.optInt("day_cost")) + " баллов обмениваются на 1 день доступа. Баллы — не деньги: вывод и обмен на наличные не предусмотрены. Баланс и операции определяет сервер KAA.",
                    "Во время активного Пробного доступа баллы копятся, но обмен недоступен до его завершения. Баллы не продлевают Пробный доступ.",
                    "Существующая Основная подписка продлевается с сохранением профиля и лимита устройств. Если Основной нет и другого активного доступа нет, за баллы можно создать Основную на одно устройство — без предварительной покупки.",
                    "При отдельной активной или подарочной подписке без Основной обмен пока недоступен. Баллы сохраняются. Для заблокированного аккаунта обмен недоступен.",
                    "Перед обменом сервер рассчитывает срок, стоимость и лимит устройств. Изменение доступа происходит только после вашего явного подтверждения; при изменении условий нужен новый расчёт.",
                    "Возврат покупки друга отменяет начисленный бонус. Если баллы уже потрачены, связанные бонусные дни могут быть компенсированы или отменены по правилам сервиса. Повторный возврат не создаёт повторного списания.",
                    "В списке друзей показаны только анонимный номер, дата, этап и бонусы. Контакты и платёжные данные друзей не раскрываются. Свой аккаунт и повторный вход не считаются новым приглашённым другом.",
                };
                for (String text : paragraphs) {
                    LinearLayout card = owner.card();
                    card.addView(owner.label(text, 15, KaaUi.TEXT, false));
                    owner.add(card, 12);
                }
                owner.button("К бонусам", true, () -> home(owner));
            }, ReferralController::failure);
    }

    /**
     * Draws the invite link as a 384 by 384 QR code in a dialog. Each matrix cell maps to a black
     * or white pixel in row-major order at index y * size + x, so the cell at x 5, y 2 lands at
     * 773. Any failure from encoding or bitmap creation shows a message pointing back to the link
     * instead of crashing.
     */
    private static void qr(MainActivity screen, String link) {
        try {
            int size = 384;
            BitMatrix matrix = new MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
            ImageView image = new ImageView(screen);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setPadding(screen.dp(18), screen.dp(18), screen.dp(18), screen.dp(18));
            image.setContentDescription("QR-код вашей постоянной ссылки KAA");
            new AlertDialog.Builder(screen).setTitle("Приглашение KAA").setView(image)
                .setPositiveButton("Закрыть", null).show();
        } catch (Exception error) {
            screen.error("Не удалось показать QR-код. Используйте постоянную ссылку.");
        }
    }

    /**
     * Loads one page of invited friends starting at offset; the request always asks for 20. With
     * preserveScroll false the page is rebuilt with a fresh shell and the stage counts; with true,
     * shell and counts are skipped and the new cards are added to what is already on screen.
     */
    private static void friends(MainActivity screen, int offset, boolean preserveScroll) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Загружаем друзей…", () -> api.get(
            "/api/miniapp/v1/referral/friends?limit=20&offset=" + offset),
            (owner, value) -> {
                if (!current(owner, api, generation)) return;
                JSONObject data = (JSONObject) value;
                if (!preserveScroll) {
                    owner.page = "referral_friends";
                    owner.shell("Приглашённые друзья");
                    JSONObject counts = data.optJSONObject("counts");
                    if (counts != null) owner.text("Зарегистрировались: " + I18n.number(counts.optInt("registered"))
                        + " · Пробный доступ: " + I18n.number(counts.optInt("trial_activated"))
                        + " · Подключились: " + I18n.number(counts.optInt("connected"))
                        + " · Оплатили: " + I18n.number(counts.optInt("purchased"))
                        + " · Возврат: " + I18n.number(counts.optInt("refunded")), 14, KaaUi.MUTED);
                }
                // A missing or empty items array shows the empty-state hint instead of cards.
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0)
                    owner.text("Пока здесь нет друзей. Поделитесь своей ссылкой.", 16, KaaUi.MUTED);
                else for (int index = 0; index < items.length(); index++) {
                    JSONObject friend = items.getJSONObject(index);
                    LinearLayout card = owner.card();
                    card.addView(owner.label("Друг № " + I18n.number(friend.optInt("friend_number")),
                        17, KaaUi.TEXT, true));
                    owner.gap(card, 8);
                    card.addView(owner.label(ReferralData.stage(friend.optString("stage")), 15, KaaUi.ACCENT, false));
                    owner.gap(card, 8);
                    card.addView(owner.label(AccountScreens.date(friend.optString("joined_at")), 13, KaaUi.MUTED, false));
                    owner.gap(card, 6);
                    card.addView(owner.label("Начислено: " + I18n.number(friend.optLong("reward_points")) + " баллов", 14, KaaUi.MUTED, false));
                    owner.add(card, 12);
                }
                // The next page starts at offset plus the server's limit, defaulting to 20, so
                // offset 0 with has_more leads to 20, then 40. No next button appears once offset
                // reaches 10000, which caps paging at that depth.
                if (data.optBoolean("has_more") && offset < 10000)
                    owner.button("Следующие друзья", false,
                        () -> friends(owner, offset + data.optInt("limit", 20), false))
                        .setTag("referral_more");
                // The previous page steps back a fixed 20 and never below zero: offset 20 goes to
                // 0, and offset 10 also goes to 0 through Math.max.
                if (offset > 0) owner.button("Предыдущие друзья", false,
                    () -> friends(owner, Math.max(0, offset - 20), false));
                owner.button("К бонусам", false, () -> home(owner));
            }, ReferralController::failure);
    }

    /**
     * Shows the points history; the endpoint is called without paging parameters.
     */
    private static void history(MainActivity screen) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Загружаем историю…", () -> api.get("/api/miniapp/v1/referral/history"),
            (owner, value) -> {
                if (!current(owner, api, generation)) return;
                owner.page = "referral_history";
                owner.shell("История баллов");
                owner.text("Последние 50 событий. Возврат оплаты может отменить начисленный бонус.", 14, KaaUi.MUTED);
                JSONArray items = ((JSONObject) value).optJSONArray("items");
                if (items == null || items.length() == 0) owner.text("Операций пока нет.", 16, KaaUi.MUTED);
                else for (int index = 0; index < items.length(); index++) {
                    JSONObject operation = items.getJSONObject(index);
                    LinearLayout card = owner.card();
                    // Positive amounts get a leading plus and the accent colour; zero and negative
                    // amounts get no added sign and the normal text colour.
                    long amount = operation.optLong("amount");
                    card.addView(owner.label((amount > 0 ? "+" : "") + I18n.number(amount) + " баллов",
                        20, amount > 0 ? KaaUi.ACCENT : KaaUi.TEXT, true));
                    owner.gap(card, 7);
                    card.addView(owner.label(ReferralData.history(operation.optString("kind")), 15, KaaUi.TEXT, false));
                    owner.gap(card, 7);
                    card.addView(owner.label(AccountScreens.date(operation.optString("created_at")), 13, KaaUi.MUTED, false));
                    owner.add(card, 10);
                }
                owner.button("К бонусам", false, () -> home(owner));
            }, ReferralController::failure);
    }

    /**
     * Starts the exchange. The job fetches the summary and the saved calculation together and
     * returns them as a two-element array, summary first. A saved calculation takes over the
     * screen; otherwise the days form appears only when the server allows spending and at least
     * one day is affordable.
     */
    private static void redeem(MainActivity screen) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Проверяем условия обмена…",
            () -> new Object[] {api.get("/api/miniapp/v1/referral"),
                api.vault.get(pendingKey(api.accountKey()))},
            (owner, value) -> {
                if (!current(owner, api, generation)) return;
                Object[] parts = (Object[]) value;
                JSONObject data = (JSONObject) parts[0];
                owner.page = "referral_redeem";
                owner.shell("Бонусные дни");
                owner.text("Баланс: " + I18n.number(data.optLong("balance")) + " баллов", 22, KaaUi.ACCENT);
                JSONObject redeem = data.optJSONObject("redemption");
                owner.text(ReferralData.reason(redeem == null ? "" : redeem.optString("reason")), 15, KaaUi.MUTED);

                // A saved calculation is shown again; if it cannot be restored, a new one is offered.
                String saved = (String) parts[1];
                // The return skips the days form, so a stored calculation has to be confirmed or
                // cancelled before a new one can be requested. If restore throws, the saved value
                // stays in the vault and the normal form is drawn instead.
                if (!saved.isEmpty()) {
                    try {
                        quote(owner, ReferralData.Confirmation.restore(saved, api.accountKey()), true);
                        return;
                    } catch (Exception incompleteOrExpired) {
                    }
                }
                if (redeem != null && redeem.optBoolean("can_spend")) {
                    // The upper bound is max_days, falling back to available_days, and never above
                    // 365; affordable then also caps by available_days. Example: max_days 500 and
                    // available_days 40 give hardMaximum 365 and affordable 40; with both fields
                    // missing both are 0 and no form is shown.
                    int hardMaximum = Math.min(365, redeem.optInt("max_days",
                        redeem.optInt("available_days")));
                    int affordable = Math.min(hardMaximum, redeem.optInt("available_days", hardMaximum));
                    if (affordable > 0) {
                        owner.text("Доступно до " + I18n.number(affordable)
                            + " дней. Сначала получите точный расчёт — баллы пока не списываются.", 15, KaaUi.MUTED);
                        // The field starts at 1, the smallest accepted value.
                        EditText days = owner.input("Количество дней", InputType.TYPE_CLASS_NUMBER);
                        days.setText("1");
                        owner.button("Рассчитать обмен", true, () -> {
                            final int requested;
                            try {
                                // Text that is not an integer, such as an empty field, "2.5" or a
                                // number too large for int, gets the same range message as
                                // out-of-range values; 0 parses but fails the range check below.
                                requested = Integer.parseInt(days.getText().toString().trim());
                            } catch (Exception invalid) {
                                owner.error("Укажите целое число дней от 1 до " + affordable + ".");
                                return;
                            }
                            if (requested < 1 || requested > affordable) {
                                owner.error("Укажите целое число дней от 1 до " + affordable + ".");
                                return;
                            }
                            preview(owner, requested);
                        });
                    }
                }
                owner.button("К бонусам", false, () -> home(owner));
            }, ReferralController::failure);
    }

    /**
     * Asks the server to price the requested days, passing the captured generation along with the
     * request. Inside the background job a Confirmation is built from the quote with a fresh
     * random UUID and written to the vault before returning, so the calculation is saved even if
     * the screen has moved on, and redeem will show it later.
     */
    private static void preview(MainActivity screen, int days) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        // The account is read once up front so the vault key and the Confirmation name the same
        // account the request was made for.
        String account = api.accountKey();
        screen.job("Рассчитываем обмен…", () -> {
            JSONObject quote = api.postForIdentity("/api/miniapp/v1/referral/bonus/preview",
                Api.obj("days", days), generation);
            ReferralData.Confirmation confirmation = new ReferralData.Confirmation(
                account, quote, UUID.randomUUID().toString());
            api.vault.put(pendingKey(account), confirmation.json().toString());
            return confirmation;
        }, (owner, value) -> {
            if (current(owner, api, generation)) {
                owner.page = "referral_redeem";
                owner.shell("Подтвердите обмен");
                quote(owner, (ReferralData.Confirmation) value, false);
            }
        }, ReferralController::failure);
    }

    /**
     * Renders a calculation with its confirm button. restored selects the wording for a
     * calculation coming back from the vault or from a failed confirmation, as opposed to one just
     * priced. The heading depends only on whether target equals primary:new; any other target is
     * labelled as an extension.
     */
    private static void quote(MainActivity screen, ReferralData.Confirmation confirmation, boolean restored) {
        JSONObject quote = confirmation.quote;
        LinearLayout card = screen.card();
        String heading = "primary:new".equals(quote.optString("target"))
            ? "Создание Основной подписки" : "Продление Основной подписки";
        card.addView(screen.label(heading, 19, KaaUi.TEXT, true));
        screen.gap(card, 12);
        card.addView(screen.label("Дней: " + I18n.number(quote.optInt("days"))
            + " · Баллов к списанию: " + I18n.number(quote.optLong("points_cost")), 16, KaaUi.TEXT, false));
        screen.gap(card, 9);
        card.addView(screen.label("Баланс после: " + I18n.number(quote.optLong("balance_after")) + " баллов"
            + "\nУстройств: " + I18n.number(quote.optInt("device_limit"))
            + "\nДоступ до: " + AccountScreens.date(quote.optString("expires_after")), 15, KaaUi.MUTED, false));
        // The current-expiry line appears only when expires_before is present, not JSON null and
        // not empty.
        if (!quote.isNull("expires_before") && !quote.optString("expires_before").isEmpty()) {
            screen.gap(card, 7);
            card.addView(screen.label("Текущий срок: "
                + AccountScreens.date(quote.optString("expires_before")), 14, KaaUi.MUTED, false));
        }
        screen.add(card, 16);
        screen.text(restored
            ? "Сохранено подтверждение предыдущего расчёта. Если ответ был потерян, повтор использует тот же ключ и не списывает баллы дважды. Просроченный расчёт сервер отклонит."
            : "Расчёт действует 2 минуты. Баллы будут списаны только после нажатия кнопки подтверждения. Сервер ещё раз проверит условия.", 14, KaaUi.MUTED);
        screen.button(restored ? "Подтвердить / проверить результат" : "Подтвердить обмен", true,
            () -> confirm(screen, confirmation));
        // Cancel is offered only before submission, when removing the saved entry discards a
        // calculation the server has not been asked to apply. After removal, redeem reloads the
        // form.
        if (!confirmation.submitted) screen.button("Отменить расчёт", false, () -> {
            try {
                screen.api.vault.remove(pendingKey(confirmation.account));
                redeem(screen);
            } catch (Exception error) {
                screen.showFailure(error);
            }
        });
        screen.button("Баланс и история", false, () -> home(screen));
    }

    /**
     * Sends the confirmation. The submission form is written to the vault before the idempotent
     * POST, so a lost response or a killed process still leaves a saved entry that redeem
     * restores. Confirming again reuses confirmation.operation as the idempotency argument
     * together with the same quote_id.
     */
    private static void confirm(MainActivity screen, ReferralData.Confirmation confirmation) {
        Api api = screen.api;
        long generation = api.identityEpoch();
        screen.job("Подтверждаем обмен…", () -> {
            api.vault.put(pendingKey(confirmation.account), confirmation.forSubmission().json().toString());
            return api.postIdempotent("/api/miniapp/v1/referral/bonus/confirm",
                Api.obj("quote_id", confirmation.quote.getString("quote_id")),
                confirmation.operation, confirmation.account);
        }, (owner, value) -> {
            // A stale callback for another identity leaves the vault entry and the screen
            // untouched.
            if (!current(owner, api, generation)) return;
            // Success ends the calculation: its saved entry is removed and the cached dashboard
            // state is reset, with a new HomeDashboardRefresh, so account screens do not keep
            // showing what was loaded before the exchange.
            api.vault.remove(pendingKey(confirmation.account));
            owner.dashboardUpdatedAt = 0;
            owner.dashboard = null;
            owner.accountGeneration++;
            owner.homeRefresh = new HomeDashboardRefresh();
            owner.page = "referral_home";
            owner.shell("Бонусные дни добавлены");
            JSONObject result = (JSONObject) value;
            owner.text("Баланс: " + I18n.number(result.optLong("balance_after")) + " баллов", 22, KaaUi.ACCENT);
            owner.text("Доступ до: " + AccountScreens.date(result.optString("expires_after"))
                + "\nЛимит устройств: " + I18n.number(result.optInt("device_limit")), 16, KaaUi.TEXT);
            owner.button("К бонусам", true, () -> home(owner));
            owner.button("Моя подписка", false, owner::account);
        }, (owner, error) -> {
            // Expired sessions go straight to showFailure, and the saved calculation is kept for a
            // later retry.
            if (!current(owner, api, generation)) return;
            if (error instanceof Api.SessionExpired) {
                owner.showFailure(error);
                return;
            }
            // These server codes mean the saved calculation can no longer be used.
            boolean terminal = error instanceof SubscriptionFetch.Failure
                && Arrays.asList("BONUS_QUOTE_EXPIRED", "BONUS_INVALID_QUOTE",
                    "BONUS_STATE_CHANGED", "BONUS_ACTIVE_TRIAL",
                    "BONUS_SEPARATE_SUBSCRIPTION", "BONUS_INSUFFICIENT_POINTS",
                    "BONUS_INVALID_DAYS").contains(
                    ((SubscriptionFetch.Failure) error).code);
            // Terminal codes drop the saved calculation and reload the redeem screen for a fresh
            // one; a failure while removing is ignored and redeem still runs. Any other error,
            // including one that is not a SubscriptionFetch.Failure, shows the calculation again
            // as restored so the user can retry with the same key.
            if (terminal) {
                try {
                    api.vault.remove(pendingKey(confirmation.account));
                } catch (Exception ignored) {
                }
                redeem(owner);
            } else {
                owner.page = "referral_redeem";
                owner.shell("Проверьте результат обмена");
                // The submission form is shown, the same one stored before the request.
                quote(owner, confirmation.forSubmission(), true);
            }
            // Outside the session case, the error message is shown after the next screen has been
            // started, so the user sees why the flow was reset or paused.
            failure(owner, error);
        });
    }
}
