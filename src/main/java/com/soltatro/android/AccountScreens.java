package com.soltatro.android;

import java.time.ZoneId;

/** The account screens: the subscription tab and the profile. */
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
    }

    static void profile(MainActivity screen) {
        screen.page = "profile";
        screen.shell(I18n.text(R.string.kaa_message_d626c3df66));
    }
}
