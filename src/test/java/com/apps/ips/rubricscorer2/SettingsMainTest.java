/*
 * Checks the Settings list on a phone-sized screen and on a wide one. Every row label must be
 * shown, and tapping each must open the expected activity without that activity closing at once.
 * The wide layout also shows the group headings App data and Miscellaneous, which the phone layout
 * leaves out. Both tests run the same walk over ROWS and the two social rows.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

    /**
     * Pairs each row's visible label with the activity class its tap must start; the walk follows
     * this order.
     */
    static final Object[][] ROWS = {
            {"Subscription", SettingsSubscription.class}, {"Backup restore", SettingsBackup.class},
            {"Main display", SettingsMainDisplay.class}, {"PDF header", SettingsPDFHeader.class},
            {"Security", SettingsSecurity.class}, {"Google Classroom", SettingsGoogleClassroom.class},
            {"Bulk email", SettingsBulkEmailOptions.class}, {"Cloud options", SettingsCloudAccount.class},
            {"Menu other apps", OtherApps.class}};

    /** Every row opens its screen with the extras it reads; the two social rows send view intents. */
    static void eachRowOpensItsScreen(SettingsMain settings) {
        for (Object[] row : ROWS) {
            tap(screen(settings), (String) row[0]);
            // next takes this intent off the queue, so the following tap's intent is the one read
            // next.
            Activity opened = next(settings);
            assertEquals(row[1], opened.getClass());
            // Fails if the opened screen finished itself during setup.
            assertFalse((String) row[0], opened.isFinishing());
        }
        tap(screen(settings), "Follow on facebook");
        Intent facebook = shadowOf(settings).getNextStartedActivity();
        // These rows start a view intent on a web address rather than a screen of the app, so only
        // the action and the address are checked.
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("http://www.facebook.com/ExampleAppPage", facebook.getDataString());
        tap(screen(settings), "You tube tutorials");
        Intent youtube = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertTrue(youtube.getDataString().startsWith("http://www.youtube.com/playlist?list="));
    }

    @Test
    public void phoneListsEveryRowAndEachOpensItsScreen() {
        SettingsMain settings = menu(startApp(null), 5);
        List<String> shown = TestViews.texts(screen(settings));
        assertFalse(shown.contains("App data"));
        for (Object[] row : ROWS) assertTrue(shown.toString(), shown.contains((String) row[0]));
        eachRowOpensItsScreen(settings);
    }

    /**
     * A width of 900dp selects the wide layout's resources for this test only.
     */
    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    public void wideScreenGroupsTheRowsInCards() {
        SettingsMain settings = menu(startApp(null), 5);
        List<String> shown = TestViews.texts(screen(settings));
        assertTrue(shown.toString(), shown.containsAll(List.of("App data", "Miscellaneous")));
        eachRowOpensItsScreen(settings);
    }
}
