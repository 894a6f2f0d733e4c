/*
 * Checks passcode handling from settings through app start, using SettingsFlow's static helpers to
 * start MainActivity, open settings screens and find dialogs. The Security screen sets, changes
 * and clears the passcode kept under "passcode" in the "UserDB" preferences. After that, every
 * start must ask for it in a dialog until the right one is entered. ShadowDialog.getLatestDialog
 * reports only the newest dialog, so the tests reset it before a start and compare dialog
 * identities to tell a new prompt from one already shown.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    static SettingsSecurity openSecurity() {
        // Menu item 5 leads to settings, and the screen that the Security tap starts is expected
        // to be a SettingsSecurity.
        SettingsMain settings = menu(startApp(null), 5);
        tap(screen(settings), "Security");
        return next(settings);
    }

    /**
     * Fills all three fields on every call, so text left from an earlier attempt never carries
     * over, then taps the button by its label.
     */
    static void enter(SettingsSecurity screen, String current, String passcode, String confirm, String button) {
        screen.currentInput.setText(current);
        screen.newInput.setText(passcode);
        screen.confirmInput.setText(confirm);
        tap(screen(screen), button);
    }

    /** Answers the start's passcode dialog; returns the dialog shown afterwards. */
    static Dialog answer(AlertDialog asked, String passcode) {
        ((EditText) TestViews.findEditText(asked.getWindow().getDecorView())).setText(passcode);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's handling finish before the newest dialog is read.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void passcodeIsSetChangedClearedAndAskedForAtTheStart() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
        SettingsSecurity screen = openSecurity();
        assertTrue(TestViews.texts(screen(screen)).contains("No passcode is set."));
        enter(screen, "", "1234", "1243", "Set passcode");
        assertEquals("The passcodes do not match", text(screen.messageText));
        enter(screen, "", "1234", "1234", "Set passcode");
        assertEquals("1234", prefs.getString("passcode", null));

        // Changing needs the current passcode; after the wrong one, 1234 still works in the next
        // attempt.
        enter(screen, "9999", "5678", "5678", "Change passcode");
        assertEquals("Wrong passcode", text(screen.messageText));
        enter(screen, "1234", "5678", "5678", "Change passcode");
        assertEquals("5678", prefs.getString("passcode", null));

        // Reset so that the dialog found next belongs to this start.
        ShadowDialog.reset();
        startApp(null);
        AlertDialog asked = (AlertDialog) dialog();
        assertTrue(asked.isShowing());
        // A wrong answer replaces the prompt with a new dialog that says Wrong passcode.
        Dialog again = answer(asked, "1234");
        assertNotSame(asked, again);
        assertTrue(TestViews.texts(again.getWindow().getDecorView()).contains("Wrong passcode"));
        // The right answer opens no further dialog, so the newest one is still the same dialog,
        // now closed.
        assertSame(again, answer((AlertDialog) again, "5678"));
        assertFalse(again.isShowing());

        screen = openSecurity();
        enter(screen, "5678", "", "", "Clear passcode");
        assertFalse(prefs.contains("passcode"));
        ShadowDialog.reset();
        startApp(null);
        // With no passcode stored, a start shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void passcodeIsStillAskedAfterARecreation() {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putString("passcode", "1234").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog asked = dialog();
        // Recreating before the passcode is entered shows a fresh prompt.
        main.recreate();
        idle();
        Dialog again = dialog();
        assertNotSame(asked, again);
        assertTrue(again.isShowing());
        Dialog wrong = answer((AlertDialog) again, "9999");
        assertTrue(TestViews.texts(wrong.getWindow().getDecorView()).contains("Wrong passcode"));
        assertSame(wrong, answer((AlertDialog) wrong, "1234"));
        // Once unlocked, recreating does not ask again: no newer dialog appears.
        main.recreate();
        idle();
        assertSame(wrong, ShadowDialog.getLatestDialog());
    }
}
