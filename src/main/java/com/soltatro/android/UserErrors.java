/*
 * Turns failures into localized text for the user. Failure and ArgumentFailure carry a Kind and
 * take their message from local when they are built. message maps any Throwable back to text:
 * Kind-carrying failures go through local, subscription fetch failures go through server with the
 * backend status and code, and other IO errors are classified by type. legacyCode maps fixed
 * Russian server messages to codes that server recognizes.
 */
package com.soltatro.android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Converts local and backend failures into user-facing messages. */
final class UserErrors {
    /**
     * Local failure categories; each one maps to one text in local, and RESPONSE_TOO_LARGE shares
     * the invalid-response text.
     */
    enum Kind {
        TIMEOUT, UNREACHABLE, CONNECTION_CLOSED, NETWORK, TLS, INTERRUPTED,
        INVALID_LINK, RESPONSE_TOO_LARGE, INVALID_RESPONSE, GOOGLE_UNAVAILABLE,
        TRIAL_UNAVAILABLE, TRIAL_DEVICES_BOUND, LOCATION_UNAVAILABLE, NO_CONFIGURATIONS,
        INVALID_CONFIGURATION, UNSAFE_CONFIGURATION
    }

    /**
     * Checked form of a Kind failure; its exception message is resolved through local at
     * construction.
     */
    static final class Failure extends IOException {
        final Kind kind;
        Failure(Kind kind) {
            super(local(kind));
            this.kind = kind;
        }
    }

    /**
     * Unchecked counterpart of Failure, for paths that report bad input as
     * IllegalArgumentException.
     */
    static final class ArgumentFailure extends IllegalArgumentException {
        final Kind kind;
        ArgumentFailure(Kind kind) {
            super(local(kind));
            this.kind = kind;
        }
    }

    /**
     * Only the Kind derived from the IO error is carried into the new Failure.
     */
    static Failure transport(IOException e) {
        return new Failure(transportKind(e));
    }

