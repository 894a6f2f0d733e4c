/*
 * Links one class to a Google Classroom course and its rubrics to that course's course work, then
 * pushes rubric scores to Classroom as grades. onCreate builds a Classroom client for the saved
 * account, lays out the screen and shows the stored links at once. LoadTask then fetches the
 * teacher's active courses and the linked course's course work on a background thread and redraws
 * the screen. Popup menus on the course line and on each rubric row change the links, which are
 * written back to the preferences immediately; CreateWorkTask and SendGradesTask make the other
 * network calls. The course and course-work lists are parallel lists matched by index, and only
 * the task callbacks on the main thread replace them.
 */
package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.StudentSubmission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the current class's link to a Google Classroom course ("classClassroomIds") and the
 * links of its rubrics to the course's course work ("rubricClassroomIds" + class, a padded list
 * with one id a rubric), and sends each student's score on a linked rubric to that course work
 * as their grade (the score's percent of the course work's points), matching students by the
 * Classroom user id kept in their record.
 */
public class ManageClassroom extends AppCompatActivity {
    /**
     * Bounds the per-class array of course ids; loadLinks fills every slot, using "" where the
     * stored list is shorter.
     */
    static final int maxClasses = 20;
    /**
     * The OAuth scopes the credential requests for the saved account; all are read-only except the
     * last, which covers the student course-work grades that SendGradesTask writes.
     */
    static final String[] SCOPES = {"https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.me.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"};

    SharedPreferences prefs;
    float scale;
    String deviceType;
    boolean darkMode;
    int currentClass, pad;
    Classroom classroom;

    /**
     * The course id for each class, indexed by class number, or "" when the class is unlinked.
     */
    String[] classroomIds = new String[maxClasses];
    String[] rubricNames = new String[0];
    /**
     * The course work id for each rubric, parallel to rubricNames, or "" when the rubric is
     * unlinked.
     */
    String[] rubricWorkIds = new String[0];
    /**
     * courseNames and courseIds are parallel lists, as are workTitles, workIds and workPoints, so
     * an index into one names the same entry in the others.
     */
    List<String> courseNames = new ArrayList<>(), courseIds = new ArrayList<>();
    List<String> workTitles = new ArrayList<>(), workIds = new ArrayList<>();
    List<Double> workPoints = new ArrayList<>();
    String courseName;

