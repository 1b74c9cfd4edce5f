/*
 * Checks small rules behind the profile screens. These are locale tag normalisation, fallback and
 * RTL detection, digit conversion and date text, and referral link and quote validation. They also
 * include failure mapping and the confirmation record that carries a quote and an operation key,
 * including restoring it for the right account.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    @Test
    public void localeTagsMapToTheSupportedCodes() {
        // Surrounding spaces are trimmed and an underscore is accepted. Simplified Chinese maps to
        // a script code while zh-TW yields empty, the legacy "in" maps to "id", and a one-letter
        // or overlong tag yields empty.
        assertEquals("en", LocaleIds.normalize(" en_US "));
        assertEquals("zh-Hans", LocaleIds.normalize("zh-CN"));
        assertEquals("traditional Chinese has no entry", "", LocaleIds.normalize("zh-TW"));
        assertEquals("id", LocaleIds.normalize("in-ID"));
        assertEquals("", LocaleIds.normalize("e"));
        assertEquals("", LocaleIds.normalize("en-" + "a".repeat(62)));
        // The first argument is used when it is supported; otherwise the second tag's language is
        // used, and when neither is supported, as with "" and sv-SE, the result is "ru".
        assertEquals("de", LocaleIds.initial("klingon", "de-DE"));
        assertEquals("ru", LocaleIds.initial("", "sv-SE"));
        assertTrue(LocaleIds.rtl("ar-EG"));
        assertFalse(LocaleIds.rtl("uk"));
        // Arabic-Indic digits become ASCII digits, and other characters stay as they are.
        assertEquals("34 мс", LocaleIds.asciiDigits("٣٤ мс"));
        // An unknown code gets the first label.
        assertEquals(LocaleIds.LABELS[0], LocaleIds.flagLabel("xx"));
        // An empty string and the literal "null" both give the unknown-date text.
        assertEquals(I18n.text(R.string.kaa_date_unknown), AccountScreens.date(""));
        assertEquals(I18n.text(R.string.kaa_date_unknown), AccountScreens.date("null"));
        assertTrue(AccountScreens.date("2026-01-01T10:00:00Z").contains("2026"));
    }

    /**
     * Builds a well-formed quote whose id is "token." followed by 64 lowercase hex characters; 3
     * days cost 30 points and leave a balance of 70.
     */
    static JSONObject quote() throws Exception {
        return Api.obj("quote_id", "token." + "ab".repeat(32), "target", "primary", "days", 3,
            "points_cost", 30, "balance_after", 70, "device_limit", 1);
    }

    @Test
    public void onlyTheProgrammesOwnLinksAndWellFormedQuotesAreKept() throws Exception {
        // Only an https link on the programme's host, with a long enough code after /r/ and no
        // query, is kept. The rejected cases are plain http, another host, a three-character code,
        // an added query and text that is not a URL; each gives an empty string.
        assertEquals("https://referrals.example/r/abcdefgh",
            ReferralData.publicLink(Api.obj("url", "https://referrals.example/r/abcdefgh")));
        for (String link : new String[] {"http://referrals.example/r/abcdefgh", "https://evil.example/r/abcdefgh",
            "https://referrals.example/r/abc", "https://referrals.example/r/abcdefgh?x=1", "not a link"}) {
            assertEquals(link, "", ReferralData.publicLink(Api.obj("url", link)));
        }
        assertTrue(ReferralData.validQuote("token." + "ab".repeat(32)));
        // The same id written in uppercase hex is refused.
        assertFalse(ReferralData.validQuote("token." + "AB".repeat(32)));
        // A 409 carrying the insufficient-points error code maps to the same reason text as
        // insufficient_points.
        assertEquals(ReferralData.reason("insufficient_points"), ReferralData.failure(
            new SubscriptionFetch.Failure(409, "BONUS_INSUFFICIENT_POINTS", "", 0)));
    }

    @Test
    public void aConfirmationIsCheckedWholeAndRestoredOnlyForItsAccount() throws Exception {
        String operation = UUID.randomUUID().toString();
        ReferralData.Confirmation confirmation = new ReferralData.Confirmation("account", quote(), operation);
        assertFalse(confirmation.submitted);
        // forSubmission returns a record marked as submitted that keeps the same operation, so a
        // retry reuses the key.
        ReferralData.Confirmation sent = confirmation.forSubmission();
        assertTrue(sent.submitted);
        assertEquals("a retry keeps the key", operation, sent.operation);
        ReferralData.Confirmation restored = ReferralData.Confirmation.restore(sent.json().toString(), "account");
        assertEquals(operation, restored.operation);
        assertTrue(restored.submitted);
        // Restoring the record under a different account throws AccountChanged instead of handing
        // back a foreign confirmation.
        assertThrows(Api.AccountChanged.class, () -> ReferralData.Confirmation.restore(sent.json().toString(), "other"));
        // Each broken quote fails the constructor: 0 or 366 days, the "gift" target, or a device
        // limit of 0.
        for (Object[] broken : new Object[][] {{"days", 0}, {"days", 366}, {"target", "gift"}, {"device_limit", 0}}) {
            JSONObject quote = quote().put((String) broken[0], broken[1]);
            assertThrows(IllegalArgumentException.class, () -> new ReferralData.Confirmation("account", quote, operation));
        }
        // A quote without points_cost is refused as a whole.
        JSONObject noCost = quote();
        noCost.remove("points_cost");
        assertThrows(IllegalArgumentException.class, () -> new ReferralData.Confirmation("account", noCost, operation));
        // The upper-cased operation id is refused.
        assertThrows(IllegalArgumentException.class,
            () -> new ReferralData.Confirmation("account", quote(), operation.toUpperCase()));
    }
}
