/*
 * Reaches the FAQ and the other-apps screen through the SettingsFlow navigation helpers and checks
 * what they show. It repeats the store-link check once for each market value passed to startApp.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaqOtherAppsTest {

    @Test
    public void faqShowsItsQuestionsAndAnswers() {
        FAQ faq = menu(startApp(null), 3);
        List<String> shown = TestViews.texts(screen(faq));
        assertTrue(shown.toString(), shown.containsAll(List.of("1. " + faq.getString(R.string.Question1), faq.getString(R.string.Answer1),
                "6. " + faq.getString(R.string.Question6), faq.getString(R.string.Answer6))));
    }

    @Test
    public void otherAppsLinksOpenTheStoreOfTheMarket() {
        String[][] markets = {{null, "market://details?id=com.apps.ips.classplanner2"},
                {"com.amazon.venezia", "amzn://apps/android?p=com.apps.ips.classplanner2"},
                {"com.sec.android.app.samsungapps", "samsungapps://ProductDetail/com.apps.ips.classplanner2"}};
        for (String[] market : markets) {
            SettingsMain settings = menu(startApp(market[0]), 5);
            tap(screen(settings), "Menu other apps");
            OtherApps apps = next(settings);
            // The daily task tracker entry is listed only when startApp got null.
            assertEquals(market[0] == null, TestViews.texts(screen(apps)).contains("  Daily task tracker"));
            tap(screen(apps), "  Class calendar");
            // The tap starts a VIEW intent, which Robolectric records instead of launching.
            Intent store = shadowOf(apps).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(market[1], store.getDataString());
        }
    }
}
