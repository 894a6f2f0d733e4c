/*
 * Drives ManageStudents, opened through the main screen's menu, over seeded rosters. There is a
 * master list of every student and a list per class, both stored as first, last, id triples in "
 * ,"-framed strings, and each student's record is keyed by first name, last name and id run
 * together. The helpers idle the main looper after each click, because popups, dialogs and their
 * handlers post work, and reach the latest popup or dialog through Robolectric shadows. The tests
 * then check the stored strings and score keys after students are moved, removed, copied and
 * deleted. They also cover the class-switching and visible-classes controls, which only show once
 * GlobalVar reports a saved subscription, the export to another installed app, and the class size
 * limit.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** The rosters in ManageStudents, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ManageStudentsTest {
    SharedPreferences prefs;

    @Before
    public void students() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        // Only the key AnnLee7 is in class 0 and only it has scores. BoRay has an empty id, so its
        // triple ends in two commas and its record key has no number.
        prefs.edit()
                .putBoolean("addStudentsToClassTips", false)
                .putString("allStudentsList", " ,Ann,Lee,7,JoAnn,Lee,7,Bo,Ray,, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,g1@x.org,,, ")
                .putString("JoAnnLee7", " ,JoAnn,Lee,7,,,,, ")
                .putString("BoRay", " ,Bo,Ray,,,,,, ")
                .putString("rubricNames0", " ,Essay, ")
                .putString("score0AnnLee7", "0,1,")
                .putString("scoreValues0AnnLee7", "4,")
                .commit();
    }

    /** Starts the app and opens "Manage students" from the main screen's menu. */
    static ManageStudents open() {
        // Menu item id 4 asks for ManageStudents. Robolectric only records that request, so the
        // intent is replayed into a fresh ManageStudents, which keeps whatever extras the main
        // screen put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(4));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageStudents.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ManageStudents.class, intent).setup().get();
    }

    static List<String> shown(Activity a) {
        return TestViews.texts(a.getWindow().getDecorView());
    }

    static void idle() {
        // Runs everything posted to the main looper, so the dialogs, popups and preference writes
        // started by a click have finished before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the item up by its visible title in the latest popup and calls the popup's click
     * listener directly, then idles. The test fails if no item carries that title.
     */
    static void clickPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    static Dialog dialog() {
        // Idling first lets a dialog posted by the previous click be created, so it is the latest
        // one.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void clickButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    static void clickListItem(int position) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    static void clickText(View root, String text) {
        View view = TestViews.findText(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    static int classRow(ManageStudents s, String first) {
        // Row indexes follow the stored order, so after a move or a removal they must be looked up
        // again rather than reused.
        for (int i = 0; i < s.classStudentCount; i++) if (s.classFirstNames[i].equals(first)) return i;
        throw new AssertionError(first);
    }

    static int masterRow(ManageStudents s, String first) {
        for (int i = 0; i < s.studentCount; i++) if (s.firstNames[i].equals(first)) return i;
        throw new AssertionError(first);
    }

    @Test
    public void searchKeepsFilterAfterAddingToClass() {
        ManageStudents screen = open();
        // The master count is 3 and the class count is 1.
        assertTrue(shown(screen).containsAll(List.of("3 Students", "1 Students", "JoAnn", "Bo")));
        // Only one name contains "Ra", so the filter leaves a single master row.
        screen.searchField.setText("Ra");
        assertEquals(1, screen.masterListLayout.getChildCount());
        screen.addButtons[masterRow(screen, "Bo")].performClick();
        // Adding appends the student's triple, with its empty id, to the end of the class list.
        assertEquals(" ,Ann,Lee,7,Bo,Ray,, ", prefs.getString("classStudentNames0", ""));
        // The filter is still applied after the add, the one row left is the same row object, and
        // its add button is hidden because that student is now in the class.
        assertEquals(1, screen.masterListLayout.getChildCount());
        assertTrue(screen.masterListLayout.getChildAt(0) == screen.masterRows[masterRow(screen, "Bo")]);
        assertEquals(View.INVISIBLE, screen.addButtons[masterRow(screen, "Bo")].getVisibility());
    }

    @Test
    public void moveRemoveAndRemoveAllInClass() {
        // Two students are in class 0 and both have scores, so the tests can check that only the
        // removed student's scores go.
        prefs.edit().putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,, ").putString("score0BoRay", "1,1,").commit();
        ManageStudents screen = open();
        screen.classMenuButtons[classRow(screen, "Ann")].performClick();
        clickPopup(screen.getString(R.string.MoveDown));
        // Moving the first student down swaps the two triples.
        assertEquals(" ,Bo,Ray,,Ann,Lee,7, ", prefs.getString("classStudentNames0", ""));
        screen.classMenuButtons[classRow(screen, "Bo")].performClick();
        clickPopup(screen.getString(R.string.Remove));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames0", ""));
        // Removing a student from the class deletes that student's score key but not the other
        // student's.
        assertFalse(prefs.contains("score0BoRay"));
        assertTrue(prefs.contains("score0AnnLee7"));
        screen.classMenuButton.performClick();
        clickPopup(screen.getString(R.string.RemoveAllStudents));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Removing every student deletes the class list key itself, along with all score keys of
        // its former members.
        assertFalse(prefs.contains("classStudentNames0"));
        assertFalse(prefs.contains("score0AnnLee7") || prefs.contains("scoreValues0AnnLee7"));
        assertTrue(shown(screen).contains("0 Students"));
    }

    @Test
    public void copyToAnotherClassTakesScoresToRubricOfSameName() {
        // Three classes are visible, and class 1 holds "Lab" then "Essay", so class 0's only
        // rubric, Essay, matches class 1's second rubric by name.
        prefs.edit().putInt("visibleClasses", 3).putString("rubricNames1", " ,Lab,Essay, ").commit();
        ManageStudents screen = open();
        screen.classMenuButtons[classRow(screen, "Ann")].performClick();
        clickPopup(screen.getString(R.string.CopyToAnotherClass));
        // The class list skips the current class 0, so item 0 is class 1.
        clickListItem(0);
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames1", ""));
        // The scores keep their values but are stored under the key for Essay's place in class 1,
        // and nothing is written under the key for class 1's first rubric.
        assertEquals("0,1,", prefs.getString("score101AnnLee7", ""));
        assertEquals("4,", prefs.getString("scoreValues101AnnLee7", ""));
        assertFalse(prefs.contains("score100AnnLee7"));
    }

    @Test
    public void deleteFromMasterAndRemoveNamesInNoClass() {
        prefs.edit().putString("classStudentNames1", " ,Bo,Ray,, ").commit();
        ManageStudents screen = open();
        screen.deleteButtons[masterRow(screen, "Ann")].performClick();
        // Deleting from the master list also empties the class list to " , " and removes the
        // student's record and score keys.
        clickText(dialog().getWindow().getDecorView(), screen.getString(R.string.Delete));
        assertEquals(" ,JoAnn,Lee,7,Bo,Ray,, ", prefs.getString("allStudentsList", ""));
        assertEquals(" , ", prefs.getString("classStudentNames0", ""));
        assertFalse(prefs.contains("AnnLee7") || prefs.contains("score0AnnLee7"));

        // Called directly, with the master list layout as the anchor view for the popup.
        screen.masterListOptionsPopup(screen.masterListLayout);
        clickPopup(screen.getString(R.string.RemoveNamesNotInClass));
        clickText(dialog().getWindow().getDecorView(), screen.getString(R.string.RemoveStudents));
        // Only names that no class lists are removed: JoAnn's triple and record go, and BoRay
        // stays because class 1 lists it.
        assertEquals(" ,Bo,Ray,, ", prefs.getString("allStudentsList", ""));
        assertFalse(prefs.contains("JoAnnLee7"));
        assertTrue(prefs.contains("BoRay"));
    }

    @Test
    public void classSwitchingNeedsSubscriptionThenNamesAndVisibleClasses() {
        ManageStudents screen = open();
        // Without a subscription, tapping the class name shows a dialog whose positive button
        // opens SettingsSubscription, and the visible-classes panel stays hidden.
        screen.classNameText.performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsSubscription.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, screen.visibleClassesPanel.getVisibility());
        screen.finish();

        ((GlobalVar) RuntimeEnvironment.getApplication()).setSaved(true);
        prefs.edit().putString("classStudentNames1", " ,Bo,Ray,, ").commit();
        screen = open();
        assertEquals(View.VISIBLE, screen.visibleClassesPanel.getVisibility());
        // Without a stored visibleClasses value the screen shows 10 visible classes.
        assertTrue(shown(screen).contains("10 " + screen.getString(R.string.VisibleClasses)));
        // The bar's progress is the count minus one, so a progress of 2 means 3 visible classes;
        // visibleClassesShowTheStoredCount checks the same mapping the other way.
        screen.visibleClassesBar.setProgress(2);
        screen.classMenuButton.performClick();
        clickPopup(screen.getString(R.string.EditClassNames));
        EditText input = findEditText(dialog().getWindow().getDecorView());
        // A comma typed into a name is stored as "*!", and the class left unnamed shows the
        // default "Class 2".
        input.setText("Bio, 1");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Bio*! 1,Class 2,"));
        screen.classNameText.performClick();
        // The class popup lists exactly the 3 visible classes.
        assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        clickPopup("Class 2");
        // Picking the second class stores its index, 1, as classNumber and shows that class's
        // roster.
        assertEquals(1, prefs.getInt("classNumber", 0));
        assertTrue(shown(screen).containsAll(List.of("Class 2", "Ray")));
        // Leaving the screen is what stores the new visibleClasses count.
        screen.onBackPressed();
        assertEquals(3, prefs.getInt("visibleClasses", 0));
    }

    @Test
    public void visibleClassesShowTheStoredCount() {
        prefs.edit().putInt("visibleClasses", 3).commit();
        ManageStudents screen = open();
        assertTrue(shown(screen).contains("3 " + screen.getString(R.string.VisibleClasses)));
        assertEquals(2, screen.visibleClassesBar.getProgress());
    }

    /**
     * Returns the first EditText found depth-first in child order, or null if the tree has none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void exportClassListToInstalledApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.apps.ips.teachernotes3";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registering the package as installed is what lets the export sheet offer it as a target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        prefs.edit().putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,, ").commit();
        ManageStudents screen = open();
        screen.classMenuButton.performClick();
        clickPopup(screen.getString(R.string.ExportClassLists));
        View sheet = dialog().getWindow().getDecorView();
        assertEquals(View.GONE, sheet.findViewById(R.id.ll1).getVisibility());
        clickText(sheet, screen.getString(R.string.ExportToTeacherNotes));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.apps.ips.teachernotes3", sent.getComponent().getPackageName());
        assertTrue(sent.getBooleanExtra("fromAnotherApp", false));
        // The data has one line per class student, made of the first six record fields framed by "
        // ," and " ", with the lines joined by "\n". Empty id and email fields stay in place as
        // empty fields.
        assertEquals(" ,Ann,Lee,7,ann@x.org,g1@x.org, \n ,Bo,Ray,,,, ", sent.getStringExtra("otherAppData"));
    }

    @Test
    public void fullClassOpensNoNewStudent() {
        StringBuilder list = new StringBuilder(" ,");
        // 200 triples fill the class to its limit.
        for (int i = 0; i < 200; i++) list.append("S,").append(i).append(",,");
        prefs.edit().putString("classStudentNames0", list.append(" ").toString()).commit();
        ManageStudents screen = open();
        screen.addFab.performClick();
        screen.addFab.performClick();
        // Neither tap starts an activity; the last toast reports the limit instead.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.MaxStudentsReached), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyFromClassPastTheVisibleOnesListsThemAll() {
        // The current class, 4, lies beyond the 2 visible classes.
        prefs.edit().putInt("visibleClasses", 2).putInt("classNumber", 4).putString("classStudentNames4", " ,Ann,Lee,7, ").commit();
        ManageStudents screen = open();
        screen.classMenuButtons[0].performClick();
        clickPopup(screen.getString(R.string.CopyToAnotherClass));
        // Because the current class is not among the visible ones, the list holds both classes 0
        // and 1, and item 1 is class 1.
        assertEquals(2, ((AlertDialog) dialog()).getListView().getAdapter().getCount());
        clickListItem(1);
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames1", ""));
    }
}
