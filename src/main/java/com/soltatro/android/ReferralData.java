/*
 * Turns referral and bonus-redemption data from the server into Russian text for display, and
 * checks the values a bonus redemption needs before the user confirms it. publicLink, reason,
 * stage and history each map a server value to a string and fall back to a safe default for
 * unknown input. failure maps error codes carried by SubscriptionFetch.Failure to messages,
 * reusing reason where a code matches an eligibility status. Confirmation holds an account, a
 * quote and a UUID operation key, and rejects out-of-range fields when constructed. It round-trips
 * through json and restore, so a pending or submitted redemption can be saved and reloaded for the
 * same account.
 */
package com.soltatro.android;

import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;

final class ReferralData {
    private ReferralData() {}

    static String publicLink(JSONObject source) {
        // A missing key gives an empty value, which parses but fails the scheme check below, so
        // the method returns empty.
        String value = source.optString("url", "");
        try {
            URI uri = new URI(value);
            // Only a plain https link to the fixed referral host is returned: it must use the
            // default port and have no credentials, query or fragment, and its path must be /r/
            // followed by 8 to 256 letters, digits, underscores or hyphens; for example, /r/abc is
            // rejected as too short.
            if ("https".equals(uri.getScheme()) && "referrals.example".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null
                    && uri.getPath().matches("/r/[A-Za-z0-9_-]{8,256}")) {
                return value;
            }
        } catch (Exception ignored) {
            // A malformed link is treated as no link.
        }
        // Callers receive an empty string to mean there is no usable link.
        return "";
    }

    /**
     * Any unrecognised status gets the generic "refresh or contact support" text; a null value
     * throws NullPointerException because it is a String switch.
     */
    static String reason(String value) {
        switch (value) {
            case "ready":
                return "Бонусные дни применяются к Основной подписке после вашего подтверждения.";
            case "active_trial":
                return "Баллы продолжают копиться. Обмен станет доступен после завершения Пробного доступа.";
            case "separate_subscription":
                return "Сейчас действует отдельная подписка. Баллы сохранены; обмен для этого типа доступа пока недоступен.";
            case "account_unavailable":
                return "Обмен недоступен для этого аккаунта. Обратитесь в поддержку KAA.";
            case "insufficient_points":
                return "Пока недостаточно баллов для одного дня доступа. Приглашайте друзей — баллы сохраняются.";
            default:
                return "Сейчас обмен недоступен. Обновите сведения или обратитесь в поддержку KAA.";
        }
    }

    /**
     * Any unknown stage falls back to an "information is being updated" label.
     */
    static String stage(String value) {
        switch (value) {
            case "registered":
                return "Зарегистрировался";
            case "trial":
                return "Активировал Пробный доступ";
            case "purchased":
                return "Оплатил подписку";
            case "refunded":
                return "Возврат оплаты";
            case "connected":
                return "Подключился";
            default:
                return "Сведения обновляются";
        }
    }

    /**
     * Several server spellings collapse into three labels (credit for a friend, exchange for
     * access days, reversal of a credit); anything else is shown as a generic balance change.
     */
    static String history(String value) {
        switch (value) {
            case "referral":
            case "referral_purchase":
            case "referral_reward":
                return "Бонус за друга";
            case "subscription":
            case "spend":
            case "bonus_spend":
            case "redemption":
            case "bonus_redeem":
                return "Обмен на дни доступа";
            case "refund":
            case "reversal":
            case "referral_refund":
                return "Отмена начисления";
            default:
                return "Изменение бонусного баланса";
        }
    }

