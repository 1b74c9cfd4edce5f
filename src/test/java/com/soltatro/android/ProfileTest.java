/*
 * Walks the profile screens against the stub backend. Telegram is linked through the bot and then
 * checked. The bonus area covers copying the link, the QR dialog, friend pages, points history and
 * redeeming points for days. An expired calculation is refused and calculated again, and the
 * language choice is saved to the account and taken back from it after a restart.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.soltatro.android.stubs.Backend;
import com.soltatro.android.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static final String EMAIL = "dina@example.com";

    @Before
    public void host() {
        Host.install();
    }

    /**
     * Signs in, opens the subscription tab, waits until loading ends, then opens the profile entry
     * and waits for its marker text; each wait lets the asynchronous load finish before the next
     * click.
     */
    static MainActivity profile(String email) {
        MainActivity activity = SignInTest.signIn(email);
        Host.click(activity, I18n.text(R.string.kaa_nav_subscription));
        Host.until(() -> !activity.busy);
        Host.click(activity, I18n.text(R.string.kaa_message_d626c3df66));
        Host.until(() -> Host.texts(activity).contains(I18n.text(R.string.kaa_message_9683f9fe78)));
        return activity;
    }

    /**
     * Joins all visible texts into one string, so a partial phrase such as a point count can be
     * found inside a longer label.
     */
    static boolean shows(Activity activity, String text) {
        return Host.texts(activity).toString().contains(text);
    }

    @Test
    public void telegramIsLinkedThroughTheBotAndCheckedAfterwards() {
        MainActivity activity = profile(EMAIL);
        // The email is compared in the form wrapped by I18n.ltr, which is how the screen displays
        // it.
        assertTrue(shows(activity, I18n.ltr(EMAIL)));
        assertTrue(shows(activity, I18n.text(R.string.kaa_message_f66b7c67cb)));
        Host.click(activity, "Привязать Telegram");
        Host.until(() -> !activity.busy);
        // Linking opens the bot's URL with a start parameter in a separate activity, which
        // Robolectric records instead of launching.
        Intent bot = shadowOf(activity).getNextStartedActivity();
        assertTrue(bot.getDataString().startsWith("https://t.me/example_service_bot?start="));
        Host.click(activity, "Проверить привязку Telegram");
        Host.until(() -> !activity.busy);
        // Checking before the bot has confirmed the link shows a not-yet-confirmed dialog;
        // Backend.telegramBot then plays the bot's part, so the next check succeeds.
        assertTrue(Host.dialog().startsWith("Привязка ещё не подтверждена"));
        Backend.telegramBot(EMAIL);
        Host.click(activity, "Проверить привязку Telegram");
        Host.until(() -> ShadowToast.showedToast("Telegram привязан к вашему аккаунту Nimbus"));
        Host.until(() -> shows(activity, "Telegram: привязан"));
    }

    @Test
    public void bonusPointsAreRedeemedForDaysOfAccess() throws Exception {
        MainActivity activity = profile(EMAIL);
        // Twenty-two friends are referred, the first two with purchases and the rest only
        // registered, which the stub backend counts as 200 points.
        for (int friend = 0; friend < 22; friend++) Backend.referFriend(EMAIL, friend < 2 ? "purchased" : "registered");
        Host.click(activity, "Бонусы KAA");
        Host.until(() -> shows(activity, "200 баллов"));
        Host.click(activity, "Скопировать ссылку");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://referrals.example/r/"));
        Host.click(activity, "Показать QR-код");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        Host.click(activity, "Приглашённые друзья");
        // Friend 20 appears on the first page; the next page shows friend 22 and no longer shows
        // friend 20.
        Host.until(() -> shows(activity, "Друг № 20"));
        Host.click(activity, "Следующие друзья");
        Host.until(() -> shows(activity, "Друг № 22") && !shows(activity, "Друг № 20"));
        Host.click(activity, "К бонусам");
        Host.until(() -> !activity.busy);
        Host.click(activity, "История баллов");
        Host.until(() -> shows(activity, "Бонус за друга"));
        Host.click(activity, "К бонусам");
        Host.until(() -> !activity.busy);

        Host.click(activity, "Обменять баллы на дни");
        Host.until(() -> shows(activity, "Рассчитать обмен"));
        Host.type(activity, "Количество дней", "3");
        Host.click(activity, "Рассчитать обмен");
        Host.until(() -> shows(activity, "Создание Основной подписки"));
        // Cancelling the calculation returns to the form, so a second calculation is needed before
        // anything can be confirmed.
        Host.click(activity, "Отменить расчёт");
        Host.until(() -> shows(activity, "Рассчитать обмен"));
        Host.click(activity, "Рассчитать обмен");
        Host.until(() -> shows(activity, "Подтвердить обмен"));
        Host.click(activity, "Подтвердить обмен");
        Host.until(() -> shows(activity, "Бонусные дни добавлены"));
        assertTrue(Backend.paid(EMAIL));
        // Redeeming 3 days marks the account as paid and lowers the balance from 200 to 190.
        assertEquals(190, Backend.points(EMAIL));
        Host.click(activity, "Моя подписка");
        Host.until(() -> shows(activity, I18n.text(R.string.kaa_access_active)));
    }

    @Test
    public void anExpiredCalculationIsDroppedAndCalculatedAgain() throws Exception {
        MainActivity activity = profile(EMAIL);
        Backend.referFriend(EMAIL, "purchased");
        ReferralController.open(activity, "redeem");
        Host.until(() -> shows(activity, "Рассчитать обмен"));
        Host.click(activity, "Рассчитать обмен");
        Host.until(() -> shows(activity, "Подтвердить обмен"));
        // Moving the stub clock three minutes ahead lets the quote expire; the confirmation is
        // refused, the form comes back and the balance stays at 100.
        Backend.advance(3 * 60_000);
        Host.click(activity, "Подтвердить обмен");
        Host.until(() -> Host.dialog().startsWith("Срок расчёта истёк"));
        Host.until(() -> shows(activity, "Рассчитать обмен"));
        assertEquals(100, Backend.points(EMAIL));
    }

    @Test
    public void aChosenLanguageIsSavedToTheAccountAndOneChosenElsewhereIsTaken() throws Exception {
        MainActivity activity = profile(EMAIL);
        Host.click(activity, I18n.text(R.string.kaa_language_action));
        Host.click(activity, LocaleIds.LABELS[8]);
        // Choosing LABELS[8] switches the app language to "ar" at once; the wait ensures the
        // backend has stored it and no change is still pending.
        assertEquals("ar", AppLanguage.current());
        Host.until(() -> "ar".equals(Backend.locale(EMAIL)) && !AppLanguage.pending(activity));
        // A newly started activity lays out right to left because Arabic is a right-to-left
        // language.
        View root = ((ViewGroup) SignInTest.start().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());

        // A language set on the account elsewhere replaces the local choice after a restart and
        // leaves nothing pending.
        Backend.chooseLocale(EMAIL, "de");
        Host.restart();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> "de".equals(AppLanguage.current()));
        assertFalse(AppLanguage.pending(restarted));
    }
}
