/*
 * Every formatter reads the installed backend's locale at call time, so installing a new backend
 * changes all later output. String ids can be encoded as job keys and turned back into text later.
 */
package com.soltatro.android;

import java.text.NumberFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/** Resolves UI strings and locale-aware formats through a replaceable backend, Russian by default. */
final class I18n {
    interface Backend {
        Locale locale();
        String text(int resourceId);
    }

    /**
     * volatile, so a backend installed on one thread is seen by readers on other threads.
     */
    private static volatile Backend backend = new Backend() {
        @Override public Locale locale() { return Locale.forLanguageTag("ru"); }
        @Override public String text(int id) { return I18nRu.text(id); }
    };

    static void install(Backend nextBackend) {
        // A null backend is ignored and the current one is kept.
        if (nextBackend != null) backend = nextBackend;
    }

    static Locale locale() { return backend.locale(); }

    static String text(int id, Object... args) {
        String value = backend.text(id);
        // String.format runs only when arguments are given, so a text containing a literal % is
        // returned unchanged when called without them.
        return args.length == 0 ? value : String.format(locale(), value, args);
    }

    static String ltr(String value) {
        // Wraps the value in the Unicode LEFT-TO-RIGHT ISOLATE and POP DIRECTIONAL ISOLATE marks;
        // null or empty input gives an empty string.
        return value == null || value.isEmpty() ? "" : "\u2066" + value + "\u2069";
    }

    static String number(long value) {
        NumberFormat format = NumberFormat.getIntegerInstance(locale());
        // Grouping is off, so 1234567 prints as 1234567 without separators.
        format.setGroupingUsed(false);
        return format.format(value);
    }

    static String decimal(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(locale());
        format.setGroupingUsed(false);
        // Always exactly two fraction digits: 3.5 becomes 3,50 under the Russian locale.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    static String date(String instant, ZoneId zone) {
        // The instant must carry an offset; otherwise parse throws DateTimeParseException.
        OffsetDateTime value = OffsetDateTime.parse(instant);
        return value.atZoneSameInstant(zone).format(DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale()));
    }

    static String jobKey(int id) { return "i18n:" + id; }

    static String jobText(String key) {
        if (!key.startsWith("i18n:")) return key;
        // Reverses jobKey: i18n:42 resolves text 42, and 5 is the prefix length. Keys without the
        // prefix, or with a non-numeric suffix, come back unchanged.
        try { return text(Integer.parseInt(key.substring(5))); }
        catch (NumberFormatException error) { return key; }
    }
}
