/*
 * Moves through the app under Robolectric the way a user moves between screens: start the
 * launcher, click a menu item or a row, then build whatever activity that click asked to start.
 * Every action idles the main looper so posted work and dialogs are finished before the next
 * lookup. next consumes the started intent, so each click that opens a screen needs exactly one
 * next call; otherwise a later call reads an older intent.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Walks the app from its start the way a user does: menus, rows, dialogs. */
final class SettingsFlow {
    private SettingsFlow() {
    }

    /** The launcher, installed by installer (null: Google Play), so it picks its market. */
    static MainActivity startApp(String installer) {
        // Set before the activity is built, because setup runs onCreate straight away.
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), installer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the screen that from asked to start. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Takes the intent off Robolectric's started-activity queue and removes it, so a second
        // call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            // The class comes from the intent's component, so the returned type is whatever the
            // app asked for. A mismatched T fails at the caller's assignment.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Building with the intent hands its extras to the new screen. setup takes the
            // activity through create, start and resume.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the options menu item with this id and returns the screen that click opens.
     */
    static <T extends Activity> T menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return next(activity);
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the text, or the row around it that takes the tap (the first such among equal texts). */
    static void tap(View root, String text) {
        View view = tappable(root, text);
        assertNotNull(text + " not tappable in " + TestViews.texts(root), view);
        view.performClick();
        idle();
    }

    /**
     * Searches depth-first in child order, so the first match in layout order wins. For a matching
     * text it climbs to the nearest view with a click listener, itself included; for example, a
     * row layout with a listener around its label is returned. A match with no such view above it
     * yields null here, and the search moves on to the next sibling.
     */
    private static View tappable(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
