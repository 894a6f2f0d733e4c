package com.apps.ips.rubricscorer2;

import android.content.ActivityNotFoundException;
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
import android.widget.Toast;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    ScrollView listView;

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
        autoBackup();
        checkSubscription();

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
        listView = new ScrollView(this);
        listView.addView(content);
        mainLayout.addView(listView);
        buildScoringView();
        setContentView(mainLayout);
        passcodeGiven = savedInstanceState != null && savedInstanceState.getBoolean("passcodeGiven");
        if (!passcodeGiven && prefs.contains("passcode")) askPasscode(R.string.EnterPasscode);
    }

    /** Whether the passcode was given; kept across a recreation of the screen. */
    boolean passcodeGiven;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("passcodeGiven", passcodeGiven);
    }

    /** The passcode set in SettingsSecurity: the app's start asks for it until it is given. */
    void askPasscode(int title) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    passcodeGiven = prefs.getString("passcode", "").equals(input.getText().toString());
                    if (!passcodeGiven) askPasscode(R.string.WrongPasscode);
                }).show();
    }

    /**
     * GlobalVar's saved flag lasts only as long as the process, so the start asks the store of the
     * market, with SettingsSubscription's checks, and opens the gates only when the store says yes.
     */
    void checkSubscription() {
        if (market.equals("Google")) {
            Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
                @Override
                public void onReceived(PurchaserInfo purchaserInfo) {
                    if (SettingsSubscription.premiumActive(purchaserInfo)) subscribed();
                }

                @Override
                public void onError(PurchasesError error) {
                }
            });
        } else if (market.equals("Amazon")) {
            PurchasingService.registerListener(this, new PurchasingListener() {
                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                    if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) return;
                    for (Receipt receipt : response.getReceipts()) {
                        if (SettingsSubscription.premiumReceipt(receipt)) subscribed();
                    }
                    if (response.hasMore()) PurchasingService.getPurchaseUpdates(false);
                }

                @Override
                public void onUserDataResponse(UserDataResponse response) {
                }

                @Override
                public void onProductDataResponse(ProductDataResponse response) {
                }

                @Override
                public void onPurchaseResponse(PurchaseResponse response) {
                }
            });
            PurchasingService.getPurchaseUpdates(true);
        } else {
            c.b.a.b.a.a.d.d_2 billingManager = c.b.a.b.a.a.d.d_2.m(this);
            billingManager.u(c.b.a.b.a.a.d.a_2.a_3.OPERATION_MODE_PRODUCTION);
            billingManager.n("all", (responseCode, purchases) -> {
                for (c.b.a.b.a.a.g.c_2 purchase : purchases) {
                    if (SettingsSubscription.ownedSubscription(purchase)) subscribed();
                }
            });
        }
    }

    void subscribed() {
        ((GlobalVar) getApplicationContext()).setSaved(true);
        loadData();
    }

    /**
     * The first start of a day writes all data (RubricDataManager's export) to AutoBackup/<date>.txt
     * and uploads it to the linked cloud's AutoBackup.
     */
    void autoBackup() {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File file = new File(getExternalFilesDir(null), "AutoBackup/" + day + ".txt");
        if (!file.exists()) {
            new RubricDataManager().exportToFile(this, file.getPath());
            new AutoBackupUpload(this).execute(file);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (followDarkMode()) return;
        loadData();
        refreshScreen();
        if (scoringShown()) {
            if (currentStudent < studentKeys.length && currentRubric < rubricNames.length) refreshScoring();
            else closeScoring();
        }
    }

    /** Rebuilds the screen in the other theme when dark mode was switched in the settings. */
    boolean followDarkMode() {
        if (prefs.getBoolean("darkMode", false) == darkMode) return false;
        recreate();
        return true;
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
            String first = students[3 * i + 1], last = students[3 * i + 2], studentId = students[3 * i + 3];
            studentNames[i] = (first + " " + last).trim();
            studentKeys[i] = first + last + studentId;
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
        for (int i = 0; i < studentNames.length; i++) {
            final int student = i;
            studentsLayout.addView(row(studentNames[i], v -> startScoring(student)));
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
        menu.add(0, 5, 5, getString(R.string.Settings));
        if (scoringShown()) addScoringItems(menu);
        if (scoringShown()) addPdfItems(menu);
        if (scoringShown()) menu.add(0, 22, 22, getString(R.string.PhotoAndAudio));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        if (onScoringItemSelected(item)) return true;
        if (onPdfItemSelected(item)) return true;
        if (item.getItemId() == 22) {
            openPhotoView();
            return true;
        }
        if (item.getItemId() == 4) {
            openManageStudents();
            return true;
        }
        if (item.getItemId() == 3) {
            intent = new Intent(this, FAQ.class);
        }
        if (item.getItemId() == 5) {
            intent = new Intent(this, SettingsMain.class);
        }
        if (intent == null) return super.onOptionsItemSelected(item);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
        return true;
    }

    /** Opens the photo and audio of the student and rubric being scored; files are named by "Class" + (class + 1). */
    void openPhotoView() {
        Intent intent = new Intent(this, PhotoView.class);
        intent.putExtra("classInt", currentClass);
        intent.putExtra("selectedRubricNumber", currentRubric);
        intent.putExtra("selectedStudentInt", currentStudent);
        intent.putExtra("studentString", studentKeys[currentStudent]);
        intent.putExtra("className", "Class" + (currentClass + 1));
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
    }

    /** Opens the master and class rosters with the extras ManageStudents reads. */
    void openManageStudents() {
        Intent intent = new Intent(this, ManageStudents.class);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
    }


    // ---------------- Scoring: one student of the current class on one of its rubrics ----------------

    /** Index of the chosen rubric in the current class and of the chosen student in studentKeys; -1 none. */
    int currentRubric = -1, currentStudent = -1;
    LinearLayout scoringLayout, gridLayout;
    TextView scoringRubricView, scoringStudentView, scoreView;
    int scoreColumnCount, scoreRowCount;
    double[] columnPoints = new double[10];
    int[] chosenColumns = new int[0];
    String[] rowComments = new String[0];
    TextView[][] cellViews = new TextView[0][0];

    boolean scoringShown() {
        return scoringLayout != null && scoringLayout.getVisibility() == View.VISIBLE;
    }

    /** The scoring view: rubric and student choosers, the score, the grid, previous and next student. */
    void buildScoringView() {
        int pad = (int) (8 * scale);
        scoringLayout = new LinearLayout(this);
        scoringLayout.setOrientation(LinearLayout.VERTICAL);
        scoringLayout.setVisibility(View.GONE);
        scoringRubricView = row("", v -> choosePopup(v, rubricNames, i -> { currentRubric = i; refreshScoring(); }));
        scoringRubricView.setTypeface(null, Typeface.BOLD);
        scoringStudentView = row("", v -> choosePopup(v, studentNames, i -> { currentStudent = i; refreshScoring(); }));
        scoringStudentView.setTypeface(null, Typeface.BOLD);
        scoreView = row("", null);
        LinearLayout choosers = new LinearLayout(this);
        choosers.addView(scoringRubricView);
        choosers.addView(scoringStudentView);
        scoringLayout.addView(choosers);
        scoringLayout.addView(scoreView);
        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setPadding(pad, 0, pad, pad);
        android.widget.HorizontalScrollView across = new android.widget.HorizontalScrollView(this);
        across.addView(gridLayout);
        ScrollView down = new ScrollView(this);
        down.addView(across);
        scoringLayout.addView(down, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(row("< " + getString(R.string.PreviousStudent), v -> stepStudent(-1)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(row(getString(R.string.NextStudent) + " >", v -> stepStudent(1)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        scoringLayout.addView(buttons);
        mainLayout.addView(scoringLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Shows the scoring view for a student, on the rubric chosen before (else the first one). */
    void startScoring(int student) {
        if (rubricNames.length == 0) return;
        currentStudent = student;
        if (currentRubric < 0 || currentRubric >= rubricNames.length) currentRubric = 0;
        listView.setVisibility(View.GONE);
        scoringLayout.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshScoring();
        invalidateOptionsMenu();
    }

    void closeScoring() {
        currentStudent = -1;
        scoringLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (scoringShown()) closeScoring();
        else super.onBackPressed();
    }

    interface Choice {
        void chosen(int index);
    }

    void choosePopup(View anchor, String[] names, Choice choice) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < names.length; i++) popup.getMenu().add(0, i, i, names[i]);
        popup.setOnMenuItemClickListener(item -> {
            choice.chosen(item.getItemId());
            return true;
        });
        popup.show();
    }

    void stepStudent(int step) {
        int next = currentStudent + step;
        if (next < 0 || next >= studentKeys.length) {
            new AlertDialog.Builder(this).setTitle(R.string.Alert)
                    .setMessage(next < 0 ? R.string.FirstStudentWarning : R.string.LastStudentWarning)
                    .setPositiveButton(R.string.Dismiss, null).show();
            return;
        }
        currentStudent = next;
        refreshScoring();
    }

    int scoringRubricId() {
        return currentClass * 100 + currentRubric;
    }

    /** Reads the rubric and the student's "score" pairs and "comments", and draws the grid. */
    void refreshScoring() {
        int id = scoringRubricId();
        String key = studentKeys[currentStudent];
        scoringRubricView.setText(rubricNames[currentRubric]);
        scoringStudentView.setText(studentNames[currentStudent]);
        String[] columns = prefs.getString("columnHeaders" + id, " ,,, ").split(",");
        String[] points = prefs.getString("columnPoints" + id, " ,1,2,3,4,5,6,7,8,9,10, ").split(",");
        String[] rows = prefs.getString("rowHeaders" + id, " ,,, ").split(",");
        String[] cells = prefs.getString("cellDescriptions" + id, " ,,,,, ").split(",");
        String[] quick = prefs.getString("quickComments" + id, " , ").split(",");
        boolean reverse = prefs.getBoolean("reverseOrder" + id, false);
        boolean includeComments = prefs.getBoolean("includeComments" + id, true);
        GlobalVar globalVar = (GlobalVar) getApplicationContext();
        boolean quickAllowed = currentClass == 0 || globalVar.getReady() || globalVar.getSaved();
        scoreColumnCount = columns.length - 2;
        scoreRowCount = rows.length - 2;
        for (int c = 0; c < 10; c++) columnPoints[c] = Double.parseDouble(points[c + 1]);

        chosenColumns = new int[scoreRowCount];
        Arrays.fill(chosenColumns, -1);
        String[] pairs = prefs.getString("score" + id + key, " , ").split(",");
        for (int i = 0; 2 * i + 3 < pairs.length; i++) {
            int r = Integer.parseInt(pairs[2 * i + 1].trim()), c = Integer.parseInt(pairs[2 * i + 2].trim());
            if (r < scoreRowCount && c < scoreColumnCount) chosenColumns[r] = c;
        }
        String[] comments = prefs.getString("comments" + id + key, " , ").split(",");
        rowComments = new String[scoreRowCount];
        for (int r = 0; r < scoreRowCount; r++) {
            rowComments[r] = comments.length > r + 2 ? comments[r + 1].replace("*!", ",").replace("#!", "\n") : "";
        }

        int cellWidth = (int) (120 * scale);
        gridLayout.removeAllViews();
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.addView(gridCell("", cellWidth, false));
        for (int k = 0; k < scoreColumnCount; k++) {
            int c = reverse ? scoreColumnCount - 1 - k : k;
            headerRow.addView(gridCell(columns[c + 1].split("#!", -1)[0] + "\n" + pointsText(columnPoints[c]), cellWidth, false));
        }
        if (includeComments) headerRow.addView(gridCell(getString(R.string.CommentsTitle), 2 * cellWidth, false));
        gridLayout.addView(headerRow);

        cellViews = new TextView[scoreRowCount][scoreColumnCount];
        for (int r = 0; r < scoreRowCount; r++) {
            final int row = r;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.addView(gridCell(rows[r + 1].replace("#!", "\n"), cellWidth, false));
            for (int k = 0; k < scoreColumnCount; k++) {
                final int c = reverse ? scoreColumnCount - 1 - k : k;
                int index = r * scoreColumnCount + c + 1;
                TextView cell = gridCell(index < cells.length - 1 ? cells[index].replace("*!", ",").replace("#!", "\n") : "",
                        cellWidth, true);
                cell.setOnClickListener(v -> chooseCell(row, c));
                cellViews[r][c] = cell;
                rowLayout.addView(cell);
            }
            if (includeComments) rowLayout.addView(commentCell(row, quick, quickAllowed, 2 * cellWidth));
            gridLayout.addView(rowLayout);
        }
        showChosenCells();
    }

    String pointsText(double points) {
        return new java.text.DecimalFormat("#.##").format(points);
    }

    TextView gridCell(String text, int width, boolean clickable) {
        TextView view = row(text, null);
        view.setTextSize(13);
        view.setWidth(width);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setStroke(1, Color.GRAY);
        view.setBackground(border);
        view.setClickable(clickable);
        return view;
    }

    /** A row's comment: typed, or added from the row's quick comments where the gate allows them. */
    LinearLayout commentCell(int row, String[] quick, boolean quickAllowed, int width) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(width);
        EditText input = new EditText(this);
        input.setTextSize(13);
        input.setWidth(width);
        input.setHint(R.string.Comment);
        input.setText(rowComments[row]);
        input.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                rowComments[row] = s.toString();
                saveScores();
            }
        });
        layout.addView(input);
        if (!quickAllowed) {
            layout.addView(row(getString(R.string.QuickCommentsAvailableWithSubscription), null));
            return layout;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            int index = row * 10 + i + 1;
            if (index < quick.length - 1 && !quick[index].trim().equals("")) texts.add(quick[index].replace("*!", ","));
        }
        if (!texts.isEmpty()) {
            layout.addView(row("+ " + getString(R.string.AddComments), v -> choosePopup(v, texts.toArray(new String[0]), i -> {
                String now = input.getText().toString();
                input.setText(now.equals("") ? texts.get(i) : now + " " + texts.get(i));
            })));
        }
        return layout;
    }

    /** Tapping a cell chooses it for its row; tapping the chosen cell again clears the row. */
    void chooseCell(int row, int column) {
        chosenColumns[row] = chosenColumns[row] == column ? -1 : column;
        saveScores();
        showChosenCells();
    }

    void showChosenCells() {
        for (int r = 0; r < scoreRowCount; r++) {
            for (int c = 0; c < scoreColumnCount; c++) {
                android.graphics.drawable.GradientDrawable background = (android.graphics.drawable.GradientDrawable) cellViews[r][c].getBackground();
                background.setColor(chosenColumns[r] == c ? ContextCompat.getColor(this, R.color.CellSelected) : Color.TRANSPARENT);
            }
        }
        MainScreenOpener opener = new MainScreenOpener();
        double[] score = opener.computeScores(this, studentKeys[currentStudent], currentClass, currentRubric);
        if (score[1] == -100) {
            scoreView.setText(getString(R.string.Score) + ": " + getString(R.string.NotGraded));
        } else {
            // Fields 1 to 3 of "scoreFormat" switch the average, the percent and the total, as in StudentSummary.
            String[] format = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ").split(",");
            List<String> parts = new ArrayList<>();
            String symbol = opener.formatScore(this, score[1]);
            if (!symbol.equals("")) parts.add(symbol);
            if (format[1].equals("true")) parts.add(pointsText(score[0]) + "/" + pointsText(score[3]));
            if (format[2].equals("true")) parts.add(new java.text.DecimalFormat("#.#").format(score[1]) + "%");
            if (format[3].equals("true")) parts.add(pointsText(score[2]) + "/" + pointsText(score[4]));
            scoreView.setText(getString(R.string.Score) + ": " + String.join("  ", parts));
        }
    }

    /**
     * Stores "score" (row,column pairs of the chosen cells), "scoreValues" (the chosen column's
     * points a row, -100 not scored) and "comments" (one a row, "," as "*!", line breaks as "#!").
     */
    void saveScores() {
        int id = scoringRubricId();
        String key = studentKeys[currentStudent];
        StringBuilder pairs = new StringBuilder(" ,"), values = new StringBuilder(" ,"), comments = new StringBuilder(" ,");
        for (int r = 0; r < scoreRowCount; r++) {
            if (chosenColumns[r] >= 0) pairs.append(r).append(",").append(chosenColumns[r]).append(",");
            values.append(chosenColumns[r] >= 0 ? Double.toString(columnPoints[chosenColumns[r]]) : "-100").append(",");
            comments.append(rowComments[r].replace(",", "*!").replace("\n", "#!")).append(",");
        }
        prefs.edit().putString("score" + id + key, pairs + " ")
                .putString("scoreValues" + id + key, values + " ")
                .putString("comments" + id + key, comments + " ").commit();
    }

    void addScoringItems(Menu menu) {
        menu.add(0, 20, 20, getString(R.string.GeneralComments));
        menu.add(0, 21, 21, getString(R.string.StudentSummaryMenu));
    }

    boolean onScoringItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && scoringShown()) {
            closeScoring();
            return true;
        }
        Intent intent;
        if (item.getItemId() == 20) {
            intent = new Intent(this, EditGeneralComments.class);
            intent.putExtra("studentName", studentNames[currentStudent]);
            intent.putExtra("rubricName", rubricNames[currentRubric].replace(",", "*!"));
            intent.putExtra("studentIdString", studentKeys[currentStudent]);
            intent.putExtra("rubricIdInt", scoringRubricId());
        } else if (item.getItemId() == 21) {
            intent = new Intent(this, StudentSummary.class);
            intent.putExtra("currentClassInt", currentClass);
            intent.putExtra("selectedStudentInt", currentStudent);
            intent.putExtra("mode", "class");
        } else {
            return false;
        }
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("darkMode", darkMode);
        startActivity(intent);
        return true;
    }

    // ---------------- PDFs of a rubric: blank, one student, all students, email all ----------------

    /** Columns and rows of the rubric being printed, and the page size PageSizeCheck picked ("A" A4, "B" A3). */
    int numColumns, numRows;
    String pageSizeType = "A";
    int pdfRubric;
    WebView pdfView;

    void addPdfItems(Menu menu) {
        menu.add(0, 30, 30, getString(R.string.StudentRubricPDF));
        menu.add(0, 31, 31, getString(R.string.BlankRubricPDF));
        menu.add(0, 32, 32, getString(R.string.AllStudentsPDF));
        menu.add(0, 33, 33, getString(R.string.EmailAllRubrics));
    }

    /** The scoring view's PDF items, on its rubric (and, for the first, its student). */
    boolean onPdfItemSelected(MenuItem item) {
        int which = item.getItemId() - 30;
        if (which < 0 || which > 3) return false;
        String[] targets = {studentKeys[currentStudent], "blank", "viewAll", "emailAll"};
        previewRubricPdf(targets[which], currentRubric);
        return true;
    }

    /**
     * Loads the rubric offscreen, 1300 px wide when it is wide (else 1000); PageLoadClient waits for
     * it, then PageSizeCheck picks the page size and calls the target's method: "blank", "viewAll",
     * "emailAll", or a student key for that student's rubric.
     */
    void previewRubricPdf(String target, int rubric) {
        pdfRubric = rubric;
        int id = currentClass * 100 + rubric;
        numColumns = prefs.getString("columnHeaders" + id, " ,,, ").split(",").length - 2;
        numRows = prefs.getString("rowHeaders" + id, " ,,, ").split(",").length - 2;
        pdfView = new WebView(this);
        pdfView.layout(0, 0, numColumns >= numRows + 2 ? 1300 : 1000, 500);
        pdfView.getSettings().setLoadWithOverviewMode(true);
        pdfView.getSettings().setUseWideViewPort(true);
        pdfView.setInitialScale(100);
        pdfView.setWebViewClient(new PageLoadClient(this, pdfView, target));
        pdfView.loadDataWithBaseURL(null, rubricHtml(Arrays.asList(studentKeys).indexOf(target)), "text/html", "UTF-8", null);
    }

    void showBlankRubric(boolean wide) {
        printRubricPdf(rubricHtml(-1), safe(classNames[currentClass]) + "_" + safe(rubricNames[pdfRubric]) + "_Blank.pdf", wide, this::openPdf);
    }

    void showStudentRubric(String studentKey, boolean wide) {
        int student = Arrays.asList(studentKeys).indexOf(studentKey);
        printRubricPdf(rubricHtml(student), studentPdfName(student), wide, this::openPdf);
    }

    /**
     * One PDF with every student's rubric, each on its own page; each page is the containing block
     * of its own watermark, so every page carries one.
     */
    void showAllRubrics(boolean wide) {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < studentKeys.length; i++) {
            if (i > 0) html.append("<div style=\"page-break-before: always\"></div>");
            html.append("<div style=\"position: relative\">").append(rubricHtml(i)).append("</div>");
        }
        printRubricPdf(html.toString(), safe(classNames[currentClass]) + "_" + safe(rubricNames[pdfRubric]) + "_All.pdf", wide, this::openPdf);
    }

    /** Prints student start's rubric, emails it as SettingsBulkEmailOptions says, then goes on with the next student. */
    void emailAllRubrics(final int start, final boolean wide) {
        if (start >= studentKeys.length) return;
        printRubricPdf(rubricHtml(start), studentPdfName(start), wide, pdf -> {
            emailRubric(start, pdf);
            emailAllRubrics(start + 1, wide);
        });
    }

    /** One email to the student's chosen addresses (student, guardian 1, guardian 2 of the record) with the PDF. */
    void emailRubric(int student, File pdf) {
        String[] record = prefs.getString(studentKeys[student], " , ").split(",");
        String[] to = prefs.getString("bulkEmailTo", " ,true,false,false, ").split(",");
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i + 1 < to.length && to[i + 1].equals("true") && i + 4 < record.length - 1 && !record[i + 4].trim().equals("")) {
                addresses.add(record[i + 4].trim());
            }
        }
        if (addresses.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("bulkEmailSubject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, prefs.getString("bulkEmailMessage", ""));
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", pdf));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** The rubric pdfRubric as HTML, scored for studentKeys[student], or blank when student is -1. */
    String rubricHtml(int student) {
        String[] tokens = {"", "", ""};
        if (student >= 0) {
            String[] roster = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
            tokens = new String[]{roster[3 * student + 1], roster[3 * student + 2], roster[3 * student + 3]};
        }
        GlobalVar globalVar = (GlobalVar) getApplicationContext();
        return new MainScreenOpener().buildScoreHtml(this, currentClass, classNames[currentClass], pdfRubric,
                rubricNames[pdfRubric], tokens[0], tokens[1], tokens[2], globalVar.getReady(), globalVar.getSaved());
    }

    String studentPdfName(int student) {
        String[] roster = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
        return safe(roster[3 * student + 1]) + "_" + safe(roster[3 * student + 2]) + "_" + safe(roster[3 * student + 3])
                + "_" + safe(classNames[currentClass]) + "_" + safe(rubricNames[pdfRubric]) + ".pdf";
    }

    static String safe(String name) {
        return name.replaceAll("[\\\\/?:\"*><|]", "-");
    }

    interface PdfDone {
        void done(File pdf);
    }

    /** Prints the HTML to PDF/fileName at pageSizeType, landscape when wide, from an offscreen WebView. */
    void printRubricPdf(String html, String fileName, boolean wide, PdfDone done) {
        File pdfFile = new File(getExternalFilesDir(null), "PDF/" + fileName);
        if (pdfFile.exists()) pdfFile.delete();
        WebView webView = new WebView(this);
        webView.layout(0, 0, 1000, 500);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PdfPrinter.printToPdf(MainActivity.this, view, getExternalFilesDir(null), "/PDF/" + fileName, wide, pageSizeType,
                        new PdfPrinter.PdfCallback() {
                            @Override
                            public void onFinished(String path) {
                                done.done(pdfFile);
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(MainActivity.this, fileName, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    void openPdf(File pdf) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", pdf), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.NoPdfViewer, Toast.LENGTH_LONG).show();
        }
    }
}
