package com.soltatro.android;

import android.app.AlertDialog;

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
        if (screen.api.canResumeSession())
            screen.button(I18n.text(R.string.kaa_message_d626c3df66), false, screen::profile);
    }

    static void profile(MainActivity screen) {
        screen.page = "profile";
        screen.shell(I18n.text(R.string.kaa_message_d626c3df66));
        if (!screen.api.canResumeSession()) {
            screen.login();
            return;
        }
        screen.button(I18n.text(R.string.kaa_message_3364af49d2), false, () -> signOut(screen));
    }

    /** Ends this sign-in after a confirmation; the server revokes its native session. */
    private static void signOut(MainActivity screen) {
        new AlertDialog.Builder(screen).setTitle(I18n.text(R.string.kaa_message_1d748c603b))
            .setMessage(I18n.text(screen.tv() ? R.string.kaa_message_6be97e4122 : R.string.kaa_message_2ab73c77f8)
                + I18n.text(R.string.kaa_message_8b335042f4))
            .setNegativeButton(I18n.text(R.string.kaa_action_cancel), null)
            .setPositiveButton(I18n.text(R.string.kaa_message_5690c2e63b), (dialog, which) ->
                screen.job(I18n.jobKey(R.string.kaa_message_ca2a34fca9), () -> {
                    screen.api.logout();
                    return null;
                }, (ui, ignored) -> {
                    ui.googleLogin().clear(ui.getMainExecutor());
                    ui.login();
                    ui.toast(I18n.text(R.string.kaa_message_344ad3c4e3));
                }))
            .show();
    }
}
