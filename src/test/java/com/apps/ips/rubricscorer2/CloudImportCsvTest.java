/*
 * Imports a class roster from a spreadsheet kept in Drive. The test seeds a signed-in Drive
 * account and two Drive files, then opens ImportCSVView from ManageStudents. It picks the sheet
 * from the Drive file dialog and imports it into class 0. AsyncTasks run inline, so each tap's
 * Drive listing and download are done before the next assertion reads their result.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cloud.CloudServer;
import cloud.CloudSignIn;
import cloud.DriveApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;

/** ImportCSVView: a Google Sheet in Drive's "Rubric Scorer/CSVImport" is exported as CSV and imported. */
@RunWith(RobolectricTestRunner.class)
public class CloudImportCsvTest {

    @Test
    public void importsSheetFromDrive() throws Exception {
        CloudServer.reset();
        // Runs every AsyncTask on the calling thread, so background Drive work finishes inside the
        // click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        CloudSignIn.addDeviceAccount(context, "teacher@gmail.com");
        // The tips flag is turned off before any screen opens, because the test takes the latest
        // dialog to be the Drive file list.
        context.getSharedPreferences("UserDB", 0).edit().putString("driveAccountName", "teacher@gmail.com")
                .putBoolean("addStudentsToClassTips", false).commit();
        DriveApi.put("Rubric Scorer/CSVImport", "Roster", DriveApi.SHEET,
                "First,Last,ID\nAnn,Lee,7\n\"Ray, Jr\",Bo,8\n".getBytes(StandardCharsets.UTF_8));
        // This CSV sits in the parent folder, not in CSVImport, so the dialog must list only the
        // one sheet, as the count of 1 checks.
        DriveApi.put("Rubric Scorer", "Other.csv", "text/csv", "Not,Here\n".getBytes(StandardCharsets.UTF_8));

        ManageStudents students = ManageStudentsTest.open();
        students.importRow.performClick();
        Intent intent = shadowOf(students).getNextStartedActivity();
        ImportCSVView screen = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        TestViews.findText(screen.getWindow().getDecorView(), context.getString(R.string.ImportCSVFromDrive)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("Roster", list.getListView().getAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 holds the sheet's header line. Unchecking it keeps First, Last and ID out of the
        // roster, while both student rows stay in.
        screen.rowChecks.get(0).setChecked(false);
        screen.importButton.performClick();

        // Stored names use the padded " ,a,b, " list with three entries per student. The quoted
        // "Ray, Jr" loses its comma because a comma would split the stored list.
        assertEquals(" ,Ann,Lee,7,Ray Jr,Bo,8, ", context.getSharedPreferences("UserDB", 0).getString("classStudentNames0", null));
    }
}
