/*
 * Runs SettingsBackup with Dropbox or Google Drive linked and checks that backups, the daily
 * auto-backup, photo and audio backups, and sync copy files to the cloud and bring them back. Each
 * test seeds a Biology class through SettingsBackupTest and links one cloud by writing its token
 * or account name straight into "UserDB". It then opens the backup screen from the app's start and
 * drives it with the dialog helpers of SettingsBackupTest. Restores are proved by first changing
 * classNames or deleting local files, then seeing the Biology data or the file come back. Failure
 * tests make the cloud refuse matching requests and check both the message shown and that local
 * data is unchanged.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsBackupTest.alertMessage;
import static com.apps.ips.rubricscorer2.SettingsBackupTest.choose;
import static com.apps.ips.rubricscorer2.SettingsBackupTest.confirm;
import static com.apps.ips.rubricscorer2.SettingsBackupTest.dialog;
import static com.apps.ips.rubricscorer2.SettingsBackupTest.idle;
import static com.apps.ips.rubricscorer2.SettingsBackupTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import cloud.CloudServer;
import cloud.CloudSignIn;
import cloud.DriveApi;
import cloud.DropboxApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** SettingsBackup with a linked cloud: backups, restores, photos and sync go through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("UserDB", 0);
    /**
     * The app's external files folder, where UserBackup, AutoBackup, RubricPhotos, RubricAudio and
     * Logo.png live.
     */
    File files = context.getExternalFilesDir(null);
    /**
     * Reused for its setUp and seed, so both test classes start from the same data.
     */
    SettingsBackupTest data = new SettingsBackupTest();

    @Before
    public void setUp() throws Exception {
        CloudServer.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        data.setUp();
        // Every restore below is judged by whether this Biology class comes back.
        data.seed("Biology");
    }

    void linkDrive() {
        CloudSignIn.addDeviceAccount(context, "teacher@gmail.com");
        // Links Drive by writing the account name directly, with the same account also added to
        // the device.
        prefs.edit().putString("driveAccountName", "teacher@gmail.com").commit();
    }

    void linkDropbox() throws Exception {
        // Links Dropbox by storing a token issued for the account, skipping the sign-in screen.
        prefs.edit().putString("dropboxToken", DropboxApi.issueToken("teacher@school.org")).commit();
    }

    /** The app's start (which writes and uploads the day's auto-backup), Settings, then "Backup restore". */
    static SettingsBackup openBackup() {
        SettingsMain settings = SettingsFlow.menu(SettingsFlow.startApp(null), 5);
        SettingsFlow.tap(SettingsFlow.screen(settings), "Backup restore");
        return SettingsFlow.next(settings);
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** From now on the cloud answers each request whose address holds this text with an error (setUp's reset ends it). */
    static void failing(String request) {
        System.setProperty("cloud.failing", request);
    }

    static void putDropbox(String path, String text) throws Exception {
        File f = DropboxApi.file(path);
        // Makes the Dropbox folders along the path so a file can be placed anywhere.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void online() {
        // Clears the failing request after each test so that it cannot carry into the next one.
        System.clearProperty("cloud.failing");
    }

    @Test
    public void backupGoesToDriveAndRestoresFromIt() throws Exception {
        linkDrive();
        SettingsBackup screen = openBackup();
        View root = screen.getWindow().getDecorView();
        tap(root, "Backup");
        // "New file" followed by a name in the dialog saves Term.txt.
        choose("New file");
        TestViews.findEditText(dialog().getWindow().getDecorView()).setText("Term");
        confirm();
        assertEquals("File saved to device and Google Drive", alertMessage());
        assertArrayEquals(read(new File(files, "UserBackup/Term.txt")), read(DriveApi.file("Rubric Scorer/UserBackup/Term.txt")));

        // With the local copy gone and classNames changed, only a restore from Drive can bring
        // Biology back.
        new File(files, "UserBackup/Term.txt").delete();
        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        tap(root, "Restore");
        choose("Drive");
        choose("User backup");
        choose("Term.txt");
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
    }

    @Test
    public void backupToDropboxMakesAMissingBackupFolder() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        // Deleting a folder succeeds only when it is empty, and the backup then has to make
        // UserBackup again locally before uploading.
        assertTrue(new File(files, "UserBackup").delete());
        tap(screen.getWindow().getDecorView(), "Backup");
        choose("New file");
        TestViews.findEditText(dialog().getWindow().getDecorView()).setText("Term");
        confirm();
        assertArrayEquals(read(new File(files, "UserBackup/Term.txt")), read(DropboxApi.file("/UserBackup/Term.txt")));
    }

    @Test
    public void failedDropboxBackupUploadIsReported() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        // Set after the app's start, so only the manual backup's upload fails.
        failing("/files/upload");
        tap(screen.getWindow().getDecorView(), "Backup");
        choose("New file");
        TestViews.findEditText(dialog().getWindow().getDecorView()).setText("Term");
        confirm();
        assertEquals(context.getString(R.string.DropboxNotWorking), alertMessage());
    }

    @Test
    public void failedDriveRestoreDownloadKeepsTheData() throws Exception {
        linkDrive();
        DriveApi.put("Rubric Scorer/UserBackup", "Term.txt", "text/plain", "Version 12".getBytes(StandardCharsets.UTF_8));
        SettingsBackup screen = openBackup();
        // "alt=media" marks Drive file downloads, so listing still works and only fetching the
        // file content fails.
        failing("alt=media");
        tap(screen.getWindow().getDecorView(), "Restore");
        choose("Drive");
        choose("User backup");
        choose("Term.txt");
        assertEquals(context.getString(R.string.NoNetworkAccess), alertMessage());
        // Biology stays, so a failed download writes nothing over the current data.
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
    }

    @Test
    public void failedDropboxRestoreDownloadKeepsTheData() throws Exception {
        linkDropbox();
        // Dropbox already holds a backup, so Term.txt is offered in the list.
        putDropbox("/UserBackup/Term.txt", "Version 12");
        SettingsBackup screen = openBackup();
        // Only downloads fail, so the listing still works and the file can be chosen.
        failing("/files/download");
        tap(screen.getWindow().getDecorView(), "Restore");
        choose("Dropbox");
        choose("User backup");
        choose("Term.txt");
        assertEquals(context.getString(R.string.DropboxNotWorking), alertMessage());
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
    }

    @Test
    public void autoBackupGoesToDropboxAndRestoresFromIt() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        // The auto-backup is named after today's date as yyyy-MM-dd plus ".txt", with US digits.
        // The app start inside openBackup wrote and uploaded it.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt";
        assertArrayEquals(read(new File(files, "AutoBackup/" + day)), read(DropboxApi.file("/AutoBackup/" + day)));

        new File(files, "AutoBackup/" + day).delete();
        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        tap(screen.getWindow().getDecorView(), "Restore");
        choose("Dropbox");
        choose("Auto backup");
        choose(day);
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
    }

    @Test
    public void photosAndAudioBackUpToDriveAndRestoreFromIt() throws Exception {
        linkDrive();
        SettingsBackup screen = openBackup();
        // Photos and audio share a name but must each land in their own cloud folder.
        File photo = new File(files, "RubricPhotos/AnnLee7_Class1_Lab report.jpg");
        File audio = new File(files, "RubricAudio/AnnLee7_Class1_Lab report.3gp");
        Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        Files.write(audio.toPath(), "audio".getBytes(StandardCharsets.UTF_8));
        // The button first asks for confirmation, which appears after idle.
        screen.backupPhotosButton.performClick();
        idle();
        confirm();
        assertArrayEquals("photo".getBytes(StandardCharsets.UTF_8), read(DriveApi.file("Rubric Scorer/RubricPhotos/" + photo.getName())));
        assertArrayEquals("audio".getBytes(StandardCharsets.UTF_8), read(DriveApi.file("Rubric Scorer/RubricAudio/" + audio.getName())));

        // With both local files deleted, the restore must bring them down from Drive.
        photo.delete();
        audio.delete();
        screen.restorePhotosButton.performClick();
        idle();
        confirm();
        assertArrayEquals("photo".getBytes(StandardCharsets.UTF_8), read(photo));
        assertArrayEquals("audio".getBytes(StandardCharsets.UTF_8), read(audio));
    }

    @Test
    public void photoBackupToDropboxMakesAMissingAudioFolder() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        File photo = new File(files, "RubricPhotos/AnnLee7_Class1_Lab report.jpg");
        Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        // The empty RubricAudio folder is removed so the backup runs with only the photo folder
        // present.
        assertTrue(new File(files, "RubricAudio").delete());
        screen.backupPhotosButton.performClick();
        idle();
        confirm();
        assertArrayEquals(read(photo), read(DropboxApi.file("/RubricPhotos/" + photo.getName())));
    }

    @Test
    public void failedPhotoUploadToDropboxIsReported() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        // Any content will do; a single byte is enough.
        Files.write(new File(files, "RubricPhotos/AnnLee7_Class1_Lab report.jpg").toPath(), new byte[]{1});
        failing("/files/upload");
        screen.backupPhotosButton.performClick();
        idle();
        confirm();
        assertEquals(context.getString(R.string.DropboxNotWorking), alertMessage());
    }

    @Test
    public void photoRestoreFromDropboxMakesAMissingAudioFolder() throws Exception {
        linkDropbox();
        putDropbox("/RubricAudio/AnnLee7_Class1_Lab report.3gp", "audio");
        SettingsBackup screen = openBackup();
        // With RubricAudio removed, the restore has to make the folder before writing the audio
        // file.
        assertTrue(new File(files, "RubricAudio").delete());
        screen.restorePhotosButton.performClick();
        idle();
        confirm();
        assertArrayEquals("audio".getBytes(StandardCharsets.UTF_8), read(new File(files, "RubricAudio/AnnLee7_Class1_Lab report.3gp")));
    }

    @Test
    public void failedPhotoDownloadFromDropboxKeepsTheLocalFile() throws Exception {
        linkDropbox();
        // Dropbox holds different content from the local file, so a completed download would show
        // up in the check.
        putDropbox("/RubricAudio/AnnLee7_Class1_Lab report.3gp", "newer audio");
        SettingsBackup screen = openBackup();
        File audio = new File(files, "RubricAudio/AnnLee7_Class1_Lab report.3gp");
        Files.write(audio.toPath(), "audio".getBytes(StandardCharsets.UTF_8));
        failing("/files/download");
        screen.restorePhotosButton.performClick();
        idle();
        confirm();
        // The local file keeps its old bytes after the download fails.
        assertArrayEquals("audio".getBytes(StandardCharsets.UTF_8), read(audio));
    }

    @Test
    public void syncToDropboxThenSyncFromIt() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        // Logo.png is synced along with the data and lands at /Sync/Logo.png.
        Files.write(new File(files, "Logo.png").toPath(), new byte[]{7, 7});
        View root = screen.getWindow().getDecorView();
        tap(root, "Sync to");
        confirm();
        assertEquals("Data successfully synced", alertMessage());
        // The Dropbox sync file holds the stored data, so the Biology class name appears in it.
        assertTrue(new String(read(DropboxApi.file("/Sync/SyncToDropbox.txt")), StandardCharsets.UTF_8).contains(" ,Biology,"));
        assertArrayEquals(new byte[]{7, 7}, read(DropboxApi.file("/Sync/Logo.png")));

        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        new File(files, "Logo.png").delete();
        tap(root, "Sync from");
        confirm();
        // Sync from restores both the data and the logo.
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
        assertArrayEquals(new byte[]{7, 7}, read(new File(files, "Logo.png")));
    }

    @Test
    public void failedSyncToDropboxIsReported() throws Exception {
        linkDropbox();
        SettingsBackup screen = openBackup();
        failing("/files/upload");
        tap(screen.getWindow().getDecorView(), "Sync to");
        confirm();
        assertEquals(context.getString(R.string.DropboxNotWorking), alertMessage());
    }

    @Test
    public void syncToDriveThenSyncFromIt() throws Exception {
        linkDrive();
        SettingsBackup screen = openBackup();
        View root = screen.getWindow().getDecorView();
        tap(root, "Sync to");
        confirm();
        assertEquals("Data successfully synced", alertMessage());
        // Drive's sync file is SyncToDrive.txt under the app's Sync folder.
        assertTrue(new String(read(DriveApi.file("Rubric Scorer/Sync/SyncToDrive.txt")), StandardCharsets.UTF_8).contains(" ,Biology,"));

        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        tap(root, "Sync from");
        confirm();
        assertEquals("Data synced from cloud successfully", alertMessage());
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Biology,"));
    }

    @Test
    public void failedSyncToDriveIsReported() throws Exception {
        linkDrive();
        SettingsBackup screen = openBackup();
        // "/upload/" matches Drive upload requests.
        failing("/upload/");
        tap(screen.getWindow().getDecorView(), "Sync to");
        confirm();
        assertEquals(context.getString(R.string.NoNetworkAccess), alertMessage());
    }

    @Test
    public void failedSyncFromDriveDownloadKeepsTheData() throws Exception {
        linkDrive();
        SettingsBackup screen = openBackup();
        View root = screen.getWindow().getDecorView();
        tap(root, "Sync to");
        confirm();
        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        // The sync file is already on Drive from the step above; only its download fails.
        failing("alt=media");
        tap(root, "Sync from");
        confirm();
        // The failed download is reported as no sync files present, and classNames keeps
        // Chemistry.
        assertEquals(context.getString(R.string.NoSyncFilesPresent), alertMessage());
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Chemistry,"));
    }
}
