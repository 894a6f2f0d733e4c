package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return next(activity);
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the text, or the row around it that takes the tap. */
    static void tap(View root, String text) {
        View view = TestViews.findText(root, text);
        assertNotNull(text + " not shown in " + TestViews.texts(root), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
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
