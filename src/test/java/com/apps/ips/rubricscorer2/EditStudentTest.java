/*
 * Drives EditStudent the way a user would and checks the preference strings it writes on Done.
 * Before each test the shared UserDB preferences are seeded with students, two class rosters,
 * rubric names and saved scores. Each test then opens ManageStudents and follows the intent it
 * starts into a real EditStudent. Lists and records are comma-joined strings with a leading " ,"
 * and a trailing ", ", and each student is keyed by first name, last name and ID run together. One
 * test imports a student from a fake contacts provider; the other renames a student and follows
 * the rename through rosters, score keys and photo files.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Adding and editing a student in EditStudent, opened from ManageStudents. */
@RunWith(RobolectricTestRunner.class)
public class EditStudentTest {
    SharedPreferences prefs;

    /** The contacts app's data: one contact with a three-word name and an email. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort order and always returns the same single row of ID,
         * display name and email, so any contact lookup resolves to this one person.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{5, "Maria De La Cruz", "maria@x.org"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void students() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        // Runs before each test. The first student's record has an email and a filled last field
        // that a rename must carry over, and the score and comment keys end in that student's key.
        prefs.edit()
                .putBoolean("addStudentsToClassTips", false)
                .putString("allStudentsList", " ,Ann,Lee,7,JoAnn,Lee,7, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,JoAnn,Lee,7, ")
                .putString("classStudentNames2", " ,Ann,Lee,7, ")
                .putString("rubricNames2", " ,Lab,Essay, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,,,cr-11, ")
                .putString("JoAnnLee7", " ,JoAnn,Lee,7,,,,, ")
                .putString("score201AnnLee7", "0,1,")
                .putString("comments201AnnLee7", "good,")
                .commit();
    }

    /**
     * Goes through ManageStudents rather than starting EditStudent directly, so the editor gets
     * the exact intent and extras the roster screen builds. true takes the add path; false opens
     * the student's class-row menu and picks the edit item.
     */
    static EditStudent fromRosters(boolean newStudent) {
        ManageStudents screen = ManageStudentsTest.open();
        if (newStudent) {
            screen.addFab.performClick();
            screen.addFab.performClick();
        } else {
            screen.classMenuButtons[ManageStudentsTest.classRow(screen, "Ann")].performClick();
            ManageStudentsTest.clickPopup(screen.getString(R.string.EditStudentInfo));
        }
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is checked and then used to build and set up the editor.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditStudent.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditStudent.class, intent).setup().get();
    }

    @Test
    public void newStudentFromContactJoinsMasterAndClass() {
        // Registers the fake under the contacts authority, so the editor's query after the picker
        // returns reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        EditStudent edit = fromRosters(true);
        edit.studentContactOptionsPopup(edit.firstNameInput);
        ManageStudentsTest.clickPopup(edit.getString(R.string.ImportContact));
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // Answers the picker as the contacts app would; the URI ends in 5 like the fake's row,
        // though the fake ignores it.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "5")));
        // The display name is split at its first space: the first word becomes the first name and
        // the remaining words become the last name.
        assertEquals("Maria", edit.firstNameInput.getText().toString());
        assertEquals("De La Cruz", edit.lastNameInput.getText().toString());
        edit.idInput.setText("9");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        assertTrue(edit.isFinishing());
        // The key keeps the spaces inside the last name, and the contact's email fills the fifth
        // field.
        assertEquals(" ,Maria,De La Cruz,9,maria@x.org,,,, ", prefs.getString("MariaDe La Cruz9", ""));
        // The new student is appended to the end of both the master list and the current class
        // roster.
        assertTrue(prefs.getString("allStudentsList", "").endsWith(",JoAnn,Lee,7,Maria,De La Cruz,9, "));
        assertEquals(" ,Ann,Lee,7,JoAnn,Lee,7,Maria,De La Cruz,9, ", prefs.getString("classStudentNames0", ""));

        // After the save, the same popup offers to create a contact; this starts an insert intent
        // prefilled with the student's email.
        edit.studentContactOptionsPopup(edit.firstNameInput);
        ManageStudentsTest.clickPopup(edit.getString(R.string.CreateNewContact));
        Intent insert = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("maria@x.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestViews.texts(main.getWindow().getDecorView()).contains("Maria De La Cruz"));
    }

    @Test
    public void renameMovesDataAndFilesAndKeepsClassroomLink() throws Exception {
        File photos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RubricPhotos");
        photos.mkdirs();
        // Photo files start with the student key. JoAnnLee7 contains AnnLee7, so its file checks
        // that only the renamed student's photo is renamed.
        new File(photos, "AnnLee7_Class 3_Lab.jpg").createNewFile();
        new File(photos, "JoAnnLee7_Class 1_Lab.jpg").createNewFile();
        EditStudent edit = fromRosters(false);
        assertEquals("ann@x.org", edit.emailInput.getText().toString());
        edit.firstNameInput.setText("Anne");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        // The record moves to the new key unchanged apart from the name, and the old key is
        // removed.
        assertEquals(" ,Anne,Lee,7,ann@x.org,,,cr-11, ", prefs.getString("AnneLee7", ""));
        assertFalse(prefs.contains("AnnLee7"));
        // Every roster has the name replaced in place, including class 2, which holds only this
        // student.
        assertEquals(" ,Anne,Lee,7,JoAnn,Lee,7, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Anne,Lee,7,JoAnn,Lee,7, ", prefs.getString("classStudentNames0", ""));
        assertEquals(" ,Anne,Lee,7, ", prefs.getString("classStudentNames2", ""));
        // Score and comment entries are moved to keys ending in the new student key, and the old
        // keys are removed.
        assertEquals("0,1,", prefs.getString("score201AnneLee7", ""));
        assertEquals("good,", prefs.getString("comments201AnneLee7", ""));
        assertFalse(prefs.contains("score201AnnLee7"));
        assertEquals(java.util.Set.of("AnneLee7_Class 3_Lab.jpg", "JoAnnLee7_Class 1_Lab.jpg"), java.util.Set.of(photos.list()));
    }
}
