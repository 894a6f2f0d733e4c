package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * The launcher: works out the device type, scale, market and dark mode that every screen reads,
 * makes the app's folders, and shows the current class with its rubrics and students. Every other
 * screen starts from here.
 */
public class MainActivity extends AppCompatActivity {

    static final String[] FOLDERS = {"PDF", "RubricPhotos", "RubricAudio", "UserBackup", "AutoBackup", "Sync", "Templates"};
    static final int maxClasses = 20;

    SharedPreferences prefs;
    float scale;
    String deviceType, market;
    boolean darkMode;

    int currentClass, visibleClasses;
    String[] classNames = new String[maxClasses];
    String[] rubricNames = new String[0];
    String[] studentNames = new String[0];
    String[] studentKeys = new String[0];

    LinearLayout mainLayout;
    TextView classView;
    LinearLayout rubricsLayout, studentsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("UserDB", 0);
        darkMode = prefs.getBoolean("darkMode", false);
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);

        scale = getResources().getDisplayMetrics().density;
        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestWidth < 550) deviceType = "phone";
        else if (smallestWidth < 700) deviceType = "stablet";
        else if (smallestWidth < 900) deviceType = "mtablet";
        else deviceType = "ltablet";
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        if ("com.amazon.venezia".equals(installer)) market = "Amazon";
        else if ("com.sec.android.app.samsungapps".equals(installer)) market = "SS";
        else market = "Google";

        for (String folder : FOLDERS) {
            new File(getExternalFilesDir(null), folder).mkdirs();
        }

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        toolbar.setTitleTextColor(Color.WHITE);
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        int pad = (int) (12 * scale);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        classView = new TextView(this);
        classView.setTextSize(22);
        classView.setTypeface(null, Typeface.BOLD);
        classView.setPadding(0, pad, 0, pad);
        classView.setOnClickListener(this::selectClassPopup);
        content.addView(classView);
        content.addView(header(getString(R.string.Rubric)));
        rubricsLayout = new LinearLayout(this);
        rubricsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(rubricsLayout);
        content.addView(header(getString(R.string.Students)));
        studentsLayout = new LinearLayout(this);
        studentsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(studentsLayout);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);
        if (savedInstanceState == null && prefs.contains("passcode")) askPasscode(R.string.EnterPasscode);
    }

    /** The passcode set in SettingsSecurity: the app's start asks for it until it is given. */
    void askPasscode(int title) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!prefs.getString("passcode", "").equals(input.getText().toString())) askPasscode(R.string.WrongPasscode);
                }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
        refreshScreen();
    }

    /** Reads the current class, its rubric names and its students from "UserDB". */
    void loadData() {
        GlobalVar globalVar = (GlobalVar) getApplicationContext();
        visibleClasses = prefs.getInt("visibleClasses", globalVar.getSaved() || globalVar.getReady() ? 10 : 1);
        currentClass = prefs.getInt("classNumber", 0);
        String[] names = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        for (int i = 0; i < maxClasses; i++) {
            String name = names.length > i + 1 ? names[i + 1] : "";
            classNames[i] = name.equals("") ? getString(R.string.Class) + " " + (i + 1) : name.replace("*!", ",");
        }
        String[] rubrics = prefs.getString("rubricNames" + currentClass, getString(R.string.DefaultRubric1)).split(",");
        rubricNames = new String[Math.max(0, rubrics.length - 2)];
        for (int i = 0; i < rubricNames.length; i++) rubricNames[i] = rubrics[i + 1].replace("*!", ",");
        String[] students = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
        int count = Math.max(0, (students.length - 2) / 3);
        studentNames = new String[count];
        studentKeys = new String[count];
        for (int i = 0; i < count; i++) {
            String first = students[3 * i + 1], last = students[3 * i + 2], third = students[3 * i + 3];
            studentNames[i] = (first + " " + last).trim();
            studentKeys[i] = first + last + third;
        }
    }

    void refreshScreen() {
        classView.setText(classNames[currentClass]);
        rubricsLayout.removeAllViews();
        for (int i = 0; i < rubricNames.length; i++) {
            final int rubric = i;
            rubricsLayout.addView(row(rubricNames[i], v -> openRubric(rubric)));
        }
        rubricsLayout.addView(row("+ " + getString(R.string.Rubric), v -> addRubric()));
        studentsLayout.removeAllViews();
        if (studentNames.length == 0) {
            studentsLayout.addView(row(getString(R.string.NoMatchingStudentsFound), null));
        }
        for (String name : studentNames) {
            studentsLayout.addView(row(name, null));
        }
    }

    TextView header(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(18);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, (int) (16 * scale), 0, (int) (4 * scale));
        return view;
    }

    TextView row(String text, View.OnClickListener listener) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding((int) (8 * scale), (int) (10 * scale), (int) (8 * scale), (int) (10 * scale));
        if (listener != null) view.setOnClickListener(listener);
        return view;
    }

    /** Picks the current class among the visible ones and stores it as "classNumber". */
    void selectClassPopup(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < Math.min(visibleClasses, maxClasses); i++) popup.getMenu().add(0, i, i, classNames[i]);
        popup.setOnMenuItemClickListener(item -> {
            prefs.edit().putInt("classNumber", item.getItemId()).commit();
            loadData();
            refreshScreen();
            return true;
        });
        popup.show();
    }

    /** Adds a rubric named "Rubric n" to the current class and opens it. */
    void addRubric() {
        if (rubricNames.length >= 100) return;
        StringBuilder list = new StringBuilder(" ,");
        for (String name : rubricNames) list.append(name.replace(",", "*!")).append(",");
        list.append(getString(R.string.Rubric)).append(" ").append(rubricNames.length + 1).append(", ");
        prefs.edit().putString("rubricNames" + currentClass, list.toString()).commit();
        loadData();
        refreshScreen();
        openRubric(rubricNames.length - 1);
    }

    void openRubric(int rubric) {
        Intent intent = new Intent(this, EditRubric.class);
        intent.putExtra("scale", scale);
        intent.putExtra("classInt", currentClass);
        intent.putExtra("rubricInt", rubric);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 3, 3, "FAQ");
        menu.add(0, 4, 4, getString(R.string.ManageStudents));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        if (item.getItemId() == 4) {
            openManageStudents();
            return true;
        }
        if (item.getItemId() == 3) {
            intent = new Intent(this, FAQ.class);
        }
        if (intent == null) return super.onOptionsItemSelected(item);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
        return true;
    }

    /** Opens the master and class rosters with the extras ManageStudents reads. */
    void openManageStudents() {
        Intent intent = new Intent(this, ManageStudents.class);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
    }
}
