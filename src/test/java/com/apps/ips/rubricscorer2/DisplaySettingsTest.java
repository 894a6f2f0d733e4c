/*
 * Checks that the main display settings change what the scoring screen, the student summary and
 * the PDF show. data() gives class 0 one rubric with two rows and three columns worth 1, 2 and 4
 * points, and scores Ann 1.0 and 4.0. display() opens settings item 5 and then Main display, and
 * summary() taps Ann and opens menu item 21. Settings land in UserDB when a switch or dialog acts.
 * The tests cycle MainActivity through its lifecycle, or reopen the summary, before checking the
 * new display.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
    SharedPreferences prefs;

    @Before
    public void data() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
        prefs.edit()
                .putString("classNames", " ,Biology,,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames0", " ,Lab report, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,,,,, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ")
                .putString("columnPoints0", " ,1.0,2.0,4.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Method,Results, ")
                .putString("cellDescriptions0", " ,m1,m2,m4,r1,r2,r4, ")
                .putString("score0AnnLee7", " ,0,0,1,2, ")
                .putString("scoreValues0AnnLee7", " ,1.0,4.0, ")
                .commit();
    }

    static StudentSummary summary(MainActivity main) {
        tap(screen(main), "Ann Lee");
        return menu(main, 21);
    }

    static SettingsMainDisplay display(MainActivity main) {
        SettingsMain settings = menu(main, 5);
        tap(screen(settings), "Main display");
        return next(settings);
    }

    /** Types value into the open dialog's field and saves. */
    static void enterInDialog(String value) {
        AlertDialog dialog = (AlertDialog) dialog();
        TestViews.findEditText(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static int colorOf(StudentSummary summary, String text) {
        return ((TextView) TestViews.findText(screen(summary), text)).getCurrentTextColor();
    }

    @Test
    public void scoreLineOfTheScoringViewFollowsMainDisplay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tap(screen(main), "Ann Lee");
        assertTrue(TestViews.texts(screen(main)).contains("Score: 2.5/4  62.5%  5/8"));
        SettingsMainDisplay display = display(main);
        display.percentSwitch.performClick();
        display.onBackPressed();
        // The restarted MainActivity redraws its score line. With percent turned off, the line
        // keeps points and total but drops 62.5%.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(TestViews.texts(screen(main)).toString(), TestViews.texts(screen(main)).contains("Score: 2.5/4  5/8"));
    }

    @Test
    public void scoreFormatMinimumAveragingAndLimitsChangeTheSummary() {
        MainActivity main = startApp(null);
        StudentSummary before = summary(main);
        assertTrue(TestViews.texts(screen(before)).containsAll(List.of("2.5/4", "62.5%", "5/8")));
        assertEquals(before.yellowColor, colorOf(before, "62.5%"));

        SettingsMainDisplay display = display(main);
        display.gradeScaleSwitch.performClick();
        display.totalSwitch.performClick();
        display.minPercentSwitch.performClick();
        // Labels are tapped by their current text. 50% is the minimum percent, >= 70% is the upper
        // limit, and 50% - 90% is the lower limit once the upper limit became 90.
        tap(screen(display), "50%");
        enterInDialog("70");
        tap(screen(display), ">= 70%");
        enterInDialog("90");
        tap(screen(display), "50% - 90%");
        enterInDialog("95");
        // A lower limit of 95, above the upper limit of 90, is refused with this message, so the
        // next tap still finds the old label.
        assertTrue(TestViews.texts(dialogView()).contains("The lower limit must be lower than the upper limit. The limit was not changed."));
        tap(screen(display), "50% - 90%");
        enterInDialog("60");
        display.onBackPressed();
        // scoreFormat ends with the minimum percent, 70. scoreLimits holds the upper limit and
        // then the lower one.
        assertEquals(" ,true,true,false,true,true,70, ", prefs.getString("scoreFormat", ""));
        assertEquals(" ,90,60, ", prefs.getString("scoreLimits", ""));

        StudentSummary after = summary(main);
        List<String> shown = TestViews.texts(screen(after));
        // The 70% minimum raises 62.5% to 70%, and 0.7 × 4 = 2.8. Since 70 lies between 60 and 90,
        // it stays yellow, and the total switch has hidden 5/8.
        assertTrue(shown.toString(), shown.containsAll(List.of("C-", "2.8/4", "70%")));
        assertFalse(shown.contains("5/8"));
        assertEquals(after.yellowColor, colorOf(after, "70%"));

        display = display(main);
        tap(screen(display), "Mean");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        // Popup item 1 stores power averaging. The summary then shows 4/4 and 100%, which is above
        // the upper limit, so it turns green.
        assertEquals("power", prefs.getString("averageCalc", ""));
        display.onBackPressed();
        after = summary(main);
        shown = TestViews.texts(screen(after));
        assertTrue(shown.toString(), shown.containsAll(List.of("A+", "4/4", "100%")));
        assertEquals(after.greenColor, colorOf(after, "100%"));
    }

    @Test
    public void darkModeSwitchesTheSettingsAndTheMainScreen() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        SettingsMainDisplay display = display(main);
        display.darkModeSwitch.performClick();
        assertTrue(prefs.getBoolean("darkMode", false));
        // The dark mode switch saves at once and finishes this screen. next() then picks up the
        // newly started copy, which shows the switch on.
        assertTrue(display.isFinishing());
        SettingsMainDisplay restarted = next(display);
        assertTrue(restarted.darkModeSwitch.isChecked());
        start.pause().stop().restart().resume();
        idle();
        MainActivity rebuilt = start.get();
        // After the lifecycle cycle the controller holds a new MainActivity, and the screen it
        // starts from menu item 4 receives darkMode true.
        assertNotSame(main, rebuilt);
        shadowOf(rebuilt).clickMenuItem(4);
        assertTrue(shadowOf(rebuilt).getNextStartedActivity().getBooleanExtra("darkMode", false));
    }

    @Test
    public void pdfColourAndPhotoSwitchesReachThePdfs() throws Exception {
        FileProviders.reset();
        MainActivity main = startApp(null);
        SettingsMainDisplay display = display(main);
        assertTrue(display.pdfColorSwitch.isChecked());
        display.pdfColorSwitch.performClick();
        display.pdfIncludePhotoSwitch.performClick();
        display.onBackPressed();
        assertTrue(prefs.getBoolean("pdfIncludePhoto", false));

        tap(screen(main), "Ann Lee");
        shadowOf(main).clickMenuItem(30);
        PdfTest.runUntilIdle();
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "PDF/Ann_Lee_7_Biology_Lab report.pdf");
        List<String> fills = PdfTest.fills(pdf);
        // With PDF colour off, this RGB fill must be absent from Ann's report.
        assertFalse(fills.toString(), fills.contains("48,58,166"));
    }
}
