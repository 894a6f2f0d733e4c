/*
 * Checks that renaming a rubric or a student also renames the matching photo and audio files in
 * the cloud. setUp stores one class, one rubric and one student whose record key AnnLee7 joins
 * first name, last name and ID, and media names start with that key. One test changes the title
 * through MainActivity and EditRubric with a Dropbox token. The other edits the student in
 * EditStudent with a Drive account. In both, the old cloud name must vanish and the bytes must
 * arrive unchanged.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import cloud.CloudServer;
import cloud.CloudSignIn;
import cloud.DriveApi;
import cloud.DropboxApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Renames follow in the cloud: a rubric's new title (EditRubric) and a student's new name (EditStudent). */
@RunWith(RobolectricTestRunner.class)
public class CloudRenameTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CloudServer.reset();
        // AsyncTasks run inline, so the cloud renames finish inside the click or menu call that
        // triggers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context.getSharedPreferences("UserDB", 0).edit()
                .putString("classNames", " ,Biology,,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames0", " ,Quiz, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,,,,, ")
                .commit();
    }

    /**
     * Writes text as UTF-8 to folder/name under the external files directory, creating the folder
     * first. It returns the bytes read back, so cloud copies are compared against exactly what is
     * on disk.
     */
    static byte[] localMedia(Context context, String folder, String name, String text) throws Exception {
        File f = new File(context.getExternalFilesDir(null), folder + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void rubricTitleRenamesDropboxMedia() throws Exception {
        context.getSharedPreferences("UserDB", 0).edit().putString("dropboxToken", DropboxApi.issueToken("t@x.org")).commit();
        byte[] photo = localMedia(context, "RubricPhotos", "AnnLee7_Class1_Quiz.jpg", "photo");
        byte[] audio = localMedia(context, "RubricAudio", "AnnLee7_Class1_Quiz.3gp", "audio");
        // Dropbox paths are backed by local files here, so the parent folders are created before
        // the existing cloud copies are written.
        DropboxApi.file("/RubricPhotos").mkdirs();
        DropboxApi.file("/RubricAudio").mkdirs();
        Files.write(DropboxApi.file("/RubricPhotos/AnnLee7_Class1_Quiz.jpg").toPath(), photo);
        Files.write(DropboxApi.file("/RubricAudio/AnnLee7_Class1_Quiz.3gp").toPath(), audio);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), "Quiz").performClick();
        EditRubric edit = Robolectric.buildActivity(EditRubric.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestViews.findText(edit.getWindow().getDecorView(), "Quiz").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the rubric title's popup opens the dialog whose text field the next lines
        // fill.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) TestViews.findEditText(dialog.getWindow().getDecorView())).setText("Final: Quiz");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The colon in "Final: Quiz" becomes "- " in file names, giving AnnLee7_Class1_Final-
        // Quiz.jpg. The audio file follows the same rule.
        assertArrayEquals(photo, Files.readAllBytes(DropboxApi.file("/RubricPhotos/AnnLee7_Class1_Final- Quiz.jpg").toPath()));
        assertArrayEquals(audio, Files.readAllBytes(DropboxApi.file("/RubricAudio/AnnLee7_Class1_Final- Quiz.3gp").toPath()));
        assertFalse(DropboxApi.file("/RubricPhotos/AnnLee7_Class1_Quiz.jpg").exists());
    }

    @Test
    public void studentRenameRenamesDriveMedia() throws Exception {
        CloudSignIn.addDeviceAccount(context, "teacher@gmail.com");
        context.getSharedPreferences("UserDB", 0).edit().putString("driveAccountName", "teacher@gmail.com").commit();
        byte[] photo = localMedia(context, "RubricPhotos", "AnnLee7_Class1_Quiz.jpg", "photo");
        DriveApi.put("Rubric Scorer/RubricPhotos", "AnnLee7_Class1_Quiz.jpg", "image/jpeg", photo);

        // These extras open EditStudent on the existing student AnnLee7 in class 0, not on a new
        // student.
        Intent intent = new Intent(context, EditStudent.class).putExtra("scale", 1f).putExtra("deviceType", "phone")
                .putExtra("classInt", 0).putExtra("newStudent", false).putExtra("darkMode", false)
                .putExtra("loadNameString", "AnnLee7");
        EditStudent edit = Robolectric.buildActivity(EditStudent.class, intent).setup().get();
        // The first EditText found is the first-name field, so the student key and media prefix
        // become AnnaLee7.
        TestViews.findEditText(edit.getWindow().getDecorView()).setText("Anna");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.List.of("AnnaLee7_Class1_Quiz.jpg"), DriveApi.names("Rubric Scorer/RubricPhotos"));
        assertArrayEquals(photo, Files.readAllBytes(DriveApi.file("Rubric Scorer/RubricPhotos/AnnaLee7_Class1_Quiz.jpg").toPath()));
        // The missing Drive file is checked with assertNull here, whereas the Dropbox test checks
        // exists() on the returned File.
        assertNull(DriveApi.file("Rubric Scorer/RubricPhotos/AnnLee7_Class1_Quiz.jpg"));
    }
}
