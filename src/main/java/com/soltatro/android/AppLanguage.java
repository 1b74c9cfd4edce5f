package com.soltatro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The interface language: the stored choice or the system's, installed as the I18n backend. Texts
 * stay Russian; the locale sets number and date formats and the text direction. A choice made on
 * this device stays pending until the account has confirmed it.
 */
final class AppLanguage {
    private static volatile String current = "ru";

    private AppLanguage() {}

    static String current() { return current; }

    static void load(Context context) {
        install(LocaleIds.initial(prefs(context).getString("locale", ""),
                Locale.getDefault().toLanguageTag()));
    }

    static boolean pending(Context context) {
        return prefs(context).getBoolean("pending", false);
    }

    static void synchronizedAccount(Context context) {
        prefs(context).edit().putBoolean("pending", false).apply();
    }

    static void select(Context context, String code, boolean pending) {
        String value = LocaleIds.initial(code, current);
        prefs(context).edit().putString("locale", value).putBoolean("pending", pending).apply();
        install(value);
    }

    private static void install(String code) {
        current = code;
        Locale locale = Locale.forLanguageTag(code);
        I18n.install(new I18n.Backend() {
            @Override public Locale locale() { return locale; }
            @Override public String text(int id) { return I18nRu.text(id); }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("language", Context.MODE_PRIVATE);
    }
}
