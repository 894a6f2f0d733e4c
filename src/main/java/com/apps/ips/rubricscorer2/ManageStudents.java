/*
 * Keeps a master roster of students and assigns them to up to twenty classes, with search,
 * reordering, copying between classes, deletion, export to other apps and roster import from
 * Google Classroom. All data lives in SharedPreferences as comma-joined strings that start with "
 * ," and end with " ". onStart and most actions split these strings into parallel first-name,
 * family-name and email arrays, and refreshLists redraws both columns from those arrays onto row
 * views built per index. Scores and comments are stored under keys built from the class index, the
 * rubric index and the student's joined name and email, so moving, copying or deleting a student
 * has to carry those keys along or remove them. Classroom calls run in AsyncTasks that fill the
 * same arrays off the UI thread, then save and redraw in onPostExecute.
 */
package com.apps.ips.rubricscorer2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so the library can report the GET_ACCOUNTS request.
 * Both callbacks are empty. A grant is handled instead by the annotated chooseAccount, which the
 * library calls again once the permission is allowed. The activity holds every list, view array
 * and flag as fields, so each helper below reads and writes shared state rather than taking
 * parameters.
 */
public class ManageStudents extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * One preferences file, named "UserDB", backs every list, name and score key. The editor is
     * shared by all methods, so a put made in one step is written only by whichever commit runs
     * next on the same editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int screenWidth, screenHeight;
    /**
     * Index, 0 to 19, of the class shown in the right column. It appears in the key
     * "classStudentNames"+index and in score groups as index*100 plus the rubric index.
     */
    int currentClass;

    LinearLayout visibleClassesPanel;
    int textSize;

    /**
     * Index into courseIds of the Classroom course whose roster LoadRosterTask reads. It is set by
     * the course chooser, or set to 0 with the linked id copied to courseIds[0] when the class is
     * already linked.
     */
    int selectedCourse;
    int totalStudents;
    String market, deviceType;
    float scale;
    /**
     * Five density-independent pixels converted to device pixels, for example 10 on a density-2
     * screen. Most padding and widths in the layout are multiples of it.
     */
    int pad;
    boolean darkMode = false;
    int masterViewCount, classViewCount;   // number of master rows and class rows whose views exist

    TextView visibleClassesText, masterCountText, classCountText, classNameText, noMatchText, newStudentLabel, importLabel, classroomLabel;
    SeekBar visibleClassesBar;
    LinearLayout masterListLayout, classListLayout, newStudentRow, importRow, tipsLayout, mainLayout, classroomRow, fabOverlay, classroomContainer, importContainer;
    EditText searchField;
    FloatingActionButton addFab;
    private FloatingActionButton importFab, classroomFab;
    ImageView classMenuButton;

    GlobalVar globalVar;

    /**
     * Serialized master list and current class list in the " ,first,family,email,...  " form.
     * After each save they are read back or re-split so the arrays match what was stored.
     */
    String allStudents, classStudents;
    /**
     * Number of classes, 1 to 20, offered in the class chooser and the copy dialog. loadClassNames
     * resets it from prefs each time the activity starts.
     */
    int visibleClasses = 10;
    boolean tipsShowing = false;

    int studentCount, classStudentCount;        //number of students, number of students in this class

    String[] firstNames = new String[3000];        //master list students
    String[] lastNames = new String[3000];
    String[] emails = new String[3000];
    /**
     * Per master index, the text "first,family,email," rebuilt by each refreshLists call.
     * addStudentToClass appends it to the class string, and deleteFromMasterList removes it from
     * allStudents.
     */
    String[] studentEntries = new String[3000];
    String[] classFirstNames = new String[200];         //this class list students
    String[] classLastNames = new String[200];
    String[] classEmails = new String[200];

    int maxStudents = 3000;      //total possible students
    int maxClassStudents = 200; //maximum number of students per class
    int maxClasses = 20; //total possible classes

    /**
     * View arrays share indices with the data arrays. The row at index i shows whichever student
     * currently sits at index i, so sorting swaps only data, and click listeners that capture an
     * index act on the student found there at click time.
     */
    ImageView deleteButtons[] = new ImageView[maxStudents];
    LinearLayout masterRows[] = new LinearLayout[maxStudents];
    TextView masterFirstNameViews[] = new TextView[maxStudents], masterLastNameViews[] = new TextView[maxStudents], masterEmailViews[] = new TextView[maxStudents];
    ImageView addButtons[] = new ImageView[maxStudents];
    LinearLayout masterNameLayouts[] = new LinearLayout[maxStudents];
    LinearLayout classNameLayouts[] = new LinearLayout[maxClassStudents];
    TextView classFirstNameViews[] = new TextView[maxClassStudents], classLastNameViews[] = new TextView[maxClassStudents];
    TextView classEmailViews[] = new TextView[maxClassStudents];
    ImageView classMenuButtons[] = new ImageView[maxClassStudents];
    LinearLayout classRows[] = new LinearLayout[maxClassStudents];

    boolean fabOpen = false;
    /**
     * Class names keep user commas as "*!" so the comma-joined stored list still splits into one
     * part per class. classroomIds holds "" for a class with no linked course.
     */
    String [] classNames = new String[maxClasses];
    String [] classroomIds = new String[maxClasses];

    private Animation fabLabelOpen, fabLabelClose, miniFab1Open, miniFab1Close, miniFab3Open, miniFab3Close;
    TypedValue selectableBackground;
    /**
     * Counts master rows shown under the current filter; when it stays 0, refreshLists adds the
     * no-match text in place of rows.
     */
    int screenWidthDp, matchCount;
    /**
     * 0 equals Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    int prefsMode = 0;

    //Google Classroom API
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.me.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"};

    /**
     * classroom stays null until an account name is known, from onStart or the account picker.
     * credential carries the Classroom scopes declared above and retries failed calls with
     * exponential back-off.
     */
    Classroom classroom;
    GoogleAccountCredential credential;
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * LoadCoursesTask appends active courses from index courseCount, so callers reset it to 0
     * before each load. The arrays hold 50 entries.
     */
    int courseCount;
    String[] courseNames = new String[50];
    String[] courseIds = new String[50];

    //set when the visible classes seekbar is changed
    boolean visibleClassesChanged = false;


    /**
     * Left empty. After a grant, EasyPermissions calls the method annotated with request code 1003
     * again, so a denial just leaves the account unchosen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }
    /**
     * True only when an active network exists and reports connected. A null NetworkInfo, as with
     * no network at all, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    /**
     * A user-recoverable status returns false just like any other failure, so callers treat both
     * as unavailable and leave out the Classroom panel and the Classroom mini fab.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            return false;
        }
        return connectionStatusCode==ConnectionResult.SUCCESS;
    }
    /**
     * Long toast. It has to run on the UI thread, so the background tasks go through
     * showToastOnUiThread instead.
     */
    private void showToast(String message) {
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }
    /**
     * Sets the saved account on the credential when one exists, or starts the account picker under
     * request code 1000, whose result onActivityResult handles. Without GET_ACCOUNTS it asks for
     * the permission under code 1003, and the annotation makes EasyPermissions call this method
     * again once the user allows it. The saved name is read from this activity's own preferences
     * file, not from prefs.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getPreferences(Context.MODE_PRIVATE)
                    .getString("classRoomAccountName", null);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), 1000); //prompts to choose an account
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.AppRequiresAccessToContacts),
                    1003, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Handles only request 1000, the account picker. The chosen name is set on the credential,
     * saved under "classRoomAccountName" in prefs, a Classroom client is built, and
     * CheckClassroomTask confirms access. Other codes, such as 1001 from the consent screen and
     * 1002 from the Play services dialog, only reach super.
     */
    @Override
    protected void onActivityResult(

            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // A cancelled picker or an intent without extras leaves the credential and prefs
            // unchanged.
            if (resultCode == Activity.RESULT_OK && data != null
                    && data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);                     //google classroom
                    editor.putString("classRoomAccountName", accountName);
                    editor.commit();
                    classroom = new Classroom.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName(getString(R.string.app_name))
                            .build();
                    // The argument strings are not read by doInBackground; the task relies on the
                    // classroom field built just above.
                    new CheckClassroomTask().execute("hi", null, null);
                }
            }
        }
    }
    /**
     * Makes one course-list call to confirm the chosen account can reach Classroom, discarding the
     * response. Failures are routed to the Play services dialog, to the consent screen under code
     * 1001, or to a toast. onPostExecute shows the prompt to import whichever way doInBackground
     * ended.
     */
    public class CheckClassroomTask extends AsyncTask<String, String, String> {
        /**
         * Plain dialog built with the task. onPreExecute replaces it with a themed one in dark
         * mode before showing it.
         */
        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);
        @Override
        protected String doInBackground(String... params) {
            try {
                ListCoursesResponse response =
                        classroom.courses().list()
                                .setPageSize(0)
                                .execute();
                response.getCourses();
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                // The connection status code picks which Play services error dialog is shown;
                // showPlayServicesError posts it to the UI thread.
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(userRecoverableException.getIntent(), 1001);
            } catch (Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            // In dark mode a dialog built with the dark style replaces the plain one, and a
            // transparent window background leaves only the styled box around the spinner.
            if (darkMode) {
                progressDialog = new ProgressDialog(ManageStudents.this,
                        R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.LinkingToClassroom));
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            // The reference is cleared after dismissal so a second pass through this block does
            // nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showAlert(getString(R.string.Alert),
                    getString(R.string.NowImportFromGoogleClassroom));
        }
    }
    /**
     * Lists courses where the signed-in user is a teacher, asking only for name, id and state, and
     * appends the ACTIVE ones to courseNames and courseIds from courseCount onward. onPostExecute
     * hands them to showCourseChooser, which shows a no-courses alert when the count is still 0,
     * including after an error.
     */
    public class LoadCoursesTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);
        @Override
        protected String doInBackground(String... params) {
            List<Course> courses;
            try {
                ListCoursesResponse response =
                        classroom.courses().list()
                                .setPageSize(0)
                                .setTeacherId("me")
                                .setFields("courses(name,id,courseState)")
                                .execute();

                courses = response.getCourses();
                // A teacher with no courses gets a null list, which leaves courseCount at 0.
                if (courses != null) {
                    for (Course coursesSingle : courses) {
                        //see if course is active
                        if (coursesSingle.getCourseState().equals("ACTIVE")) {
                            courseNames[courseCount] = coursesSingle.getName();
                            courseIds[courseCount] = coursesSingle.getId();
                            courseCount++;
                        }
                    }
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(userRecoverableException.getIntent(), 1001);
            } catch (Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            if (darkMode) {
                progressDialog = new ProgressDialog(ManageStudents.this,
                        R.style.MyProgressDialogTheme);     //needed for the text colour.
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.ClassroomNamesDownloading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showCourseChooser();
        }
    }
    /**
     * Downloads the roster of courseIds[selectedCourse] and merges it into both the master list
     * and the current class through addRosterStudent. hasStudents records that some page returned
     * a student list. failed marks an error on the first request, so onPostExecute does not add an
     * empty-roster alert after the error was already shown.
     */
    public class LoadRosterTask extends AsyncTask<String, Void, Long> {
        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);
        boolean hasStudents = false, failed = false;

        /**
         * Reads the first page of the course roster and, while a next page token is returned, each
         * further page. Each student with a given or family name goes through addRosterStudent.
         * This runs off the UI thread and only fills arrays and strings. Saving and redrawing
         * happen in onPostExecute.
         */
        @Override
        protected Long doInBackground(String... data) {
            // studentList holds the last page read successfully. studentList2 receives the next
            // page, and a null result stops the loop further down.
            ListStudentsResponse studentList = null;
            ListStudentsResponse studentList2 = null;
            // Reused for every student. Each field is set to "" when the profile lacks it, so no
            // value carries over from the previous student.
            String sName ="", sFamilyName ="", sEmailAddress ="", sId="";
            List<Student> students;
            List<Student> students2;
            try {
                // The field mask limits each student to profile id, name and email, plus the token
                // for the next page.
                studentList = classroom.courses().students().list(courseIds[selectedCourse])
                        .setFields("students(profile(id,name,emailAddress)),nextPageToken").execute();
            } catch (IOException e) {
                Log.e("RUB33",e.toString());
                e.printStackTrace();
                // A missing consent starts the consent screen; any other error is shown, and
                // onPostExecute then skips the no-students alert.
                failed = true;
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                } else {
                    showToastOnUiThread("The following error occurred:\n" + e.getMessage());
                }
            }
            // Runs only when the first request succeeded. After an error studentList is null and
            // hasStudents stays false.
            if (studentList!=null) {
                students = studentList.getStudents();
                if (students != null) {
                    // Set as soon as the page has a list, even when every student on it is later
                    // skipped for having no name.
                    hasStudents=true;
                    for (Student student : students) {
                        if (student.getProfile() != null) {
                            if (student.getProfile().getName().getGivenName() != null) {
                                sName = student.getProfile().getName().getGivenName();
                            } else {
                                sName = "";
                            }
                            if (student.getProfile().getName().getFamilyName() != null) {
                                sFamilyName = student.getProfile().getName().getFamilyName();
                            } else {
                                sFamilyName = "";
                            }
                            if (student.getProfile().getEmailAddress() != null) {
                                sEmailAddress = student.getProfile().getEmailAddress();
                            } else {
                                sEmailAddress = "";
                            }
                            if (student.getProfile().getId() != null) {
                                sId = student.getProfile().getId();
                            } else {
                                sId = "";
                            }
                            if (!sName.equals("") || !sFamilyName.equals(""))  //skip students without any name
                                addRosterStudent(sName, sFamilyName, sEmailAddress, sId );
                        }
                    }
                }
                // Each further request repeats the field mask and adds the page token from the
                // previous response.
                while (studentList.getNextPageToken() != null) {
                    studentList2 = null;
                    try {
                        studentList2 = classroom.courses().students().list(courseIds[selectedCourse])
                                .setPageToken(studentList.getNextPageToken())
                                .setFields("students(profile(id,name,emailAddress)),nextPageToken").execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToastOnUiThread("The following error occurred:\n" + e.getMessage());
                    }
                    students2 = studentList2 != null ? studentList2.getStudents() : null;
                    if (students2 != null) {
                        hasStudents=true;
                        for (Student student : students2) {
                            if (student.getProfile() != null) {
                                if (student.getProfile().getName().getGivenName()!=null) {
                                    sName = student.getProfile().getName().getGivenName();
                                } else {
                                    sName = "";
                                }
                                if (student.getProfile().getName().getFamilyName()!=null) {
                                    sFamilyName = student.getProfile().getName().getFamilyName();
                                } else {
                                    sFamilyName = "";
                                }
                                if (student.getProfile().getEmailAddress()!=null) {
                                    sEmailAddress = student.getProfile().getEmailAddress();
                                } else {
                                    sEmailAddress = "";
                                }
                                if (student.getProfile().getId()!=null) {
                                    sId = student.getProfile().getId();
                                } else {
                                    sId = "";
                                }
                                if (!sName.equals("") || !sFamilyName.equals(""))
                                    addRosterStudent(sName, sFamilyName, sEmailAddress, sId);
                            }
                        }

                    }
                    // A failed later page stops paging. Students merged from earlier pages stay in
                    // the arrays and are still saved by onPostExecute.
                    if (studentList2 == null) break;
                    studentList = studentList2;
                }
            }
            // The result value is not read; onPostExecute decides from hasStudents and failed.
            return 0L;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dark-mode dialog swap as in the other two tasks.
            if (darkMode) {
                progressDialog = new ProgressDialog(ManageStudents.this,
                        R.style.MyProgressDialogTheme);     //needed for the text colour.
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.BePatientStudentRosterDownloading));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        /**
         * Rebuilds "allStudentsList" from the arrays, which now include any roster additions, and
         * saves classStudents padded with spaces for the current class. classStudents was trimmed
         * before the task started, so padding restores the " ," start. Example: an empty class " ,
         * " trims to ",", gains "Ana,Ruiz,e1," and is saved as " ,Ana,Ruiz,e1, ". Row views for
         * new indices are then built and both lists redrawn.
         */
        @Override
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();
            if (hasStudents) {
                // Example: Ana Ruiz with email e1 and Bo Kim with no email give "
                // ,Ana,Ruiz,e1,Bo,Kim,, ", which splits into 8 parts, and (8 - 2) / 3 = 2
                // students.
                String instring = " ,";
                for (int cp = 0; cp < studentCount; cp++) {
                    instring = instring + firstNames[cp] + ",";
                    instring = instring + lastNames[cp] + ",";
                    instring = instring + emails[cp] + ",";
                }
                instring = instring + " ";
                allStudents = instring;

                editor.putString("allStudentsList", instring);
                editor.putString("classStudentNames" + currentClass, " " + classStudents + " ");
                // One commit writes the master list, the class list and every record put by
                // addRosterStudent during the download.
                editor.commit();
                closeFab();
                createMissingRows();
                refreshLists(searchField.getText().toString());

            } else {
                // Without failed, an error already reported by toast or consent screen would be
                // followed by a misleading no-students alert.
                if (!failed) showAlert(getString(R.string.Alert),
                        getString(R.string.NoStudentsInGoogleClass));
                closeFab();
            }
        }
    }

    //google play services error dialog
    void showPlayServicesError(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                        ManageStudents.this, 1002);
                dialog.show();
            }
        });
    }
    /**
     * Dialog with one button whose empty listener just lets the button close it.
     */
    public void showMessage(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {    }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers the subscription settings screen, passing on the scale, device type, market and dark
     * mode this activity received.
     */
    public void showSubscriptionAlert(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.GoToSubscription),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(ManageStudents.this, SettingsSubscription.class);
                                intent.putExtra("scale", scale);intent.putExtra("deviceType", deviceType);intent.putExtra("market", market);intent.putExtra("darkMode", darkMode);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.Dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lets the worker threads of the tasks show a toast by posting the call to the UI thread.
     */
    public void showToastOnUiThread(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }


    /**
     * Builds the whole layout in code: an optional Classroom link, the visible-classes slider, a
     * search box, and a two-column panel with the master list on the left and the current class on
     * the right, with a floating action button menu laid over it. No student rows are built here;
     * onStart loads the lists and builds them. The intent extras deviceType, market and darkMode
     * must be present, as they are read without null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalVar = (GlobalVar) getApplicationContext();
        // Mode 0 keeps the file private to the app.
        prefs = getSharedPreferences("UserDB", prefsMode);
        editor = prefs.edit();
        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true); //for clickable backgrounds that turn grey
        fabLabelOpen = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_fab_label_open);
        fabLabelClose = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_fab_label_close);
        miniFab1Open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_open);
        miniFab1Close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_close);
        miniFab3Open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab3_open);
        miniFab3Close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab3_close);

        // Created without an account. onStart sets the saved account name, or the picker supplies
        // one.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        darkMode = extras.getBoolean("darkMode");

        // onStart reads the class again from "classNumber", the key written when a class is
        // chosen, and that value replaces this one.
        currentClass = prefs.getInt("classInt", 0);

        // Phones and small tablets are held in portrait; other device types may rotate.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // The theme is set before any view is created so the views built below pick it up.
        if (darkMode) {
            this.setTheme(R.style.AppThemeDark);
        } else {
            this.setTheme(R.style.AppTheme);
        }
        scale = this.getResources().getDisplayMetrics().density;
        pad = (int) (5 * scale);
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;             //screen width
        screenHeight = size.y;             //screen height
        // Width in dp chooses the text size. Example: 1080 pixels at density 2.625 is 411 dp,
        // below 450, so names use size 14; 450 dp and wider use 16.
        screenWidthDp=(int) (screenWidth / scale);
        if (screenWidthDp < 450) {
            textSize = 14;  //normal text size
        } else if (screenWidthDp < 700) {
            textSize = 16;         //medium text size
        } else {
            textSize = 16;
        }

        final FrameLayout rootLayout = new FrameLayout(this);
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        if (darkMode) {
            mainLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        } else {
            mainLayout.setBackgroundColor(ContextCompat.getColor(ManageStudents.this, R.color.ToolBarColor2));
        }
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setPadding(0, 0, 0, pad);
        mainLayout.setClipToPadding(false);
        LinearLayout outPanel = new LinearLayout(this);
        outPanel.setOrientation(LinearLayout.VERTICAL);
        outPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        outPanel.setPadding(pad, 2*pad, pad, pad);
        outPanel.setClipToPadding(false);
        //the google classroom link panel, only shown when Google Play services are available
        LinearLayout classroomPanel = new LinearLayout(this);
        classroomPanel.setOrientation(LinearLayout.VERTICAL);
        classroomPanel.setPadding(0,0,0,3*pad);
        classroomPanel.setGravity(Gravity.CENTER);
        LinearLayout classroomLink = new LinearLayout(this);
        classroomLink.setGravity(Gravity.CENTER_VERTICAL);
        classroomLink.setOrientation(LinearLayout.HORIZONTAL);
        // A 250 dp row. With a network, a click opens the Classroom management screen when an
        // account is set, or the Classroom settings screen to pick one when none is.
        classroomLink.setLayoutParams(new LinearLayout.LayoutParams((int)(250*scale), WRAP_CONTENT));
        classroomLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isNetworkAvailable()) {

                    if (credential.getSelectedAccountName() != null) {
                        Intent intent = new Intent(ManageStudents.this, ManageClassroom.class);
                        intent.putExtra("scale", scale);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("darkMode", darkMode);
                        intent.putExtra("currentClass", currentClass);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ManageStudents.this, SettingsGoogleClassroom.class);
                        intent.putExtra("scale", scale);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("darkMode", darkMode);
                        startActivity(intent);
                    }

                } else {
                    showToast("No network connection available.");
                }
            }
        });
        ImageView classroomImage = new ImageView(this);
        classroomImage.setPadding(pad,pad,pad,pad);
        classroomImage.setImageDrawable(getDrawable(R.drawable.icon_classroom));
        TextView classroomText = new TextView(this);
        classroomText.setText(getString(R.string.ManageGoogleClassroom));
        classroomText.setPadding(pad,pad,pad,pad);
        classroomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        if (darkMode) {
            classroomText.setTextColor(ContextCompat.getColor(ManageStudents.this, R.color.ToolBarColorDark));
        } else {
            classroomText.setTextColor(ContextCompat.getColor(ManageStudents.this, R.color.ToolBarColor));
        }
        classroomLink.addView(classroomImage);
        classroomLink.addView(classroomText);
        classroomPanel.addView(classroomLink);
        // Side inset for the slider row: a tenth, a fifth or a quarter of the width, by screen
        // size. tempDivisor is reused below for other widths.
        int tempDivisor;
        if (screenWidthDp < 450) {
            tempDivisor = screenWidth/10;
        } else if (screenWidthDp < 700) {
            tempDivisor = screenWidth/5;
        } else {
            tempDivisor = screenWidth/4;
        }

        visibleClassesPanel = new LinearLayout(this);
        visibleClassesPanel.setOrientation(LinearLayout.HORIZONTAL);
        visibleClassesPanel.setPadding(tempDivisor, pad, tempDivisor, 3*pad);
        visibleClassesPanel.setGravity(Gravity.CENTER);
        visibleClassesText = new TextView(this);
        visibleClassesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        visibleClassesText.setTextColor(Color.rgb(30,30,30));
        visibleClassesText.setText(visibleClasses+" "+ getString(R.string.VisibleClasses));
        if (darkMode) {
            visibleClassesText.setTextColor(Color.rgb(255,255,255));
        } else {
            visibleClassesText.setTextColor(Color.rgb(30,30,30));
        }
        LinearLayout seekBarPanel = new LinearLayout(this);
        seekBarPanel.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        visibleClassesBar = new SeekBar(this);
        // Progress runs 0 to 19 and maps to 1 to 20 visible classes, matching maxClasses.
        visibleClassesBar.setMax(19);
        visibleClassesBar.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        visibleClassesBar.setMinimumWidth(300);
        visibleClassesBar.setProgress(visibleClasses-1);
        visibleClassesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                visibleClasses = progress + 1; // progress can be 0 - max in the seekbar so we need to increase it by one
                visibleClassesText.setText(visibleClasses+" "+getString(R.string.VisibleClasses));
                // Marks the new value for saving on back, up or onSaveInstanceState. Nothing is
                // written while the thumb is dragged.
                visibleClassesChanged=true;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        visibleClassesPanel.addView(visibleClassesText);
        seekBarPanel.addView(visibleClassesBar);
        visibleClassesPanel.addView(seekBarPanel);
        // Search box width: two thirds of the screen under 480 dp, half up to 820 dp, a quarter
        // above.
        if (screenWidthDp < 480) {
            tempDivisor = screenWidth*2/3;
        } else if (screenWidthDp < 820) {
            tempDivisor = screenWidth/2;
        } else {
            tempDivisor = screenWidth/4;
        }
        LinearLayout searchPanel = new LinearLayout(this);
        searchPanel.setPadding(2*pad,0,2*pad,0);
        searchPanel.setGravity(Gravity.CENTER_VERTICAL);
        searchPanel.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            searchPanel.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        }
        searchPanel.setElevation(5);
        searchPanel.setLayoutParams(new LinearLayout.LayoutParams(tempDivisor, WRAP_CONTENT));
        final ImageView searchImage = new ImageView(this);
        searchImage.setPadding(pad,pad,2*pad,pad);
        searchImage.setImageDrawable(getDrawable(R.drawable.vector_search));
        if (darkMode) {
            searchImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            searchImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor),  PorterDuff.Mode.MULTIPLY);
        }
        final ImageView clear = new ImageView(this);
        clear.setPadding(pad,pad,pad,pad);
        clear.setImageDrawable(getDrawable(R.drawable.vector_cancel));
        clear.setColorFilter(Color.rgb(80,80,80), PorterDuff.Mode.MULTIPLY);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which redraws with an empty filter and
                // hides this button again.
                searchField.setText("");}
        });

        searchField = new EditText(this);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchField.setBackgroundResource(android.R.color.transparent);   //removes underline
        searchField.setHint(getString(R.string.SearchStudents));
        // Leaves 18 pad of the box for the two icons beside the field, for example 180 pixels at
        // density 2.
        searchField.setWidth(tempDivisor-18*pad);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {    }
            @Override
            public void afterTextChanged(Editable s) {
                refreshLists(searchField.getText().toString().toLowerCase(Locale.getDefault()));    //lower case so the filter ignores capitalisation
                if(s.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                }else {
                    clear.setVisibility(View.INVISIBLE);
                }
            }
        });
        searchPanel.addView(searchImage);
        searchPanel.addView(searchField);
        searchPanel.addView(clear);
        // Starts hidden because the field starts empty; afterTextChanged shows it once text is
        // typed.
        clear.setVisibility(View.INVISIBLE);
        if (screenWidthDp < 450) {
            tempDivisor = screenWidth/2-pad;
        } else if (screenWidthDp < 900) {
            tempDivisor = screenWidth*2/5-pad;
        } else {
            tempDivisor = screenWidth/4-pad; //for large tablets
        }
        LinearLayout panel3 = new LinearLayout(this);
        panel3.setOrientation(LinearLayout.HORIZONTAL);
        panel3.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        panel3.setPadding(0,2*pad, 0,2*pad);
        panel3.setGravity(Gravity.CENTER_HORIZONTAL);
        panel3.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            panel3.getBackground().setColorFilter(Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);
        }
        panel3.setElevation(5);
        // Each column takes half the screen below 450 dp, two fifths up to 900 dp, or a quarter on
        // large tablets, less one pad.
        if (screenWidthDp < 450) {
            tempDivisor = screenWidth/2-pad;
        } else if (screenWidthDp < 900) {
            tempDivisor = screenWidth*2/5-pad;
        } else {
            tempDivisor = screenWidth/4-pad; //for large tablets
        }
        LinearLayout masterPanel = new LinearLayout(this);    //master list
        masterPanel.setOrientation(LinearLayout.VERTICAL);
        masterPanel.setLayoutParams(new LinearLayout.LayoutParams(tempDivisor, MATCH_PARENT));
        LinearLayout panel1Header = new LinearLayout(this);
        panel1Header.setOrientation(LinearLayout.HORIZONTAL);
        panel1Header.setGravity(Gravity.CENTER_VERTICAL);
        TextView masterTitle = new TextView(this);
        masterTitle.setGravity(Gravity.CENTER);
        masterTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        masterTitle.setText(getString(R.string.MasterRoster));
        // Title width leaves 9 pad for the menu button beside it in the header row.
        masterTitle.setWidth(tempDivisor-9*pad);
        masterTitle.setPadding(pad, pad, pad, 0);
        if (darkMode) {
            masterTitle.setTextColor(Color.rgb(255,255,255));
        } else {
            masterTitle.setTextColor(Color.rgb(60,60,60));
        }
        final ImageView masterMenuButton = new ImageView(this);
        masterMenuButton.setPadding(2*pad, 2*pad, 2*pad, 2*pad);
        masterMenuButton.setClickable(true);
        masterMenuButton.setBackgroundResource(selectableBackground.resourceId);//for clickable backgrounds that turn grey
        masterMenuButton.setImageDrawable(getDrawable(R.drawable.vector_more_vert));
        if (darkMode) {
            masterMenuButton.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            masterMenuButton.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor),  PorterDuff.Mode.MULTIPLY);
        }
        masterMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                masterListOptionsPopup(masterMenuButton);
            }
        });
        panel1Header.addView(masterTitle);
        panel1Header.addView(masterMenuButton);
        masterCountText = new TextView(this);    //Total students
        masterCountText.setGravity(Gravity.CENTER);
        masterCountText.setPadding(pad, 0, pad, 3*pad);
        if (darkMode) {
            masterCountText.setTextColor(Color.rgb(220,220,220));
        } else {
            masterCountText.setTextColor(Color.rgb(90,90,90));
        }

        masterCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        masterPanel.addView(panel1Header);
        masterPanel.addView(masterCountText);
        final ScrollView scrollpanel1 = new ScrollView(this);
        masterListLayout = new LinearLayout(this);
        masterListLayout.setOrientation(LinearLayout.VERTICAL);
        masterListLayout.setPadding(0,pad,0,0);
        scrollpanel1.addView(masterListLayout);
        masterPanel.addView(scrollpanel1);
        LinearLayout classPanel = new LinearLayout(this);    //current class list
        classPanel.setOrientation(LinearLayout.VERTICAL);
        classPanel.setLayoutParams(new LinearLayout.LayoutParams(tempDivisor, MATCH_PARENT));
        LinearLayout panel2Header = new LinearLayout(this);
        panel2Header.setOrientation(LinearLayout.HORIZONTAL);
        panel2Header.setGravity(Gravity.CENTER_VERTICAL);
        classNameText = new TextView(this);    //current classname
        classNameText.setWidth(tempDivisor-9*pad);
        classNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        classNameText.setPadding(pad, pad, pad, 0);
        if (darkMode) {
            classNameText.setTextColor(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark));
        } else {
            classNameText.setTextColor(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor));
        }
        classNameText.setClickable(true);
        classNameText.setBackgroundResource(selectableBackground.resourceId);//for clickable backgrounds that turn grey
        classNameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With none of the purchase flags from globalVar and no saved visibleClasses
                // value, tapping the class name brings a subscription prompt instead of the class
                // chooser.
                if (!globalVar.getSaved() && !globalVar.getReady() && !prefs.contains("visibleClasses")) {
                    showSubscriptionAlert(getString(R.string.Alert),
                            getString(R.string.Class1SubscriptionAlert));
                } else {
                    selectClassPopup(classNameText);
                }
            }
        });
        classMenuButton = new ImageView(this);
        classMenuButton.setPadding(2*pad, 2*pad, 2*pad, 2*pad);
        classMenuButton.setClickable(true);
        classMenuButton.setBackgroundResource(selectableBackground.resourceId);//for clickable backgrounds that turn grey
        classMenuButton.setImageDrawable(getDrawable(R.drawable.vector_more_vert));
        if (darkMode) {
            classMenuButton.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            classMenuButton.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor),  PorterDuff.Mode.MULTIPLY);
        }

        classMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                classMorePopup(classMenuButton);

            }
        });
        panel2Header.addView(classNameText);
        panel2Header.addView(classMenuButton);
        classCountText = new TextView(this);    //Total students
        classCountText.setGravity(Gravity.CENTER);
        classCountText.setPadding(pad, 0, pad, 3*pad);
        if (darkMode) {
            classCountText.setTextColor(Color.rgb(220,220,220));
        } else {
            classCountText.setTextColor(Color.rgb(90,90,90));
        }
        classCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        classPanel.addView(panel2Header);
        classPanel.addView(classCountText);
        final ScrollView scrollpanel2 = new ScrollView(this);
        classListLayout = new LinearLayout(this);
        classListLayout.setOrientation(LinearLayout.VERTICAL);
        classListLayout.setPadding(0,pad,0,12*pad);
        classListLayout.setLayoutParams(new LinearLayout.LayoutParams(tempDivisor, WRAP_CONTENT));
        scrollpanel2.addView(classListLayout);
        classPanel.addView(scrollpanel2);
        LinearLayout separatorPanel = new LinearLayout(this);
        if (darkMode) {
            separatorPanel.setBackgroundColor(Color.rgb(200,200,200));
        } else {
            separatorPanel.setBackgroundColor(Color.rgb(30,30,30));
        }
        // One-pixel divider between the master and class columns.
        separatorPanel.setLayoutParams(new LinearLayout.LayoutParams(1, MATCH_PARENT));
        panel3.addView(masterPanel);
        panel3.addView(separatorPanel);
        panel3.addView(classPanel);

        noMatchText=new TextView(this);
        noMatchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        noMatchText.setText(getString(R.string.NoMatchingStudentsFound));
        noMatchText.setPadding(pad, pad, pad, pad);

        //toolbar
        final Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        final Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);
        //toolbar color and title color
        if (darkMode) {
            toolbar.setBackgroundColor(Color.rgb(0, 0, 0));
            toolbar.setTitleTextColor(Color.rgb(255,255,255));
            upArrow.setColorFilter(Color.rgb(255,255,255), PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(ManageStudents.this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        // Up arrow in the toolbar; its press reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mainLayout.addView(toolbar);
        Drawable overflowDrawable = toolbar.getOverflowIcon();
        if (overflowDrawable != null) {
            overflowDrawable = DrawableCompat.wrap(overflowDrawable);
            DrawableCompat.setTint(overflowDrawable.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(overflowDrawable);
        }

        // The light status bar flag darkens status icons on the pale toolbar colour; dark mode
        // keeps the current flags and a black bar.
        if (!darkMode) {
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // add LIGHT_STATUS_BAR to flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        } else {
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(Color.rgb(0,0,0));
        }

        // The Classroom panel is added only when Play services report success.
        if (isGooglePlayServicesAvailable()) {
            outPanel.addView(classroomPanel);
        }
        outPanel.addView(visibleClassesPanel);
        outPanel.addView(searchPanel);
        TextView space = new TextView(this);
        space.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        space.setText(" ");
        outPanel.addView(space);
        outPanel.addView(panel3);

        newStudentRow = new LinearLayout(this);
        newStudentRow.setOrientation(LinearLayout.HORIZONTAL);
        newStudentRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Screens wider than 720 dp get more margin around the fab row.
        if (screenWidthDp > 720) {
            newStudentRow.setPadding(pad, pad, 5 * pad, 6 * pad);
       } else {
            newStudentRow.setPadding(pad, pad, 3 * pad, 3 * pad);
        }
        newStudentRow.setClipChildren(false);
        newStudentRow.setClipToPadding(false);
        newStudentRow.setClickable(false);

        addFab = new FloatingActionButton(this);
        Drawable addImage = getDrawable(R.drawable.vector_add);
        if (darkMode) {
            addImage.setColorFilter(Color.rgb(255,255,255), PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70, 70, 70)));
        } else {
            addImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.fabRed), PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        addFab.setImageDrawable(addImage);
        addFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddClicked();
            }});

        newStudentLabel = new TextView(this);
        newStudentLabel.setText(getString(R.string.NewStudent));
        newStudentLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        newStudentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        if (darkMode) {
            newStudentLabel.setTextColor(Color.rgb(255,255,255));
        } else {
            newStudentLabel.setTextColor(Color.rgb(30,30,30));

        }
        newStudentLabel.setPadding(pad, pad, pad, pad);
        newStudentLabel.setClickable(false);
        newStudentLabel.setElevation(3);
        newStudentLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddClicked();
            }});

        TextView newStudentSpacer = new TextView(this);
        newStudentSpacer.setText("");
        newStudentSpacer.setPadding(0, 0, pad * 5, 0); //for margin

        newStudentRow.addView(newStudentLabel);
        newStudentRow.addView(newStudentSpacer);
        newStudentRow.addView(addFab);

        LinearLayout newRow = new LinearLayout(this);
        newRow.setOrientation(LinearLayout.HORIZONTAL);
        newRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        newRow.addView(newStudentRow);


        importRow = new LinearLayout(this);
        importRow.setOrientation(LinearLayout.HORIZONTAL);
        importRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            importRow.setPadding(pad, pad, 6 * pad, 4 * pad);
        } else {
            importRow.setPadding(pad, 0, 4 * pad, 4 * pad);
        }

        importRow.setClipToPadding(false);
        importRow.setClipChildren(false);
        importRow.setClickable(false);
        // Closes the menu, then opens ImportCSVView with the current class as "currentPeriod". For
        // the one market value tested here, when the spreadsheet app package checked below is not
        // installed, the user is offered that app instead.
        importRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFab();
                boolean zohoFound;
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // which is how presence is tested.
                    getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
                    zohoFound = true;
                } catch (PackageManager.NameNotFoundException e) {
                    zohoFound = false;
                }
                if (market.equals("Amazon") && zohoFound==false) {
                    showZohoAlert();
                } else  {
                    Intent intent = new Intent(ManageStudents.this, ImportCSVView.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("currentPeriod", currentClass);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("market", market);
                    intent.putExtra("fromAnotherApp", false);
                    intent.putExtra("otherAppData", "");
                    startActivity(intent);
                }

            }
        });

        importContainer = new LinearLayout(this);
        importContainer.setOrientation(LinearLayout.HORIZONTAL);
        importContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        importContainer.addView(importRow);

        importFab = new FloatingActionButton(this);
        int iconResource = R.drawable.vector_import;
        Drawable importImage = getDrawable(iconResource);
        if (darkMode) {
            importImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            importImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        importFab.setImageDrawable(importImage);
        importFab.setSize(FloatingActionButton.SIZE_MINI);
        importFab.setClickable(false);
        importLabel=new TextView(this);
        importLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        importLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // The label text depends on the market value passed in the intent.
        if (market.equals("Google") || market.equals("SS")) { //differing text dependant on market
            importLabel.setText(getString(R.string.FromGoogleSheets));
        } else {
            importLabel.setText(getString(R.string.TitleImportCSV));
        }
        if (darkMode) {
            importLabel.setTextColor(Color.rgb(255,255,255));
            importFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            importLabel.setTextColor(Color.rgb(30,30,30));
            importFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        importLabel.setPadding(pad, pad, pad, pad);
        importLabel.setElevation(3);


        TextView importSpacer = new TextView(this);
        importSpacer.setText("");
        importSpacer.setPadding(0, 0, pad * 6, 0); //for margin

        importRow.addView(importLabel);
        importRow.addView(importSpacer);
        importRow.addView(importFab);

        classroomRow = new LinearLayout(this);
        classroomRow.setOrientation(LinearLayout.HORIZONTAL);
        classroomRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            classroomRow.setPadding(pad, pad, 6 * pad, 4 * pad);
        } else {
            classroomRow.setPadding(pad, 0, 4 * pad, 4 * pad);
        }
        classroomRow.setClipToPadding(false);
        classroomRow.setClipChildren(false);
        // Closes the menu first. With a network and an account, an unlinked class lists courses so
        // the user can pick one; a linked class copies its course id to courseIds[0] and sets
        // selectedCourse to 0 so LoadRosterTask reads it directly. Without an account the
        // Classroom settings screen opens.
        classroomRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFab();
                if (isNetworkAvailable()) {

                    if (credential.getSelectedAccountName() != null) {
                        if (classroomIds[currentClass].equals("")) {
                            // Resets the append position so the new course list overwrites the old
                            // one from index 0.
                            courseCount=0;
                            new LoadCoursesTask().execute("hi", null, null);

                        } else {
                            //class already linked, load its roster directly
                            selectedCourse = 0;
                            courseIds[0] = classroomIds[currentClass];
                            // Trimmed so roster additions append after the final comma;
                            // onPostExecute pads the string again before saving.
                            classStudents = classStudents.trim();
                            new LoadRosterTask().execute("hi", null, null);
                        }
                    } else {
                        Intent intent = new Intent(ManageStudents.this, SettingsGoogleClassroom.class);
                        intent.putExtra("scale", scale);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("darkMode", darkMode);
                        startActivity(intent);
                    }
                } else {
                    showMessage(getString(R.string.Alert),
                            "No network connection available.");
                }
            }
        });

        classroomContainer = new LinearLayout(this);
        classroomContainer.setOrientation(LinearLayout.HORIZONTAL);
        classroomContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        classroomContainer.addView(classroomRow);

        classroomFab = new FloatingActionButton(this);
        classroomFab.setImageDrawable(importImage);
        classroomFab.setSize(FloatingActionButton.SIZE_MINI);
        classroomFab.setClickable(false);
        classroomLabel = new TextView(this);
        classroomLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        classroomLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        classroomLabel.setText("Google Classroom");
        classroomLabel.setMaxWidth(screenWidth*2/3);
        if (darkMode) {
            classroomLabel.setTextColor(Color.rgb(255,255,255));
            classroomFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            classroomLabel.setTextColor(Color.rgb(30,30,30));
            classroomFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        classroomLabel.setPadding(pad, pad, pad, pad);
        classroomLabel.setElevation(3);


        TextView classroomSpacer = new TextView(this);
        classroomSpacer.setText("");
        classroomSpacer.setPadding(0, 0, pad * 6, 0); //for margin

        classroomRow.addView(classroomLabel);
        classroomRow.addView(classroomSpacer);
        classroomRow.addView(classroomFab);
        fabOverlay = new LinearLayout(this);
        fabOverlay.setOrientation(LinearLayout.VERTICAL);
        fabOverlay.setGravity(Gravity.END | Gravity.BOTTOM);
        fabOverlay.setClipToPadding(false);
        fabOverlay.setClipChildren(false);
        fabOverlay.setOnClickListener(new View.OnClickListener() {             //for clicking off of fab
            public void onClick(View v) {
                if (fabOpen) {
                    fabOpen = false;
                    closeFab();
                }
            }});

        // Not clickable while closed, so touches pass through to the lists underneath;
        // onAddClicked makes it clickable when the menu opens.
        fabOverlay.setClickable(false);
        // Added under the same Play services test as the top panel; animateFabOpen and
        // animateFabClose repeat this test before touching it.
        if (isGooglePlayServicesAvailable()) {
            fabOverlay.addView(classroomContainer);
        }
        fabOverlay.addView(importContainer);
        fabOverlay.addView(newRow);
        // Hidden until onAddClicked starts the open animations.
        importContainer.setVisibility(View.INVISIBLE); //hidden until the fab menu is opened
        classroomContainer.setVisibility(View.INVISIBLE);
        newStudentLabel.setVisibility(View.INVISIBLE);

        mainLayout.addView(outPanel);
        rootLayout.addView(mainLayout);
        rootLayout.addView(fabOverlay);
        setContentView(rootLayout);
        // Keeps the keyboard hidden on entry even though the search field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_students, menu);
        return true;
    }

    /**
     * Up saves a changed visibleClasses before finishing. The tips item shows the overlay, or
     * hides it when showing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (visibleClassesChanged) {
                visibleClassesChanged = false;
                editor.putInt("visibleClasses", visibleClasses);
                editor.commit();
            }
            finish();
        } else if (itemId == R.id.TipsOverlay) {
            if (!tipsShowing) {
                showTips();
            } else {
                tipsLayout.setVisibility(View.GONE);
                tipsShowing = false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the tips icon to match the toolbar text colour of the current mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.TipsOverlay);
        if (darkMode) {
            item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            item.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves a changed slider value here as well, so it is kept when the activity is stopped
     * without back or up.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (visibleClassesChanged) {
            visibleClassesChanged = false;
            editor.putInt("visibleClasses", visibleClasses);
            editor.commit();

        }
    }

    /**
     * Rebuilds all state from prefs each time the activity becomes visible, so edits made in
     * EditStudent, import or Classroom screens show on return. It re-reads the class and master
     * lists, builds a fresh set of row views for every index, sets classViewCount and
     * masterViewCount to match, then sorts and redraws.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //visible classes setting only shown to subscribers
        if (globalVar.getSaved() || globalVar.getReady() || prefs.contains("visibleClasses")) {
            visibleClassesPanel.setVisibility(View.VISIBLE);
        } else {
            visibleClassesPanel.setVisibility(View.GONE);
        }
        // Key written by the class chooser.
        currentClass = prefs.getInt("classNumber",0);
        //update class names
        loadClassNames();
        // loadClassNames just reloaded visibleClasses, so the slider and label show the saved
        // value and the change flag is cleared.
        visibleClassesBar.setProgress(visibleClasses - 1);
        visibleClassesText.setText(visibleClasses + " " + getString(R.string.VisibleClasses));
        visibleClassesChanged = false;
        classNameText.setText(classNames[currentClass].replace("*!", ","));

        // With a saved account, the credential and Classroom client are ready before any Classroom
        // row is tapped.
        String accountName = prefs.getString("classRoomAccountName", null);
        if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            classroom = new Classroom.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        // Tips appear on the first visit only; the flag is saved as false right after showing
        // them.
        if (prefs.getBoolean("addStudentsToClassTips", true)) {
            showTips();
            editor.putBoolean("addStudentsToClassTips", false);
            editor.commit();
        }

        String[] strClass;
        // The default " , " splits into two parts, giving (2 - 2) / 3 = 0 students. " ,Ana,Ruiz,,
        // " splits into " ", "Ana", "Ruiz", "", " ", so (5 - 2) / 3 = 1.
        classStudents = prefs.getString("classStudentNames" + currentClass, " , ");
        strClass = classStudents.split(",");
        classViewCount = classStudentCount = (strClass.length - 2) / 3;
        int tempDivisor;
        if (screenWidthDp < 480) {
            tempDivisor = screenWidth/2;
        } else if (screenWidthDp < 820) {
            tempDivisor = screenWidth*2/5;
        } else {
            tempDivisor = screenWidth/4; //for large tablets
        }
        // Class rows are the column width less 40 dp for the menu button.
        tempDivisor=tempDivisor-(int)(40*scale);

        for (int jp = 0; jp < classStudentCount; jp++) {            //for class students on the right
            classNameLayouts[jp] = new LinearLayout(this);
            classNameLayouts[jp].setOrientation(LinearLayout.VERTICAL);
            classMenuButtons[jp]=new ImageView(this);
            classMenuButtons[jp].setImageResource(R.drawable.vector_more_vert);
            classMenuButtons[jp].setPadding(pad,pad,pad,pad);
            classMenuButtons[jp].setBackgroundResource(selectableBackground.resourceId); //for clickable backgrounds that turn grey
            if (darkMode) {
                classMenuButtons[jp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                classMenuButtons[jp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            // pos is fixed per row index; the popup acts on whichever class student sits at that
            // index when clicked.
            final int pos = jp;
            classMenuButtons[jp].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    studentOptionsPopup(classMenuButtons[pos], pos);
                }
            });
            classLastNameViews[jp] = new TextView(this);
            classLastNameViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            classLastNameViews[jp].setWidth(tempDivisor);
            classLastNameViews[jp].setPadding(2*pad, pad, pad, 0);
            classLastNameViews[jp].setSingleLine(true);
            classFirstNameViews[jp] = new TextView(this);
            classFirstNameViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            classFirstNameViews[jp].setWidth(tempDivisor);
            classFirstNameViews[jp].setPadding(4*pad, 0, pad, 0);
            classFirstNameViews[jp].setSingleLine(true);
            classEmailViews[jp] = new TextView(this);
            classEmailViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-4);
            classEmailViews[jp].setWidth(tempDivisor);
            classEmailViews[jp].setPadding(4*pad, 0, pad, pad);
            classEmailViews[jp].setSingleLine(true);
            if (darkMode) {
                classLastNameViews[jp].setTextColor(Color.rgb(240, 240, 240));
                classFirstNameViews[jp].setTextColor(Color.rgb(240, 240, 240));
                classEmailViews[jp].setTextColor(Color.rgb(210, 210, 210));  //smaller and grey, used for email.
            } else {
                classLastNameViews[jp].setTextColor(Color.rgb(60, 60, 60));
                classFirstNameViews[jp].setTextColor(Color.rgb(60, 60, 60));
                classEmailViews[jp].setTextColor(Color.rgb(100, 100, 100));
            }
            classNameLayouts[jp].addView(classLastNameViews[jp]);
            classNameLayouts[jp].addView(classFirstNameViews[jp]);
            classNameLayouts[jp].addView(classEmailViews[jp]);
            classRows[jp] = new LinearLayout(this);
            classRows[jp].setOrientation(LinearLayout.HORIZONTAL);
            classRows[jp].setGravity(Gravity.CENTER_VERTICAL);
            classRows[jp].setPadding(0,0,0,pad);
            classRows[jp].addView(classNameLayouts[jp]);
            classRows[jp].addView(classMenuButtons[jp]);

            // Part 0 is the leading space, so student jp's fields are parts 3jp+1, 3jp+2 and
            // 3jp+3.
            classFirstNames[jp] = strClass[3 * jp + 1];
            classLastNames[jp] = strClass[3 * jp + 2];
            classEmails[jp] = strClass[3 * jp + 3];

        }

        String[] strStudents;
        allStudents = prefs.getString("allStudentsList", " , ");
        strStudents = allStudents.split(",");
        // Same count rule as the class list; both view counts match the data counts after this
        // method.
        masterViewCount = studentCount = (strStudents.length - 2) / 3;

        //master list on the left
        if (screenWidthDp < 480) {
            tempDivisor = screenWidth/2;
        } else if (screenWidthDp < 820) {
            tempDivisor = screenWidth*2/5;
        } else {
            tempDivisor = screenWidth/4; //for large tablets
        }
        // Master rows give up 70 dp for the delete and add buttons.
        tempDivisor=tempDivisor-(int)(70*scale);

        for (int kp = 0; kp < studentCount; kp++) {            //for master list on the left
            firstNames[kp] = strStudents[3 * kp + 1];
            lastNames[kp] = strStudents[3 * kp + 2];
            emails[kp] = strStudents[3 * kp + 3];

            masterNameLayouts[kp] = new LinearLayout(this);
            masterNameLayouts[kp].setOrientation(LinearLayout.VERTICAL);
            masterLastNameViews[kp] = new TextView(this);
            masterLastNameViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            masterLastNameViews[kp].setPadding(2*pad, pad, pad, 0);
            masterLastNameViews[kp].setWidth(tempDivisor);
            masterLastNameViews[kp].setSingleLine(true);
            masterFirstNameViews[kp] = new TextView(this);
            masterFirstNameViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            masterFirstNameViews[kp].setPadding(4*pad, 0, pad, 0);
            masterFirstNameViews[kp].setWidth(tempDivisor);
            masterFirstNameViews[kp].setSingleLine(true);
            masterEmailViews[kp] = new TextView(this);
            masterEmailViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-4);
            masterEmailViews[kp].setPadding(4*pad, 0, pad, pad);
            masterEmailViews[kp].setWidth(tempDivisor);
            masterEmailViews[kp].setSingleLine(true);
            masterNameLayouts[kp].addView(masterLastNameViews[kp]);
            masterNameLayouts[kp].addView(masterFirstNameViews[kp]);
            masterNameLayouts[kp].addView(masterEmailViews[kp]);
            deleteButtons[kp] = new ImageView(this);
            deleteButtons[kp].setImageResource(R.drawable.vector_delete);
            deleteButtons[kp].setBackgroundResource(selectableBackground.resourceId);  //for clickable backgrounds that turn grey
            deleteButtons[kp].setPadding(pad, pad, pad, pad);
            if (darkMode) {
                deleteButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                deleteButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            final int pos = kp;
            deleteButtons[kp].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteFromMasterList(pos);
                }
            });
            addButtons[kp] = new ImageView(this);
            addButtons[kp].setPadding(pad, pad, pad, pad);
            addButtons[kp].setImageResource(R.drawable.vector_arrow_right);
            if (darkMode) {
                addButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                addButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            final int pos2 = kp;
            addButtons[kp].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checked at click time against the 200-student class limit.
                    if (classStudentCount < maxClassStudents) {
                        addStudentToClass(pos2);
                    } else {
                        showToast(getString(R.string.MaxStudentNumberIs) + " " + maxClassStudents);
                    }
                }
            });

            masterRows[kp] = new LinearLayout(this);
            masterRows[kp].setOrientation(LinearLayout.HORIZONTAL);
            masterRows[kp].setGravity(Gravity.CENTER_VERTICAL);
            masterRows[kp].setPadding(0,0,0,pad);
            masterRows[kp].addView(deleteButtons[kp]);
            masterRows[kp].addView(masterNameLayouts[kp]);
            masterRows[kp].addView(addButtons[kp]);
        }

        // Sorting swaps data only. The rows just built are reused by index, so refreshLists sets
        // their text after the sort.
        sortMasterList();
        refreshLists(searchField.getText().toString());
    }

    /**
     * Fills classNames and classroomIds for all 20 classes from their comma-joined prefs. A blank
     * or missing name becomes "Class n", with n counting from 1, and a missing id becomes "". It
     * also resets visibleClasses to the saved value, whose default is 10 when globalVar reports a
     * purchase and 1 otherwise.
     */
    public void loadClassNames() {
        int temp;
        if (globalVar.getSaved() || globalVar.getReady()) {
            temp=10;
        } else {
            temp=1;
        }
        visibleClasses = prefs.getInt("visibleClasses", temp);

        String[] tempStringArray = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        for (int i = 0; i < maxClasses; i++) {
            // The length test covers saved strings with fewer than 20 entries, which fall back to
            // the default name.
            if (tempStringArray.length > i + 1) {
                if (tempStringArray[i+1].equals("")) {
                    classNames[i] = getString(R.string.Class)+" "+(i+1);
                } else {
                    classNames[i] = tempStringArray[i + 1];
                }
            } else {
                classNames[i] = getString(R.string.Class) + " " + (i + 1);
            }
        }
        // Same leading-filler layout as the names; part i+1 is the course id of class i.
        String[] tempStringArrayII = prefs.getString("classClassroomIds", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        for (int i = 0; i < maxClasses; i++) {
            if (tempStringArrayII.length > i + 1) {
                classroomIds[i] = tempStringArrayII[i + 1];
            } else {
                classroomIds[i] = "";
            }
        }
    }

    /**
     * Same save as the up button, then finish.
     */
    @Override
    public void onBackPressed() {
        if (visibleClassesChanged) {
            visibleClassesChanged = false;
            editor.putInt("visibleClasses", visibleClasses);
            editor.commit();
        }
        finish();
    }

    ///// methods /////
    public void onAddClicked() {
        if (!fabOpen) {
            fabOpen = true;
            fabOverlay.setClickable(true);
            if (darkMode) {
                fabOverlay.setBackgroundColor(ContextCompat.getColor(ManageStudents.this,R.color.FloatingScreenColorDark));
            } else {
                fabOverlay.setBackgroundColor(ContextCompat.getColor(ManageStudents.this,R.color.FloatingScreenColor));
            }

            animateFabOpen();
        } else {
            //close fab when new student is clicked in the expanded fab screen.
            closeFab();
            if (classStudentCount<maxClassStudents) {
                Intent intent = new Intent(ManageStudents.this, EditStudent.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("classInt", currentClass);
                intent.putExtra("newStudent", true);
                intent.putExtra("loadNameString", "");
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            } else {
                showToast(getString(R.string.MaxStudentsReached));
            }
        }
    }

    /**
     * Appends master entry a to the class string, saves it, and re-splits to refill the class
     * arrays. Example: " ,Ana,Ruiz,, " trims to ",Ana,Ruiz,,", gains "Bo,Kim,e2," and is padded to
     * " ,Ana,Ruiz,,Bo,Kim,e2, ", now 2 students. refreshLists hides the add button of students
     * already in the class.
     */
    public void addStudentToClass(int a) {                                 //add master list student a to the current class
        classStudents=classStudents.trim();
        // studentEntries comes from the last refreshLists run, so it matches the rows currently on
        // screen.
        classStudents=classStudents+studentEntries[a];
        classStudents=" "+classStudents+" ";
        editor.putString("classStudentNames" + currentClass,classStudents);
        String[] strClass = classStudents.split(",");
        classStudentCount = (strClass.length-2)/3;
        for (int p1 = 0; p1 < classStudentCount; p1++) {
            classFirstNames[p1] = strClass[3 * p1 + 1];
            classLastNames[p1] = strClass[3 * p1 + 2];
            classEmails[p1] = strClass[3 * p1 + 3];
        }
        // The put above is written only here, after the arrays are refilled.
        editor.commit();
        // Builds a row for the new index if none exists yet, before refreshLists reads the row
        // arrays.
        createMissingRows();
        refreshLists(searchField.getText().toString());
    }

    /**
     * Menu for class student a: edit, move up unless first, move down unless last, copy and
     * remove. Item ids 0 to 4 stay fixed even when the move items are left out, so the handler
     * tests ids rather than positions.
     */
    public void studentOptionsPopup(final View anchor, int a) {                 //options for class student at location a
        final int k = a;
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] menu = new String[]{getString(R.string.EditStudentInfo), getString(R.string.MoveUp), getString(R.string.MoveDown),  getString(R.string.CopyToAnotherClass), getString(R.string.Remove)};
        popup.getMenu().add(Menu.NONE, 0, 0, menu[0]);
        if (k>0 && classStudentCount>1) {
            popup.getMenu().add(Menu.NONE, 1, 0, menu[1]);
        } 
        if (k<classStudentCount-1  && classStudentCount>1) {
            popup.getMenu().add(Menu.NONE, 2, 0, menu[2]);
        } 
        popup.getMenu().add(Menu.NONE, 3, 0, menu[3]);
        popup.getMenu().add(Menu.NONE, 4, 0, menu[4]);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    Intent intent = new Intent(ManageStudents.this, EditStudent.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("classInt", currentClass);
                    intent.putExtra("newStudent", false);
                    intent.putExtra("darkMode", darkMode);
                    // EditStudent receives first name, family name and email joined with nothing
                    // between, the same string used as the student's record key.
                    intent.putExtra("loadNameString", classFirstNames[k]+classLastNames[k]+classEmails[k]);
                    startActivity(intent);
                }

                if (item.getItemId() == 1) {
                    moveStudentUp(k);
                }
                if (item.getItemId() == 2) {
                    moveStudentDown(k);
                }
                if (item.getItemId() == 3) {
                    copyStudentDialog(k);
                }
                if (item.getItemId() == 4) {
                    confirmRemoveStudent(k);
                }
                return true;
            }
        });
        popup.show(); //showing popup menu

    }

    public void copyStudentDialog(final int k) {   //copy student (k) from one class to another
        // Lists the first visibleClasses classes except the current one, so the arrays hold
        // visibleClasses - 1 entries, or visibleClasses when the current class is not among them.
        // classIntArray maps the chosen row back to a class index.
        int listed = currentClass < visibleClasses ? visibleClasses - 1 : visibleClasses;
        String[] studentClassNames = new String[listed];
        final int[] classIntArray = new int[listed];
        int counter=0;
        for (int i=0; i<visibleClasses;i++) {
            if (i!=currentClass) {//leave out the current class
                studentClassNames[counter]=classNames[i].replace("*!",",");
                classIntArray[counter]=i;
                counter++;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Copy)+" "+ classFirstNames[k]+" "+classLastNames[k]+" "+getString(R.string.To));
        builder.setItems(studentClassNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item

                copyStudentToClass(k, classIntArray[which]);
            }
        });
        builder.show();
    }
    /**
     * Adds class student to the saved list of targetClass and copies their rubric data from the
     * current class to rubrics of the same name in the target. Only prefs change. The current
     * class arrays stay as they are, and the target list is read and written without loading it
     * into arrays.
     */
    public void copyStudentToClass(int student, int targetClass) {                             //Copy class student at position student to class targetClass
        String stringClass = prefs.getString("classStudentNames"+targetClass, " , ");
        String tempString = classFirstNames[student]+","+classLastNames[student]+","+classEmails[student]+",";
        String studentUniqueId = classFirstNames[student]+classLastNames[student]+classEmails[student];

        // Rubric names of the current class use the same leading and trailing filler parts as
        // other lists, so length - 2 is the rubric count. The default resource string is used when
        // the class has none.
        String[] tempStringArray = prefs.getString("rubricNames"+currentClass, getString(R.string.DefaultRubric1)).split(",");
        int tempStringArrayLength = tempStringArray.length-2;
        String[] newStringArray =new String[tempStringArrayLength];
        for (int i = 0; i < tempStringArrayLength; i++) {
            newStringArray[i]=tempStringArray[i + 1];
        }

        // The copy is skipped when ",first,family,email," already appears in the target class
        // string.
        if (!stringClass.contains(","+tempString)) {
            // Same trim, append and pad as addStudentToClass, applied to the target class's saved list.
            stringClass=" "+stringClass.trim() +tempString+" ";
            // The list put and the score copies below are all written by the one commit after the
            // loops.
            editor.putString("classStudentNames" + targetClass,stringClass);

            //now copy all values for rubrics with the same name
            String[] tempStringArrayII = prefs.getString("rubricNames" + targetClass, getString(R.string.DefaultRubric1)).split(",");
            int tempStringArrayLengthII = tempStringArrayII.length - 2;
            for (int targetRubric = 0; targetRubric < tempStringArrayLengthII; targetRubric++) {  //selected class
                boolean present = false;
                for (int sourceRubric = 0; sourceRubric < tempStringArrayLength; sourceRubric++) { //current class
                    if (tempStringArrayII[targetRubric + 1].equals(newStringArray[sourceRubric]) && present == false) {

                        // Per-student data keys are "score", "scoreValues", "comments" or
                        // "generalComments", then classIndex * 100 + rubricIndex, then first name,
                        // family name and email joined with nothing between. Example: class 2,
                        // rubric 3 gives group 203. Index pairs stay distinct only while a class
                        // has fewer than 100 rubrics. Rubrics are matched by name, not position,
                        // so a value lands on the rubric with the same name in the target class. The
                        // present flag means only the first source rubric with that name is
                        // copied.
                        if (prefs.contains("score" + (currentClass * 100 + sourceRubric) + studentUniqueId)) {
                            String tempS = prefs.getString("score" + (currentClass * 100 + sourceRubric) + studentUniqueId, "");
                            editor.putString("score" + (targetClass * 100 + targetRubric) + studentUniqueId, tempS);
                        }

                        if (prefs.contains("scoreValues" + (currentClass * 100 + sourceRubric) + studentUniqueId)) {
                            String tempS = prefs.getString("scoreValues" + (currentClass * 100 + sourceRubric) + studentUniqueId, "");
                            editor.putString("scoreValues" + (targetClass * 100 + targetRubric) + studentUniqueId, tempS);
                        }

                        if (prefs.contains("comments" + (currentClass * 100 + sourceRubric) + studentUniqueId)) {
                            String tempS = prefs.getString("comments" + (currentClass * 100 + sourceRubric) + studentUniqueId, "");
                            editor.putString("comments" + (targetClass * 100 + targetRubric) + studentUniqueId, tempS);
                        }

                        if (prefs.contains("generalComments" + (currentClass * 100 + sourceRubric) + studentUniqueId)) {
                            String tempS = prefs.getString("generalComments" + (currentClass * 100 + sourceRubric) + studentUniqueId, "");
                            editor.putString("generalComments" + (targetClass * 100 + targetRubric) + studentUniqueId, tempS);
                        }
                        present = true;
                    }
                }
            }
            editor.commit();
            // The class name is shown with "*!" turned back into commas.
            showAlert(getString(R.string.Alert),
                    classFirstNames[student] + " " + classLastNames[student] + " " + getString(R.string.CopiedDataTo) + " " + classNames[targetClass].replace("*!", ","));
        } else {
            showAlert(getString(R.string.Alert),
                    classFirstNames[student] + " " + classLastNames[student] + " " + getString(R.string.StudentAlreadyPresent) + " " + classNames[targetClass].replace("*!", ","));
        }
    }
    
    /**
     * Lists the first visibleClasses class names, each with its class index as item id. Choosing
     * one saves it as "classNumber", loads that class's list into the class arrays, builds any
     * missing row views and redraws. The master list is left as it is.
     */
    public void selectClassPopup(final View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        int c=0;
        String[] menu=new String[visibleClasses];
        for (int i=0; i<visibleClasses;i++) {
                menu[c]=classNames[i].replace("*!",",");
                c++;           //displays the actual class name
        }
        for (int i=0; i<menu.length;i++) {
            popup.getMenu().add(Menu.NONE, i, 0, menu[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                currentClass=item.getItemId();
                editor.putInt("classNumber", currentClass);
                editor.commit();
                classNameText.setText(classNames[currentClass].replace("*!",","));
                classStudents = prefs.getString("classStudentNames"+currentClass, " , ");
                String[] strClass = classStudents.split(",");
                classStudentCount = (strClass.length - 2) / 3;
                for (int ip = 0; ip < classStudentCount; ip++) {            //for class students on the right
                    classFirstNames[ip] = strClass[3 * ip + 1];
                    classLastNames[ip] = strClass[3 * ip + 2];
                    classEmails[ip] = strClass[3 * ip + 3];
                }
                // A larger class than any shown before needs new row views before refreshLists
                // reads them.
                createMissingRows();
                refreshLists(searchField.getText().toString());
                return true;
            }
        });
        popup.show(); //showing popup menu
    }
    
    /**
     * Merges one roster student. A master entry is the same student when first and family names
     * match ignoring case and its saved record holds this email in part 4; its stored spelling and
     * email are then used for the class entry. Otherwise a new master entry and record are made.
     * Either way the student is appended to classStudents and the class arrays unless already
     * present. Runs on the LoadRosterTask worker thread.
     */
    public void addRosterStudent(String sNameIn, String sFamilyNameIn, String sEmailAddressIn, String sIdIn) {
        String sName = sNameIn;
        String sFamilyName = sFamilyNameIn;
        String sEmailAddress = sEmailAddressIn;
        boolean present=false;
        for (int cp=0;cp<studentCount;cp++) {
            if (present==false && sName.toLowerCase().equals(firstNames[cp].toLowerCase()) && sFamilyName.toLowerCase().equals(lastNames[cp].toLowerCase())) {
                // Part 4 of the record is the Classroom email written below, so a match needs it
                // to equal the roster email.
                String[] tempString = prefs.getString(firstNames[cp]+lastNames[cp]+emails[cp], " ,,,,,,,, ").split(",");
                String tempGoogleClassroomEmail = tempString[4];
                if (tempGoogleClassroomEmail.equals(sEmailAddress)) {   //google email is position 4
                    present=true;
                    sName = firstNames[cp];          //use the existing student's values
                    sFamilyName = lastNames[cp];
                    sEmailAddress = emails[cp];
                }
            }
        }

        //add the student to the master list if not already there
        if (present==false) {
            // allStudents grows here, but onPostExecute rebuilds "allStudentsList" from the
            // arrays and sets allStudents to it. So the arrays are what gets saved. This record write is committed by the
            // editor.commit in onPostExecute.
            allStudents = allStudents+ sNameIn + "," + sFamilyNameIn + "," + sEmailAddressIn + ",";
            // Record layout " ,first,family,email,Classroom email,,,id, ": parts 1 to 3 are names
            // and email, part 4 repeats the email, parts 5 and 6 are blank and part 7 is the
            // Classroom id.
            editor.putString(sNameIn + sFamilyNameIn + sEmailAddressIn, " ,"+sNameIn+","+
                sFamilyNameIn+","+sEmailAddressIn+","+sEmailAddressIn+",,,"+
                sIdIn+", ");                                               //googleEmail, id
            // New entries are appended at the end; onPostExecute saves them in this order without
            // sorting, and the next sort happens in onStart or after a deletion.
            firstNames[studentCount] = sName;
            lastNames[studentCount] = sFamilyName;
            emails[studentCount] = sEmailAddressIn;
            studentCount=studentCount+1;
        }


    //add students to this class; all students are in the same general list.
        if (!classStudents.contains("," + sName + "," + sFamilyName + "," + sEmailAddress+",")) {
            classStudents = classStudents + sName + "," + sFamilyName + "," + sEmailAddress + ",";
            classFirstNames[classStudentCount] = sName;
            classLastNames[classStudentCount] = sFamilyName;
            classEmails[classStudentCount] = sEmailAddress;
            classStudentCount=classStudentCount+1;
            
        } 
    }

    /**
     * After confirmation, removes every score, score-value, comment and general-comment key of
     * each class student for each rubric of the current class, deletes the class list key, then
     * reads it back as the empty default so classStudentCount becomes 0. Master entries and
     * records stay.
     */
    public void confirmRemoveAllStudents() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.DeleteClassStudentsHeader)+" "+
                classNames[currentClass].replace("*!",","));
        builder.setMessage(getString(R.string.AllStudentsDeleteMessage));
        builder.setPositiveButton(getString(R.string.RemoveAllStudents),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Parts minus the two fillers give the rubric count; the fallback "
                        // ,Rubric 1, " splits into 3 parts, so 1 rubric.
                        String[] tempRubricNames = prefs.getString("rubricNames"+currentClass, " ,Rubric 1, ").split(",");
                        int tempRubricsLength =  tempRubricNames.length-2;
                        //clear the scores and comments of every student of this class for each rubric
                        for (int j=0;j<tempRubricsLength;j++) {
                            // Score group is class * 100 + rubric, for example class 4 rubric 0
                            // gives 400.
                            int scoreGroup=currentClass*100+j;
                               for (int i=0; i<classStudentCount; i++) {
                                String key = classFirstNames[i]+classLastNames[i]+classEmails[i];
                                if (prefs.contains("score"+(scoreGroup)+key)) {
                                    editor.remove("score"+(scoreGroup)+key);
                                }
                                if (prefs.contains("scoreValues"+(scoreGroup)+key)) {
                                    editor.remove("scoreValues"+(scoreGroup)+key);
                                }
                                if (prefs.contains("comments"+(scoreGroup)+key)) {
                                    editor.remove("comments"+(scoreGroup)+key);
                                }
                                if (prefs.contains("generalComments"+(scoreGroup)+key)) {
                                    editor.remove("generalComments"+(scoreGroup)+key);
                                }
                            }
                        }

                        editor.remove("classStudentNames"+currentClass);
                        editor.commit();

                        classStudents=prefs.getString("classStudentNames"+currentClass, " , ");
                        String[] strClass = classStudents.split(",");

                        classStudentCount=(strClass.length-2)/3;

                        for (int i=0;i<classStudentCount;i++) {
                            classFirstNames[i] = strClass[3*i+1];
                            classLastNames[i] = strClass[3*i+2];
                            classEmails[i] = strClass[3*i+3];
                        }
                        createMissingRows();
                        refreshLists(searchField.getText().toString());
                    }
                });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Redraws both columns from the arrays. Every class student is shown. Master students are
     * shown when the first or family name contains the filter; those already in the class get a
     * grey background and a hidden add button. studentEntries is rebuilt for every master index,
     * shown or not, and the no-match text appears when nothing passes.
     */
    public void refreshLists(String filter) {
        // Callers pass raw or lower-cased text; lowering here makes both cases the same.
        filter = filter.toLowerCase(Locale.getDefault());
        classListLayout.removeAllViews();
        //class students list on the right
        for (int i=0;i<classStudentCount;i++) {
            classLastNameViews[i].setText(classLastNames[i]);
            classFirstNameViews[i].setText(classFirstNames[i]);
            if (classEmails[i].equals("")) {  //only show the email line if there is one
                classEmailViews[i].setText(classEmails[i]);
                classEmailViews[i].setVisibility(View.GONE);
                classFirstNameViews[i].setPadding(4 * pad, 0, pad, pad);
            } else {
                classEmailViews[i].setText(classEmails[i]);
                classEmailViews[i].setVisibility(View.VISIBLE);
                classFirstNameViews[i].setPadding(4 * pad, 0, pad, 0);
            }
            classListLayout.addView(classRows[i]);
        }
        classCountText.setText(classStudentCount+" "+ getString(R.string.Students));
        masterListLayout.removeAllViews();
        matchCount=0;
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        if (darkMode) {
            gd.setColor(Color.rgb(100,100,100));
        } else {
            gd.setColor(Color.rgb(230,230,230));
        }

        for (int ik=0;ik<studentCount;ik++) {
            // Rebuilt before the filter test, so hidden students still get a current entry.
            studentEntries[ik] = firstNames[ik] + "," + lastNames[ik] + "," + emails[ik] + ",";
            boolean match=false;
            // Both names and the filter are lower-cased before the test. An empty filter matches
            // every student.
            if (firstNames[ik].toLowerCase(Locale.getDefault()).contains(filter)
                || lastNames[ik].toLowerCase(Locale.getDefault()).contains(filter)) {
                for (int j = 0; j < classStudentCount; j++) {
                    // Class membership needs all three fields equal, with case kept.
                    if (firstNames[ik].equals(classFirstNames[j]) && lastNames[ik].equals(classLastNames[j]) && emails[ik].equals(classEmails[j])) {
                        match = true;
                    }
                }
                masterLastNameViews[ik].setText(lastNames[ik]);
                masterFirstNameViews[ik].setText(firstNames[ik]);
                if (emails[ik].equals("")) {  //only show the email line if there is one
                    masterEmailViews[ik].setVisibility(View.GONE);
                    masterFirstNameViews[ik].setPadding(4 * pad, 0, pad, pad);
                } else  {
                    masterEmailViews[ik].setText(emails[ik]);
                    masterEmailViews[ik].setVisibility(View.VISIBLE);
                    masterFirstNameViews[ik].setPadding(4 * pad, 0, pad, 0);
                }
                masterListLayout.addView(masterRows[ik]);
                if (darkMode) {
                    masterFirstNameViews[ik].setTextColor(Color.rgb(230,230,230));
                    masterLastNameViews[ik].setTextColor(Color.rgb(230,230,230));
                    masterEmailViews[ik].setTextColor(Color.rgb(230,230,230));
                } else {
                    masterFirstNameViews[ik].setTextColor(Color.rgb(30,30,30));
                    masterLastNameViews[ik].setTextColor(Color.rgb(30,30,30));
                    masterEmailViews[ik].setTextColor(Color.rgb(30,30,30));
                }
                if (match==true) {
                    masterNameLayouts[ik].setBackground(gd);
                    addButtons[ik].setVisibility(View.INVISIBLE);                           //prevents adding the same student to the class twice
                } else  {
                    masterNameLayouts[ik].setBackgroundColor(Color.TRANSPARENT);
                    addButtons[ik].setVisibility(View.VISIBLE);
                }
                matchCount=matchCount+1;
            }
        }
        // Shows the size of the whole master list, not the filtered count.
        masterCountText.setText(studentCount+" "+ getString(R.string.Students));
        if (matchCount==0) {
            masterListLayout.addView(noMatchText);
        }
    }

    /**
     * The unlink item, id 3, appears only when the class has a linked course. Unlinking clears the
     * id and saves all ids.
     */
    public void classMorePopup(final View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] menu;
        if (classroomIds[currentClass].equals("")) {  //googleClassroom not linked
            menu = new String[]{getString(R.string.EditClassNames), getString(R.string.ExportClassLists), getString(R.string.RemoveAllStudents)};
        } else {
            menu = new String[]{getString(R.string.EditClassNames), getString(R.string.ExportClassLists), getString(R.string.RemoveAllStudents), getString(R.string.UnlinkFromClassroom)};
        }
        for (int i = 0; i < menu.length; i++) {
            popup.getMenu().add(Menu.NONE, i, 0, menu[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    editClassName();
                }
                if (item.getItemId() == 1) {
                    showExportOptions();
                }
                if (item.getItemId() == 2) {
                    confirmRemoveAllStudents();
                }
                if (item.getItemId() == 3) {
                    classroomIds[currentClass]="";
                    saveClassroomIds();
                    showAlert(getString(R.string.Alert),
                            getString(R.string.UnlinkClassMessage));
                }
                return true;
            }
        });
        popup.show();
    }
    /**
     * One-item menu that leads to the confirmation sheet for removing master students who are in
     * no class.
     */
    public void masterListOptionsPopup(final View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] menu = new String[]{getString(R.string.RemoveNamesNotInClass)};
        popup.getMenu().add(Menu.NONE, 0, 0, menu[0]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showRemoveUnassignedOptions();
                }
                return true;
            }
        });
        popup.show();
    }
    /**
     * Edits the current class name. Commas typed by the user are stored as "*!", and all 20 names
     * are saved with a leading " ," and trailing " " like the other lists. Saving an empty name
     * stores "", which loadClassNames shows again as "Class n".
     */
    public void editClassName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.EditClassNames));

        // Set up the input
        final EditText input = new EditText(this);
        LinearLayout ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(2*pad, pad, 2*pad, pad);
        int tempDivisor = (int) (180 * scale);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(tempDivisor);
        input.setText(classNames[currentClass].replace("*!",","));
        // The hint shows the default name this class falls back to.
        input.setHint(getString(R.string.Class)+" "+(currentClass+1));
        //places the cursor after the current text
        input.setSelection(input.getText().length());
        ll.addView(input);

        //shows the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard up for the dialog; both buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(ll);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //*! replaces commas in the stored class names.
                classNames[currentClass] = input.getText().toString().replace(",", "*!");
                classNameText.setText(classNames[currentClass].replace("*!",","));
                String classNameList = " "+",";
                for (int i = 0;i<maxClasses;i++) {
                    classNameList=classNameList+classNames[i]+",";
                }

                editor.putString("classNames", classNameList+" ");           //adding extra space to the end of the CSV to help string split operations
                editor.commit();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        input.requestFocus();
    }
    /**
     * Bottom sheet of export targets. Three companion apps each get a row only when their package
     * is installed, and one row always opens a screen listing other apps. Each export builds
     * CSV-like text from the class students' records and sends it with ACTION_SEND to that app's
     * import activity.
     */
    public void showExportOptions() {
        PackageManager pm = getPackageManager();
        boolean teacherAideFound;
        try {
            pm.getApplicationInfo("com.apps.ips.teacheraidepro3", 0);
            teacherAideFound = true;
        } catch (PackageManager.NameNotFoundException e) {
            teacherAideFound = false;
        }

        boolean randomStudentFound;
        try {
            pm.getApplicationInfo("com.apps.ips.randomstudent3", 0);
            randomStudentFound = true;
        } catch (PackageManager.NameNotFoundException e) {
            randomStudentFound = false;
        }

        boolean teacherNotesFound;
        try {
            pm.getApplicationInfo("com.apps.ips.teachernotes3", 0);
            teacherNotesFound = true;
        } catch (PackageManager.NameNotFoundException e) {
            teacherNotesFound = false;
        }

        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        LinearLayout bottomSheetLL =  view.findViewById(R.id.llBottom);
        if (darkMode) {
            bottomSheetLL.setBackgroundColor(Color.rgb(50,50,50));
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        //set Texts
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(getString(R.string.ExportStudentList));
        tvHeader.setTextColor(Color.rgb(130,130,130));

        TextView tvDesc = view.findViewById(R.id.tvDescription);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(getString(R.string.ClassListExportMessage));
        tvDesc.setTextColor(Color.rgb(130,130,130));

        TextView tvOption, tvCancel;
        //First option teacherAide
        if (teacherAideFound) {
            LinearLayout optionRow = view.findViewById(R.id.ll1);
            optionRow.setVisibility(View.VISIBLE);
            tvOption = view.findViewById(R.id.tvOption1);
            tvOption.setText(getString(R.string.ExportToTeacherAide));
            if (darkMode) {
                tvOption.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
            }
            tvOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String otherAppData = "";
                    boolean hasCustomSD1 = false;
                    boolean hasCustomSD2 = false;
                    boolean hasCustomSD3 = false;
                    boolean hasCustomSD4 = false;
                    String[] tempString;
                    for (int i=0;i<classStudentCount;i++) {
                        // First pass: a custom column is kept when any class student has a
                        // non-empty value in record parts 3 to 6; reading stops once all four are
                        // found.
                        if (hasCustomSD1==false || hasCustomSD2==false || hasCustomSD3==false || hasCustomSD4==false) {
                            tempString = prefs.getString(classFirstNames[i]+classLastNames[i]+classEmails[i], " ,,,,,,,, ").split(",");
                            if (tempString[3].equals("") == false) {
                                hasCustomSD1 = true;
                            }
                            if (tempString[4].equals("") == false) {
                                hasCustomSD2 = true;
                            }
                            if (tempString[5].equals("") == false) {
                                hasCustomSD3 = true;
                            }
                            if (tempString[6].equals("") == false) {
                                hasCustomSD4 = true;
                            }
                        }
                    }

                    // One line per student, " ," then first and family name, then kept columns,
                    // then " ", joined by newlines. Example with only part 3 kept: " ,Ana,Ruiz,e1,
                    // ".
                    for (int i=0;i<classStudentCount;i++) {
                        tempString = prefs.getString(classFirstNames[i]+classLastNames[i]+classEmails[i], " ,,,,,,,, ").split(",");
                        if (i>0) {
                            otherAppData = otherAppData + "\n";
                        }
                        otherAppData=otherAppData + " "+",";
                        otherAppData+=tempString[1]+",";
                        otherAppData+=tempString[2]+",";
                        if (hasCustomSD1) {
                            otherAppData+=tempString[3]+",";
                        }
                        if (hasCustomSD2) {
                            otherAppData+=tempString[4]+",";
                        }
                        if (hasCustomSD3) {
                            otherAppData+=tempString[5]+",";
                        }
                        if (hasCustomSD4) {
                            otherAppData+=tempString[6]+",";
                        }
                        otherAppData+=" ";
                    }
                    // An explicit component sends the text straight to that app's import activity
                    // rather than through a chooser.
                    final ComponentName cName = new ComponentName("com.apps.ips.teacheraidepro3","com.apps.ips.teacheraidepro3.ImportCSVView");
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", otherAppData);
                    intent.setComponent(cName);
                    startActivity(intent);
                }
            });
        }

        //second option randomStudent
        if (randomStudentFound) {
            LinearLayout optionRow = view.findViewById(R.id.ll2);
            optionRow.setVisibility(View.VISIBLE);
            tvOption = view.findViewById(R.id.tvOption2);
            tvOption.setText(getString(R.string.ExportToRandomStudent));
            if (darkMode) {
                tvOption.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
            }
            tvOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    boolean hasCustomSD1 = false;  //avoids exporting a blank student data column
                    String otherAppData = "";
                    for (int i=0;i<classStudentCount;i++) {
                        if (hasCustomSD1==false) {
                            String[] tempString = prefs.getString(classFirstNames[i] + classLastNames[i] + classEmails[i], " ,,,,,,,, ").split(",");
                            if (tempString[3].equals("") == false) {
                                hasCustomSD1 = true;
                            }
                        }
                    }
                    // Each line is " ,first,family," plus part 3 when kept, then " ".
                    String[] tempString;
                    for (int i=0;i<classStudentCount;i++) {
                        tempString = prefs.getString(classFirstNames[i]+classLastNames[i]+classEmails[i], " ,,,,,,,, ").split(",");
                        if (i>0) {
                            otherAppData = otherAppData + "\n";
                        }
                        otherAppData=otherAppData + " "+",";
                        otherAppData+=tempString[1]+",";
                        otherAppData+=tempString[2]+",";
                        if (hasCustomSD1) {
                            otherAppData+=tempString[3]+",";
                        }
                        otherAppData+=" ";
                    }
                    // Same extras as the other exports, aimed at the second app's import activity.
                    final ComponentName cName = new ComponentName("com.apps.ips.randomstudent3","com.apps.ips.randomstudent3.ImportCSVView");
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", otherAppData);
                    intent.setComponent(cName);
                    startActivity(intent);
                }
            });
        }

        //third option teacherNotes
        if (teacherNotesFound) {
            LinearLayout optionRow = view.findViewById(R.id.ll3);
            optionRow.setVisibility(View.VISIBLE);
            tvOption = view.findViewById(R.id.tvOption3);
            tvOption.setText(getString(R.string.ExportToTeacherNotes));
            if (darkMode) {
                tvOption.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
            }
            tvOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String otherAppData = "";
                    boolean hasCustomSD1 = false;
                    boolean hasCustomSD2 = false;
                    boolean hasCustomSD3 = false;
                    boolean hasCustomSD4 = false;
                    String[] tempString;
                    // Same four-column test and line layout as the first export.
                    for (int i=0;i<classStudentCount;i++) {
                        if (hasCustomSD1==false || hasCustomSD2==false || hasCustomSD3==false || hasCustomSD4==false) {
                            tempString = prefs.getString(classFirstNames[i]+classLastNames[i]+classEmails[i], " ,,,,,,,, ").split(",");
                            if (tempString[3].equals("") == false) {
                                hasCustomSD1 = true;
                            }
                            if (tempString[4].equals("") == false) {
                                hasCustomSD2 = true;
                            }
                            if (tempString[5].equals("") == false) {
                                hasCustomSD3 = true;
                            }
                            if (tempString[6].equals("") == false) {
                                hasCustomSD4 = true;
                            }
                        }
                    }

                    for (int i=0;i<classStudentCount;i++) {
                        tempString = prefs.getString(classFirstNames[i]+classLastNames[i]+classEmails[i], " ,,,,,,,, ").split(",");
                        if (i>0) {
                            otherAppData = otherAppData + "\n";
                        }
                        otherAppData=otherAppData + " "+",";
                        otherAppData+=tempString[1]+",";
                        otherAppData+=tempString[2]+",";
                        if (hasCustomSD1) {
                            otherAppData+=tempString[3]+",";
                        }
                        if (hasCustomSD2) {
                            otherAppData+=tempString[4]+",";
                        }
                        if (hasCustomSD3) {
                            otherAppData+=tempString[5]+",";
                        }
                        if (hasCustomSD4) {
                            otherAppData+=tempString[6]+",";
                        }
                        otherAppData+=" ";
                    }
                    final ComponentName cName = new ComponentName("com.apps.ips.teachernotes3","com.apps.ips.teachernotes3.ImportCSVView");
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", otherAppData);
                    intent.setComponent(cName);
                    startActivity(intent);
                }
            });
        }

        //fourth option otherApps
        LinearLayout optionRow = view.findViewById(R.id.ll4);
        // This row is shown in every case, unlike the three app rows.
        optionRow.setVisibility(View.VISIBLE);
        tvOption = view.findViewById(R.id.tvOption4);
        if (darkMode) {
            tvOption.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }
        tvOption.setText(getString(R.string.MenuOtherApps));
        tvOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(ManageStudents.this, OtherApps.class);
                intent.putExtra("market",market);
                intent.putExtra("deviceType",deviceType);
                intent.putExtra("darkMode",darkMode);
                startActivity(intent);
            }
        });

        //Cancel
        tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setText(getString(R.string.Cancel));
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setTypeface(null, Typeface.BOLD);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //show the dialog
        dialog.show();
        // On screens wider than 500 dp the sheet is capped at 500 dp wide.
        if (screenWidthDp > 500) {
            int tempDivisor=(int) (500*scale);
            dialog.getWindow().setLayout(tempDivisor, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    /**
     * Reverses animateFabOpen: restores the add icon colours, plays the close animations and turns
     * off clicks on the mini rows. The Classroom row is touched only under the same Play services
     * test used when it was added.
     */
    public void animateFabClose() {
        newStudentLabel.startAnimation(fabLabelClose);
        newStudentLabel.setClickable(false);
        Drawable addImage = getDrawable(R.drawable.vector_add);
        if (darkMode) {
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70, 70, 70)));
            addImage.setColorFilter(Color.rgb(255,255,255), PorterDuff.Mode.MULTIPLY);
        } else {
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            addImage.setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.fabRed), PorterDuff.Mode.MULTIPLY);
        }
        addFab.setImageDrawable(addImage);
        importContainer.startAnimation(miniFab1Close);
        importRow.setClickable(false);

        if (isGooglePlayServicesAvailable()) {
            classroomContainer.startAnimation(miniFab3Close);
            classroomRow.setClickable(false);
        }
    }
    /**
     * Resets the open flag and the overlay before animating, so the next tap on the fab opens the
     * menu again.
     */
    public void closeFab() {
        fabOpen = false;
        fabOverlay.setClickable(false); 
        fabOverlay.setBackgroundColor(Color.TRANSPARENT); 
    	animateFabClose();
    }
    
    /**
     * Swaps class entries a and a+1 in the arrays, writes the whole class list back and redraws.
     * The popup offers this only when a is not last. Scores are keyed by name rather than
     * position, so they follow the student.
     */
    public void moveStudentDown(final int a) {
        String in1 = classFirstNames[a];
        String in2 = classLastNames[a];
        String in3 = classEmails[a];
        classFirstNames[a]=classFirstNames[a+1];
        classLastNames[a]=classLastNames[a+1];
        classEmails[a]=classEmails[a+1];
        classFirstNames[a+1]=in1;
        classLastNames[a+1]=in2;
        classEmails[a+1]=in3;

        String tempStudentString =" ,";
        for (int i = 0; i<classStudentCount;i++) {
            tempStudentString=tempStudentString+classFirstNames[i]+",";
            tempStudentString=tempStudentString+classLastNames[i]+",";
            tempStudentString=tempStudentString+classEmails[i]+",";
        }
        tempStudentString=tempStudentString+" ";
        
        editor.putString("classStudentNames"+currentClass, tempStudentString);
        editor.commit();

        // Reading back the committed string keeps classStudents equal to the saved order for later
        // appends.
        classStudents=prefs.getString("classStudentNames"+currentClass, " , ");
        refreshLists(searchField.getText().toString());
    }
    
    /**
     * Mirror of moveStudentDown using a-1; offered only when a is above 0.
     */
    public void moveStudentUp(final int a) {
        String in1 = classFirstNames[a];
        String in2 = classLastNames[a];
        String in3 = classEmails[a];
        classFirstNames[a]=classFirstNames[a-1];
        classLastNames[a]=classLastNames[a-1];
        classEmails[a]=classEmails[a-1];
        classFirstNames[a-1]=in1;
        classLastNames[a-1]=in2;
        classEmails[a-1]=in3;
        String tempStudentString =" ,";
        for (int i = 0; i<classStudentCount;i++) {
            tempStudentString=tempStudentString+classFirstNames[i]+",";
            tempStudentString=tempStudentString+classLastNames[i]+",";
            tempStudentString=tempStudentString+classEmails[i]+",";
        }
        tempStudentString=tempStudentString+" ";

        editor.putString("classStudentNames"+currentClass, tempStudentString);
        editor.commit();

        classStudents=prefs.getString("classStudentNames"+currentClass, " , ");
        refreshLists(searchField.getText().toString());
    }
    
    /**
     * Rebuilds the class list without index a, removes the student's rubric keys for this class,
     * then reloads the class arrays. The master entry and record stay.
     */
    public void removeStudentFromClass(int a) {
        //removes student a from the current class

        String studentUniqueId = classFirstNames[a]+classLastNames[a]+classEmails[a];
        String newClassList = " ,";
        for (int i = 0; i < classStudentCount; i++) {
            if (i != a) {
                newClassList = newClassList + classFirstNames[i] + ",";
                newClassList = newClassList + classLastNames[i] + ",";
                newClassList = newClassList + classEmails[i] + ",";
            }
        }
        newClassList=newClassList+" ";
        editor.putString("classStudentNames"+currentClass, newClassList);
        //now remove the scores etc. of this student for each rubric of the class
        String[] tempRubricNames = prefs.getString("rubricNames"+currentClass, " ,Rubric 1, ").split(",");
        int tempRubricsLength =  tempRubricNames.length-2;
        for (int j=0;j<tempRubricsLength;j++) {
            int scoreGroup=currentClass*100+j; //score group number
            // Removing a key that is absent has no effect, so these need no contains test.
            editor.remove("score"+(scoreGroup)+studentUniqueId);
            editor.remove("scoreValues"+(scoreGroup)+studentUniqueId);
            editor.remove("comments"+(scoreGroup)+studentUniqueId);
            editor.remove("generalComments"+(scoreGroup)+studentUniqueId);
        }
        editor.commit();

        classStudents=prefs.getString("classStudentNames"+currentClass, " , ");
        String[] strClass = classStudents.split(",");
        // One student fewer; the row view at the old last index stays built and is simply not
        // added by refreshLists.
        classStudentCount=(strClass.length-2)/3;

        for (int i=0;i<classStudentCount;i++) {
            classFirstNames[i] = strClass[3*i+1];
            classLastNames[i] = strClass[3*i+2];
            classEmails[i] = strClass[3*i+3];
        }
        createMissingRows();
        refreshLists(searchField.getText().toString());
    }
    /**
     * Asks before removeStudentFromClass, which also deletes the student's scores in this class.
     */
    public void confirmRemoveStudent(final int a) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Remove)+" "+classFirstNames[a]+" "+classLastNames[a])
                .setMessage(getString(R.string.RemoveStudentAlertText))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeStudentFromClass(a);
                    }
                })
                .setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When the student is in any class, confirmMasterDeletion asks first and lists those classes.
     * Otherwise the master entry and record are removed at once and the master arrays reloaded
     * from the saved list.
     */
    public void deleteFromMasterList(final int a) {
        // All maxClasses classes are checked, not only the visible ones. Membership is a substring
        // match on ",first,family,email,".
        String studentIdOnOtherClasses =firstNames[a]+","+lastNames[a]+","+emails[a]+",";
        String deleteStringUsingViewStudentInWhichClass  ="";
        boolean seenInOtherClass=false;
        for (int k1 = 0; k1 < maxClasses; k1++) {
            String tempString=prefs.getString("classStudentNames"+k1, " , ");
            if (tempString.contains(","+studentIdOnOtherClasses)==true) {
                seenInOtherClass=true;
                if (deleteStringUsingViewStudentInWhichClass.equals("")) {
                    deleteStringUsingViewStudentInWhichClass=deleteStringUsingViewStudentInWhichClass+classNames[k1].replace("*!", ",");
                } else {
                    deleteStringUsingViewStudentInWhichClass=deleteStringUsingViewStudentInWhichClass+", "+classNames[k1].replace("*!", ",");
                }
            }
        }

        if (seenInOtherClass == true) {
            confirmMasterDeletion(deleteStringUsingViewStudentInWhichClass, a);   //student is in classes, ask before deleting
        }  else {

            // Replacing ",entry" with "," drops one student. Example: " ,Ana,Ruiz,,Bo,Kim,e2, "
            // with entry "Ana,Ruiz,," becomes " ,Bo,Kim,e2, ".
            allStudents = allStudents.replace(","+studentEntries[a], ",");
            editor.remove(firstNames[a] + lastNames[a] + emails[a]);

            editor.putString("allStudentsList", allStudents);
            editor.commit();
            // Reading back the committed value also resets allStudents.
            String tempString = allStudents=prefs.getString("allStudentsList", " , ");
            String[] tempStringArray = tempString.split(",");

            studentCount =(tempStringArray.length-2)/3;

            for (int j = 0; j < studentCount; j++) {
                firstNames[j] = tempStringArray[3 * j + 1];
                lastNames[j] = tempStringArray[3 * j + 2];
                emails[j] = tempStringArray[3 * j + 3];
            }
            sortMasterList();
            refreshLists(searchField.getText().toString());
        }
    }
    
    /**
     * On Delete, removes the student from every class list that contains them, along with their
     * rubric keys in each such class, then removes the master entry and record. Both master and
     * current class arrays are reloaded from prefs before sorting and redrawing.
     */
    public void confirmMasterDeletion(final String seelistUnformatted, final int a) {
    final View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null); // inflate view
    LinearLayout bottomSheetLL =  view.findViewById(R.id.llBottom); // obtain bottom sheet ll to change background
    if (darkMode) {
        bottomSheetLL.setBackgroundColor(Color.rgb(50,50,50));
    }
    final BottomSheetDialog dialog = new BottomSheetDialog(this); // init dialog and set content view
    dialog.setContentView(view);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);

    //set Texts
    TextView tvHeader = view.findViewById(R.id.tvHeader);
    tvHeader.setText(getString(R.string.ConfirmDeletion));
    tvHeader .setGravity(Gravity.CENTER);
    tvHeader .setTextSize(17);
    tvHeader.setTextColor(Color.rgb(130,130,130));

    TextView tvDesc = view.findViewById(R.id.tvDescription);
    tvDesc.setVisibility(View.VISIBLE);
    tvDesc.setGravity(Gravity.CENTER);
    tvDesc.setText(firstNames[a]+" "+lastNames[a]+" "+getString(R.string.IsInFollowingClasses)+"\n\n"+seelistUnformatted+"\n\n"+
            getString(R.string.DeletingFromMasterListMessage));
    tvDesc.setTextColor(Color.rgb(130,130,130));

    TextView tvOption, tvCancel;
    LinearLayout optionRow = view.findViewById(R.id.ll1);
    optionRow.setVisibility(View.VISIBLE);
    tvOption = view.findViewById(R.id.tvOption1);
    tvOption.setBackgroundResource(selectableBackground.resourceId); //for clickable backgrounds that turn grey
    tvOption.setText(getString(R.string.Delete));
    tvOption .setGravity(Gravity.CENTER);
    tvOption .setTextColor(ContextCompat.getColor(ManageStudents.this,R.color.UAColor));
    tvOption.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            //remove the student and their scores from every class
            String studentEntry = firstNames[a]+","+lastNames[a]+","+emails[a]+",";
            for (int k1 = 0; k1 < maxClasses; k1++) {

                String tempStudentList=prefs.getString("classStudentNames"+k1, " , ");
                if (tempStudentList.contains(","+studentEntry)==true) {
                    String newClassList = tempStudentList.replace(","+studentEntry,",");

                    editor.putString("classStudentNames"+k1, newClassList);
                    //now remove the scores etc. of this student for each rubric of that class
                    String[] tempRubricNames = prefs.getString("rubricNames"+k1, getString(R.string.DefaultRubric1)).split(",");
                    int tempRubricsLength =  tempRubricNames.length-2;
                    for (int j=0;j<tempRubricsLength;j++) {
                        int scoreGroup=k1*100+j;
                        String studentUniqueId = firstNames[a]+lastNames[a]+emails[a];
                        editor.remove("score"+(scoreGroup)+studentUniqueId);
                        editor.remove("scoreValues"+(scoreGroup)+studentUniqueId);
                        editor.remove("comments"+(scoreGroup)+studentUniqueId);
                        editor.remove("generalComments"+(scoreGroup)+studentUniqueId);
                    }
                }
            }

            // allStudents still holds the full list here; the replace drops this student before
            // the single commit below.
            allStudents = allStudents.replace(","+studentEntry, ",");
            editor.remove(firstNames[a] + lastNames[a] + emails[a]);
            editor.putString("allStudentsList", allStudents);
            editor.commit();

            String[] tempStringArray;
            String tempString = allStudents=prefs.getString("allStudentsList", " , ");
            tempStringArray = tempString.split(",");

            studentCount =(tempStringArray.length-2)/3;

            for (int i = 0; i < studentCount; i++) {
                firstNames[i] = tempStringArray[3 * i + 1];
                lastNames[i] = tempStringArray[3 * i + 2];
                emails[i] = tempStringArray[3 * i + 3];
            }

            // The current class may have lost the student, so its arrays are refilled too.
            classStudents = prefs.getString("classStudentNames"+currentClass, " , ");
            tempStringArray = classStudents.split(",");

            classStudentCount=(tempStringArray.length-2)/3;

            for (int i=0;i<classStudentCount;i++) {
                classFirstNames[i] = tempStringArray[3*i+1];
                classLastNames[i] = tempStringArray[3*i+2];
                classEmails[i] = tempStringArray[3*i+3];
            }
            sortMasterList();
            refreshLists(searchField.getText().toString());
        }
    });
    tvCancel = view.findViewById(R.id.tvCancel);
    tvCancel.setText(getString(R.string.Cancel));
    tvCancel.setVisibility(View.VISIBLE);
    tvCancel.setBackgroundResource(selectableBackground.resourceId); //for clickable backgrounds that turn grey
    tvCancel .setGravity(Gravity.CENTER);
    tvCancel.setTypeface(null, Typeface.BOLD);
    if (darkMode) {
        tvCancel.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
    } else {
        tvCancel.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
    }
    tvCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    });

    //show the dialog
    dialog.show();
    if (screenWidthDp > 500) {
        int tempDivisor=(int) (500*scale);
        dialog.getWindow().setLayout(tempDivisor, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    }
    
    /**
     * Drops each master student found in none of the 20 class lists, along with the record, then
     * reloads, sorts and redraws. The loop reads the arrays as they were at the start, since only
     * allStudents changes inside it.
     */
    public void removeUnassignedStudents() {   //removes master list students that are in no class

        for (int counter=0; counter<studentCount; counter++) {
            String tempStudentIdOnMasterList =firstNames[counter]+","+lastNames[counter]+","+emails[counter]+",";
            boolean seenInOtherClass=false;

            for (int k1 = 0; k1 < maxClasses; k1++) {
                String tempString=prefs.getString("classStudentNames"+k1, " , ");
                if (tempString.contains(","+tempStudentIdOnMasterList)==true) {
                    seenInOtherClass=true;
                }
            }

            if (seenInOtherClass == false) {   //is not in any classes so delete them
                allStudents = allStudents.replace(","+tempStudentIdOnMasterList, ",");
                // The record under first+family+email goes with the master entry.
                editor.remove(firstNames[counter] + lastNames[counter] + emails[counter]);
            }
        }

        editor.putString("allStudentsList",allStudents);
        editor.commit();

        allStudents=prefs.getString("allStudentsList", " , ");
        String[] strStudents = allStudents.split(",");
        studentCount = (strStudents.length-2)/3;
        for (int jp=0;jp<studentCount;jp++) {            //for master list on the left
            firstNames[jp] = strStudents[3*jp+1];
            lastNames[jp] = strStudents[3*jp+2];
            emails[jp] = strStudents[3*jp+3];
        }
        sortMasterList();
        refreshLists(searchField.getText().toString());
        showAlert(getString(R.string.Alert),
                getString(R.string.AllStudentsNotAssignedDeleted));

    }

    /**
     * Confirmation sheet for removeUnassignedStudents, laid out like the export sheet.
     */
    public void showRemoveUnassignedOptions() {
        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null); // inflate view
        LinearLayout bottomSheetLL =  view.findViewById(R.id.llBottom); // obtain bottom sheet ll to change background
        if (darkMode) {
            bottomSheetLL.setBackgroundColor(Color.rgb(50,50,50));
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(this); // init dialog and set content view
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        //set Texts
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(getString(R.string.RemoveStudentsFromMasterList));
        tvHeader.setTextColor(Color.rgb(130,130,130));

        TextView tvDesc = view.findViewById(R.id.tvDescription);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(getString(R.string.RemoveStudentsDescription));
        tvDesc.setTextColor(Color.rgb(130,130,130));

        TextView tvOption, tvCancel;
        LinearLayout optionRow = view.findViewById(R.id.ll1);
        optionRow.setVisibility(View.VISIBLE);
        tvOption = view.findViewById(R.id.tvOption1);
        if (darkMode) {
            tvOption.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }
        tvOption.setText(getString(R.string.RemoveStudents));
        tvOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The removal and its alert run before the sheet is dismissed.
                removeUnassignedStudents();
                dialog.dismiss();
            }
        });

        //Cancel
        tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setText(getString(R.string.Cancel));
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setTypeface(null, Typeface.BOLD);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //show the dialog
        dialog.show();
        if (screenWidthDp > 500) {
            int tempDivisor=(int) (500*scale);
            dialog.getWindow().setLayout(tempDivisor, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    /**
     * Builds row views only for indices from classViewCount or masterViewCount up to the current
     * counts, then raises those counts. Views are never dropped when a list shrinks, so regrowing
     * reuses them. Must run after counts grow and before refreshLists, which reads these arrays.
     */
    public void createMissingRows() {  //creates the row views for students added since the last build
        int tempDivisor;
        if (screenWidthDp < 480) {
            tempDivisor = screenWidth/2;
        } else if (screenWidthDp < 820) {
            tempDivisor = screenWidth*2/5;
        } else {
            tempDivisor = screenWidth/4;
        }
        tempDivisor=tempDivisor-(int)(40*scale);
        // Example: 3 class views and 5 class students build rows 3 and 4, then classViewCount
        // becomes 5.
        if (classStudentCount > classViewCount) {
            for (int jp = classViewCount; jp < classStudentCount; jp++) {
                classNameLayouts[jp] = new LinearLayout(this);
                classNameLayouts[jp].setOrientation(LinearLayout.VERTICAL);
                classNameLayouts[jp].setPadding(0,0,0,pad);
                classMenuButtons[jp]=new ImageView(this);
                classMenuButtons[jp].setImageResource(R.drawable.vector_more_vert);
                classMenuButtons[jp].setPadding(pad,pad,pad,pad);
                classMenuButtons[jp].setBackgroundResource(selectableBackground.resourceId);
                if (darkMode) {
                    classMenuButtons[jp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
                } else {
                    classMenuButtons[jp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                }
                final int pos = jp;
                classMenuButtons[jp].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        studentOptionsPopup(classMenuButtons[pos], pos);
                    }
                });
                classLastNameViews[jp] = new TextView(this);
                classLastNameViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                classLastNameViews[jp].setWidth(tempDivisor);
                classLastNameViews[jp].setPadding(2*pad, pad, pad, 0);
                classFirstNameViews[jp] = new TextView(this);
                classFirstNameViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                classFirstNameViews[jp].setWidth(tempDivisor);
                classFirstNameViews[jp].setPadding(3*pad, 0, pad, 0);
                classEmailViews[jp] = new TextView(this);
                classEmailViews[jp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-4);
                classEmailViews[jp].setWidth(tempDivisor);
                classEmailViews[jp].setPadding(4*pad, 0, pad, pad);
                if (darkMode) {
                    classLastNameViews[jp].setTextColor(Color.rgb(240, 240, 240));
                    classFirstNameViews[jp].setTextColor(Color.rgb(240, 240, 240));
                    classEmailViews[jp].setTextColor(Color.rgb(210, 210, 210));
                } else {
                    classLastNameViews[jp].setTextColor(Color.rgb(60, 60, 60));
                    classFirstNameViews[jp].setTextColor(Color.rgb(60, 60, 60));
                    classEmailViews[jp].setTextColor(Color.rgb(100, 100, 100));
                }
                classNameLayouts[jp].addView(classLastNameViews[jp]);
                classNameLayouts[jp].addView(classFirstNameViews[jp]);
                classNameLayouts[jp].addView(classEmailViews[jp]);
                classRows[jp] = new LinearLayout(this);
                classRows[jp].setOrientation(LinearLayout.HORIZONTAL);
                classRows[jp].setGravity(Gravity.CENTER_VERTICAL);
                classRows[jp].setPadding(0,0,0,pad);
                classRows[jp].addView(classNameLayouts[jp]);
                classRows[jp].addView(classMenuButtons[jp]);
            }
            classViewCount = classStudentCount;
        }
        float halfWidth;
        // Master width here comes from the device type, not from the dp breakpoints used in
        // onStart.
        if (!deviceType.equals("phone") && !deviceType.equals("stablet")) {
            halfWidth = screenWidth*2/5;
        } else {
            halfWidth = screenWidth/2;
        }
        int masterWidth = (int) (halfWidth - scale*60);
        if (studentCount > masterViewCount) {
            for (int kp = masterViewCount; kp < studentCount; kp++) {
                masterNameLayouts[kp] = new LinearLayout(this);
                masterNameLayouts[kp].setOrientation(LinearLayout.VERTICAL);
                masterLastNameViews[kp] = new TextView(this);
                masterLastNameViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                masterLastNameViews[kp].setPadding(pad, pad, pad, 0);
                masterLastNameViews[kp].setWidth(masterWidth);
                masterFirstNameViews[kp] = new TextView(this);
                masterFirstNameViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                masterFirstNameViews[kp].setPadding(3*pad, 0, pad, 0);
                masterFirstNameViews[kp].setWidth(masterWidth);
                masterEmailViews[kp] = new TextView(this);
                masterEmailViews[kp].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-4);
                masterEmailViews[kp].setPadding(3*pad, 0, pad, 0);
                masterNameLayouts[kp].addView(masterLastNameViews[kp]);
                masterNameLayouts[kp].addView(masterFirstNameViews[kp]);
                masterNameLayouts[kp].addView(masterEmailViews[kp]);
                masterRows[kp] = new LinearLayout(this);
                masterRows[kp].setOrientation(LinearLayout.HORIZONTAL);
                masterRows[kp].setGravity(Gravity.CENTER_VERTICAL);
                masterRows[kp].setPadding(0,pad,0,pad);
                deleteButtons[kp] = new ImageView(this);
                deleteButtons[kp].setImageResource(R.drawable.vector_delete);
                deleteButtons[kp].setPadding(pad, pad, pad, pad);
                if (darkMode) {
                    deleteButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
                } else {
                    deleteButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                }
                final int pos = kp;
                deleteButtons[kp].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteFromMasterList(pos);
                    }
                });
                addButtons[kp] = new ImageView(this);
                addButtons[kp].setPadding(pad, pad, pad, pad);
                addButtons[kp].setImageResource(R.drawable.vector_arrow_right);
                if (darkMode) {
                    addButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
                } else {
                    addButtons[kp].setColorFilter(ContextCompat.getColor(ManageStudents.this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                }
                final int pos2 = kp;
                addButtons[kp].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (classStudentCount < maxClassStudents) {
                            addStudentToClass(pos2);
                        } else {
                            showToast(getString(R.string.MaxStudentNumberIs) + " " + maxClassStudents);
                        }
                    }
                });
                masterRows[kp].addView(deleteButtons[kp]);
                masterRows[kp].addView(masterNameLayouts[kp]);
                masterRows[kp].addView(addButtons[kp]);
            }
            masterViewCount = studentCount;
        }
    }
    /**
     * Two bubble sorts with the locale's Collator, each swapping all three arrays together: first
     * by first name, then by family name. Bubble sort keeps equal items in order, so students
     * sharing a family name stay in first-name order. Example: Bo Kim, Ana Kim, Cy Abe ends as Cy
     * Abe, Ana Kim, Bo Kim.
     */
    public void sortMasterList() {
        Collator collator = Collator.getInstance();
        boolean changesMade = true;             //sorts first names
        while (changesMade == true) {
            changesMade = false;
            for (int counter = 0; counter < studentCount-1; counter++) {
                if (collator.compare(firstNames[counter], firstNames[counter + 1]) > 0) {
                    String inString = firstNames[counter + 1];
                    firstNames[counter + 1] = firstNames[counter];
                    firstNames[counter] = inString;
                    String inString2 = lastNames[counter + 1];
                    lastNames[counter + 1] = lastNames[counter];           //swap family names
                    lastNames[counter] = inString2;
                    String inString3 = emails[counter + 1];           //swap emails
                    emails[counter + 1] = emails[counter];
                    emails[counter] = inString3;
                    changesMade = true;
                }
            }
        }
        changesMade = true;             //sorts family names
        while (changesMade == true) {
            changesMade = false;
            for (int counter = 0; counter < studentCount-1; counter++) {
                if (collator.compare(lastNames[counter], lastNames[counter + 1]) > 0) {
                    String inString = firstNames[counter + 1];
                    firstNames[counter + 1] = firstNames[counter];
                    firstNames[counter] = inString;
                    String inString2 = lastNames[counter + 1];
                    lastNames[counter + 1] = lastNames[counter];           //swap family names
                    lastNames[counter] = inString2;
                    String inString3 = emails[counter + 1];         //swap emails
                    emails[counter + 1] = emails[counter];
                    emails[counter] = inString3;
                    changesMade = true;
                }
            }
        }
    }  //Sort by first names, then family names.

    ////GOOGLE CLASSROOM
    public void showCourseChooser() {
        if (courseCount > 0) {
            String[] gClassroomNames = new String[courseCount];
            for (int i = 0; i < courseCount; i++) {
                gClassroomNames[i] = courseNames[i];
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudents.this);
            builder.setTitle(getString(R.string.SelectRosterToImport))
                    .setItems(gClassroomNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            selectedCourse = which;
                            //save the class ID .
                            classroomIds[currentClass]=courseIds[selectedCourse];
                            saveClassroomIds();
                            // Only a class still named "Class n" is renamed, so a name the user
                            // chose is kept.
                            if (classNames[currentClass].equals(getString(R.string.Class)+" "+(currentClass+1))) {
                                classNames[currentClass]=gClassroomNames[which].replace(",","*!");   //replaces commas to keep the stored list intact
                                classNameText.setText(gClassroomNames[which]);
                                String classNameList = " "+",";
                                for (int i = 0; i < maxClasses; i++) {
                                    classNameList = classNameList + classNames[i] + ",";
                                }

                                editor.putString("classNames", classNameList + " ");           //adding extra space to the end of the CSV to help string split operations
                                editor.commit();
                            }

                            // Trimmed so addRosterStudent can append after the final comma;
                            // onPostExecute pads it again.
                            classStudents = classStudents.trim();
                            new LoadRosterTask().execute("hi", null, null);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            showAlert(getString(R.string.Alert),
                    getString(R.string.NoGoogleClassesFound));
        }
    }
    /**
     * Stores all 20 ids as " ," then each id and a comma, then " ". An unlinked class contributes
     * an empty part, which loadClassNames reads back as "".
     */
    public void saveClassroomIds() {
        String classIDs = " " + ",";
        for (int i = 0; i < maxClasses; i++) {
            classIDs = classIDs + classroomIds[i] + ",";
        }
        classIDs = classIDs + " ";
        editor.putString("classClassroomIds", classIDs);
        editor.commit();
    }
    /**
     * Turns the add fab to the accent background with a light icon, makes the New Student label
     * and mini rows clickable, and runs the open animations; the Classroom row only under the Play
     * services test.
     */
    public void animateFabOpen() {
        Drawable addImage = getDrawable(R.drawable.vector_add);
        if (darkMode) {
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ManageStudents.this, R.color.ToolBarColorDark)));
            addImage.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ManageStudents.this, R.color.fabRed)));
            addImage.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.MULTIPLY);
        }

        addFab.setImageDrawable(addImage);
        newStudentLabel.setClickable(true);
        importRow.setClickable(true);
        newStudentLabel.startAnimation(fabLabelOpen);
        importContainer.startAnimation(miniFab1Open);
        if (isGooglePlayServicesAvailable()) {
            classroomContainer.startAnimation(miniFab3Open);
            classroomRow.setClickable(true);
        }
    }
    /**
     * Dialog with a title and one button that closes it; used for results and notices.
     */
    public  void showAlert(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }});
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Adds a full-screen overlay on top of the content with the tips text and a tutorial link. A
     * tap on it, or the tips menu item, sets it to GONE. Each call adds a new overlay view.
     */
    public void showTips() {
        tipsShowing=true;
        LinearLayout.LayoutParams fillscreenLayout = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        tipsLayout=new LinearLayout(this);
        tipsLayout.setOrientation(LinearLayout.VERTICAL);
        tipsLayout.setBackgroundColor(ContextCompat.getColor(ManageStudents.this, R.color.TipScreenColor));
        //clicking the overlay hides it
        tipsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tipsLayout.setVisibility(View.GONE);
                tipsShowing = false;
            }
        });
        tipsLayout.setPadding(4*pad, 12*pad, 4*pad, 2*pad); //left, top, right, bottom.
        if (screenWidthDp > 800) {
            tipsLayout.setPadding(screenWidth/5, 12*pad, screenWidth/5, 2*pad); //left, top, right, bottom.
        } else if (screenWidthDp > 480) {
            tipsLayout.setPadding(screenWidth/8, 12*pad, screenWidth/5, 2*pad); //left, top, right, bottom.
        }


        TextView tipsText = new TextView(this);
        tipsText.setText(getString(R.string.AddStudentsToClassTips));
        tipsText.setTextColor(Color.WHITE);
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        TextView tutorialLink = new TextView(this);
        tutorialLink.setText(getString(R.string.AddStudentsYouTubeTutorial));
        tutorialLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tutorialLink.setTextColor(Color.WHITE);
        tutorialLink.setTypeface(null, Typeface.BOLD);
        tutorialLink.setPadding(4*pad,3*pad,pad,pad);
        // Opens the tutorial video in whichever app handles ACTION_VIEW for it.
        tutorialLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.youtube.com/watch?v=7DrTOO855rg"));
                startActivity(i);
            }});


        tipsLayout.addView(tipsText);
        tipsLayout.addView(tutorialLink);

        addContentView(tipsLayout,fillscreenLayout);
    }
    /**
     * Offers to open the store page of the spreadsheet app through a store-specific URI; Dismiss
     * just closes the dialog.
     */
    public  void showZohoAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert))
                .setMessage(getString(R.string.ZohoSheetMessage))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.GetZohoSheetsApp),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }})
                .setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }});
        AlertDialog alert = builder.create();
        alert.show();
    }
}
