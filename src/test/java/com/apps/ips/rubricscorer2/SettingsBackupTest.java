/*
 * Drives the backup screen the way a user would, from the app's start through Settings, and checks
 * both the files it writes and the stored data it replaces. Each test seeds the "UserDB"
 * preferences, opens SettingsBackup and then taps buttons and list rows in the dialogs that
 * follow. Every tap runs the main looper until it is idle, so the next dialog or started activity
 * is in place before the following step reads it. Backups are written under the app's external
 * files directory: UserBackup holds named files, and AutoBackup holds the dated files written at
 * start.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The device-side jobs of the backup screen, driven through its own buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    /**
     * Shared by all tests and refreshed in setUp before each one: the application, its "UserDB"
     * preferences, and the root of the external files directory that the backup folders sit under.
     */
    Context context;
    SharedPreferences prefs;
    File files;

    @Before
    public void setUp() throws Exception {
        FileProviders.reset();
        context = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE, and the app reads the same file by this name, so values
        // put here are the ones its screens show.
        prefs = context.getSharedPreferences("UserDB", 0);
        files = context.getExternalFilesDir(null);
    }

    /** Class "Biology" with one rubric and two students, one scored and commented. */
    void seed(String className) {
        // Lists are comma-joined strings with a lone space at each end. A student is three fields:
        // first name, last name and number. Per-student keys join those three, as in AnnLee7,
        // after a prefix that carries the class index. Only Ann has score and comment keys. commit
        // writes synchronously, so the values are stored before any activity reads them.
        prefs.edit()
                .putString("classNames", " ," + className + ",,,,,,,,,,,,,,,,,,, ")
                .putString("allStudentsList", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,,,, ")
                .putString("BoRay8", " ,Bo,Ray,8,,,,, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("rubricNames0", " ,Lab report, ")
                .putString("rowHeaders0", " ,Method, ")
                .putString("score0AnnLee7", " ,0,1, ")
                .putString("comments0AnnLee7", " ,Neat, ")
                .putString("gradeScale", " ,A,90, ")
                .putString("pdfHeaderText", "Term 1")
                .commit();
    }

    /** The app's start, which makes its folders. */
    MainActivity startApp() {
        return SettingsFlow.startApp(null);
    }

    /** From the app's start: the menu's Settings, then its "Backup restore" row. */
    SettingsBackup openScreen() {
        SettingsMain settings = SettingsFlow.menu(startApp(), 5);
        SettingsFlow.tap(SettingsFlow.screen(settings), "Backup restore");
        return SettingsFlow.next(settings);
    }

    /**
     * Runs every task queued on the main looper, so clicks that post work or show dialogs have
     * finished before the caller looks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each step reads this fresh, because every choice in the flow opens a new dialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Unlike SettingsFlow.tap, this clicks the matching TextView itself rather than a clickable
     * parent, which suits dialog buttons. The failure message lists every text on screen.
     */
    static void tap(View root, String text) {
        TextView view = TestViews.findText(root, text);
        assertTrue(text + " in " + TestViews.texts(root), view != null);
        view.performClick();
        idle();
    }

    /** Picks the list entry with this text in the latest dialog. */
    static void choose(String text) {
        // Matches on each adapter item's toString, so plain string items work. performItemClick
        // passes the index as both position and id, which fires the list's item-click listener the
        // way a real tap does.
        ListView list = dialog().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no entry matches, so a missing folder or file name fails here rather
        // than at a later assertion.
        throw new AssertionError(text + " not offered");
    }

    /** Presses the latest dialog's positive button. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String alertMessage() {
        // Null when the latest dialog has no message view, for example one that only shows a list.
        TextView message = dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Every value made is back, and what only the other data had is gone. */
    void assertRestored(Map<String, ?> made) {
        // Compares each value captured earlier with the current store, key by key, using the key
        // as the message so a failure names it. Keys present now but not captured are not checked.
        for (Map.Entry<String, ?> entry : made.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue(), prefs.getAll().get(entry.getKey()));
        }
        // comments0BoRay8 exists only in the data that was replaced, so its absence shows the
        // restore cleared the store instead of merging into it.
        assertFalse(prefs.contains("comments0BoRay8"));
        // Reads as: score0AnnLee7 is present exactly when the captured data had it. A key removed
        // after the backup must therefore come back, and one the backup lacked must stay away.
        assertFalse(prefs.contains("score0AnnLee7") != made.containsKey("score0AnnLee7"));
    }

    void restoreThroughScreen(SettingsBackup screen, String folder, String fileName) {
        // Restore, then the Device source, then the folder, then the file; each choice opens the
        // next list dialog.
        tap(screen.getWindow().getDecorView(), "Restore");
        choose("Device");
        choose(folder);
        choose(fileName);
    }

    @Test
    public void backupToNewAndExistingFileThenSaveAndEmail() throws Exception {
        seed("Biology");
        startApp();
        SettingsBackup screen = openScreen();
        View root = screen.getWindow().getDecorView();

        tap(root, "Backup");
        choose("New file");
        EditText name = TestViews.findEditText(dialog().getWindow().getDecorView());
        // The saved file below shows the slash turned into a dash and .txt appended, so "Term 1/2"
        // becomes "Term 1-2.txt".
        name.setText("Term 1/2");
        confirm();
        assertEquals("The backup file has been saved on this device.", alertMessage());
        File saved = new File(files, "UserBackup/Term 1-2.txt");
        String text = read(saved);
        // A backup starts with the app name line and the format version line, followed by the
        // stored class names value.
        assertTrue(text, text.startsWith("Rubric Scorer (v2)\nVersion 12\n ,Biology,"));
        // Further on, the grade scale value is followed by the PDF header text and then a line
        // holding 2.
        assertTrue(text, text.contains("\n ,A,90, \nTerm 1\n2\n"));

        // Changes the data and then backs up to the existing file, which must be overwritten with
        // the new class name.
        prefs.edit().putString("classNames", " ,Chemistry,,,,,,,,,,,,,,,,,,, ").commit();
        tap(root, "Backup");
        // Existing files are offered by name next to New file.
        choose("Term 1-2.txt");
        assertTrue(read(saved).contains(" ,Chemistry,"));
        assertEquals("The backup file has been saved on this device.", alertMessage());

        tap(root, "Backup");
        choose("New file");
        TestViews.findEditText(dialog().getWindow().getDecorView()).setText("Mail");
        // The neutral button saves the file and then shares it by email instead of only saving.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.apps.ips.rubricscorer2.provider", uri.getAuthority());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Queries the shared content URI through the provider for the name and size it reports. A
        // match with the file on disk shows the email carries the file just written.
        try (Cursor file = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("Mail.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(files, "UserBackup/Mail.txt").length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void restoreFromUserBackupBringsBackEveryValueAndTheMainScreenShowsIt() throws Exception {
        seed("Biology");
        // Captured before the app starts, so it holds only the seeded values.
        Map<String, ?> made = prefs.getAll();
        startApp();
        // Writes this backup directly through RubricDataManager rather than the screen, then
        // replaces all the data so the restore has something to undo.
        new RubricDataManager().exportToFile(context, files + "/UserBackup/mine.txt");
        prefs.edit().clear().commit();
        seed("Other");
        prefs.edit().putString("comments0BoRay8", " ,stale, ").putString("gradeScale", " ,B,80, ").commit();
        // A second file means the list offers more than one choice, so choosing mine.txt is a real
        // pick.
        new RubricDataManager().exportToFile(context, files + "/UserBackup/other.txt");

        SettingsBackup screen = openScreen();
        restoreThroughScreen(screen, "User backup", "mine.txt");
        assertEquals("Restore complete. Your data has been replaced by the data in the backup file.", alertMessage());
        assertRestored(made);
        // After a successful restore the screen starts MainActivity. Building it from that same
        // intent shows the restored class, rubric and students.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        List<String> shown = TestViews.texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Biology", "Lab report", "Ann Lee", "Bo Ray")));
    }

    @Test
    public void fileThatIsNotABackupIsRefusedAndChangesNothing() throws Exception {
        seed("Biology");
        startApp();
        // Two lines of plain text with no backup header.
        Files.write(new File(files, "UserBackup/notes.txt").toPath(), "Shopping\nmilk\n".getBytes(StandardCharsets.UTF_8));
        Map<String, ?> before = prefs.getAll();
        SettingsBackup screen = openScreen();
        restoreThroughScreen(screen, "User backup", "notes.txt");
        assertEquals("Not a valid backup file", alertMessage());
        assertEquals(before, prefs.getAll());
        // A refused file must not start MainActivity either.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A zero-byte file is refused the same way.
        new File(files, "UserBackup/empty.txt").createNewFile();
        restoreThroughScreen(screen, "User backup", "empty.txt");
        assertEquals("Not a valid backup file", alertMessage());
        assertEquals(before, prefs.getAll());
    }

    @Test
    public void deleteRemovesTheChosenBackup() throws Exception {
        startApp();
        // Two files, so the test can show that only the chosen one is removed.
        Files.write(new File(files, "UserBackup/old.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "UserBackup/keep.txt").toPath(), "y".getBytes(StandardCharsets.UTF_8));
        SettingsBackup screen = openScreen();
        tap(screen.getWindow().getDecorView(), "Delete");
        // Delete first asks for the folder, naming it with the Device prefix.
        choose("Device user backup");
        choose("old.txt");
        assertFalse(new File(files, "UserBackup/old.txt").exists());
        assertTrue(new File(files, "UserBackup/keep.txt").exists());
    }

    @Test
    public void deleteAndRestoreWithTheFolderRemovedSayNoFiles() throws Exception {
        // openScreen starts the app, which creates AutoBackup and writes the day's file into it.
        SettingsBackup screen = openScreen();
        // The folder is removed while the screen is open, as a file manager can.
        for (File file : new File(files, "AutoBackup").listFiles()) file.delete();
        // File.delete removes a directory only when it is empty, hence the loop over its files
        // first. The assertion confirms the folder is really gone.
        assertTrue(new File(files, "AutoBackup").delete());
        tap(screen.getWindow().getDecorView(), "Delete");
        choose("Device auto backup");
        // Both Delete and Restore must handle the missing folder by showing the empty-folder
        // message instead of a list.
        assertEquals("There are no files in this folder yet.", alertMessage());
        tap(screen.getWindow().getDecorView(), "Restore");
        choose("Device");
        choose("Auto backup");
        assertEquals("There are no files in this folder yet.", alertMessage());
    }

    @Test
    public void firstStartOfTheDayWritesAnAutoBackupThatRestores() throws Exception {
        seed("Biology");
        Map<String, ?> made = prefs.getAll();
        startApp();
        // The auto backup is named by today's date in year-month-day form with US digits; the app
        // must write it under exactly this name.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt";
        File auto = new File(files, "AutoBackup/" + today);
        String first = read(auto);
        assertTrue(first, first.startsWith("Rubric Scorer (v2)\nVersion 12\n ,Biology,"));

        // Changes the data and starts the app again on the same day. The file must stay exactly
        // the first one, so only the day's first start writes it.
        prefs.edit().putString("classNames", " ,Changed,,,,,,,,,,,,,,,,,,, ").remove("score0AnnLee7").commit();
        startApp();
        assertEquals(first, read(auto));

        SettingsBackup screen = openScreen();
        restoreThroughScreen(screen, "Auto backup", today);
        assertEquals("Restore complete. Your data has been replaced by the data in the backup file.", alertMessage());
        // score0AnnLee7 was removed after the auto backup was written, so it must come back.
        assertRestored(made);
    }
}
