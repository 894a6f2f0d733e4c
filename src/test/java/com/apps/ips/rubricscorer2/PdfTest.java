package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

/** PDFs of rubrics from the main screen's scoring view, the bulk email, and StudentSummary's PDFs. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    SharedPreferences prefs;
    File pdfDir;

    @Before
    public void data() {
        Context context = RuntimeEnvironment.getApplication();
        pdfDir = new File(context.getExternalFilesDir(null), "PDF");
        prefs = context.getSharedPreferences("UserDB", 0);
        prefs.edit()
                .putString("classNames", " ,Biology,,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames0", " ,Lab report, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@school.org,mum@home.org,dad@home.org,, ")
                .putString("BoRay8", " ,Bo,Ray,8,bo@school.org,,,, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ")
                .putString("columnPoints0", " ,1.0,2.0,4.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Method,Results, ")
                .putString("cellDescriptions0", " ,m1,m2,m4,r1,r2,r4, ")
                .putString("score0AnnLee7", " ,0,1,1,2, ")
                .putString("scoreValues0AnnLee7", " ,2.0,4.0, ")
                .putString("comments0AnnLee7", " ,Tidy method,Sharp graphs, ")
                .putString("pdfHeaderText", "Hill School#!Room 4*! east wing")
                .commit();
    }

    static void runUntilIdle() {
        // load, 500 ms wait, page size, print: each step posts the next
        for (int i = 0; i < 6; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(File pdf, float[] size) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDRectangle box = document.getPage(0).getMediaBox();
            size[0] = box.getWidth();
            size[1] = box.getHeight();
            size[2] = document.getNumberOfPages();
            return new PDFTextStripper().getText(document);
        }
    }

    MainActivity scoring(String student) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(activity.getWindow().getDecorView(), student).performClick();
        return activity;
    }

    @Test
    public void studentRubricPdfFromScoringView() throws Exception {
        MainActivity activity = scoring("Ann Lee");
        activity.onOptionsItemSelected(new RoboMenuItem(30));
        runUntilIdle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(pdfDir, "Ann_Lee_7_Biology_Lab report.pdf");
        float[] size = new float[3];
        String text = text(pdf, size);
        for (String s : new String[]{"Hill School", "Room 4, east wing", "Ann Lee", "Biology", "Lab report", "Method", "m2", "r4", "Tidy method", "Sharp graphs", "Water mark text"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        assertEquals(595, size[0], 1);
        assertEquals(842, size[1], 1);
    }
}