    /**
     * The checks run from specific to general. SocketTimeoutException extends
     * InterruptedIOException, so it must be tested before INTERRUPTED. ConnectException and
     * NoRouteToHostException extend SocketException, so they must be tested before
     * CONNECTION_CLOSED.
     */
    private static Kind transportKind(IOException e) {
        if (e instanceof SocketTimeoutException) return Kind.TIMEOUT;
        if (e instanceof SSLException) return Kind.TLS;
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException
                || e instanceof ConnectException) return Kind.UNREACHABLE;
        if (e instanceof SocketException || e instanceof EOFException) return Kind.CONNECTION_CLOSED;
        if (e instanceof InterruptedIOException) return Kind.INTERRUPTED;
        return Kind.NETWORK;
    }

    /**
     * Failure is itself an IOException, so it is checked before the generic IOException branch;
     * otherwise it would be classified as NETWORK and lose its own Kind.
     */
    static String message(Throwable e) {
        if (e instanceof Failure) return local(((Failure)e).kind);
        if (e instanceof ArgumentFailure) return local(((ArgumentFailure)e).kind);
        if (e instanceof SubscriptionFetch.PreparingTimeout) {
            return I18n.text(R.string.kaa_message_7c67349854);
        }
        if (e instanceof SubscriptionFetch.Failure) {
            SubscriptionFetch.Failure f = (SubscriptionFetch.Failure)e;
            return server(f.status, f.code);
        }
        if (e instanceof IOException) return local(transportKind((IOException)e));
        if (e instanceof InterruptedException) return local(Kind.INTERRUPTED);
        return I18n.text(R.string.kaa_message_3f5fa01331);
    }

    /**
     * Every constant has a case. The trailing AssertionError is reached only if a constant is
     * added without one, and it also satisfies the compiler, which does not treat an enum switch
     * as exhaustive.
     */
    static String local(Kind kind) {
        switch (kind) {
            case TIMEOUT: return I18n.text(R.string.kaa_message_89af3b684a);
            case UNREACHABLE: return I18n.text(R.string.kaa_message_cf2d48faf4);
            case CONNECTION_CLOSED: return I18n.text(R.string.kaa_message_664aeb6d6d);
            case NETWORK: return I18n.text(R.string.kaa_message_dcb78d2653);
            case TLS: return I18n.text(R.string.kaa_message_8fc21208a3);
            case INTERRUPTED: return I18n.text(R.string.kaa_message_b375b61e46);
            case INVALID_LINK: return I18n.text(R.string.kaa_message_df18591285);
            case RESPONSE_TOO_LARGE:
            case INVALID_RESPONSE: return I18n.text(R.string.kaa_message_62acb91fb0);
            case GOOGLE_UNAVAILABLE: return I18n.text(R.string.kaa_message_4b2f0b6ebb);
            case TRIAL_UNAVAILABLE: return I18n.text(R.string.kaa_message_498ef5f916);
            case TRIAL_DEVICES_BOUND: return I18n.text(R.string.kaa_message_04e2f3452c);
            case LOCATION_UNAVAILABLE: return I18n.text(R.string.kaa_message_54b9436589);
            case NO_CONFIGURATIONS: return I18n.text(R.string.kaa_message_8028e72622);
            case INVALID_CONFIGURATION: return I18n.text(R.string.kaa_message_67a5d65e7b);
            case UNSAFE_CONFIGURATION: return I18n.text(R.string.kaa_message_e9eb92b50e);
        }
        throw new AssertionError(kind);
    }

    /**
     * Matches whole messages exactly, so any other wording gives an empty string, which server
     * treats as an unknown code. message must not be null, because a String switch throws
     * NullPointerException on null.
     */
    static String legacyCode(String message) {
        switch (message) {
            case "Вход по почте ещё готовится.": return "EMAIL_LOGIN_UNAVAILABLE";
            case "Подтверждение Google недействительно. Повторите вход.":
                return "GOOGLE_PROOF_REJECTED";
            case "Время подтверждения истекло. Повторите вход через Google.":
            case "Подтверждение уже использовано. Повторите вход.":
            case "Время входа истекло. Нажмите «Войти через Google» ещё раз.":
                return "GOOGLE_PROOF_EXPIRED";
            case "Не удалось отправить письмо. Попробуйте позже.":
                return "EMAIL_DELIVERY_UNAVAILABLE";
            case "Вход через Google пока недоступен. Используйте вход по почте.":
                return "GOOGLE_UNAVAILABLE";
            case "Код неверен, истёк или аккаунт недоступен.":
                return "EMAIL_CODE_REJECTED";
            case "Регистрация новых аккаунтов временно отключена.":
                return "SIGNUP_DISABLED";
            default: return "";
        }
    }

    /**
     * A known code always wins over the status. Null becomes an empty string first so the String
     * switch does not throw.
     */
    static String server(int status, String code) {
        if (code == null) code = "";
        switch (code) {
            case "TRAFFIC_EXHAUSTED":
            case "TRAFFIC_LIMIT":
            case "QUOTA_EXHAUSTED": return I18n.text(R.string.kaa_message_145e4b59a4);
            case "DAILY_LIMIT":
            case "DAILY_TRAFFIC_LIMIT": return I18n.text(R.string.kaa_message_5c88b3995b);
            case "DEVICE_SLOT_ALREADY_BOUND": return I18n.text(R.string.kaa_message_2c8f8153aa);
            case "DEVICE_LIMIT_REACHED":
            case "DEVICE_LIMIT_OVERAGE": return I18n.text(R.string.kaa_message_3069d23ec4);
            case "NATIVE_CSRF_INVALID": return I18n.text(R.string.kaa_message_dbf0d94d7a);
            case "SESSION_EXPIRED": return I18n.text(R.string.kaa_message_acc6af2a89);
            case "ACCOUNT_CHANGED": return I18n.text(R.string.kaa_message_92cc3bfd2a);
            case "SESSION_RENEWAL_REQUIRED": return I18n.text(R.string.kaa_message_7a39bf2576);
            case "HWID_REQUIRED": return I18n.text(R.string.kaa_message_cefb72957b);
            case "SUBSCRIPTION_NODES_PREPARING":
                return I18n.text(R.string.kaa_message_ef2a1fecb9);
            case "GOOGLE_PROOF_REJECTED":
            case "GOOGLE_PROOF_EXPIRED":
                return I18n.text(R.string.kaa_message_8551e15d79);
            case "EMAIL_CODE_REJECTED":
                return I18n.text(R.string.kaa_message_68d39bfd15);
            case "EMAIL_DELIVERY_UNAVAILABLE":
                return I18n.text(R.string.kaa_message_0f1e103ec0);
            case "SIGNUP_DISABLED": return I18n.text(R.string.kaa_message_c745a3210e);
            case "EMAIL_LOGIN_UNAVAILABLE":
                return I18n.text(R.string.kaa_message_be039e11af);
            case "INVITATION_UNAVAILABLE": return I18n.text(R.string.kaa_message_4eb01861a6);
            case "INVITATION_EXPIRED": return I18n.text(R.string.kaa_message_9d07daad10);
            case "GOOGLE_UNAVAILABLE": return local(Kind.GOOGLE_UNAVAILABLE);
            default:
                // For an unknown code the order is 429, then any status of 500 or more, then 401,
                // then generic. For example, 503 with code "XYZ" gives the server-error text, and
                // 400 with no code gives the generic text.
                if (status == 429) return I18n.text(R.string.kaa_message_71f54425cd);
                if (status >= 500) return I18n.text(R.string.kaa_message_ff185c21de);
                if (status == 401) return I18n.text(R.string.kaa_message_10c4e4d845);
                return I18n.text(R.string.kaa_message_11f5489588);
        }
    }
}
