/*
 * Exercises EditRubric, the grid editor opened by tapping a rubric on MainActivity, and EditCells,
 * which it starts for a column, row, cell or comment. Data lives in UserDB as padded " ,a,b, "
 * lists keyed by a name plus class × 100 + rubric index. For example, class 0's third rubric is 2
 * and class 1's first is 100. Commas inside values are saved as *! and line breaks as #!. Tests
 * edit through clicks and the popup or dialog helpers, then check the stored lists and the grid
 * views.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rubric editing jobs, each started from the main screen's rubric list. */
@RunWith(RobolectricTestRunner.class)
public class EditRubricTest {

    Context context;
    SharedPreferences prefs;
    ActivityController<EditRubric> controller;
    EditRubric rubric;

    @After
    public void tearDown() throws Exception {
        FileProviders.clear();
    }

    @Before
    public void setUp() throws Exception {
        FileProviders.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        // Class 0 has two rubrics, Quiz and Quiz 2, and two students whose keys are AnnLee7 and
        // BoRay9.
        prefs.edit().putString("rubricNames0", " ,Quiz,Quiz 2, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,9, ").commit();
    }

    /** Starts the app, taps the rubric's name on the main screen and opens the screen it starts. */
    void open(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), name).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The controller is kept so that back() can cycle this same EditRubric instance.
        controller = Robolectric.buildActivity(EditRubric.class, started).setup();
        rubric = controller.get();
    }

    /** Comes back to the rubric screen, as after an editor screen finished. */
    void back() {
        // Grid assertions after an EditCells edit are made only after this cycle has run on the
        // same instance.
        controller.pause().stop().restart().start().resume();
    }

    /**
     * Searches the latest popup's items by visible title and calls its listener with the first
     * match. A missing title fails the test rather than doing nothing.
     */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    EditCells editor() {
        // Fails unless the screen EditRubric just started is EditCells. It then builds EditCells
        // from that same intent, so its extras select the column, row or cell.
        Intent started = shadowOf(rubric).getNextStartedActivity();
        assertEquals(EditCells.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditCells.class, started).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText, or null when the subtree
     * has none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Idles the main looper after the click, so work the button posts finishes before the caller
     * asserts.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Calls ListView.performItemClick with no child view, which fires the dialog's item listener
     * for that position.
     */
    static void choose(int position) {
        AlertDialog dialog = dialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    String pref(String key) {
        return prefs.getString(key, null);
    }

    @Test
    public void addRubricOpensItWithEmptyTwoByTwoGrid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), "+ Rubric").performClick();
        // With two rubrics already present, the added one is named Rubric 3 and takes index 2, so
        // its even 50,50 row split is stored under customWeightingValues2.
        assertEquals(" ,Quiz,Quiz 2,Rubric 3, ", pref("rubricNames0"));
        controller = Robolectric.buildActivity(EditRubric.class, shadowOf(main).getNextStartedActivity()).setup();
        rubric = controller.get();
        assertEquals("Rubric 3", rubric.rubricTitleView.getText().toString());
        assertEquals("2", rubric.rowCountView.getText().toString());
        assertEquals("2", rubric.columnCountView.getText().toString());
        // Both totals shown equal rows × columns: 2 × 2 = 4 here, and 3 rows × 4 columns = 12
        // after resizing.
        assertEquals("4", rubric.totalPointsView.getText().toString());
        assertEquals(2, rubric.rowHeadersLayout.getChildCount());
        assertEquals(" ,50,50, ", pref("customWeightingValues2"));
    }

    @Test
    public void rowAndColumnCountsResizeTheGridAndTheStoredLists() {
        open("Quiz");
        rubric.columnCountView.performClick();
        pick("4");
        rubric.rowCountView.performClick();
        pick("3");
        // split(",") on " ,a,b, " yields the two padding pieces plus one piece per entry, so
        // subtracting 2 counts the entries.
        assertEquals(4, pref("columnHeaders0").split(",").length - 2);
        assertEquals(3, pref("rowHeaders0").split(",").length - 2);
        assertEquals(12, pref("cellDescriptions0").split(",").length - 2);
        // Quick comments take ten slots per row, five positive and then five negative, so three
        // rows give 30.
        assertEquals(30, pref("quickComments0").split(",").length - 2);
        // Three rows split 100 as 33, 33 and 34, with the remainder going to the last row.
        assertEquals(" ,33,33,34, ", pref("customWeightingValues0"));
        back();
        assertEquals(3, rubric.rowHeadersLayout.getChildCount());
        assertEquals(3, rubric.cellsLayout.getChildCount());
        // The header layout holds the columns plus two more children, which disappear when
        // comments are switched off in the totals test.
        assertEquals(4 + 2, rubric.columnHeadersLayout.getChildCount());
        assertEquals("12", rubric.totalPointsView.getText().toString());
    }

    @Test
    public void columnRowAndCellEditsThroughEditCellsShowInTheGrid() {
        open("Quiz");
        rubric.columnHeaderLayouts[1].performClick();
        EditCells cells = editor();
        // The first line becomes the column title and the rest becomes its description. The comma
        // and the line break are stored as *! and #!, as the final pref check shows.
        cells.titleEditText.setText("Excellent\nAll parts, neatly");
        cells.pointsEditText.setText("5");
        cells.onBackPressed();
        back();

        // Row weighting is switched on first, so EditCells reports useRowWeighting and takes a
        // weight for the row.
        rubric.customRowWeightingSwitch.performClick();
        rubric.rowHeaderLayouts[0].performClick();
        pick(context.getString(R.string.EditRowTitle));
        cells = editor();
        assertTrue(cells.useRowWeighting);
        cells.titleEditText.setText("Ideas");
        cells.weightingEditText.setText("70");
        cells.onBackPressed();
        back();

        // cellViews is indexed [row][column]. Row 1, column 0 of a two-column grid is stored at
        // list position 1 × 2 + 0 = 2.
        rubric.cellViews[1][0].performClick();
        cells = editor();
        cells.titleEditText.setText("Few ideas\nno plan");
        cells.onBackPressed();
        back();

        assertEquals("Excellent", rubric.columnTitleViews[1].getText().toString());
        assertEquals("All parts, neatly", rubric.columnDescriptionViews[1].getText().toString());
        assertEquals("5 points", rubric.columnPointViews[1].getText().toString());
        assertEquals("Ideas", rubric.rowTitleViews[0].getText().toString());
        assertEquals("70%", rubric.rowWeightViews[0].getText().toString());
        // Each description line is shown with a bullet and a space in front.
        assertEquals("\u2022 Few ideas\n\u2022 no plan", rubric.cellViews[1][0].getText().toString());
        assertEquals(" ,,Excellent#!All parts*! neatly, ", pref("columnHeaders0"));
        assertEquals(" ,,,Few ideas#!no plan,, ", pref("cellDescriptions0"));
    }

    @Test
    public void aRowWeightTooLongForANumberSavesTheRowWithNoWeight() {
        open("Quiz");
        rubric.customRowWeightingSwitch.performClick();
        rubric.rowHeaderLayouts[0].performClick();
        pick(context.getString(R.string.EditRowTitle));
        EditCells cells = editor();
        cells.titleEditText.setText("Ideas");
        // Eleven nines do not fit an int. The title is still saved, but this row's weight is
        // stored as 0 while the other row keeps 50.
        cells.weightingEditText.setText("99999999999");
        cells.onBackPressed();
        assertEquals(" ,Ideas,, ", pref("rowHeaders0"));
        assertEquals(" ,0,50, ", pref("customWeightingValues0"));
    }

    @Test
    public void aPastedCommentWithSeveralLineBreaksLosesThem() {
        open("Quiz");
        rubric.rowPositiveViews[0].performClick();
        EditCells cells = editor();
        // The newlines are already gone right after setText, before any save, so the comment field
        // itself removes them.
        cells.commentEditTexts[0].setText("Good\n\nwork\n\n\n");
        assertEquals("Goodwork", cells.commentEditTexts[0].getText().toString());
    }

    @Test
    public void quickCommentsInTheFirstClassAndElsewhereOnlyWhenSubscribedOrInTrial() {
        open("Quiz");
        rubric.rowNegativeViews[1].performClick();
        EditCells cells = editor();
        // A negative-comment view opens EditCells with commentType negative. The two texts fill
        // the first two of that row's five slots.
        assertEquals("negative", cells.commentType);
        cells.commentEditTexts[0].setText("Check spelling");
        cells.commentEditTexts[1].setText("Cite, please");
        cells.onBackPressed();
        back();
        // Each of the five slots is shown followed by a line break, so even an empty row shows
        // five line breaks.
        assertEquals("\n\n\n\n\n", rubric.rowNegativeViews[0].getText().toString());
        assertEquals("Check spelling\nCite, please\n\n\n\n", rubric.rowNegativeViews[1].getText().toString());

        // In class 1 the comment layouts are detached and a placeholder is shown instead, unless
        // GlobalVar reports ready or saved.
        prefs.edit().putInt("classNumber", 1).putString("rubricNames1", " ,Lab, ").commit();
        open("Lab");
        assertNull(rubric.rowPositiveLayouts[0].getParent());
        assertNotNull(rubric.rowCommentPlaceholderViews[0].getParent());
        GlobalVar app = (GlobalVar) context;
        app.setReady(true);
        // back() rebuilds the layout on the same EditRubric, so each change to the GlobalVar flags
        // is seen.
        back();
        assertNotNull(rubric.rowPositiveLayouts[0].getParent());
        app.setReady(false);
        app.setSaved(true);
        back();
        assertNotNull(rubric.rowNegativeLayouts[0].getParent());
        app.setSaved(false);
        back();
        assertNull(rubric.rowNegativeLayouts[0].getParent());
    }

    @Test
    public void totalPointsAndTheThreeSwitchesAreStored() {
        open("Quiz");
        // The number entered in the total points dialog is stored as text under percentPoints0.
        rubric.totalPointsView.performClick();
        editText(dialog().getWindow().getDecorView()).setText("50");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("50", pref("percentPoints0"));
        back();
        assertEquals("50", rubric.totalPointsView.getText().toString());

        rubric.includeCommentsSwitch.performClick();
        assertFalse(prefs.getBoolean("includeComments0", true));
        // With comments excluded, the column header layout drops to the two columns alone.
        assertEquals(2, rubric.columnHeadersLayout.getChildCount());

        rubric.reverseOrderSwitch.performClick();
        assertTrue(prefs.getBoolean("reverseOrder0", false));
        assertEquals(context.getString(R.string.ReverseAlertMessage), message());

        // Turning row weighting on keeps the stored 80,20 weights, but turning it off and on again
        // resets them to an even split.
        prefs.edit().putString("customWeightingValues0", " ,80,20, ").commit();
        back();
        rubric.customRowWeightingSwitch.performClick();
        assertTrue(prefs.getBoolean("customRowWeighting0", false));
        assertEquals(" ,80,20, ", pref("customWeightingValues0"));
        assertEquals("80%", rubric.rowWeightViews[0].getText().toString());
        rubric.customRowWeightingSwitch.performClick();
        rubric.customRowWeightingSwitch.performClick();
        assertEquals(" ,50,50, ", pref("customWeightingValues0"));
    }

    @Test
    public void moveRowDownAndUpMovesTheRowAndEveryStudentsScores() {
        prefs.edit().putString("rowHeaders0", " ,A,B,C, ").putString("columnHeaders0", " ,x,y, ")
                .putString("cellDescriptions0", " ,a0,a1,b0,b1,c0,c1, ")
                .putString("customWeightingValues0", " ,50,30,20, ").putBoolean("customRowWeighting0", true)
                .putString("quickComments0", " ,pa,,,,,na,,,,,pb,,,,,nb,,,,,pc,,,,,nc,,,,, ")
                .putString("score0AnnLee7", " ,0,1,1,0,2,1, ")
                .putString("scoreValues0AnnLee7", " ,2.0,1.0,-100, ")
                .putString("comments0AnnLee7", " ,ca,cb,cc, ").commit();
        open("Quiz");
        // Moving row A down swaps it with B in the headers, the cell descriptions (two per row),
        // the weights, the quick comments (ten per row), and every student's comments and scores.
        rubric.rowHeaderLayouts[0].performClick();
        pick(context.getString(R.string.MoveRowDown));
        assertEquals(" ,B,A,C, ", pref("rowHeaders0"));
        assertEquals(" ,b0,b1,a0,a1,c0,c1, ", pref("cellDescriptions0"));
        assertEquals(" ,30,50,20, ", pref("customWeightingValues0"));
        assertEquals(" ,pb,,,,,nb,,,,,pa,,,,,na,,,,,pc,,,,,nc,,,,, ", pref("quickComments0"));
        // Score pairs of row index and chosen column keep their order, and only the row numbers
        // change: (0,1),(1,0),(2,1) becomes (1,1),(0,0),(2,1).
        assertEquals(" ,1,1,0,0,2,1, ", pref("score0AnnLee7"));
        // scoreValues follow the rows' new order, so B's 1.0 moves ahead of A's 2.0, and the third
        // entry stays with row C.
        assertEquals(" ,1.0,2.0,-100, ", pref("scoreValues0AnnLee7"));
        assertEquals(" ,cb,ca,cc, ", pref("comments0AnnLee7"));
        assertEquals("B", rubric.rowTitleViews[0].getText().toString());

        // The rows are now B, A, C. Moving C (index 2) up gives B, C, A, so A's pair becomes (2,1)
        // and C's becomes (1,1).
        rubric.rowHeaderLayouts[2].performClick();
        pick(context.getString(R.string.MoveRowUp));
        assertEquals(" ,B,C,A, ", pref("rowHeaders0"));
        assertEquals(" ,2,1,0,0,1,1, ", pref("score0AnnLee7"));
        assertEquals(" ,1.0,-100,2.0, ", pref("scoreValues0AnnLee7"));
        assertEquals(" ,cb,cc,ca, ", pref("comments0AnnLee7"));
    }

    @Test
    public void editTitleRenamesOnlyThisRubricsLocalPhotosAndAudio() throws Exception {
        open("Quiz");
        File photos = new File(context.getExternalFilesDir(null), "RubricPhotos");
        File audio = new File(context.getExternalFilesDir(null), "RubricAudio");
        // The Quiz 2 photo shares the "Quiz" prefix but must not be renamed. The other two files,
        // from two different students, must be.
        Files.write(new File(photos, "AnnLee7_Class1_Quiz.jpg").toPath(), new byte[]{1});
        Files.write(new File(photos, "AnnLee7_Class1_Quiz 2.jpg").toPath(), new byte[]{2});
        Files.write(new File(audio, "BoRay9_Class1_Quiz.3gp").toPath(), new byte[]{3});
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.EditRubricTitle));
        editText(dialog().getWindow().getDecorView()).setText("Test: Unit, 1");
        press(DialogInterface.BUTTON_POSITIVE);
        // The stored title encodes its comma as *!. File names keep the comma and turn the colon
        // into "- ".
        assertEquals(" ,Test: Unit*! 1,Quiz 2, ", pref("rubricNames0"));
        assertEquals("Test: Unit, 1", rubric.rubricTitleView.getText().toString());
        assertTrue(new File(photos, "AnnLee7_Class1_Test- Unit, 1.jpg").exists());
        assertTrue(new File(audio, "BoRay9_Class1_Test- Unit, 1.3gp").exists());
        assertTrue(new File(photos, "AnnLee7_Class1_Quiz 2.jpg").exists());
        assertFalse(new File(photos, "AnnLee7_Class1_Quiz.jpg").exists());
    }

    @Test
    public void importFromAnotherRubricCopiesItsGridButNotItsTotal() {
        prefs.edit().putString("classNames", " ,Bio,Chem,,,,,,,,,,,,,,,,,,, ").putInt("visibleClasses", 2)
                .putString("rubricNames1", " ,Lab, ")
                .putString("columnHeaders100", " ,Low,Mid,High, ").putString("columnPoints100", " ,1.0,3.0,5.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders100", " ,Method,Data,Result, ")
                .putString("cellDescriptions100", " ,1,2,3,4,5,6,7,8,9, ")
                .putString("quickComments100", " ,p,,,,,n,,,,,,,,,,,,,,,,,,,,,,,,, ")
                .putBoolean("customRowWeighting100", true).putString("customWeightingValues100", " ,60,30,10, ")
                .putBoolean("includeComments100", false).putString("percentPoints100", "99").commit();
        open("Quiz");
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ImportFromAnotherRubric));
        // The first dialog lists classes, where index 1 is Chem. The second lists that class's
        // rubrics, so index 0 is Lab, stored under the 100 keys.
        choose(1);
        choose(0);
        assertEquals(" ,Lab,Quiz 2, ", pref("rubricNames0"));
        // The six grid lists are copied verbatim, and both switches follow the source.
        // percentPoints is not copied, so the total becomes 3 rows × top points 5 = 15.
        for (String key : new String[]{"columnHeaders", "columnPoints", "rowHeaders", "cellDescriptions", "quickComments", "customWeightingValues"}) {
            assertEquals(key, pref(key + "100"), pref(key + "0"));
        }
        assertTrue(prefs.getBoolean("customRowWeighting0", false));
        assertFalse(prefs.getBoolean("includeComments0", true));
        assertNull(pref("percentPoints0"));
        assertEquals("Method", rubric.rowTitleViews[0].getText().toString());
        assertEquals("60%", rubric.rowWeightViews[0].getText().toString());
        assertEquals("15", rubric.totalPointsView.getText().toString());
    }

    @Test
    public void importAfterTogglingRowWeightingKeepsTheSourceWeights() {
        prefs.edit().putString("rubricNames1", " ,Lab, ").putString("rowHeaders100", " ,Method,Data,Result, ").putString("cellDescriptions100", " ,1,2,3,4,5,6, ")
                .putBoolean("customRowWeighting100", true).putString("customWeightingValues100", " ,60,30,10, ").commit();
        open("Quiz");
        // Toggling off and on resets Quiz's weights to even. The import must still bring in the
        // source's 60, 30 and 10.
        rubric.customRowWeightingSwitch.performClick();
        rubric.customRowWeightingSwitch.performClick();
        // Calling showImportRubricDialog with class 1 skips the class list and opens that class's
        // rubric list directly.
        rubric.showImportRubricDialog(1);
        choose(0);
        assertEquals(" ,60,30,10, ", pref("customWeightingValues0"));
        assertEquals("10%", rubric.rowWeightViews[2].getText().toString());
    }

    @Test
    public void importFromClipboardFillsTheGridWithEvenWeightsAndRejectsAWrongShape() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tab-separated sheet text. The first row is the title and the column headers, and each
        // later row is a row title and its cells. One quoted cell holds a line break and another
        // cell holds a comma.
        clipboard.setPrimaryClip(ClipData.newPlainText("sheet", "Essay\tGood\tFair\tPoor\n"
                + "Ideas\tmany\tsome\tfew\nGrammar\t\"clean\nand clear\"\tsome slips\tmany, many\nLength\tfull\thalf\tshort"));
        open("Quiz");
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ImportFromClipboard));
        assertEquals(" ,Essay,Quiz 2, ", pref("rubricNames0"));
        assertEquals(" ,Good,Fair,Poor, ", pref("columnHeaders0"));
        assertEquals(" ,Ideas,Grammar,Length, ", pref("rowHeaders0"));
        assertEquals(" ,many,some,few,clean#!and clear,some slips,many*! many,full,half,short, ", pref("cellDescriptions0"));
        assertEquals(" ,33,33,34, ", pref("customWeightingValues0"));
        assertEquals(3, rubric.rowHeadersLayout.getChildCount());

        // This sheet has only two columns and one row. The import is refused, the previous grid
        // stays, and the format alert appears.
        clipboard.setPrimaryClip(ClipData.newPlainText("sheet", "Essay\tGood\tFair\nIdeas\tmany\tsome"));
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ImportFromClipboard));
        assertEquals(" ,Ideas,Grammar,Length, ", pref("rowHeaders0"));
        assertTrue(dialog().isShowing());
        assertEquals(context.getString(R.string.ClipboardAlertMessage), message());
        // The alert's positive button starts an activity whose data string is checked on the next
        // line.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s", shadowOf(rubric).getNextStartedActivity().getDataString());
    }

    @Test
    public void importFromClipboardHoldingAnImageLinkShowsTheFormatAlert() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // An image URI clip in place of text gets the same alert, and the rubric names stay
        // unchanged.
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/external/images/media/1")));
        open("Quiz");
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ImportFromClipboard));
        assertEquals(context.getString(R.string.ClipboardAlertMessage), message());
        assertEquals(" ,Quiz,Quiz 2, ", pref("rubricNames0"));
    }

    @Test
    public void clearAllCellsEmptiesTextsAfterConfirmingAndKeepsPoints() {
        prefs.edit().putString("rowHeaders0", " ,A,B, ").putString("columnHeaders0", " ,x,y, ")
                .putString("cellDescriptions0", " ,a0,a1,b0,b1, ")
                .putString("columnPoints0", " ,2.0,4.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ").commit();
        open("Quiz");
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ClearAllCells));
        // Cancelling leaves every cell. Confirming empties the headers and cells but keeps two
        // rows, two columns and all ten column points.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(" ,a0,a1,b0,b1, ", pref("cellDescriptions0"));
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ClearAllCells));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(" ,,, ", pref("rowHeaders0"));
        assertEquals(" ,,, ", pref("columnHeaders0"));
        assertEquals(" ,,,,, ", pref("cellDescriptions0"));
        assertEquals(" ,2.0,4.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ", pref("columnPoints0"));
        assertEquals("", rubric.cellViews[0][0].getText().toString());
    }

    @Test
    public void shareWritesTheCsvToTemplatesAndSendsItThroughTheFileProvider() throws Exception {
        // The row title holds an encoded comma and a cell holds quotes, so the CSV escaping is
        // exercised.
        prefs.edit().putString("rowHeaders0", " ,Ideas*! plan,B, ").putString("columnHeaders0", " ,Good,Poor, ")
                .putString("cellDescriptions0", " ,a0,\"a\" 1,b0,b1, ").commit();
        open("Quiz");
        rubric.rubricTitleView.performClick();
        pick(context.getString(R.string.ShareWithOtherTeacher));
        Intent sent = shadowOf(rubric).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.apps.ips.rubricscorer2.provider", uri.getAuthority());
        // Every field is quoted, inner quotes are doubled and *! turns back into a comma. The
        // first line is the title and the column headers, and each later line is a row title and
        // its cells.
        String csv = "\"Quiz\",\"Good\",\"Poor\"\n\"Ideas, plan\",\"a0\",\"\"\"a\"\" 1\"\n\"B\",\"b0\",\"b1\"";
        // Line separators are normalised to \n so the comparison holds on any platform.
        assertEquals(csv, new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "Templates/Quiz.csv").toPath()),
                StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
        // Reading through the ContentResolver shows that the shared URI returns the same content
        // as the Templates file.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
        }
    }
}
