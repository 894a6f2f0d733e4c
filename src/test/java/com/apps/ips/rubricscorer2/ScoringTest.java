/*
 * Exercises MainActivity's scoring view against rubric and class lists seeded in the "UserDB"
 * preferences. The tests check both what the screen shows and the comma-joined strings it writes
 * back. Views are found by their visible text through tap and firstEditText, and menu items are
 * driven by id, so changing a label or a menu id breaks these tests. Stored lists keep a blank
 * entry at each end, and per-student keys append the student id (first name, last name, number) to
 * the rubric number, as in score0AnnLee7.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/** Scoring from the main screen: choose a student and rubric, tap cells, comment, move on. */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
    SharedPreferences prefs;

    @Before
    public void rubric() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        // Rubric 0 has three columns and two rows, with cells listed row by row: m1, m2 and m4
        // form the Method row and r1, r2 and r4 the Results row. The tests use only the first
        // three column points, 1.0, 2.0 and 4.0. In the quick comments, *! stands for a comma,
        // which would otherwise split the list.
        prefs.edit()
                .putString("rubricNames0", " ,Lab report, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ")
                .putString("columnPoints0", " ,1.0,2.0,4.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Method,Results, ")
                .putString("cellDescriptions0", " ,m1,m2,m4,r1,r2,r4, ")
                .putString("quickComments0", " ,Neat*! clear,,,,,,,,,,,,,,,,,,,, ")
                .commit();
    }

    View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    void tap(MainActivity activity, String text) {
        View view = TestViews.findText(screen(activity), text);
        // When the label is missing, the failure message lists every visible text, which shows
        // what the screen held instead.
        assertNotNull(text + " in " + TestViews.texts(screen(activity)), view);
        view.performClick();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void scoreStudentCellsCommentsAndNextStudent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Ann Lee");
        assertEquals(0, activity.currentRubric);
        assertEquals(0, activity.currentStudent);
        assertTrue(TestViews.texts(screen(activity)).contains("Lab report"));

        tap(activity, "m2");
        tap(activity, "r4");
        // The score list holds row and column pairs of the tapped cells: m2 is row 0, column 1 and
        // r4 is row 1, column 2. scoreValues holds one point value per row.
        assertEquals(" ,0,1,1,2, ", prefs.getString("score0AnnLee7", ""));
        assertEquals(" ,2.0,4.0, ", prefs.getString("scoreValues0AnnLee7", ""));
        // 3/4 and 75% match the column indices 1+2 out of 2 per row, and 6/8 matches the points
        // 2.0+4.0 out of 4.0 per row.
        assertTrue(TestViews.texts(screen(activity)).contains("Score: 3/4  75%  6/8"));
        // Tapping a selected cell again clears it: its pair drops out of the list and that row's
        // value becomes -100, which marks an unscored row.
        tap(activity, "m2");
        assertEquals(" ,1,2, ", prefs.getString("score0AnnLee7", ""));
        assertEquals(" ,-100,4.0, ", prefs.getString("scoreValues0AnnLee7", ""));

        EditText comment = firstEditText(screen(activity));
        comment.setText("Redo, please");
        tap(activity, "+ Add comments");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Neat, clear", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // The typed comment and the chosen quick comment are joined with a space, with commas
        // again stored as *!, and go into the first of the two slots.
        assertEquals(" ,Redo*! please Neat*! clear,, ", prefs.getString("comments0AnnLee7", ""));

        tap(activity, "Next student >");
        assertEquals(1, activity.currentStudent);
        assertTrue(TestViews.texts(screen(activity)).contains("Bo Ray"));
        tap(activity, "r1");
        // Bo Ray's cells are stored under his own id, apart from Ann Lee's.
        assertEquals(" ,1,0, ", prefs.getString("score0BoRay8", ""));
        tap(activity, "< Previous student");
        assertEquals(0, activity.currentStudent);

        // Item 20 opens general comments and item 21 the summary; both carry the student and
        // rubric currently shown.
        activity.onOptionsItemSelected(new RoboMenuItem(20));
        Intent general = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditGeneralComments.class.getName(), general.getComponent().getClassName());
        assertEquals("AnnLee7", general.getStringExtra("studentIdString"));
        assertEquals(0, general.getIntExtra("rubricIdInt", -1));
        assertEquals("Ann Lee", general.getStringExtra("studentName"));
        assertEquals("Lab report", general.getStringExtra("rubricName"));
        activity.onOptionsItemSelected(new RoboMenuItem(21));
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, summary.getIntExtra("selectedStudentInt", -1));
        assertEquals("class", summary.getStringExtra("mode"));
    }

    @Test
    public void generalCommentsOfTheChosenStudentAndRubric() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Bo Ray");
        activity.onOptionsItemSelected(new RoboMenuItem(20));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditGeneralComments comments = Robolectric.buildActivity(EditGeneralComments.class, intent).setup().get();
        assertTrue(TestViews.texts(comments.getWindow().getDecorView()).toString().contains("Lab report"));
        firstEditText(comments.getWindow().getDecorView()).setText("Good start,\nmore detail");
        comments.onBackPressed();
        // Leaving the screen saves the text, with the comma stored as *! and the newline as #!.
        assertEquals("Good start*!#!more detail", prefs.getString("generalComments0BoRay8", ""));
    }

    @Test
    public void reversedColumnsShowHighestFirstAndStoreTheTappedColumn() {
        prefs.edit().putBoolean("reverseOrder0", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Ann Lee");
        java.util.List<String> shown = TestViews.texts(screen(activity));
        // With reverseOrder0 set, the highest column is drawn first.
        assertTrue(shown.toString(), shown.indexOf("m4") < shown.indexOf("m2") && shown.indexOf("m2") < shown.indexOf("m1"));
        tap(activity, "m4");
        // The stored column is still the original index 2 with value 4.0, so reversing changes
        // only the display.
        assertEquals(" ,0,2, ", prefs.getString("score0AnnLee7", ""));
        assertEquals(" ,4.0,-100, ", prefs.getString("scoreValues0AnnLee7", ""));
    }

    @Test
    public void quickCommentsOutsideTheFirstClassNeedTrialOrSubscription() {
        // classNumber 1 selects the second class, whose keys end in 1.
        prefs.edit().putInt("classNumber", 1).putString("rubricNames1", " ,Essay, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("quickComments100", " ,Neat,,,,,,,,,,,,,,,,,,,, ").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Ann Lee");
        assertTrue(TestViews.texts(screen(activity)).contains("Quick comments in this class need a subscription."));
        ((GlobalVar) RuntimeEnvironment.getApplication()).setReady(true);
        activity.refreshScoring();
        assertTrue(TestViews.texts(screen(activity)).contains("+ Add comments"));
    }
}