    TextView classText, courseText;
    LinearLayout rubricsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        currentClass = extras.getInt("currentClass");
        // The theme has to be set before super.onCreate for the views to use it.
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if ("phone".equals(deviceType) || "stablet".equals(deviceType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Recomputed from the display density, so pad is 10 dp in pixels.
        scale = getResources().getDisplayMetrics().density;
        pad = (int) (10 * scale);
        prefs = getSharedPreferences("UserDB", 0);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(prefs.getString("classRoomAccountName", null));
        classroom = new Classroom.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        toolbar.setTitleTextColor(Color.WHITE);
        mainLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.ManageGoogleClassroom));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        classText = new TextView(this);
        classText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        classText.setTypeface(null, Typeface.BOLD);
        content.addView(classText);
        courseText = new TextView(this);
        courseText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        courseText.setPadding(0, pad, 0, pad);
        courseText.setOnClickListener(this::courseOptions);
        content.addView(courseText);
        rubricsLayout = new LinearLayout(this);
        rubricsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(rubricsLayout);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);

        // Links are first shown straight from the preferences. Course and work names are not
        // loaded yet, so the screen shows raw ids until LoadTask finishes and redraws.
        loadLinks();
        refreshScreen();
        new LoadTask().execute();
    }

    /** Reads the class name, its course id, its rubric names and their course work ids. */
    void loadLinks() {
        String[] names = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        String name = names.length > currentClass + 1 ? names[currentClass + 1] : "";
        // Class names form a padded list with class i at index i + 1. An unnamed class shows the
        // Class string and its 1-based number, so class 0 shows number 1.
        classText.setText(name.equals("") ? getString(R.string.Class) + " " + (currentClass + 1) : name.replace("*!", ","));
        String[] ids = prefs.getString("classClassroomIds", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        for (int i = 0; i < maxClasses; i++) classroomIds[i] = ids.length > i + 1 ? ids[i + 1].trim() : "";
        String[] rubrics = prefs.getString("rubricNames" + currentClass, getString(R.string.DefaultRubric1)).split(",");
        // The rubric list is padded too, so it holds length - 2 rubrics; Math.max keeps the array
        // empty when the list has fewer than two items.
        rubricNames = new String[Math.max(0, rubrics.length - 2)];
        for (int i = 0; i < rubricNames.length; i++) rubricNames[i] = rubrics[i + 1].replace("*!", ",");
        String[] works = prefs.getString("rubricClassroomIds" + currentClass, " , ").split(",");
        rubricWorkIds = new String[rubricNames.length];
        // The guard i + 2 < works.length skips the trailing pad, so rubrics added after the last
        // save start unlinked.
        for (int i = 0; i < rubricNames.length; i++) rubricWorkIds[i] = works.length > i + 2 ? works[i + 1].trim() : "";
    }

    void saveRubricLinks() {
        StringBuilder list = new StringBuilder(" ,");
        // Writes " ", a comma, then each id followed by a comma, then " ", which is the padded
        // form loadLinks reads. Unlinked rubrics keep an empty slot, so positions still match
        // rubric indexes.
        for (String id : rubricWorkIds) list.append(id).append(",");
        // commit writes synchronously, so the link is stored before the screen changes.
        prefs.edit().putString("rubricClassroomIds" + currentClass, list.append(" ").toString()).commit();
    }

    void saveClassLink(String courseId) {
        classroomIds[currentClass] = courseId;
        StringBuilder list = new StringBuilder(" ,");
        // The whole list of maxClasses ids is rewritten, not only this class's entry.
        for (String id : classroomIds) list.append(id).append(",");
        prefs.edit().putString("classClassroomIds", list.append(" ").toString()).commit();
    }

    String workTitle(String id) {
        int i = workIds.indexOf(id);
        // Falls back to the raw id while the course work is not loaded or is missing from the
        // loaded list.
        return i >= 0 ? workTitles.get(i) : id;
    }

    void refreshScreen() {
        String courseId = classroomIds[currentClass];
        int c = courseIds.indexOf(courseId);
        // The course name falls back to the raw id in the same way.
        courseName = c >= 0 ? courseNames.get(c) : courseId;
        courseText.setText(courseId.equals("") ? getString(R.string.ClassNotLinkedToCourse)
                : getString(R.string.LinkedToGoogleClassroom) + ": " + courseName);
        rubricsLayout.removeAllViews();
        for (int i = 0; i < rubricNames.length; i++) {
            final int rubric = i;
            TextView row = new TextView(this);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setPadding(pad, pad, pad, pad);
            row.setText(rubricNames[i] + "\n" + (rubricWorkIds[i].equals("") ? getString(R.string.NotLinkedToCourseWork)
                    : getString(R.string.LinkedToCourseWork) + ": " + workTitle(rubricWorkIds[i])));
            // Rubric rows only become clickable once the class has a course, since their menus act
            // on that course's work.
            if (!courseId.equals("")) row.setOnClickListener(v -> rubricOptions(v, rubric));
            rubricsLayout.addView(row);
        }
    }

    /** The course line: link the class to an active course, or unlink it. */
    void courseOptions(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (classroomIds[currentClass].equals("")) {
            // Menu item ids are indexes into courseIds and -1 marks unlink, so the listener tells
            // the two apart by sign.
            for (int i = 0; i < courseNames.size(); i++) popup.getMenu().add(0, i, i, courseNames.get(i));
        } else {
            popup.getMenu().add(0, -1, 0, getString(R.string.UnlinkFromClassroom));
        }
        popup.setOnMenuItemClickListener(item -> {
            saveClassLink(item.getItemId() < 0 ? "" : courseIds.get(item.getItemId()));
            // The loaded course work belongs to the old course, so it is dropped before LoadTask
            // fetches the new course's list.
            workIds.clear();
            workTitles.clear();
            new LoadTask().execute();
            return true;
        });
        popup.show();
    }

    /** A rubric row: link it to course work (existing or new), send its grades, or unlink it. */
    void rubricOptions(View anchor, final int rubric) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (rubricWorkIds[rubric].equals("")) {
            popup.getMenu().add(0, 1, 1, getString(R.string.LinkToCourseWork));
        } else {
            popup.getMenu().add(0, 2, 2, getString(R.string.SendGrades));
            popup.getMenu().add(0, 3, 3, getString(R.string.UnlinkFromClassroom));
        }
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) chooseCourseWork(rubric);
            else if (item.getItemId() == 2) new SendGradesTask(rubric).execute();
            else {
                // Unlinking only clears the stored id; the course work and its grades in Classroom
                // stay as they are.
                rubricWorkIds[rubric] = "";
                saveRubricLinks();
                refreshScreen();
            }
            return true;
        });
        popup.show();
    }

    /** Lists the course's course work and a new one named after the rubric. */
    void chooseCourseWork(final int rubric) {
        final String[] items = new String[workTitles.size() + 1];
        items[0] = getString(R.string.NewCourseWork) + ": " + rubricNames[rubric];
        // items[0] is the new course work, so entry which maps to workIds index which - 1.
        for (int i = 0; i < workTitles.size(); i++) items[i + 1] = workTitles.get(i);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.LinkToCourseWork))
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        new CreateWorkTask(rubric).execute();
                    } else {
                        rubricWorkIds[rubric] = workIds.get(which - 1);
                        saveRubricLinks();
                        refreshScreen();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .show();
    }

    /** A student's score on a rubric in percent, or null when the student is not scored on it. */
    Double rubricPercent(String studentKey, int rubric) {
        // Index 1 of the computeScores result is the percent, and -100 there means no row is
        // scored.
        double percent = new MainScreenOpener().computeScores(this, studentKey, currentClass, rubric)[1];
        return percent == -100 ? null : percent;
    }

    void showError(Exception e) {
        if (e instanceof UserRecoverableAuthIOException) {
            // The exception's intent lets the user grant access; it starts with request code 1001.
            startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
        } else {
            // Any other error is only reported in a long toast.
            Toast.makeText(this, "The following error occurred:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Loads the active courses the account teaches and the linked course's course work. */
    class LoadTask extends AsyncTask<Void, Void, Exception> {
        List<String> names = new ArrayList<>(), ids = new ArrayList<>(), titles = new ArrayList<>(), works = new ArrayList<>();
        List<Double> points = new ArrayList<>();
        /**
         * The course id is captured when the task is created, so the course work loaded belongs to
         * the course linked at that moment.
         */
        final String courseId = classroomIds[currentClass];

        @Override
        protected Exception doInBackground(Void... v) {
            try {
                String token = null;
                // Pages through the results, requesting the next page until no nextPageToken comes
                // back; setFields limits each response to the fields read here.
                do {
                    ListCoursesResponse response = classroom.courses().list().setTeacherId("me")
                            .setPageToken(token).setFields("courses(name,id,courseState),nextPageToken").execute();
                    if (response.getCourses() != null) {
                        for (Course course : response.getCourses()) {
                            // Only ACTIVE courses are offered for linking.
                            if ("ACTIVE".equals(course.getCourseState())) {
                                names.add(course.getName());
                                ids.add(course.getId());
                            }
                        }
                    }
                    token = response.getNextPageToken();
                } while (token != null);
                if (!courseId.equals("")) {
                    token = null;
                    do {
                        ListCourseWorkResponse response = classroom.courses().courseWork().list(courseId)
                                .setPageToken(token).setFields("courseWork(id,title,maxPoints),nextPageToken").execute();
                        if (response.getCourseWork() != null) {
                            for (CourseWork work : response.getCourseWork()) {
                                titles.add(work.getTitle());
                                works.add(work.getId());
                                // The points are kept even when null; SendGradesTask then uses 100
                                // instead.
                                points.add(work.getMaxPoints());
                            }
                        }
                        token = response.getNextPageToken();
                    } while (token != null);
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) showError(error);
            // Results are built in the task's own lists and swapped in here on the main thread,
            // even after an error, so a failed load leaves whatever pages arrived before it,
            // possibly none.
            courseNames = names;
            courseIds = ids;
            workTitles = titles;
            workIds = works;
            workPoints = points;
            refreshScreen();
        }
    }

    /** Makes a course work named after the rubric, worth 100 points, and links it. */
    class CreateWorkTask extends AsyncTask<Void, Void, Exception> {
        final int rubric;
        final String courseId = classroomIds[currentClass];
        CourseWork created;

        CreateWorkTask(int rubric) {
            this.rubric = rubric;
        }

        @Override
        protected Exception doInBackground(Void... v) {
            try {
                CourseWork work = new CourseWork().setTitle(rubricNames[rubric])
                        .setWorkType("ASSIGNMENT").setState("PUBLISHED").setMaxPoints(100.0);
                created = classroom.courses().courseWork().create(courseId, work).execute();
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) {
                showError(error);
                return;
            }
            // The new work is appended to the parallel lists, so its title shows without another
            // load.
            workTitles.add(created.getTitle());
            workIds.add(created.getId());
            workPoints.add(created.getMaxPoints());
            rubricWorkIds[rubric] = created.getId();
            saveRubricLinks();
            refreshScreen();
        }
    }

    /**
     * Sends the class's scores on a rubric as the assigned grades of the linked course work's
     * submissions, for each student whose record keeps the submission's Classroom user id.
     */
    class SendGradesTask extends AsyncTask<Void, Void, Exception> {
        final int rubric;
        final String courseId = classroomIds[currentClass], workId;
        final Map<String, Double> grades = new HashMap<>();
        int sent;

        SendGradesTask(int rubric) {
            this.rubric = rubric;
            // The constructor runs on the main thread when the task is created, so the preferences
            // are read and every grade is worked out before any network call.
            workId = rubricWorkIds[rubric];
            int w = workIds.indexOf(workId);
            // Uses the linked work's points, or 100 when the work is not in the loaded list or has
            // no points.
            double maxPoints = w >= 0 && workPoints.get(w) != null ? workPoints.get(w) : 100;
            String[] students = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
            // The roster is a padded list of first name, last name and id triples, so it holds
            // (length - 2) / 3 students.
            for (int i = 0; i < (students.length - 2) / 3; i++) {
                String key = students[3 * i + 1] + students[3 * i + 2] + students[3 * i + 3];
                String[] record = prefs.getString(key, " ,,,,,,,, ").split(",");
                Double percent = rubricPercent(key, rubric);
                // Item 7 of the student's record is the Classroom user id. Students without one,
                // or without a score on this rubric, are left out, and when two students share an
                // id the later one's grade is kept.
                if (record.length > 7 && !record[7].equals("") && percent != null) {
                    // The grade is the percent of maxPoints, rounded to hundredths of a point:
                    // 87.5 percent of 20 gives round(1750) / 100 = 17.5, and 83.333 percent of 30
                    // gives 25.0.
                    grades.put(record[7], Math.round(percent * maxPoints) / 100.0);
                }
            }
        }

        @Override
        protected Exception doInBackground(Void... v) {
            try {
                String token = null;
                do {
                    ListStudentSubmissionsResponse response = classroom.courses().courseWork().studentSubmissions()
                            .list(courseId, workId).setPageToken(token).execute();
                    if (response.getStudentSubmissions() != null) {
                        for (StudentSubmission submission : response.getStudentSubmissions()) {
                            Double grade = grades.get(submission.getUserId());
                            if (grade == null) continue;
                            // Both the assigned and the draft grade are set, and the update mask
                            // limits the patch to those two fields.
                            StudentSubmission change = new StudentSubmission().setAssignedGrade(grade).setDraftGrade(grade);
                            classroom.courses().courseWork().studentSubmissions()
                                    .patch(courseId, workId, submission.getId(), change)
                                    .setUpdateMask("assignedGrade,draftGrade").execute();
                            // sent counts the patched submissions. If a call fails, the grades
                            // already sent stay in Classroom and only the error is shown.
                            sent++;
                        }
                    }
                    token = response.getNextPageToken();
                } while (token != null);
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) showError(error);
            else Toast.makeText(ManageClassroom.this, getString(R.string.GradesSent) + ": " + sent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
