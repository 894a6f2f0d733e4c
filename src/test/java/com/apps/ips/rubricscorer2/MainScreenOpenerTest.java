/*
 * Checks MainScreenOpener's score maths against one seeded rubric with 4 rows. computeScores
 * returns {mean row value, percent, total, top points of a row, top total}; the total is the mean
 * times the row count, and the top total is the rows times the top points. A value of -100 marks
 * an unscored row, or no score at all. Each test edits preference keys on top of the @Before data,
 * so a later assert within a test sees the earlier edits.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The score rules StudentSummary and the PDFs rest on. Rubric 0 of class 0: 4 rows, points 1..4. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenOpenerTest {
    Context context;
    SharedPreferences prefs;
    MainScreenOpener opener = new MainScreenOpener();

    @Before
    public void rubric() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        // The rubric has four column headers, so the top a row can score is the fourth column
        // point, 4, even though ten points are stored.
        prefs.edit()
                .putString("columnHeaders0", " ,Poor,Fair,Good,Great, ")
                .putString("columnPoints0", " ,1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,A,B,C,D, ")
                .putString("scoreValues0AnnLee7", " ,1.0,2.0,3.0,4.0, ")
                .commit();
    }

    double[] scores() {
        return opener.computeScores(context, "AnnLee7", 0, 0);
    }

    @Test
    public void meanOfRowsAgainstLastColumnAndTotals() {
        // Rows 1, 2, 3, 4 give a mean of 2.5; 2.5 / 4 is 62.5%, 2.5 × 4 rows is 10, and the top
        // total is 4 × 4 = 16.
        assertArrayEquals(new double[]{2.5, 62.5, 10, 4, 16}, scores(), 1e-9);
        prefs.edit().putString("scoreValues0AnnLee7", " ,4.0,-100,-100,2.0, ").commit();
        // The -100 rows drop out of the mean: 4 and 2 average 3, which is 75%. The total still
        // scales by all four rows, so 3 × 4 = 12.
        assertArrayEquals(new double[]{3, 75, 12, 4, 16}, scores(), 1e-9);
        prefs.edit().putString("scoreValues0AnnLee7", " ,-100,-100,-100,-100, ").commit();
        // With every row unscored, every figure is -100; a missing score key gives the same -100
        // percent.
        assertArrayEquals(new double[]{-100, -100, -100, -100, -100}, scores(), 1e-9);
        prefs.edit().remove("scoreValues0AnnLee7").commit();
        assertEquals(-100, scores()[1], 0);
    }

    @Test
    public void customRowWeightsOnlyWhenSwitchedOn() {
        prefs.edit().putString("customWeightingValues0", " ,10,10,10,70, ").commit();
        // The weights are stored but ignored until customRowWeighting0 is true, so the plain
        // mean's 62.5% stays.
        assertEquals(62.5, scores()[1], 1e-9);
        prefs.edit().putBoolean("customRowWeighting0", true).commit();
        // (0.1*1 + 0.1*2 + 0.1*3 + 0.7*4) / 4 = 85%
        assertEquals(85, scores()[1], 1e-9);
        // an unscored row's weight drops out: (0.1*1 + 0.7*4) / 0.8 / 4
        prefs.edit().putString("scoreValues0AnnLee7", " ,1.0,-100,-100,4.0, ").commit();
        assertEquals(2.9 / 0.8 / 4 * 100, scores()[1], 1e-9);
    }

    @Test
    public void totalPointsScaleTheCumulativeScore() {
        prefs.edit().putString("percentPoints0", "40").commit();
        double[] s = scores();
        // percentPoints rescales the totals to 40 points: 62.5% of 40 is 25, and the top total
        // becomes 40, while the percent itself is unchanged.
        assertEquals(25, s[2], 1e-9);
        assertEquals(40, s[4], 1e-9);
        assertEquals(62.5, s[1], 1e-9);
    }

    @Test
    public void minimumPercentRaisesLowScoresWhenOn() {
        // In scoreFormat, the flag just before the 50 turns the minimum on, and 50 is the minimum
        // percent. With it off, four 1s give 1 / 4 = 25%.
        prefs.edit().putString("scoreValues0AnnLee7", " ,1.0,1.0,1.0,1.0, ")
                .putString("scoreFormat", " ,true,true,true,false,false,50, ").commit();
        assertEquals(25, scores()[1], 1e-9);
        prefs.edit().putString("scoreFormat", " ,true,true,true,false,true,50, ").commit();
        // Raised to 50%, the mean becomes 2 (half of 4) and the total becomes 2 × 4 rows = 8.
        assertArrayEquals(new double[]{2, 50, 8, 4, 16}, scores(), 1e-9);
        prefs.edit().putString("scoreValues0AnnLee7", " ,4.0,4.0,4.0,3.0, ").commit();
        // A score already above the minimum is left alone: a mean of 3.75 gives 93.75%.
        assertEquals(93.75, scores()[1], 1e-9);
    }

    @Test
    public void powerLawFollowsTheTrendOverRows() {
        prefs.edit().putString("averageCalc", "power").commit();
        // 1,2,3,4 lie on value = x^1, so the trend at the last row is 4 of 4
        assertEquals(100, scores()[1], 1e-9);
        prefs.edit().putString("scoreValues0AnnLee7", " ,4.0,2.0,1.0,-100, ").commit();
        // 4,2,1 over x = 1,2,3: least squares of ln(value) on ln(x) gives 1.0775 at x = 3 (the mean is 58.3%)
        assertEquals(26.9374, scores()[1], 1e-3);
        // one scored row has no trend: its value
        prefs.edit().putString("scoreValues0AnnLee7", " ,-100,3.0,-100,-100, ").commit();
        // The lone scored value 3 of a top of 4 gives 75%.
        assertEquals(75, scores()[1], 1e-9);
    }

    @Test
    public void gradeSymbolFromScaleOnlyWhenShown() {
        // With no scoreFormat stored, no symbol is returned; setting its fourth flag to true turns
        // symbols on, using the built-in scale.
        assertEquals("", opener.formatScore(context, 88));
        prefs.edit().putString("scoreFormat", " ,true,true,true,true,false,50, ").commit();
        assertEquals("B+", opener.formatScore(context, 88));
        assertEquals("F", opener.formatScore(context, 12));
        assertEquals("", opener.formatScore(context, -100));
        // A custom scale is a list of symbol and threshold pairs, in any order. A score takes the
        // symbol of the highest threshold it reaches, inclusive, so 80.5 gives Merit and 80.4
        // falls to Pass.
        prefs.edit().putString("gradeScale", " ,Pass,60,Merit,80.5,Fail,0, ").commit();
        assertEquals("Merit", opener.formatScore(context, 80.5));
        assertEquals("Pass", opener.formatScore(context, 80.4));
    }

    @Test
    public void scoredRubricHtmlMarksChosenCellsWithCommentsAndWatermark() {
        // Cell descriptions run row by row, four per row. score0AnnLee7 holds (row, column) pairs
        // of the chosen cells: (0,0) is a1 and (1,3) is b4.
        prefs.edit().putString("cellDescriptions0", " ,a1,a2,a3,a4,b1,b2,b3,b4,c1,c2,c3,c4,d1,d2,d3,d4, ")
                .putString("score0AnnLee7", " ,0,0,1,3, ")
                .putString("comments0AnnLee7", " ,Late*! but neat,,,, ")
                .putString("generalComments0AnnLee7", "Well done#!Keep going")
                .commit();
        String html = opener.buildScoreHtml(context, 0, "Biology", 0, "Lab", "Ann", "Lee", "7", false, false);
        assertTrue(html.contains("class=\"chosen\" style=\"background-color:#A5D6A7; border:3px solid #000000;\">a1<"));
        assertTrue(html.contains("class=\"chosen\" style=\"background-color:#A5D6A7; border:3px solid #000000;\">b4<"));
        // Two chosen cells split the HTML into exactly three pieces, so no other cell is marked.
        assertEquals(3, html.split("class=\"chosen\"").length);
        // In the stored comments, "*!" is turned into a comma and "#!" into an HTML line break.
        assertTrue(html.contains("Late, but neat") && html.contains("Well done<BR>Keep going"));
        assertTrue(html.contains("Ann Lee") && html.contains("Biology") && html.contains("watermark\">"));
        assertTrue(html.contains("2.5/4&nbsp;&nbsp;62.5%&nbsp;&nbsp;10/16"));
        // With the last argument true, the watermark element is left out.
        assertFalse(opener.buildScoreHtml(context, 0, "Biology", 0, "Lab", "Ann", "Lee", "7", false, true).contains("watermark\">"));
    }
}