    /**
     * Non-Failure exceptions and unknown codes both fall through to UserErrors.message; codes that
     * match an eligibility status reuse reason, so both paths show the same wording.
     */
    static String failure(Exception error) {
        if (!(error instanceof SubscriptionFetch.Failure)) return UserErrors.message(error);
        String code = ((SubscriptionFetch.Failure) error).code;
        switch (code) {
            case "BONUS_QUOTE_EXPIRED":
            case "BONUS_INVALID_QUOTE":
                return "Срок расчёта истёк. Получите новый расчёт; списание требует нового подтверждения.";
            case "BONUS_INSUFFICIENT_POINTS":
                return reason("insufficient_points");
            case "BONUS_INVALID_DAYS":
                return "Укажите целое число дней в доступном диапазоне.";
            case "BONUS_SEPARATE_SUBSCRIPTION":
                return reason("separate_subscription");
            case "BONUS_ACTIVE_TRIAL":
                return reason("active_trial");
            case "BONUS_ACCOUNT_UNAVAILABLE":
                return reason("account_unavailable");
            case "BONUS_IDEMPOTENCY_CONFLICT":
                return "Не удалось подтвердить эту операцию. Обновите баланс и историю; не повторяйте её с другим ключом.";
            case "BONUS_STATE_CHANGED":
                return "Условия доступа или баланс изменились. Получите новый расчёт и проверьте его перед подтверждением.";
            default:
                return UserErrors.message(error);
        }
    }

    /**
     * A quote id is letters, digits, underscores or hyphens, then a dot, then exactly 64 lowercase
     * hex characters, with at most 2048 characters in all.
     */
    static boolean validQuote(String value) {
        return value != null && value.length() <= 2048
                && value.matches("[A-Za-z0-9_-]+\\.[a-f0-9]{64}");
    }

    static boolean validTarget(String value) {
        return "primary".equals(value) || "primary:new".equals(value);
    }

    /**
     * Accepts only canonical UUID text: fromString also parses short forms such as "1-1-1-1-1" or
     * uppercase hex, but their lowercase, zero-padded toString differs, so the comparison rejects
     * them; null throws inside the try and yields false.
     */
    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Immutable record of a bonus redemption awaiting confirmation; submitted marks one that has
     * already been sent.
     */
    static final class Confirmation {
        final String account;
        final String operation;
        final JSONObject quote;
        final boolean submitted;

        Confirmation(String account, JSONObject quote, String operation) {
            this(account, quote, operation, false);
        }

        Confirmation(String account, JSONObject quote, String operation,
                boolean submitted) {
            // optInt defaults to 0, so a missing days or device_limit fails its lower bound; the
            // -1 defaults make a missing points_cost or balance_after fail as well; days must lie
            // in 1..365.
            if (account == null || account.isEmpty() || quote == null
                    || !validQuote(quote.optString("quote_id"))
                    || !uuid(operation) || !validTarget(quote.optString("target"))
                    || quote.optInt("days") < 1 || quote.optInt("days") > 365
                    || quote.optLong("points_cost", -1) < 0
                    || quote.optLong("balance_after", -1) < 0
                    || quote.optInt("device_limit") < 1) {
                throw new IllegalArgumentException("Invalid bonus confirmation");
            }
            this.account = account;
            this.quote = quote;
            this.operation = operation;
            this.submitted = submitted;
        }

        /**
         * Builds a new validated copy with submitted set, leaving this instance unchanged.
         */
        Confirmation forSubmission() {
            return new Confirmation(account, quote, operation, true);
        }

        /**
         * The keys written here must match those read by restore.
         */
        JSONObject json() throws Exception {
            return Api.obj("account", account, "operation", operation,
                    "quote", quote, "submitted", submitted);
        }

        /**
         * Throws Api.AccountChanged when the saved account differs from the current one; a missing
         * quote or operation throws from the JSON getters, and out-of-range fields throw
         * IllegalArgumentException from the constructor.
         */
        static Confirmation restore(String value, String account) throws Exception {
            JSONObject object = new JSONObject(value);
            if (!account.equals(object.optString("account"))) throw new Api.AccountChanged();
            return new Confirmation(account, object.getJSONObject("quote"),
                    object.getString("operation"), object.optBoolean("submitted"));
        }
    }
}
