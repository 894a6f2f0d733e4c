/*
 * Tests SettingsCloudAccount, where a teacher links Dropbox or Google Drive. Linking Dropbox goes
 * through a sign-in made while the screen is paused, and linking Drive goes through the device
 * account chooser. Each link runs a setup task that makes the app's cloud folders. The tests reach
 * the screen from the app's start through SettingsFlow. They check the stored token or account
 * name, the switch states and the folders found through DropboxApi and DriveApi.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import cloud.CloudServer;
import cloud.CloudSignIn;
import cloud.DriveApi;
import cloud.DropboxApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    @Before
    public void cloud() throws Exception {
        CloudServer.reset();
        // Setup tasks run inline unless a test swaps the executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Collects every Switch under view, depth first in layout order, into out and returns it.
     */
    static List<Switch> switches(View view, List<Switch> out) {
        if (view instanceof Switch) out.add((Switch) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) switches(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void linkDropboxThenDriveThenUnlink() throws Exception {
        SettingsMain settings = SettingsFlow.menu(SettingsFlow.startApp(null), 5);
        SettingsFlow.tap(SettingsFlow.screen(settings), "Cloud options");
        ActivityController<SettingsCloudAccount> controller =
                Robolectric.buildActivity(SettingsCloudAccount.class, shadowOf(settings).getNextStartedActivity()).setup();
        SettingsCloudAccount screen = controller.get();
        SharedPreferences prefs = screen.getSharedPreferences("UserDB", 0);
        List<Switch> sw = switches(screen.getWindow().getDecorView(), new ArrayList<>());
        // Layout order puts the Dropbox switch first and the Drive switch second.
        Switch dropbox = sw.get(0), drive = sw.get(1);

        dropbox.performClick();
        // The sign-in happens while the screen is paused and is picked up when it resumes, as when
        // the user leaves for the Dropbox page and comes back.
        controller.pause();
        CloudSignIn.signInToDropbox(screen, "teacher@school.org");
        controller.resume();
        // Runs work posted to the main thread after the setup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(prefs.getString("dropboxToken", null));
        for (String folder : new String[]{"/UserBackup", "/AutoBackup", "/CSVImport", "/RubricPhotos", "/RubricAudio", "/Sync"}) {
            assertTrue(folder, DropboxApi.file(folder).isDirectory());
        }
        assertNotNull(TestViews.findText(screen.getWindow().getDecorView(), "teacher@school.org"));

        CloudSignIn.addDeviceAccount(screen, "teacher@gmail.com");
        drive.performClick();
        CloudSignIn.chooseAccount(screen, "teacher@gmail.com");
        // Linking Drive unlinks Dropbox, so only one cloud is linked at a time.
        assertNull(prefs.getString("dropboxToken", null));
        assertTrue(dropbox.isChecked() == false && drive.isChecked());
        assertEquals("teacher@gmail.com", prefs.getString("driveAccountName", null));
        // Drive gets one top folder, "Rubric Scorer", which holds the app's folders.
        assertEquals(List.of("Rubric Scorer"), DriveApi.names(""));
        assertTrue(DriveApi.names("Rubric Scorer").containsAll(List.of("CSVImport", "RubricTemplates")));

        drive.performClick();
        assertNull(prefs.getString("driveAccountName", null));
    }

    @Test
    public void switchingOffWhileTheSetupRunsLeavesTheSetupToFinish() throws Exception {
        SettingsMain settings = SettingsFlow.menu(SettingsFlow.startApp(null), 5);
        SettingsFlow.tap(SettingsFlow.screen(settings), "Cloud options");
        ActivityController<SettingsCloudAccount> controller =
                Robolectric.buildActivity(SettingsCloudAccount.class, shadowOf(settings).getNextStartedActivity()).setup();
        SettingsCloudAccount screen = controller.get();
        List<Switch> sw = switches(screen.getWindow().getDecorView(), new ArrayList<>());
        Switch dropbox = sw.get(0), drive = sw.get(1);
        List<Runnable> running = new ArrayList<>();
        // Queues setup tasks without running them, so both switches can be turned off while their
        // setup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(running::add);

        dropbox.performClick();
        controller.pause();
        CloudSignIn.signInToDropbox(screen, "teacher@school.org");
        controller.resume();
        dropbox.performClick();
        CloudSignIn.addDeviceAccount(screen, "teacher@gmail.com");
        drive.performClick();
        CloudSignIn.chooseAccount(screen, "teacher@gmail.com");
        drive.performClick();
        // One queued setup for each link: Dropbox and Drive.
        assertEquals(2, running.size());
        for (Runnable task : running) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The Dropbox setup still made its folders after the switch went off, yet the screen no
        // longer shows the Dropbox account.
        assertTrue(DropboxApi.file("/Sync").isDirectory());
        assertNull(TestViews.findText(screen.getWindow().getDecorView(), "teacher@school.org"));
    }
}
