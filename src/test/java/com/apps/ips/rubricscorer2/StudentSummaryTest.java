/*
 * Seeds stored rubrics, scores and score settings, then scores a student on MainActivity by
 * tapping cells. It then opens StudentSummary from the intent the options menu starts and reads
 * the texts that screen shows. The first test follows the summary through a class switch, the next
 * student and its settings dialog. The second checks that a class switch survives the activity
 * being recreated.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** A student scored on the main screen, summed up in StudentSummary. */
@RunWith(RobolectricTestRunner.class)
public class StudentSummaryTest {

    /**
     * Depth-first search that returns the first CheckBox in child order, or null. The test relies
     * on the first box in the settings dialog being the total switch.
     */
    static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox found = checkBox(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void summaryOfScoresStudentsClassesAndTotal() {
        Context context = RuntimeEnvironment.getApplication();
        // Class 0 has two rubrics and two students; class 1 has only the Quiz and Ann. The rubric
        // has three columns and two rows, whose cells read m1, m2, m4 and r1, r2, r4 after their
        // points.
        context.getSharedPreferences("UserDB", 0).edit()
                .putString("rubricNames0", " ,Lab report,Essay, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ")
                .putString("columnPoints0", " ,1.0,2.0,4.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Method,Results, ")
                .putString("cellDescriptions0", " ,m1,m2,m4,r1,r2,r4, ")
                .putString("scoreFormat", " ,true,true,true,true,false,50, ")
                .putString("scoreLimits", " ,80,50,")
                .putString("rubricNames1", " ,Quiz, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("scoreValues100AnnLee7", " ,2.0,2.0, ")
                .putString("scoreValues0BoRay8", " ,1.0,-100, ")
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selects Ann, then taps the middle cell of Method and the high cell of Results. That
        // gives 2 + 4 = 6 out of a possible 4 + 4 = 8, hence 6/8 and 75%.
        TestViews.findText(main.getWindow().getDecorView(), "Ann Lee").performClick();
        TestViews.findText(main.getWindow().getDecorView(), "m2").performClick();
        TestViews.findText(main.getWindow().getDecorView(), "r4").performClick();
        // The summary is then built from exactly the intent this menu selection started.
        main.onOptionsItemSelected(new RoboMenuItem(21));
        Intent intent = shadowOf(main).getNextStartedActivity();
        StudentSummary summary = Robolectric.buildActivity(StudentSummary.class, intent).setup().get();
        View screen = summary.getWindow().getDecorView();
        List<String> shown = TestViews.texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("Ann Lee", "Class 1", "Lab report", "C", "3/4", "75%", "6/8", "Essay", "Not graded")));
        // Essay is not graded, so the total at the bottom equals the Lab report score alone.
        assertEquals("6/8", shown.get(shown.size() - 1));
        // 75% is under the stored high limit 80: yellow
        assertEquals(Color.rgb(225, 211, 46), TestViews.findText(screen, "75%").getCurrentTextColor());

        TestViews.findText(screen, "Class 1").performClick();
        PopupMenu classes = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Class 2", classes.getMenu().getItem(1).getTitle().toString());
        // Fires the popup's item listener with the second entry, as picking it would.
        shadowOf(classes).getOnMenuItemClickListener().onMenuItemClick(classes.getMenu().getItem(1));
        shown = TestViews.texts(screen);
        // In Class 2 the Quiz shows the values stored under scoreValues100AnnLee7, at full marks.
        assertTrue(shown.toString(), shown.containsAll(List.of("Quiz", "A+", "2/2", "100%", "4/4", "Class 2")));

        ((View) summary.nextButton.getParent()).performClick();
        shown = TestViews.texts(screen);
        // Bo belongs to class 0 only, so the summary returns to Class 1 and shows his stored Lab
        // report values.
        assertTrue(shown.toString(), shown.containsAll(List.of("Bo Ray", "Class 1", "Lab report", "F", "1/4", "25%", "2/8")));

        summary.onOptionsItemSelected(new RoboMenuItem(R.id.Settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecking the box and confirming must store showCumulativeTotal as false. Reading it
        // with a default of true makes a missing key fail the check.
        checkBox(dialog.getWindow().getDecorView()).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(context.getSharedPreferences("UserDB", 0).getBoolean("showCumulativeTotal", true));
        assertFalse(TestViews.texts(screen).contains("Total"));
    }

    @Test
    public void switchedClassKeepsTheStudentAfterRotation() {
        Context context = RuntimeEnvironment.getApplication();
        // Here Bo is in both classes, so switching to Class 2 keeps him on screen.
        context.getSharedPreferences("UserDB", 0).edit()
                .putString("rubricNames0", " ,Lab report, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("rubricNames1", " ,Quiz, ")
                .putString("classStudentNames1", " ,Bo,Ray,8, ")
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), "Bo Ray").performClick();
        main.onOptionsItemSelected(new RoboMenuItem(21));
        ActivityController<StudentSummary> controller =
                Robolectric.buildActivity(StudentSummary.class, shadowOf(main).getNextStartedActivity()).setup();
        TestViews.findText(controller.get().getWindow().getDecorView(), "Class 1").performClick();
        PopupMenu classes = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(classes).getOnMenuItemClickListener().onMenuItemClick(classes.getMenu().getItem(1));
        // recreate destroys and rebuilds the activity the way a configuration change such as a
        // rotation does. The chosen student and class must both come back afterwards.
        controller.recreate();
        List<String> shown = TestViews.texts(controller.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Bo Ray", "Class 2", "Quiz")));
    }
}
