/*
 * Exercises the grade scale editor, reached through settings, using the SettingsFlow helpers. rows
 * reads the visible row labels, and answer fills and closes the grade dialog. The tests add, edit
 * and delete grades, then check that rows stay sorted highest first and that the saved gradeScale
 * string matches. They also cover the locale-dependent defaults, limits that do not parse, and the
 * 30-grade cap.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GradeScaleTest {

    /**
     * Settings menu entry 5, then Main display, then Edit. The same main activity is reused, so a
     * later call reopens the editor and shows what was saved.
     */
    static SettingsGradeScale openGradeScale(MainActivity main) {
        SettingsMain settings = menu(main, 5);
        tap(screen(settings), "Main display");
        SettingsMainDisplay display = next(settings);
        tap(screen(display), "Edit");
        return next(display);
    }

    /** The shown rows: symbol labels of the visible rows, top first. */
    static List<String> rows(SettingsGradeScale screen) {
        List<String> shown = new ArrayList<>();
        // The editor has 30 fixed row slots that are hidden when unused, and 30 is also the
        // scale's cap.
        for (int i = 0; i < 30; i++) {
            if (screen.rowLayouts[i].getVisibility() == View.VISIBLE) shown.add(text(screen.symbolViews[i]));
        }
        return shown;
    }

    /**
     * Walks the views depth-first, so EditTexts come out in layout order: the symbol box first,
     * the percent box second.
     */
    static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Fills the open grade dialog (symbol, lower percent) and presses button. */
    static void answer(String symbol, String percent, int button) {
        AlertDialog dialog = (AlertDialog) dialog();
        List<EditText> inputs = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), inputs);
        // A null leaves that field as the dialog opened it.
        if (symbol != null) inputs.get(0).setText(symbol);
        if (percent != null) inputs.get(1).setText(percent);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void gradesAreAddedEditedDeletedKeptHighestFirstAndShownInTheSummary() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
        // Seeds one rubric and one student with scores 1 and 4 on two rows whose top column is
        // worth 4, which is 5 of 8, or 62.5%.
        prefs.edit().putString("rubricNames0", " ,Lab report, ").putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ").putString("columnPoints0", " ,1.0,2.0,4.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Method,Results, ").putString("scoreValues0AnnLee7", " ,1.0,4.0, ")
                .putString("scoreFormat", " ,true,true,true,true,false,50, ").commit();
        MainActivity main = startApp(null);
        SettingsGradeScale screen = openGradeScale(main);
        List<String> shown = rows(screen);
        assertEquals(13, shown.size());
        // The default scale has 13 grades, highest first. The top row is closed at 100%, and every
        // other row ends just below the limit of the row above.
        assertEquals("97%  \u2264  A+  \u2264 100%", shown.get(0));
        assertEquals("0%  \u2264  F  <  60%", shown.get(12));

        screen.addButton.performClick();
        answer("Pass", "62", DialogInterface.BUTTON_POSITIVE);
        tap(screen(screen), "97%  \u2264  A+  \u2264 100%");
        answer(null, "98", DialogInterface.BUTTON_POSITIVE);
        tap(screen(screen), "83%  \u2264  B  <  87%");
        // The neutral button deletes the tapped grade.
        answer(null, null, DialogInterface.BUTTON_NEUTRAL);
        shown = rows(screen);
        assertEquals(13, shown.size());
        assertEquals("98%  \u2264  A+  \u2264 100%", shown.get(0));
        // With B deleted, B- now reaches up to 87%. Pass sits between D at 63 and D- at 60.
        assertEquals("80%  \u2264  B-  <  87%", shown.get(4));
        assertEquals("62%  \u2264  Pass  <  63%", shown.get(10));
        // Saved as symbol and lower-limit pairs, highest first.
        assertEquals(" ,A+,98,A,93,A-,90,B+,87,B-,80,C+,77,C,73,C-,70,D+,67,D,63,Pass,62,D-,60,F,0, ", prefs.getString("gradeScale", ""));
        assertEquals(shown, rows(openGradeScale(main)));

        tap(screen(main), "Ann Lee");
        StudentSummary summary = menu(main, 21);
        // 62.5% falls only in the new 62–63 Pass band.
        assertTrue(TestViews.texts(screen(summary)).contains("Pass"));

        screen = openGradeScale(main);
        // Deleting the top row 13 times empties the scale, and the empty scale is what gets saved.
        for (int i = 0; i < 13; i++) {
            tap(screen(screen), rows(screen).get(0));
            answer(null, null, DialogInterface.BUTTON_NEUTRAL);
        }
        assertEquals(0, rows(screen).size());
        assertEquals(0, rows(openGradeScale(main)).size());
    }

    @Test
    public void aLimitThatIsNoNumberIsAZeroPercentGrade() {
        SettingsGradeScale screen = openGradeScale(startApp(null));
        screen.addButton.performClick();
        // Neither "-" nor "9.7.5" parses as a number, so both grades get a 0% limit.
        answer("Absent", "-", DialogInterface.BUTTON_POSITIVE);
        tap(screen(screen), "97%  \u2264  A+  \u2264 100%");
        answer(null, "9.7.5", DialogInterface.BUTTON_POSITIVE);
        List<String> shown = rows(screen);
        assertEquals(14, shown.size());
        // A+ drops to just below D- and so ends at 60%. Absent, also at 0, ends last with an empty
        // band from 0% to 0%.
        assertEquals("0%  \u2264  A+  <  60%", shown.get(11));
        assertEquals("0%  \u2264  Absent  <  0%", shown.get(13));
    }

    @Test
    public void defaultsFollowTheLocale() {
        // Locale.setDefault changes the whole JVM, so the old locale is restored in finally to
        // keep it from leaking into later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "MX"));
            assertEquals("90%  \u2264  Excelente  \u2264 100%", rows(openGradeScale(startApp(null))).get(0));
            Locale.setDefault(new Locale("pt", "BR"));
            List<String> shown = rows(openGradeScale(startApp(null)));
            assertEquals(5, shown.size());
            assertEquals("70%  \u2264  Bom  <  90%", shown.get(1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void atMostThirtyGrades() {
        SettingsGradeScale screen = openGradeScale(startApp(null));
        // Seventeen adds on top of the 13 defaults fill all 30 slots, with limits from 34 to 49.
        // The last add leaves the percent unchanged, so G30 gets a 0% limit.
        for (int i = 14; i <= 30; i++) {
            screen.addButton.performClick();
            answer("G" + i, i < 30 ? "" + (i + 20) : null, DialogInterface.BUTTON_POSITIVE);
        }
        List<String> shown = rows(screen);
        assertEquals(30, shown.size());
        assertEquals("0%  \u2264  G30  <  0%", shown.get(29));
        // A 31st add shows a message instead of adding a row.
        screen.addButton.performClick();
        assertTrue(TestViews.texts(dialogView()).contains("The grade scale can hold at most 30 grades. Delete one before adding another."));
        assertEquals(30, rows(screen).size());
    }
}
