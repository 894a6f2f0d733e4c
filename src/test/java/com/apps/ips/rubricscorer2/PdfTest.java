/*
 * Produces PDFs the way a user would, from the scoring view's menu, from StudentSummary and from
 * the bulk email. Native graphics mode makes Robolectric use real graphics code. After the posted
 * steps have run, the files are read back with PDFBox to check their text, page size, page count,
 * embedded images, fill colours and watermark. The settings screens for the bulk email and the PDF
 * header are driven first, and what they store is checked in the next PDF. The fixture holds one
 * class with a 2-row, 3-column rubric and two students, of which only the first is scored.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PDFs of rubrics from the main screen's scoring view, the bulk email, StudentSummary's PDFs, and their settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {
    /**
     * Page edges are in PDF points. The long edge of A4 equals the short edge of A3, so 842 serves
     * for both.
     */
    static final float A4_SHORT = 595, A4_LONG = 842, A3_LONG = 1191;
    SharedPreferences prefs;
    File ext, pdfDir;

    @Before
    public void data() throws Exception {
        FileProviders.reset();
        Context context = RuntimeEnvironment.getApplication();
        ext = context.getExternalFilesDir(null);
        pdfDir = new File(ext, "PDF");
        prefs = context.getSharedPreferences("UserDB", 0);
        // The three column headers take points 1, 2 and 4, so the top points of a row are 4. The
        // score pairs (0,1) and (1,2) choose m2 and r4, which match the values 2 and 4, so the
        // mean is 3 of 4 and the percent 75%. In the header text, "#!" marks a line break and "*!"
        // marks a comma.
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

    /**
     * Each idle advances the main looper by one simulated second, so a step's delay passes and the
     * step it posts runs in the next round.
     */
    static void runUntilIdle() {
        // load, 500 ms wait, page size, print: each step posts the next
        for (int i = 0; i < 8; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A PDF's text, with its first page's width and height and its page count in size. */
    static String text(File pdf, float[] size) throws Exception {
        // The caller passes a float[3], which is filled with the first page's width and height and
        // the page count; try-with-resources closes the document.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDRectangle box = document.getPage(0).getMediaBox();
            size[0] = box.getWidth();
            size[1] = box.getHeight();
            size[2] = document.getNumberOfPages();
            return new PDFTextStripper().getText(document);
        }
    }

    static void assertHas(String text, String... parts) {
        // No-break spaces in the extracted text are turned into plain spaces, so parts written
        // with ordinary spaces still match.
        for (String part : parts) assertTrue(part + " in " + text, text.replace('\u00a0', ' ').contains(part));
    }

    static void assertSize(float[] size, float width, float height) {
        // A tolerance of one point allows for rounding in the media box.
        assertEquals(width, size[0], 1);
        assertEquals(height, size[1], 1);
    }

    MainActivity scoring(String student) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping a student's row on the main screen opens the scoring view for that student in
        // the same activity.
        TestViews.findText(activity.getWindow().getDecorView(), student).performClick();
        return activity;
    }

    /** The intent a row of Settings (from the main screen's menu) starts. */
    static Intent settingsRow(String row) {
        // SettingsFlow starts the app, opens Settings through menu item 5 and taps the row by its
        // text; the intent that row starts is returned for the test to build the screen from.
        SettingsMain settings = SettingsFlow.menu(SettingsFlow.startApp(null), 5);
        SettingsFlow.tap(SettingsFlow.screen(settings), row);
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Runs a PDF item of the scoring view's menu and returns the viewer intent it started. */
    Intent pdfItem(MainActivity activity, int item) {
        // The item ids used here pick the PDF to make: 30 is the scored rubric, 31 the blank
        // rubric and 32 all students.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        runUntilIdle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        return view;
    }

    @Test
    public void studentRubricPdfFromScoringView() throws Exception {
        pdfItem(scoring("Ann Lee"), 30);
        float[] size = new float[3];
        // The file name is made of first name, last name, id, class and rubric joined by
        // underscores, saved in the PDF folder.
        String text = text(new File(pdfDir, "Ann_Lee_7_Biology_Lab report.pdf"), size);
        assertHas(text, "Hill School", "Room 4, east wing", "Ann Lee", "Biology", "Lab report", "Method m1 m2 m4 Tidy method",
                "Results r1 r2 r4 Sharp graphs", "3/4", "75%", "Free version");
        assertSize(size, A4_SHORT, A4_LONG);
    }

    @Test
    public void blankRubricPdf() throws Exception {
        Intent view = pdfItem(scoring("Ann Lee"), 31);
        // The space in the file name is percent-encoded in the viewer URI.
        assertTrue(view.getData().toString().endsWith("Biology_Lab%20report_Blank.pdf"));
        float[] size = new float[3];
        String text = text(new File(pdfDir, "Biology_Lab report_Blank.pdf"), size);
        assertHas(text, "Hill School", "Lab report", "Method m1 m2 m4", "Results r1 r2 r4");
        // The blank rubric carries no student name, comment or score.
        assertFalse(text, text.contains("Ann") || text.contains("Tidy method") || text.contains("3/4"));
        assertSize(size, A4_SHORT, A4_LONG);
    }

    /** Wide rubrics (columns >= rows + 2) print landscape; more than 7 columns or a long page take A3. */
    @Test
    public void pageSizeFollowsRubricShape() throws Exception {
        // With 2 rows, 6 columns meets rows + 2 = 4, so the page is A4 landscape.
        float[] size = new float[3];
        prefs.edit().putString("columnHeaders0", " ,a,b,c,d,e,f, ").commit();
        pdfItem(scoring("Ann Lee"), 31);
        text(new File(pdfDir, "Biology_Lab report_Blank.pdf"), size);
        assertSize(size, A4_LONG, A4_SHORT);

        // 8 columns is more than 7, so the page becomes A3 landscape, 1191 wide by 842 high.
        prefs.edit().putString("columnHeaders0", " ,a,b,c,d,e,f,g,h, ").commit();
        pdfItem(scoring("Ann Lee"), 31);
        text(new File(pdfDir, "Biology_Lab report_Blank.pdf"), size);
        assertSize(size, A3_LONG, A4_LONG);

        // 60 rows of three long cells make a tall page, which becomes A3 portrait, 842 wide by
        // 1191 high.
        StringBuilder rows = new StringBuilder(" ,");
        StringBuilder cells = new StringBuilder(" ,");
        for (int r = 0; r < 60; r++) {
            rows.append("Row ").append(r).append(",");
            cells.append("long description of level one in row ").append(r).append(",two,three,");
        }
        prefs.edit().putString("columnHeaders0", " ,Low,Mid,High, ").putString("rowHeaders0", rows + " ")
                .putString("cellDescriptions0", cells + " ").commit();
        pdfItem(scoring("Ann Lee"), 31);
        text(new File(pdfDir, "Biology_Lab report_Blank.pdf"), size);
        assertSize(size, A4_LONG, A3_LONG);
    }

    @Test
    public void allStudentsPdf() throws Exception {
        pdfItem(scoring("Bo Ray"), 32);
        float[] size = new float[3];
        String text = text(new File(pdfDir, "Biology_Lab report_All.pdf"), size);
        // One page per student in the class.
        assertEquals(2, size[2], 0);
        assertHas(text, "Ann Lee", "Tidy method", "3/4", "Bo Ray");
        // Pages follow the class order, so the second student's name comes after the first
        // student's last comment.
        assertTrue(text.indexOf("Bo Ray") > text.indexOf("Sharp graphs"));
    }

    /** Unpaid, every student's page of the all-students PDF carries the watermark. */
    @Test
    public void allStudentsPdfHasTheWatermarkOnEveryPage() throws Exception {
        // A third, unscored student gives a three-page PDF.
        prefs.edit().putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8,Cy,Fox,9, ").commit();
        pdfItem(scoring("Cy Fox"), 32);
        String watermark = RuntimeEnvironment.getApplication().getString(R.string.WaterMarkText);
        try (PDDocument document = PDDocument.load(new File(pdfDir, "Biology_Lab report_All.pdf"))) {
            assertEquals(3, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            for (int page = 1; page <= 3; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(document);
                // The watermark is quoted so it is matched literally, and the -1 limit keeps
                // trailing empty pieces, so the number of pieces minus one is exactly the number
                // of times it occurs on the page.
                assertEquals(text, 1, text.split(java.util.regex.Pattern.quote(watermark), -1).length - 1);
            }
        }
    }

    /** The bulk email options screen chooses recipients, subject and message; email all sends one email a student. */
    @Test
    public void emailAllRubricsAsTheOptionsSay() throws Exception {
        // The "Bulk email" row's intent builds the options screen directly.
        ActivityController<SettingsBulkEmailOptions> options = Robolectric.buildActivity(SettingsBulkEmailOptions.class,
                settingsRow("Bulk email")).setup();
        List<View> inputs = new ArrayList<>();
        // Inputs are found by their order in the view tree: index 1 is a switch, and 3 and 4 are
        // the subject and message fields. A change in the layout order would move these indexes.
        collect(options.get().getWindow().getDecorView(), inputs);
        ((SwitchCompat) inputs.get(1)).setChecked(true);
        ((EditText) inputs.get(3)).setText("Lab report marks");
        ((EditText) inputs.get(4)).setText("Your marked rubric is attached.");
        // The options screen is taken through to destroy before the scoring view reads the
        // options.
        options.pause().stop().destroy();

        MainActivity activity = scoring("Ann Lee");
        // Item 33 emails every student their rubric.
        activity.onOptionsItemSelected(new RoboMenuItem(33));
        runUntilIdle();
        // The first student's record has three addresses, and with the switch on, the email goes
        // to the first two. The second student's record has one address.
        String[][] expected = {{"ann@school.org", "mum@home.org"}, {"bo@school.org"}};
        String[] files = {"Ann_Lee_7_Biology_Lab report.pdf", "Bo_Ray_8_Biology_Lab report.pdf"};
        for (int i = 1; i >= 0; i--) { // the last started comes first
            Intent email = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, email.getAction());
            assertArrayEquals(expected[i], email.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Lab report marks", email.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Your marked rubric is attached.", email.getStringExtra(Intent.EXTRA_TEXT));
            Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
            // The attachment URI ends with the encoded PDF file name.
            assertTrue(stream.toString(), stream.toString().endsWith(Uri.encode(files[i])));
        }
        float[] size = new float[3];
        assertHas(text(new File(pdfDir, files[0]), size), "Tidy method", "3/4");
        // The unscored student's PDF says "Not graded".
        assertHas(text(new File(pdfDir, files[1]), size), "Bo Ray", "Not graded");
    }

    static void collect(View view, List<View> out) {
        // Collects switches and edit texts depth-first in child order; that order fixes the
        // indexes the tests use.
        if (view instanceof SwitchCompat || view instanceof EditText) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void writeImage(File file, Bitmap.CompressFormat format, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // A solid red bitmap is compressed at quality 90 in the given format.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    static int images(PDPage page) {
        int count = 0;
        // Counts every XObject name in the page resources, whether it is an image or a form.
        for (org.apache.pdfbox.cos.COSName name : page.getResources().getXObjectNames()) count++;
        return count;
    }

    /** SettingsPDFHeader stores the lines and the picked logo; both show in the next PDF; clearing removes the logo. */
    @Test
    public void pdfHeaderLinesAndLogo() throws Exception {
        File picked = new File(ext, "picked.jpg");
        writeImage(picked, Bitmap.CompressFormat.JPEG, 200, 100);
        ActivityController<SettingsPDFHeader> header = Robolectric.buildActivity(SettingsPDFHeader.class,
                settingsRow("PDF header")).setup();
        View screen = header.get().getWindow().getDecorView();
        List<View> inputs = new ArrayList<>();
        collect(screen, inputs);
        // The stored header is shown decoded, with "#!" as a new line and "*!" as a comma.
        assertEquals("Hill School\nRoom 4, east wing", ((EditText) inputs.get(0)).getText().toString());
        ((EditText) inputs.get(0)).setText("Park Academy\nYear 9, Science");
        TestViews.findText(screen, "Select logo").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(header.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file's URI is fed back as the picker's result.
        shadowOf(header.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Pausing the screen stores the text, encoded again.
        header.pause();
        assertEquals("Park Academy#!Year 9*! Science", prefs.getString("pdfHeaderText", ""));
        // The picked image is saved as Logo.png in the external files directory.
        assertTrue(new File(ext, "Logo.png").exists());

        pdfItem(scoring("Ann Lee"), 30);
        try (PDDocument document = PDDocument.load(new File(pdfDir, "Ann_Lee_7_Biology_Lab report.pdf"))) {
            assertHas(new PDFTextStripper().getText(document), "Park Academy", "Year 9, Science");
            // The logo is the page's only image.
            assertEquals(1, images(document.getPage(0)));
        }

        // Clear logo deletes Logo.png.
        TestViews.findText(screen, "Clear logo").performClick();
        assertFalse(new File(ext, "Logo.png").exists());
    }

    /** A picked file that is not an image leaves the earlier logo, which the summary PDF then prints. */
    @Test
    public void pickedTextFileKeepsTheLogo() throws Exception {
        File logo = new File(ext, "Logo.png");
        writeImage(logo, Bitmap.CompressFormat.PNG, 200, 100);
        // The logo's bytes are kept so the test can check later that the pick left them untouched.
        byte[] before = java.nio.file.Files.readAllBytes(logo.toPath());
        File picked = new File(ext, "notes.txt");
        java.nio.file.Files.write(picked.toPath(), "not an image".getBytes());
        ActivityController<SettingsPDFHeader> header = Robolectric.buildActivity(SettingsPDFHeader.class,
                settingsRow("PDF header")).setup();
        TestViews.findText(header.get().getWindow().getDecorView(), "Select logo").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(header.get()).getNextStartedActivityForResult();
        shadowOf(header.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        header.pause();
        // The text file did not replace the earlier logo.
        assertArrayEquals(before, java.nio.file.Files.readAllBytes(logo.toPath()));

        StudentSummary summary = summary();
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.PDF));
        runUntilIdle();
        try (PDDocument document = PDDocument.load(new File(pdfDir, "Ann_Lee_Summary.pdf"))) {
            // The summary PDF prints the kept logo as its single image.
            assertEquals(1, images(document.getPage(0)));
        }
    }

    /** The fill colours of a PDF's first page, as 0-255 RGB triples. */
    static List<String> fills(File pdf) throws Exception {
        List<String> fills = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFStreamParser parser = new PDFStreamParser(document.getPage(0));
            parser.parse();
            List<Object> tokens = parser.getTokens();
            // "rg" sets the fill colour from the three numbers before it, each between 0 and 1.
            // Starting at 3 ensures those operands exist, and each one is scaled by 255 and
            // rounded.
            for (int i = 3; i < tokens.size(); i++) {
                if (tokens.get(i) instanceof Operator && ((Operator) tokens.get(i)).getName().equals("rg")) {
                    StringBuilder rgb = new StringBuilder();
                    for (int k = 3; k > 0; k--) rgb.append(Math.round(((COSNumber) tokens.get(i - k)).floatValue() * 255)).append(k > 1 ? "," : "");
                    fills.add(rgb.toString());
                }
            }
        }
        return fills;
    }

    /** The header colour follows "pdfColor"; the watermark leaves once subscribed. */
    @Test
    public void pdfColourAndWatermark() throws Exception {
        File pdf = new File(pdfDir, "Ann_Lee_7_Biology_Lab report.pdf");
        pdfItem(scoring("Ann Lee"), 30);
        // With default settings, the header is filled 48,58,166.
        assertTrue(fills(pdf).toString(), fills(pdf).contains("48,58,166"));

        // With pdfColor off and a saved subscription, that fill is gone and so is the watermark
        // text.
        prefs.edit().putBoolean("pdfColor", false).commit();
        ((GlobalVar) RuntimeEnvironment.getApplication()).setSaved(true);
        pdfItem(scoring("Ann Lee"), 30);
        assertFalse(fills(pdf).toString(), fills(pdf).contains("48,58,166"));
        float[] size = new float[3];
        assertFalse(text(pdf, size).contains("Free version"));
    }

    StudentSummary summary() {
        MainActivity activity = scoring("Ann Lee");
        // Item 21 asks for StudentSummary for the open student, and the recorded intent is
        // replayed into a new StudentSummary.
        activity.onOptionsItemSelected(new RoboMenuItem(21));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(StudentSummary.class, intent).setup().get();
    }

    @Test
    public void studentSummaryPdf() throws Exception {
        StudentSummary summary = summary();
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.PDF));
        runUntilIdle();
        Intent view = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        float[] size = new float[3];
        String text = text(new File(pdfDir, "Ann_Lee_Summary.pdf"), size);
        assertHas(text, "Hill School", "Room 4, east wing", "Ann Lee", "Biology", "Lab report", "75%", "Free version");
        assertSize(size, A4_SHORT, A4_LONG);
    }

    @Test
    public void studentSummaryPdfWithNoViewerSaysSo() throws Exception {
        StudentSummary summary = summary();
        // With activity checking on, an intent no installed app can handle fails to start. No PDF
        // viewer is registered, so the summary must show a dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.PDF));
        runUntilIdle();
        assertTrue(TestViews.texts(SettingsFlow.dialogView()).contains("No PDF viewer installed"));
    }

    /** The PDF icon of a rubric row: the scored rubric, with the student's photo on a second page when asked. */
    @Test
    public void studentSummaryRubricPdfWithPhoto() throws Exception {
        prefs.edit().putBoolean("pdfIncludePhoto", true).commit();
        // The photo file is named from the student key, the class and the rubric name, inside
        // RubricPhotos.
        writeImage(new File(ext, "RubricPhotos/AnnLee7_Class1_Lab report.jpg"), Bitmap.CompressFormat.JPEG, 300, 400);
        StudentSummary summary = summary();
        List<View> icons = new ArrayList<>();
        // The rubric rows' PDF icons are the ImageViews tagged with an Integer, and the first one
        // belongs to the only rubric.
        findTagged(summary.getWindow().getDecorView(), icons);
        icons.get(0).performClick();
        runUntilIdle();
        Intent view = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (PDDocument document = PDDocument.load(new File(pdfDir, "Ann_Lee_7_Biology_Lab report.pdf"))) {
            // The photo adds a second page after the rubric page, titled with the student and
            // rubric and holding one image.
            assertEquals(2, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setEndPage(1);
            assertHas(stripper.getText(document), "Hill School", "Method m1 m2 m4 Tidy method", "3/4");
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertHas(stripper.getText(document), "Ann Lee - Lab report");
            assertEquals(1, images(document.getPage(1)));
            // The rubric page stays A4 portrait even though a photo page follows it.
            assertEquals(A4_SHORT, document.getPage(0).getMediaBox().getWidth(), 1);
        }
    }

    static void findTagged(View view, List<View> out) {
        // Visits views depth-first, so icons are added in screen order.
        if (view instanceof ImageView && view.getTag() instanceof Integer) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findTagged(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
