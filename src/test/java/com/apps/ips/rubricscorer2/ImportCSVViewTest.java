/*
 * Imports students through ImportCSVView in two ways, then checks the master list, the class
 * roster and each new student's record in UserDB. One way picks a CSV file from the device after
 * starting from ManageStudents. The other starts the view directly with an intent that carries
 * another app's roster. The seeded student's entry and record must come out unchanged.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** Importing students from a CSV file on the device and from another app. */
@RunWith(RobolectricTestRunner.class)
public class ImportCSVViewTest {
    SharedPreferences prefs;

    @Before
    public void students() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        prefs.edit()
                .putBoolean("addStudentsToClassTips", false)
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,,,, ")
                .commit();
    }

    @Test
    public void csvFileFromDeviceGoesIntoMasterClassAndRecords() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "class.csv");
        // A header line, a row matching the seeded student, a quoted first name containing a
        // comma, extra email columns, and a row of empty fields.
        Files.write(csv.toPath(), ("First,Last,ID,Email\nAnn,Lee,7,ann@x.org\n"
                + "\"Cruz, Jr\",Maria,9,m@x.org,g1@x.org,g2@x.org\n,,\n").getBytes("UTF-8"));
        ManageStudents screen = ManageStudentsTest.open();
        screen.importRow.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImportCSVView.class.getName(), intent.getComponent().getClassName());
        ImportCSVView view = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        ManageStudentsTest.clickText(view.getWindow().getDecorView(), view.getString(R.string.ImportCSVFromDevice));
        ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker is answered with a file URI to the cached CSV, which the view then reads.
        shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        // The file yields three checkable rows; unchecking the first leaves it out of the import.
        assertEquals(3, view.rowChecks.size());
        view.rowChecks.get(0).setChecked(false);
        ManageStudentsTest.clickText(view.getWindow().getDecorView(), view.getString(R.string.ImportStudents));
        // The comma inside the quotes is dropped from the name, since it would split the
        // comma-joined list. The new student joins both the master list and the first class
        // roster.
        assertEquals(" ,Ann,Lee,7,Cruz Jr,Maria,9, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7,Cruz Jr,Maria,9, ", prefs.getString("classStudentNames0", ""));
        // The three email columns fill the fifth to seventh record fields.
        assertEquals(" ,Cruz Jr,Maria,9,m@x.org,g1@x.org,g2@x.org,, ", prefs.getString("Cruz JrMaria9", ""));
        assertEquals(" ,Ann,Lee,7,ann@x.org,,,, ", prefs.getString("AnnLee7", ""));
        assertTrue(view.isFinishing());
    }

    @Test
    public void otherAppDataGoesIntoTheChosenClass() {
        // Two visible classes let the class picker offer Class 2.
        prefs.edit().putInt("visibleClasses", 2).commit();
        // Starts the view as another app would: otherAppData holds one student per line, each as a
        // comma-joined record.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setComponent(new ComponentName("com.apps.ips.rubricscorer2", "com.apps.ips.rubricscorer2.ImportCSVView"))
                .putExtra("deviceType", "phone").putExtra("market", "Google").putExtra("darkMode", false)
                .putExtra("fromAnotherApp", true)
                .putExtra("otherAppData", " ,Ann,Lee,7,ann@x.org, \n ,Bo,Ray,,bo@x.org, ");
        ImportCSVView view = Robolectric.buildActivity(ImportCSVView.class, send).setup().get();
        // Checkbox labels show first and last name, then two spaces, then the email.
        assertEquals("Bo Ray  bo@x.org", ((CheckBox) view.rowChecks.get(1)).getText().toString());
        view.classText.performClick();
        ManageStudentsTest.clickPopup("Class 2");
        ManageStudentsTest.clickText(view.getWindow().getDecorView(), view.getString(R.string.ImportStudents));
        // Class 2 is stored under index 1. The empty ID leaves an empty list field and a key made
        // of just the first and last name.
        assertEquals(" ,Ann,Lee,7,Bo,Ray,, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7,Bo,Ray,, ", prefs.getString("classStudentNames1", ""));
        assertEquals(" ,Bo,Ray,,bo@x.org,,,, ", prefs.getString("BoRay", ""));
    }
}
