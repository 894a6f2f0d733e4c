/*
 * Exercises the Google Classroom features under Robolectric: linking an account in
 * SettingsGoogleClassroom, importing a course roster into ManageStudents, and linking rubrics to
 * course work and sending grades from ManageClassroom. Every test starts from the same "UserDB"
 * preferences built in classroom(). Each test then drives the screens with clicks and with dialog
 * helpers from ManageStudentsTest and TestViews. It checks the results both in the stored comma
 * lists and in the course data that ClassroomApi reports back. Background tasks run inline, so a
 * click's network work is done before the next assertion.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

import cloud.ClassroomApi;
import cloud.CloudServer;
import cloud.CloudSignIn;

/** The Classroom account, the roster import in ManageStudents, and ManageClassroom. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    /**
     * TEACHER is both the device account and the owner of the one course that should be offered.
     */
    static final String TEACHER = "teacher@school.org";
    SharedPreferences prefs;
    /**
     * Id of the only active course TEACHER owns; tests add students and course work to it.
     */
    String algebra;

    @Before
    public void classroom() throws Exception {
        // Runs before each test, so every test adds its own courses from the same starting point.
        CloudServer.reset();
        ClassroomApi.register();
        // Runs AsyncTask work on the calling thread, so a click's background part has finished
        // when performClick returns; work posted back to the UI still needs
        // ManageStudentsTest.idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // The account must be on the device before the chooser in linkAndUnlinkAccount can offer
        // it.
        CloudSignIn.addDeviceAccount(context, TEACHER);
        prefs = context.getSharedPreferences("UserDB", 0);
        prefs.edit().putBoolean("addStudentsToClassTips", false)
                .putString("allStudentsList", " ,Ann,Lee,7,Zed,Zoo,, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,,,, ")
                .putString("ZedZoo", " ,Zed,Zoo,,,,,, ")
                .commit();
        algebra = ClassroomApi.addCourse(TEACHER, "Algebra", "ACTIVE");
        // An archived course and another teacher's course; the import test expects both to be left
        // out of the list.
        ClassroomApi.addCourse(TEACHER, "Old", "ARCHIVED");
        ClassroomApi.addCourse("other@school.org", "Not mine", "ACTIVE");
    }

    /**
     * Clicks the nearest ancestor that has a click listener, because a label inside a row often
     * has none of its own. The text must lie inside some clickable view. Idling afterwards lets
     * dialogs and started activities appear.
     */
    static void tapText(View root, String text) {
        View view = TestViews.findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ManageStudentsTest.idle();
    }

    static int count(String list) {
        // Counts students: the padded first and last pieces are dropped, leaving three fields
        // each. Example: " ,Ann,Lee,7,Zed,Zoo,, " splits into 8 pieces, and (8 - 2) / 3 = 2.
        return (list.split(",").length - 2) / 3;
    }

    @Test
    public void linkAndUnlinkAccount() {
        ManageStudents screen = ManageStudentsTest.open();
        // With no Classroom account stored, this entry starts SettingsGoogleClassroom; the last
        // test stores one and gets ManageClassroom instead.
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.ManageGoogleClassroom));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsGoogleClassroom.class.getName(), intent.getComponent().getClassName());
        SettingsGoogleClassroom settings = Robolectric.buildActivity(SettingsGoogleClassroom.class, intent).setup().get();
        // Turning the switch on asks for an account, which chooseAccount answers with TEACHER.
        settings.classroomSwitch.performClick();
        CloudSignIn.chooseAccount(settings, TEACHER);
        assertEquals(TEACHER, prefs.getString("classRoomAccountName", null));
        assertTrue(TestViews.texts(settings.getWindow().getDecorView()).contains(TEACHER));
        // Turning it off removes the stored name entirely, and the switch stays off.
        settings.classroomSwitch.performClick();
        assertFalse(prefs.contains("classRoomAccountName"));
        assertFalse(settings.classroomSwitch.isChecked());
    }

    @Test
    public void importRosterOfChosenCourseEveryPageThenAgainThenUnlink() throws Exception {
        // The account is stored directly, so the test begins at the import rather than at sign-in.
        prefs.edit().putString("classRoomAccountName", TEACHER).commit();
        // Classroom spells her "ANN lee", but her email matches the local AnnLee7 record. The
        // class list keeps the local spelling and id 7 instead of adding a second Ann.
        ClassroomApi.addStudent(algebra, "ANN", "lee", "ann@x.org");
        // Ann, 33 more and Mo make 35 students, and all must arrive, so the import has to gather
        // the whole roster whatever page size the API uses.
        for (int i = 0; i < 33; i++) ClassroomApi.addStudent(algebra, "S" + i, "Kid", "s" + i + "@x.org");
        String lastId = ClassroomApi.addStudent(algebra, "Mo", "Diaz", "mo@x.org");
        ManageStudents screen = ManageStudentsTest.open();
        screen.addFab.performClick();
        screen.classroomRow.performClick();
        ManageStudentsTest.idle();
        ListAdapter courses = ((AlertDialog) ManageStudentsTest.dialog()).getListView().getAdapter();
        assertEquals(1, courses.getCount());
        assertEquals("Algebra", courses.getItem(0).toString());
        // Choosing the course links it to class 0 and imports its roster in one step.
        ManageStudentsTest.clickListItem(0);

        // Index 1 is class 0, because each list starts with " ,".
        assertEquals(algebra, prefs.getString("classClassroomIds", "").split(",")[1]);
        assertEquals("Algebra", prefs.getString("classNames", "").split(",")[1]);
        String classList = prefs.getString("classStudentNames0", "");
        assertEquals(35, count(classList));
        assertTrue(classList.startsWith(" ,Ann,Lee,7,S0,Kid,s0@x.org,"));
        // 36 = Ann and Zed already present plus 34 new students (S0 to S32 and Mo); Ann is not
        // added twice.
        assertEquals(36, count(prefs.getString("allStudentsList", "")));
        // A new student with no local id is keyed by name plus email, with the email filling the
        // id field; the Classroom user id goes in the last field.
        assertEquals(" ,Mo,Diaz,mo@x.org,mo@x.org,,," + lastId + ", ", prefs.getString("MoDiazmo@x.org", ""));

        ClassroomApi.addStudent(algebra, "Pat", "Ng", "pat@x.org");
        screen.addFab.performClick();
        screen.classroomRow.performClick();
        ManageStudentsTest.idle();
        // A second import adds only Pat; the 35 entries already there are not duplicated.
        assertEquals(36, count(prefs.getString("classStudentNames0", "")));

        // Deleting Zed takes the master list from 37 (36 plus Pat) back to 36.
        screen.deleteButtons[ManageStudentsTest.masterRow(screen, "Zed")].performClick();
        String master = prefs.getString("allStudentsList", "");
        assertEquals(36, count(master));
        // The list must still open with " ," and have no space before its closing one, so the
        // removal left no stray padding inside.
        assertTrue(master, master.startsWith(" ,") && master.indexOf(' ', 1) == master.length() - 1);

        screen.classMenuButton.performClick();
        ManageStudentsTest.clickPopup(screen.getString(R.string.UnlinkFromClassroom));
        assertEquals("", prefs.getString("classClassroomIds", "").split(",")[1]);
    }

    @Test
    public void linkRubricsToCourseWorkAndSendGrades() throws Exception {
        String annId = ClassroomApi.addStudent(algebra, "Ann", "Lee", "ann@x.org");
        String boId = ClassroomApi.addStudent(algebra, "Bo", "Ray", "bo@x.org");
        // Class 0 is linked to Algebra and holds Ann, Bo and Cy Dee. Ann and Bo carry Classroom
        // user ids in the last field, and Cy has no record at all. Rubric 0 is Essay and rubric 1
        // is Lab. scoreValues<rubric><student key> holds each student's scores.
        prefs.edit().putString("classRoomAccountName", TEACHER)
                .putString("classClassroomIds", " ," + algebra + ",,,,,,,,,,,,,,,,,,,, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,,Cy,Dee,, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x.org,,," + annId + ", ")
                .putString("BoRay", " ,Bo,Ray,,bo@x.org,,," + boId + ", ")
                .putString("rubricNames0", " ,Essay,Lab, ")
                .putString("scoreValues0AnnLee7", " ,2,1, ")
                .putString("scoreValues0BoRay", " ,2,2, ")
                .putString("scoreValues0CyDee", " ,2,2, ")
                .putString("scoreValues1AnnLee7", " ,1,1, ")
                .commit();
        ManageStudents screen = ManageStudentsTest.open();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.ManageGoogleClassroom));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The class index travels to ManageClassroom as the "currentClass" extra.
        assertEquals(0, intent.getIntExtra("currentClass", -1));
        ManageClassroom manage = Robolectric.buildActivity(ManageClassroom.class, intent).setup().get();
        ManageStudentsTest.idle();
        assertTrue(manage.courseText.getText().toString().endsWith(": Algebra"));

        manage.rubricsLayout.getChildAt(0).performClick();
        ManageStudentsTest.clickPopup(manage.getString(R.string.LinkToCourseWork));
        // Item 0 makes a new course work titled after the rubric, as the check on works.get(0)
        // shows.
        ManageStudentsTest.clickListItem(0);
        JsonArray works = ClassroomApi.courseWork(algebra);
        assertEquals("Essay", works.get(0).getAsJsonObject().get("title").getAsString());
        String essay = works.get(0).getAsJsonObject().get("id").getAsString();
        // One course work id per rubric slot; rubric 1 is still unlinked.
        assertEquals(" ," + essay + ",, ", prefs.getString("rubricClassroomIds0", ""));

        manage.rubricsLayout.getChildAt(0).performClick();
        ManageStudentsTest.clickPopup(manage.getString(R.string.SendGrades));
        // Ann's 2+1=3 maps to 75 and Bo's 2+2=4 to 100, which fits a scale where 4 is full marks.
        // Cy has no Classroom user and gets no grade.
        assertEquals(Map.of(annId, 75.0, boId, 100.0), grades(essay));

        // A course work made outside the app. ManageClassroom is reopened so it fetches the course
        // work list again with the quiz in it.
        String quizId = createQuiz();
        manage.finish();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.ManageGoogleClassroom));
        manage = Robolectric.buildActivity(ManageClassroom.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ManageStudentsTest.idle();
        manage.rubricsLayout.getChildAt(1).performClick();
        ManageStudentsTest.clickPopup(manage.getString(R.string.LinkToCourseWork));
        // Item 2 is the quiz in the reopened list.
        ManageStudentsTest.clickListItem(2);
        manage.rubricsLayout.getChildAt(1).performClick();
        ManageStudentsTest.clickPopup(manage.getString(R.string.SendGrades));
        // Ann's 1+1=2 of 4 becomes 10 of the quiz's 20 points; Bo has no Lab scores and gets
        // nothing.
        assertEquals(Map.of(annId, 10.0), grades(quizId));

        manage.rubricsLayout.getChildAt(0).performClick();
        ManageStudentsTest.clickPopup(manage.getString(R.string.UnlinkFromClassroom));
        // Unlinking rubric 0 empties only its own slot and leaves rubric 1's quiz link in place.
        assertEquals(" ,," + quizId + ", ", prefs.getString("rubricClassroomIds0", ""));
    }

    /** A 20-point quiz made on the Classroom web page, published to the course's students. */
    String createQuiz() throws Exception {
        // Posts straight to the Classroom courseWork endpoint with a bearer token for TEACHER, as
        // another client would, then reads back the id of the newest course work.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://classroom.googleapis.com/v1/courses/" + algebra + "/courseWork").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(),
                TEACHER, "oauth2:https://www.googleapis.com/auth/classroom.coursework.students");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write("{\"title\":\"Quiz\",\"workType\":\"ASSIGNMENT\",\"state\":\"PUBLISHED\",\"maxPoints\":20}".getBytes());
        assertEquals(200, c.getResponseCode());
        JsonArray works = ClassroomApi.courseWork(algebra);
        return works.get(works.size() - 1).getAsJsonObject().get("id").getAsString();
    }

    static Map<String, Double> grades(String courseWorkId) throws Exception {
        Map<String, Double> grades = new HashMap<>();
        // Only graded submissions go into the map, so the map comparisons also prove that nobody
        // else received a grade.
        for (JsonElement e : ClassroomApi.submissions(courseWorkId)) {
            if (e.getAsJsonObject().has("assignedGrade")) {
                grades.put(e.getAsJsonObject().get("userId").getAsString(), e.getAsJsonObject().get("assignedGrade").getAsDouble());
            }
        }
        return grades;
    }
}
