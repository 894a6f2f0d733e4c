/*
 * Checks the subscription screen for each store the app can come from, chosen by the installer
 * name passed to startApp, and the features that open once a subscription is saved. Each test
 * reaches the screen through the roster screen's class alert. A purchase is granted through the
 * store library's test call before tapping Subscribe; without that call the tap leaves the status
 * unchanged. restart models a new process, showing that the saved state is rebuilt at start rather
 * than kept in memory.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.amazon.device.iap.PurchasingService;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** From the start: the roster screen's locked class alert leads to the subscription screen. */
    static SettingsSubscription openSubscription(MainActivity main) {
        // The alert's wording is checked before its button is tapped, so a missing lock fails here
        // rather than as a missing screen.
        ManageStudents students = menu(main, 4);
        tap(screen(students), students.classNameText.getText().toString());
        assertTrue(TestViews.texts(dialogView()).contains("Without a subscription you can use only the first class. Subscribe to use up to 20 classes."));
        tap(dialogView(), "Go to subscription");
        return next(students);
    }

    static GlobalVar app() {
        return (GlobalVar) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
    }

    /** A new start as a new process makes it: GlobalVar's flags start false, the store keeps what it sold. */
    static MainActivity restart(String installer) {
        // GlobalVar is the application object and outlives activities, so its flag is cleared by
        // hand. The assertion requires getReady to be false right after the start.
        app().setSaved(false);
        MainActivity main = startApp(installer);
        assertFalse(app().getReady());
        return main;
    }

    static long today() {
        // Whole days since the epoch in UTC, since 86400000 is the number of milliseconds in a
        // day. The next licence check is stored in this unit.
        return System.currentTimeMillis() / 86400000;
    }

    @Test
    public void googleShowsPriceDeclinesRestoresNothingAndManages() {
        SettingsSubscription screen = openSubscription(startApp(null));
        assertEquals("Google", screen.market);
        assertEquals("$1.99USD/Month", text(screen.priceText));
        assertTrue(screen.priceText.getTextSize() > 0);
        assertEquals("Not subscribed", text(screen.statusText));

        // The label has spaces around it and must be matched exactly. With no purchase approved,
        // the tap ends with nothing saved.
        tap(screen(screen), "  Subscribe ");
        assertEquals("Not subscribed", text(screen.statusText));
        assertFalse(app().getSaved());

        tap(screen(screen), "RESTORE");
        // Restore with nothing bought answers with a dialog and saves nothing.
        assertTrue(TestViews.texts(dialogView()).contains("No active subscription was found to restore."));
        assertFalse(app().getSaved());

        tap(screen(screen), "MANAGE");
        // Manage opens the store's subscription page as a view intent.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.apps.ips.rubricscorer2", view.getDataString());
    }

    @Test
    public void amazonShowsPriceDeclinesRestoresNothingAndATestsGrantSubscribes() {
        SettingsSubscription screen = openSubscription(startApp("com.amazon.venezia"));
        assertEquals("Amazon", screen.market);
        assertEquals("$1.99/Month", text(screen.priceText));
        assertEquals("Not subscribed", text(screen.statusText));
        // The Amazon layout has no MANAGE button.
        assertNull(TestViews.findText(screen(screen), "MANAGE"));

        tap(screen(screen), "  Subscribe ");
        tap(screen(screen), "RESTORE");
        assertEquals("Not subscribed", text(screen.statusText));
        assertFalse(app().getSaved());
        // A declined purchase or an empty restore must not schedule a licence check.
        assertFalse(prefs().contains("nextLicenseCheckInDays"));

        PurchasingService.approveNextPurchase();
        tap(screen(screen), "  Subscribe ");
        assertEquals("Your subscription is active.", text(screen.statusText));
        assertEquals(View.INVISIBLE, screen.subscribeButton.getVisibility());
        assertTrue(app().getSaved());
        // A grant schedules the next licence check ten days ahead; for example, today() = 20000
        // stores 20010.
        assertEquals(today() + 10, prefs().getInt("nextLicenseCheckInDays", 0));
        // After a fresh start the subscription is found again, and visibleClasses rises to 10.
        assertEquals(10, restart("com.amazon.venezia").visibleClasses);
        assertTrue(app().getSaved());
    }

    @Test
    public void samsungShowsPriceDeclinesRestoresNothingAndATestsGrantSubscribes() {
        SettingsSubscription screen = openSubscription(startApp("com.sec.android.app.samsungapps"));
        assertEquals("SS", screen.market);
        assertEquals("$1.99/Month", text(screen.priceText));
        assertEquals("Not subscribed", text(screen.statusText));

        tap(screen(screen), "  Subscribe ");
        tap(screen(screen), "RESTORE");
        assertEquals("Not subscribed", text(screen.statusText));
        assertFalse(app().getSaved());
        assertFalse(prefs().contains("nextLicenseCheckInDays"));

        // Same sequence as Amazon, with the grant made through this call on the screen.
        c.b.a.b.a.a.d.d_2.approveNextPayment(screen);
        tap(screen(screen), "  Subscribe ");
        assertEquals("Your subscription is active.", text(screen.statusText));
        assertTrue(app().getSaved());
        assertEquals(today() + 10, prefs().getInt("nextLicenseCheckInDays", 0));
        assertEquals(10, restart("com.sec.android.app.samsungapps").visibleClasses);
        assertTrue(app().getSaved());
    }

    @Test
    public void gatesHoldUnpaidAndOpenAfterATestsGrantAndANewStart() {
        // Stores an Essay rubric for class index 1 and sets classNumber to 1, after which the main
        // screen lists Essay.
        prefs().edit().putInt("classNumber", 1).putString("rubricNames1", " ,Essay, ").commit();
        MainActivity main = restart(null);
        assertFalse(app().getSaved());
        tap(screen(main), "Essay");
        List<String> rubric = TestViews.texts(screen(next(main)));
        // While unpaid, the rubric screen leaves out Edit positive notes and the roster hides its
        // visible classes panel.
        assertFalse(rubric.contains("Edit positive notes"));
        ManageStudents students = menu(main, 4);
        assertEquals(View.GONE, students.visibleClassesPanel.getVisibility());

        SettingsSubscription screen = openSubscription(main);
        Purchases.approveNextPurchase();
        tap(screen(screen), "  Subscribe ");
        assertEquals("Your subscription is active.", text(screen.statusText));
        assertTrue(app().getSaved());

        // The grant shows at once on the subscription screen, but these gates are checked after a
        // restart, which must find the subscription again.
        main = restart(null);
        assertTrue(app().getSaved());
        students = menu(main, 4);
        assertEquals(View.VISIBLE, students.visibleClassesPanel.getVisibility());
        // Tapping Class 2 now opens a class popup.
        tap(screen(students), "Class 2");
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        tap(screen(main), "Essay");
        rubric = TestViews.texts(screen(next(main)));
        assertTrue(rubric.contains("Edit positive notes"));
    }

    /** The student rubric PDF of the scoring view, as text. */
    static String studentPdf(MainActivity main) throws Exception {
        // Called twice in one test. The file is deleted after reading, so the second call cannot
        // pass on the first call's PDF.
        FileProviders.reset();
        shadowOf(main).clickMenuItem(30);
        PdfTest.runUntilIdle();
        // Takes the activity this started off the queue, so it does not remain there for later
        // reads.
        shadowOf(main).getNextStartedActivity();
        // The name joins the student's first name, last name and number with the class and rubric
        // names.
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "PDF/Ann_Lee_7_Class 1_Essay.pdf");
        String text = PdfTest.text(pdf, new float[3]);
        pdf.delete();
        return text;
    }

    @Test
    public void pdfWatermarkHoldsUnpaidAndGoesAfterATestsGrant() throws Exception {
        FileProviders.reset();
        prefs().edit().putString("rubricNames0", " ,Essay, ").putString("classStudentNames0", " ,Ann,Lee,7, ").commit();
        MainActivity main = startApp(null);
        tap(screen(main), "Ann Lee");
        assertTrue(studentPdf(main).contains("Free version"));

        SettingsSubscription screen = openSubscription(main);
        Purchases.approveNextPurchase();
        tap(screen(screen), "  Subscribe ");
        assertTrue(app().getSaved());
        // The watermark disappears without a restart.
        assertFalse(studentPdf(main).contains("Free version"));
    }
}
