/*
 * Shows one student's scores across the rubrics of a class. The user can step through the launch
 * class's roster, switch to another class that lists the same student, and export the summary or a
 * single rubric to PDF. onCreate reads the launch extras and the "UserDB" preferences, builds the
 * views, then calls loadScoreFormat, loadStudents, findClassesWithStudent, loadRubricNames,
 * recalculateScores and refreshScoreTable in that order. The per-rubric arrays filled by
 * recalculateScores are the shared state read by both refreshScoreTable and buildHtmlReport, so
 * each change of student or class reruns recalculateScores before redrawing. PDF exports render
 * HTML in an offscreen WebView and pass it to PdfPrinter when the page finishes loading.
 */
package com.apps.ips.rubricscorer2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;

/**
 * Launched with the extras deviceType, currentClassInt, selectedStudentInt, darkMode and mode.
 * Scores come from MainScreenOpener, and names and settings come from SharedPreferences.
 */
public class StudentSummary extends AppCompatActivity
{
    ImageView previousButton, nextButton;
    TextView studentView, classView;
    LinearLayout mainLayout, scoreContainer;
    GlobalVar globalVar;
    BottomAppBar bottomBar;

    /**
     * showAverage, showPercent, showTotal and showSymbol pick the score columns and are set by
     * loadScoreFormat. showCumulativeTotal has its own preference and controls the grand-total
     * line. The two viewer flags are refreshed by checkPdfViewers just before a PDF is opened.
     */
    boolean darkMode, showAverage, showSymbol, showPercent, showTotal,
            hasAdobeReader, hasGooglePdfViewer, showCumulativeTotal;

    /**
     * maxStudents and maxRubrics size the name and score arrays below. highThreshold and
     * lowThreshold are percent cut-offs: a score at or above high is green, at or above low is
     * yellow, and anything lower is red. onStart replaces their defaults of 70 and 50 with the
     * stored values. initialClassIndex is the class whose roster currentStudent indexes.
     */
    int currentStudent, maxStudents=200, spacing, maxRubrics=100, prefsMode=0,
            studentCount, screenHeight, screenWidth, highThreshold=70, lowThreshold=50,
            greenColor=Color.rgb(71, 176, 69), yellowColor=Color.rgb(225, 211, 46),
            redColor=Color.rgb(232, 41, 30), currentClass, initialClassIndex;

    /**
     * Holds the class indexes, 0 to 19, whose rosters contain the current student. Only the first
     * matchingClassCount entries are meaningful; the 20 slots match the 20 classes scanned.
     */
    int[] matchingClassIndexes = new int[20];
    /**
     * scoreTexts holds the formatted symbol per rubric. The name and ID arrays are indexed by
     * position in the launch class's roster.
     */
    String[] scoreTexts = new String[maxRubrics], classNames = new String[20],
            firstNames = new String[maxStudents], lastNames = new String[maxStudents],
            studentIds = new String[maxStudents];

    /**
     * Read only by exportRubricPdf as the PdfPrinter page size; no method in this class writes it.
     */
    String pageSize;
    /**
     * Set by loadRubricNames; bounds every per-rubric loop and the score arrays that are read.
     */
    int rubricCount;

    String[] rubricNames= new String[maxRubrics];

    /**
     * Filled per rubric index by recalculateScores from computeScores. The result slots map as
     * follows: 0 is earned, 1 is percent, 2 is cumulative earned, 3 is possible and 4 is
     * cumulative possible. A value of -100 marks a rubric that is not graded.
     */
    double[] earnedPoints = new double[maxRubrics], percentScores = new double[maxRubrics],
            cumulativeEarned = new double[maxRubrics], cumulativePossible = new double[maxRubrics],
            possiblePoints = new double[maxRubrics];

    /**
     * mode "class" turns the student name into a roster picker, and "search" hides the previous
     * and next bar. totalScore holds "earned/possible" for the grand-total line.
     */
    String mode="", totalScore;
    String deviceType;         /*Detects Screen Size*/
    int widthDp;               /*Detects Screen Size*/
    float density;

    /**
     * Number of valid entries in matchingClassIndexes. The class picker opens only when this is
     * above 1.
     */
    int matchingClassCount = 0;

    /**
     * Opened in onCreate with prefsMode 0, the private mode. commit on the editor writes
     * synchronously.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    /**
     * Refills the per-rubric arrays and totalScore for currentStudent in currentClass. Call it
     * before refreshScoreTable or buildHtmlReport, which only read these arrays. The student key
     * is first name, last name and ID joined with no separator.
     */
    public void recalculateScores()
    {
        /*Initiate Variables*/
        String studentStr=firstNames[currentStudent] + lastNames[currentStudent] + studentIds[currentStudent];
        // Receives the five score values of one rubric from computeScores; slot meanings are
        // listed at the array fields.
        double[] returnValues;
        MainScreenOpener mainScreenOpener=new MainScreenOpener();
        double totalEarned = 0, totalPossible = 0;
        DecimalFormat decimalformat;

        for (int j=0; j < rubricCount; j++) {
            // Scores are looked up by the name-and-ID key together with currentClass, not by
            // roster index, so the same student can be scored in any class that lists them.
            returnValues = mainScreenOpener.computeScores(this, studentStr, currentClass, j);
            // The symbol text is derived from the percent value (slot 1), not from the earned
            // points.
            scoreTexts[j]=mainScreenOpener.formatScore(this, returnValues[1]);
            earnedPoints[j] = returnValues[0];
            percentScores[j] = returnValues[1];
            cumulativeEarned[j] = returnValues[2];
            cumulativePossible[j] = returnValues[4];
            possiblePoints[j] = returnValues[3];
            // A rubric whose earned value is -100 is ungraded and adds to neither total. A graded
            // rubric adds its cumulative values, not its single-score values. For example,
            // cumulative scores of 8/10 and 4.5/5 give totals of 12.5 and 15.
            if (earnedPoints[j] != -100) {
                totalEarned += returnValues[2];
                totalPossible += returnValues[4];
            }
        }

        // "#.##" with no minimum fraction digits drops trailing zeros, so 12.5 and 15.0 become
        // "12.5/15", and 7.333 becomes "7.33".
        decimalformat = new DecimalFormat("#.##");
        decimalformat.setMaximumFractionDigits(2);
        decimalformat.setMinimumFractionDigits(0);
        totalScore =  decimalformat.format(totalEarned) + "/" + decimalformat.format(totalPossible);

    }


    /**
     * Builds a dialog with one checkbox. Only Save changes showCumulativeTotal, stores it and
     * redraws; Cancel leaves everything unchanged.
     */
    public void showSettingsDialog ()
    {
        /*********************** Configure AlertDailog **********************/
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // This local layout hides the mainLayout field, so the dialog content never touches the
        // activity's own layout.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(spacing, spacing, spacing, spacing);
        LinearLayout checkBoxRow=new LinearLayout(this);
        checkBoxRow.setOrientation(LinearLayout.HORIZONTAL);
        checkBoxRow.setPadding(spacing, spacing, spacing, spacing);
        final CheckBox cumulativeCheckBox = new CheckBox(this);
        LinearLayout verticalLayout = new LinearLayout(this);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView=new TextView(this);
        textView.setText(getString(R.string.DisplayCumulativePoints));
        textView.setPadding(spacing * 2, spacing, spacing, spacing);
        textView.setSingleLine(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        if (darkMode) textView.setTextColor(Color.rgb(220, 220, 220));
            else textView.setTextColor(Color.rgb(100, 100, 100));
        verticalLayout.addView(textView);
        checkBoxRow.addView(cumulativeCheckBox); checkBoxRow.addView(verticalLayout);
        // The checkbox starts from the current setting, so Save with no change writes back the
        // same value.
        if(showCumulativeTotal) cumulativeCheckBox.setChecked(true);
        else cumulativeCheckBox.setChecked(false);
        mainLayout.addView(checkBoxRow);
        alertDialogBuilder.setTitle(getString(R.string.MenuSettings));
        alertDialogBuilder.setView(mainLayout);

        /*********************Set Buttons for AlertDialog************************/
        alertDialogBuilder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialogInterface, int i){
                /*Save whether the cumulative total is shown*/
                if (cumulativeCheckBox.isChecked()) showCumulativeTotal = true;
                    else showCumulativeTotal = false;
                // The value is persisted under "showCumulativeTotal", the same key onCreate reads
                // with a default of true.
                prefsEditor.putBoolean("showCumulativeTotal", showCumulativeTotal);
                prefsEditor.commit();

                // A redraw is enough because the total line depends only on showCumulativeTotal
                // and the totalScore already computed. No rescoring is needed.
                refreshScoreTable();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        /*************************** Show AlertDailog **********************/
        alertDialogBuilder.show();
    }


    /**
     * Shows a one-button message dialog that can be cancelled. It is used for the first-student
     * and last-student limits and for a missing PDF viewer.
     */
    public void showAlert(String title, String message)
    {
        /*********************** Configure AlertDailog **********************/
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Dismiss),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        /*************************** Show AlertDailog **********************/
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Reads the "scoreFormat" list. Index 0 is a placeholder, and indexes 1 to 4 switch the
     * average, percent, total and symbol columns. The default turns on average, percent and total
     * and leaves the symbol column off.
     */
    public void loadScoreFormat()
    {
        String[] stringArray=prefs.getString("scoreFormat"," ," +
                "true,true,true,false,false,50, ").split(",");
        if (stringArray[1].equals("true")) showAverage = true;
            else showAverage = false;
        if (stringArray[2].equals("true")) showPercent = true;
            else showPercent = false;
        if (stringArray[3].equals("true")) showTotal = true;
            else showTotal = false;
        // The symbol flag is read only when the list has more than five entries. A shorter stored
        // list leaves showSymbol at its previous value, which is false on first load.
        if (stringArray.length>5) {
            if (stringArray[4].equals("true")) showSymbol = true;
                else showSymbol = false;
        }
    }


    /**
     * Renders the summary HTML in an offscreen WebView, prints it to /PDF/ in the app's external
     * files directory, and then opens it in a PDF viewer. Reserved file-name characters are
     * stripped from the first name.
     */
    public void exportPdf()
    {
        // Only the first name has reserved characters removed; the last name is used as stored.
        // For example, "Jo?" and "Ray" give "Jo_Ray_Summary.pdf".
        String fullFileName=firstNames[currentStudent].replaceAll("[\\\\/?:\"*><|]","") + "_" +
                lastNames[currentStudent] + "_" + "Summary.pdf";

        /*Delete file if it exists*/
        final File pdfFile=new File(getExternalFilesDir(null) + "/PDF/" + fullFileName);
        if (pdfFile.exists()) pdfFile.delete();

        // The WebView is never attached to a window. Calling layout gives it a 1000 by 500 pixel
        // size so it can render offscreen.
        WebView webView=new WebView(this);
        webView.layout(0, 0, 1000, 500);
        // A wide viewport with overview mode scales the page to the view's width instead of a
        // narrow mobile width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL(null, buildHtmlReport(), "text/HTML", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {return false;}
            // Printing starts only after the page has loaded, so the PDF contains the finished
            // table. The layout flag is fixed to false and the page size to "A", while
            // exportRubricPdf passes the caller's wideLayout and the pageSize field.
            public void onPageFinished(WebView view, String url) {
                PdfPrinter.printToPdf(StudentSummary.this, webView, getExternalFilesDir(null) ,
                        "/PDF/" + fullFileName, false, "A",
                        new PdfPrinter.PdfCallback() {
                    @Override
                    public void onFinished(String path) {
                        /*Open File*/
                        Uri uriPath = FileProvider.getUriForFile(StudentSummary.this,
                                getApplicationContext().getPackageName() + ".provider", pdfFile);
                        // Installed viewers are checked at open time, so a viewer added or removed
                        // since the last export is noticed.
                        checkPdfViewers();
                        Intent intent=new Intent(Intent.ACTION_VIEW);
                        // Grants the viewer read access to the content URI. setFlags replaces any
                        // earlier flags on the intent.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uriPath, "application/pdf");
                        // Adobe Reader is preferred, then Google's PDF viewer. If neither is
                        // installed, no package is set and any app that handles application/pdf
                        // may open the file.
                        if (hasAdobeReader==true) intent.setPackage("com.adobe.reader");
                        else if (hasGooglePdfViewer==true) intent.setPackage("com.google.android.apps.pdfviewer");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showAlert(getString(R.string.Alert), getString(R.string.NoPdfViewer));
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }
        });
    }


    /**
     * Exports one rubric's scored sheet for the current student, optionally followed by the rubric
     * photo on a new page. The PDF is opened the same way as in exportPdf. wideLayout goes
     * straight to PdfPrinter.
     */
    public void exportRubricPdf(int rubricIndex, boolean wideLayout) {
        String text, fullFileName, firstName, lastName, studentId;
        MainScreenOpener mainScreenOpener=new MainScreenOpener();
        // The photo page is added only when the "pdfIncludePhoto" preference is on; it defaults to
        // off.
        boolean includePhoto=prefs.getBoolean("pdfIncludePhoto", false);
        final File pdfFile;

        /*Create HTML Report*/
        String currentClassName=classNames[currentClass];
        String currentRubricName=rubricNames[rubricIndex];
        // MainScreenOpener builds the rubric sheet HTML. The ready and saved flags from GlobalVar
        // go with it, the same two flags buildHtmlReport uses to choose the watermark.
        String htmlString=mainScreenOpener.buildScoreHtml(this,
                currentClass, currentClassName,
                rubricIndex, currentRubricName, firstNames[currentStudent],
                lastNames[currentStudent], studentIds[currentStudent],
                globalVar.getReady(), globalVar.getSaved());

        if (includePhoto) {
            /* Append the rubric photo on a new page */
            String firstNameSafe = firstNames[currentStudent].replaceAll("[\\\\/?:\"*><|]", "-");
            String lastNameSafe = lastNames[currentStudent].replaceAll("[\\\\/?:\"*><|]", "-");
            String studentIdSafe = studentIds[currentStudent].replaceAll("[\\\\/?:\"*><|]", "-");
            String rubricSafe = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
            String rubricPhotoName = firstNameSafe + lastNameSafe + studentIdSafe +
                    "_Class" + (currentClass + 1) + "_" + rubricSafe + ".jpg";
            String pathstr = getExternalFilesDir(null) + "/RubricPhotos/" + rubricPhotoName;
            File photoFile = new File(pathstr);
            // If no photo file exists under that name, the PDF simply has no photo page.
            if (photoFile.exists()) {
                String photoFilePath = getExternalFilesDir(null) + "/RubricPhotos/" + rubricPhotoName;
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), photoFilePath);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The photo is re-encoded as PNG and embedded as a base64 data URI, so the
                // offscreen page needs no file access to show it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] photo = byteArrayOutputStream.toByteArray();
                String imageBase64 = BaseEncoding.base64().encode(photo);
                int photoWidth, photoHeight;
                // The photo is scaled to fit a 600 by 600 box while keeping its aspect ratio. A
                // 1200 by 800 bitmap first gets width 900, which is over 600, so it becomes 600 by
                // 400. An 800 by 1200 bitmap becomes 400 by 600. Integer division truncates.
                photoHeight = 600;
                photoWidth = 600 * bitmap.getWidth() / bitmap.getHeight();
                if (photoWidth > 600) {
                    photoWidth = 600;
                    photoHeight = bitmap.getHeight() * 600 / bitmap.getWidth();
                }
                text="";
                // page-break-before: always starts the photo on a fresh printed page after the
                // rubric sheet.
                text = text + "<p style=\"page-break-before: always\">";
                text = text + "<center><font size=\"4\" color=\"black\">" +
                        firstNames[currentStudent] + "&nbsp" + lastNames[currentStudent]
                        + "&nbsp-&nbsp" + rubricNames[rubricIndex].replace("*!",",")  +
                        "</font></center>";
                text = text + "<BR><BR>";
                text = text + "<div style=\"display: flex; justify-content: center;\">";
                text = text + "<img src=\"data:image/png;base64," + imageBase64 + "\" " +
                        "width=\""+ photoWidth +"\" height=\""+ photoHeight +"\">";
                text = text + "</div>";
                htmlString = htmlString + text;
            }
        }


        /*Delete file if it exists*/
        currentClassName = currentClassName.replaceAll("[\\\\/?:\"*><|]","-");
        // The "*!" marker is removed before the reserved-character pass. In the other order its
        // '*' would become '-' and leave "-!" in the file name.
        currentRubricName = currentRubricName.replace("*!","");
        currentRubricName = currentRubricName.replaceAll("[\\\\/?:\"*><|]","-");
        firstName = firstNames[currentStudent].replaceAll("[\\\\/?:\"*><|]","-");
        lastName = lastNames[currentStudent].replaceAll("[\\\\/?:\"*><|]","-");
        studentId = studentIds[currentStudent].replaceAll("[\\\\/?:\"*><|]","-");

        // Example: "Jane_Doe_07_Period 3_Essay.pdf".
        fullFileName=firstName + "_" + lastName + "_" + studentId + "_" + currentClassName
                + "_" + currentRubricName + ".pdf";

        // Any earlier export with the same name is deleted before printing.
        pdfFile=new File(getExternalFilesDir(null) + "/PDF/" + fullFileName);
        if (pdfFile.exists()) pdfFile.delete();
        WebView webView=new WebView(this);
        webView.layout(0, 0, 1000, 500);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL("http://www.scoringsite.example" , htmlString , "text/html" , "utf-8", null);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                // Unlike exportPdf, this call passes the caller's wideLayout and the pageSize
                // field.
                PdfPrinter.printToPdf(StudentSummary.this, webView, getExternalFilesDir(null),
                        "/PDF/" + fullFileName, wideLayout, pageSize,
                        new PdfPrinter.PdfCallback() {
                    @Override
                    public void onFinished(String path) {
                        /*Open File*/
                        Uri uriPath=FileProvider.getUriForFile(StudentSummary.this,
                                getApplicationContext().getPackageName() + ".provider", pdfFile);
                        checkPdfViewers();
                        Intent intent= new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uriPath, "application/pdf");
                        if(hasAdobeReader) intent.setPackage("com.adobe.reader");
                        else if(hasGooglePdfViewer) intent.setPackage("com.google.android.apps.pdfviewer");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showAlert(getString(R.string.Alert), getString(R.string.NoPdfViewer));
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // All names, lists and score settings in this activity come from this "UserDB" store.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        TypedValue value = new TypedValue();
        // Resolves the theme's selectableItemBackground. Its resource id gives press feedback to
        // the navigation layouts, the student name and the PDF buttons.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);

        /*Read launch parameters*/
        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        currentClass = extras.getInt("currentClassInt");
        currentStudent = extras.getInt("selectedStudentInt");
        darkMode = extras.getBoolean("darkMode");
        mode = extras.getString("mode");
        globalVar = (GlobalVar) getApplicationContext();
        showCumulativeTotal = prefs.getBoolean("showCumulativeTotal", true);
        // Phones and "stablet" devices are locked to portrait; other device types may rotate.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // initialClassIndex is captured from the launch extras before the saved state restores
        // currentClass. After a rotation with another class chosen, the roster still comes from
        // the launch class.
        initialClassIndex = currentClass;
        if (savedInstanceState != null) {
            currentStudent = savedInstanceState.getInt("currentStudent");
            currentClass = savedInstanceState.getInt("currentClassInt");
        }
        // The theme is set before setContentView so the inflated layout uses the dark or light
        // theme.
        if (darkMode) setTheme(R.style.AppThemeDark);
            else setTheme(R.style.AppTheme);
        // Class names are loaded before classView shows classNames[currentClass] later in this
        // method.
        loadClassNames();

        /*Screen metrics*/
        density = getResources().getDisplayMetrics().density;
        // spacing is 5dp in pixels, the unit for most padding here. At density 2 it is 10 pixels.
        spacing = (int) (density * 5);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // widthDp drives the layout breakpoints at 450, 600 and 900 dp. For example, 1080 pixels
        // at density 2.625 gives 411 dp, which counts as a narrow layout.
        widthDp = (int) (screenWidth / density);

        /*Toolbar*/
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable backArrow = getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            backArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            backArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        setContentView(R.layout.main_layout);
        mainLayout = findViewById(R.id.llMain);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        if (darkMode) mainLayout.setBackgroundColor(Color.BLACK);
            else mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        mainLayout.addView(toolbar);

        /*Bottom bar with previous and next student buttons*/
        bottomBar = findViewById(R.id.bottom_app_bar);
        if (darkMode) bottomBar.setBackgroundColor(Color.rgb(20, 20, 20));
            else bottomBar.setBackgroundColor(Color.WHITE);
        bottomBar.setElevation(60);
        bottomBar.setPadding(0, 0, 0, 0);
        bottomBar.setTitleTextColor(Color.WHITE);
        // On narrow screens each button takes half of the width left after 28dp. Above 600dp each
        // button is 300dp and left padding centres a 600dp strip. For example, 1600 pixels at
        // density 2 gives padding (1600 - 1200 - 56) / 2 = 172 pixels.
        int buttonWidth = (screenWidth - (int) (density * 28)) / 2;
        int bottomBarPadding;
        if (widthDp > 600) {
            bottomBarPadding = (screenWidth - (int) (600 * density) - (int) (28 * density)) / 2;
            buttonWidth = (int) (density * 300);
        } else {
            bottomBarPadding = 0;
        }
        new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT).gravity = Gravity.CENTER;
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;

        LinearLayout previousLayout = new LinearLayout(this);
        previousLayout.setOrientation(LinearLayout.VERTICAL);
        previousLayout.setPadding(0, spacing, 0, spacing);
        previousLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        previousLayout.setBackgroundResource(value.resourceId);
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous stops at roster index 0, and next stops at studentCount - 1; at either
                // end an alert is shown instead.
                if (currentStudent > 0) {
                    currentStudent--;
                    // The order matters. returnToRosterClass puts currentClass and the rubric
                    // names back on the launch class before recalculateScores reads currentClass
                    // and rubricCount.
                    returnToRosterClass();
                    recalculateScores();
                    refreshScoreTable();
                } else {
                    showAlert(getString(R.string.Alert), getString(R.string.FirstStudentWarning));
                }
            }
        });
        previousButton = new ImageView(this);
        previousButton.setImageResource(R.drawable.vector_previous);
        if (darkMode) previousButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            else previousButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        previousButton.setLayoutParams(buttonParams);
        previousLayout.addView(previousButton);

        LinearLayout nextLayout = new LinearLayout(this);
        nextLayout.setOrientation(LinearLayout.VERTICAL);
        nextLayout.setPadding(0, spacing, 0, spacing);
        nextLayout.setBackgroundResource(value.resourceId);
        nextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStudent < studentCount - 1) {
                    currentStudent++;
                    returnToRosterClass();
                    recalculateScores();
                    refreshScoreTable();
                } else {
                    showAlert(getString(R.string.Alert), getString(R.string.LastStudentWarning));
                }
            }
        });
        nextButton = new ImageView(this);
        nextButton.setImageResource(R.drawable.vector_next);
        if (darkMode) nextButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            else nextButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        nextButton.setLayoutParams(buttonParams);
        nextLayout.addView(nextButton);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setPadding(bottomBarPadding, 0, 0, 0);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        buttonLayout.addView(previousLayout);
        buttonLayout.addView(nextLayout);
        bottomBar.addView(buttonLayout);
        // In search mode there is no roster to step through, so the previous and next bar is
        // hidden.
        if (mode.equals("search")) bottomBar.setVisibility(View.GONE);

        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            // mutate gives the wrapped icon its own state, so the tint does not spread to other
            // users of the same drawable.
            Drawable wrappedIcon = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(wrappedIcon.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(wrappedIcon);
        }

        /*Status bar*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {
                int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        /*Main content*/
        ScrollView scrollView = new ScrollView(this);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setClipToPadding(false);
        // Side padding narrows the content on wide screens: a quarter of the width on each side
        // above 900dp, a sixth above 600dp, and 10dp at density 2 otherwise.
        if (widthDp > 900) contentLayout.setPadding(screenWidth / 4, spacing, screenWidth / 4, spacing * 2);
        else if (widthDp > 600) contentLayout.setPadding(screenWidth / 6, spacing, screenWidth / 6, spacing * 2);
        else contentLayout.setPadding(spacing * 2, spacing, spacing * 2, spacing * 2);
        scrollView.addView(contentLayout);

        studentView = new TextView(this);
        // The student name is coloured like a link and gets press feedback only in class mode, the
        // only mode in which tapping it opens the roster picker.
        if (mode.equals("class")) {
            if (darkMode) studentView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
                else studentView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        } else if (darkMode) {
            studentView.setTextColor(Color.LTGRAY);
        } else {
            studentView.setTextColor(Color.DKGRAY);
        }
        // The name and class labels share the header row: each takes a quarter of the width above
        // 900dp, a third above 600dp, and half otherwise.
        if (widthDp > 900) studentView.setWidth(screenWidth / 4);
        else if (widthDp > 600) studentView.setWidth(screenWidth / 3);
        else studentView.setWidth(screenWidth / 2);
        studentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        studentView.setPadding(spacing * 2, spacing * 2, spacing, spacing * 2);
        if (mode.equals("class")) studentView.setBackgroundResource(value.resourceId);
        studentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode.equals("class")) selectStudentPopup(studentView);
            }
        });

        classView = new TextView(this);
        if (widthDp > 900) classView.setWidth(screenWidth / 4);
        else if (widthDp > 600) classView.setWidth(screenWidth / 3);
        else classView.setWidth(screenWidth / 2);
        classView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        classView.setPadding(spacing * 2, spacing * 2, spacing, spacing * 2);
        classView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matchingClassCount is read at tap time, so it reflects the latest
                // findClassesWithStudent run rather than its value when the listener was set.
                if (matchingClassCount > 1) selectClassPopup(classView);
            }
        });

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.addView(studentView);
        headerLayout.addView(classView);
        classView.setText(classNames[currentClass]);

        scoreContainer = new LinearLayout(this);
        scoreContainer.setOrientation(LinearLayout.VERTICAL);
        scoreContainer.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        // The white rounded background is multiplied by dark grey to give a dark card in dark
        // mode.
        if (darkMode) scoreContainer.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        scoreContainer.setClipToPadding(false);
        scoreContainer.setElevation(5);
        contentLayout.addView(headerLayout);
        contentLayout.addView(scoreContainer);
        mainLayout.addView(scrollView);

        // The order is required. loadStudents fills the roster that findClassesWithStudent matches
        // against, and findClassesWithStudent needs classView, which exists by now.
        // loadRubricNames sets rubricCount before recalculateScores fills the arrays that
        // refreshScoreTable draws.
        loadScoreFormat();
        loadStudents();
        findClassesWithStudent();
        loadRubricNames();
        recalculateScores();
        refreshScoreTable();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_student_summary, menu);
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId())
        {
            // Home closes the summary. Every item, handled or not, still goes to the superclass.
            case android.R.id.home:
                this.finish();
                break;
            case R.id.Settings:
                showSettingsDialog();
                break;
            case R.id.PDF:
                exportPdf();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item=menu.findItem(R.id.Settings);
        item.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        item=menu.findItem(R.id.PDF);
        item.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        // Icons are tinted white on the black dark-mode toolbar and dark grey otherwise, matching
        // the toolbar colours chosen in onCreate.
        if (darkMode)
        {
            item=menu.findItem(R.id.Settings); item.getIcon().setColorFilter(Color.WHITE , PorterDuff.Mode.MULTIPLY);
            item=menu.findItem(R.id.PDF); item.getIcon().setColorFilter(Color.WHITE , PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            item=menu.findItem(R.id.Settings); item.getIcon().setColorFilter(Color.DKGRAY , PorterDuff.Mode.MULTIPLY);
            item=menu.findItem(R.id.PDF); item.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // onCreate restores these two values. initialClassIndex is not saved because it is read
        // again from the launch extras.
        outState.putInt("currentStudent", currentStudent);
        outState.putInt("currentClassInt", currentClass);
    }

    @Override
    public void onStart() {
        super.onStart();
        // "scoreLimits" keeps the high limit at index 1 and the low limit at index 2. The default
        // " ,70,50," splits into three entries, because split drops the trailing empty one.
        // parseInt throws if a stored entry is not a whole number.
        String[] stringArray=prefs.getString("scoreLimits", " ," +
                "70,50,").split(",");
        highThreshold = Integer.parseInt(stringArray[1]);
        lowThreshold = Integer.parseInt(stringArray[2]);
        // onStart runs after onCreate, so the table is redrawn with the stored limits instead of
        // the defaults used during onCreate.
        refreshScoreTable();
    }

    /**
     * Scans all 20 class rosters for the exact first name, last name and ID of the current
     * student. Each class index is recorded at most once, so the 20-slot array cannot overflow.
     * Roster entries are a placeholder, then triples, then one trailing entry. Example: "
     * ,Jane,Doe,07, " has 5 entries, so (5-2)/3 = 1 student. The default " , " gives 0.
     */
    public void findClassesWithStudent() {
        matchingClassCount = 0;
        boolean studentFound = false;
        for (int j = 0; j < 20; j++) {
            String[] stringArray = prefs.getString("classStudentNames" + j, " , ").split(",");
            // This local studentCount hides the field of the same name, so the launch roster's
            // count is left unchanged.
            int studentCount = (stringArray.length - 2) / 3;
            studentFound = false;
            for (int k = 0; k <  studentCount; k++) {
                // After a match in a class, the remaining entries of that roster are skipped, so a
                // duplicate entry cannot add the class twice.
                if (studentFound == false) {
                    if (firstNames[currentStudent].equals(stringArray[k * 3 + 1]) &&
                            lastNames[currentStudent].equals(stringArray[k * 3 + 2]) &&
                            studentIds[currentStudent].equals(stringArray[k * 3 + 3])) {
                        matchingClassIndexes[matchingClassCount] = j;
                        matchingClassCount = matchingClassCount + 1;
                        studentFound = true;
                    }
                }
            }
        }

        // The class label looks tappable, in the link colour, only when the student is in more
        // than one class, matching the picker's condition.
        if (matchingClassCount > 1) {
            if (darkMode) classView.
                    setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
            else classView.
                    setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        } else {
            if (darkMode) classView.
                    setTextColor(Color.LTGRAY);
            else classView.
                    setTextColor(Color.DKGRAY);
        }
    }

    /**
     * Resets both flags, then sets each one only if the package manager finds the app. A missing
     * app raises NameNotFoundException, which leaves its flag false.
     */
    public void checkPdfViewers()
    {
        hasAdobeReader=false; hasGooglePdfViewer=false;

        /*Check if Adobe Reader is Installed*/
        try {
            getPackageManager().getApplicationInfo("com.adobe.reader", 0);
            hasAdobeReader=true;
        } catch (PackageManager.NameNotFoundException e)
        {
            hasAdobeReader=false;
        }

        /*Check if Google Pdf Viewer is Installed*/
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.pdfviewer", 0);
            hasGooglePdfViewer=true;
        } catch (PackageManager.NameNotFoundException e)
        {
            hasGooglePdfViewer=false;
        }

    }

    /**
     * Lists only the classes that contain the current student. Menu item id j is a position in
     * matchingClassIndexes, not a class index.
     */
    public void selectClassPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] matchingClassNames = new String[matchingClassCount];
        for (int k = 0; k <  matchingClassCount; k++) {
           matchingClassNames[k] = classNames[matchingClassIndexes[k]];
        }
        for (int j = 0 ; j < matchingClassCount; j++)
        {
            popup.getMenu().add(Menu.NONE, j, Menu.NONE, matchingClassNames[j]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The id is mapped back to a class index. For a student in classes 0 and 4,
                // choosing item 1 selects class 4. currentStudent still indexes the launch roster,
                // which works because scores are looked up by the name-and-ID key.
                currentClass = matchingClassIndexes[item.getItemId()];
                classView.setText(classNames[currentClass]);
                loadRubricNames();
                recalculateScores();
                refreshScoreTable();
                return true;
            }
        });
        popup.show();
    }



    /**
     * Roster positions belong to the launch class, so the class is reset to it (name and rubric
     * names) before rescoring, and the classes of the newly chosen student are found.
     */
    void returnToRosterClass() {
        if (currentClass != initialClassIndex) {
            currentClass = initialClassIndex;
            classView.setText(classNames[currentClass]);
            loadRubricNames();
        }
        findClassesWithStudent();
    }

    /**
     * Lists the launch class roster in order, so each menu item id equals the roster index of that
     * student.
     */
    public void selectStudentPopup(View v) {
        PopupMenu studentPopup = new PopupMenu(this, v);

        String[] studentNames = new String[studentCount];
        for (int j=0; j< studentCount; j++) {
            studentNames[j] = firstNames[j] + " " + lastNames[j];
        }
        for (int j=0; j< studentCount; j++)
        {
            studentPopup.getMenu().add(Menu.NONE, j, Menu.NONE, studentNames[j]);
        }
        studentPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // returnToRosterClass then resets the class, because an index into the launch
                // roster is meaningless in another class.
                currentStudent=(item.getItemId());
                returnToRosterClass();
                if (matchingClassCount > 1) {
                    if (darkMode) classView.
                            setTextColor(ContextCompat.getColor(StudentSummary.this, R.color.ToolBarColorDark));
                    else classView.
                            setTextColor(ContextCompat.getColor(StudentSummary.this, R.color.ToolBarColor));
                } else {
                    if (darkMode) classView.
                            setTextColor(Color.LTGRAY);
                    else classView.
                            setTextColor(Color.DKGRAY);
                }
                recalculateScores();
                refreshScoreTable();
                return true;
            }
        });
        studentPopup.show();

    }



    /**
     * Rebuilds the whole score card from the per-rubric arrays without rescoring. It removes all
     * rows, adds one row per rubric, and adds the total line when both showTotal and
     * showCumulativeTotal are on. Call recalculateScores first whenever the student or class
     * changes.
     */
    public void refreshScoreTable() {
        final TypedValue value=new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // A single listener serves every PDF button. It reads the rubric index stored as each
        // button's tag and opens that rubric's offscreen preview.
        final View.OnClickListener pdfClickListener= new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int rubricIndex = (int)v.getTag();
                showRubricPreview(rubricIndex);
            }
        };

        int pressedColor, unpressedColor, buttonColor;
        if (darkMode == true) {
            pressedColor=Color.rgb(200, 200, 200);
            unpressedColor=Color.rgb(170, 170, 170);
            buttonColor = ContextCompat.getColor(this, R.color.ToolBarColorDark);
        } else {
            pressedColor=Color.rgb(100, 100, 100);
            unpressedColor=Color.rgb(140, 140, 140);
            buttonColor = ContextCompat.getColor(this, R.color.ToolBarColor);
        }

        studentView.setText(firstNames[currentStudent] + " " + lastNames[currentStudent]);
        scoreContainer.removeAllViews();
        // Names get a fixed 180dp width and each score column 75dp, so the columns line up from
        // row to row.
        int rubricViewWidth=(int)(180*density), gradeViewWidth=(int)(75*density);
        DecimalFormat decimalformat = new DecimalFormat("#.##");
        decimalformat.setMaximumFractionDigits(2);
        decimalformat.setMinimumFractionDigits(0);

        /*Added a percent format*/
        DecimalFormat decimalPercentFormat = new DecimalFormat("#.#%");
        decimalPercentFormat.setMaximumFractionDigits(1);


        for (int j=0; j < rubricCount; j++) {

            /*Program main view by building up score nodes*/
            LinearLayout scoreNode= new LinearLayout(this);
            scoreNode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Below 450dp the name sits above the scores. At 450dp and above they share one line,
            // and the name gets a fixed width.
            if(widthDp<450) scoreNode.setOrientation(LinearLayout.VERTICAL);
            else  scoreNode.setOrientation(LinearLayout.HORIZONTAL);
            scoreNode.setPadding(spacing * 3, spacing, spacing, spacing);      /*3 blocks from edge*/

            /*First part of score node with rubric name*/
            LinearLayout rubricInfoNode= new LinearLayout(this);
            rubricInfoNode.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout iconLayout= new LinearLayout(this);
            iconLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(35 * density), (int)(35 * density)));
            ImageView pdfButton=new ImageView(this);
            // The tag carries the rubric index to the shared click listener.
            pdfButton.setTag(j);
            pdfButton.setPadding(spacing, spacing, spacing, spacing);
            pdfButton.setImageResource(R.drawable.l_action_pdf2);
            pdfButton.setBackgroundResource(value.resourceId);
            pdfButton.setColorFilter(buttonColor);
            pdfButton.setOnClickListener(pdfClickListener);
            iconLayout.addView(pdfButton);

            TextView rubricNameView= new TextView(this);
            rubricNameView.setText(rubricNames[j]);
            rubricNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            if(darkMode) rubricNameView.setTextColor(Color.rgb(230 , 230 , 230));
                else rubricNameView.setTextColor(Color.rgb(60, 60, 60));
            if(widthDp>=450 ) rubricNameView.setWidth(rubricViewWidth);               /*Fixed width on wider screens*/
            rubricNameView.setPadding(spacing, spacing, spacing, spacing);
            rubricInfoNode.addView(iconLayout);
            rubricInfoNode.addView(rubricNameView);
            scoreNode.addView(rubricInfoNode);

            /*Second part of Score Node with Actual Scores*/
            LinearLayout scoreInfoNode= new LinearLayout(this);
            scoreInfoNode.setOrientation(LinearLayout.HORIZONTAL);

            /*Special Score for "Not Graded"*/
            if (percentScores[j] == -100) {
                TextView scoreInfoView = new TextView(this);
                scoreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                scoreInfoView.setWidth(3 * gradeViewWidth);
                scoreInfoView.setPadding(spacing, spacing, spacing, spacing);
                scoreInfoView.setGravity(Gravity.CENTER);
                scoreInfoView.setText(getString(R.string.NotGraded));
                if (darkMode) scoreInfoView.setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                else scoreInfoView.setTextColor(Color.RED);
                scoreInfoNode.addView(scoreInfoView);
                scoreNode.addView(scoreInfoNode);
            } else {

			    /*Symbol*/
                if(showSymbol) {
                    TextView scoreInfoView = new TextView(this);
                    scoreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    scoreInfoView.setWidth(gradeViewWidth);
                    scoreInfoView.setPadding(spacing, spacing, spacing, spacing);
                    scoreInfoView.setGravity(Gravity.END);
                    // Even inside the graded branch, an earned value of -100 leaves this cell
                    // blank rather than showing a symbol.
                    if (earnedPoints[j] == -100) {
                        scoreInfoView.setText("");
                    } else {
                        // With the default limits of 70 and 50, a percent of 70 is green, 69.9 is
                        // yellow and 49 is red. In dark mode the red case uses the UAColor
                        // resource instead.
                        if (percentScores[j] >= highThreshold) scoreInfoView.setTextColor(greenColor);
                        else if (percentScores[j] >= lowThreshold) scoreInfoView.setTextColor(yellowColor);
                        else if (darkMode) scoreInfoView.setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                        else scoreInfoView.setTextColor(redColor);
                        scoreInfoView.setText(scoreTexts[j]);
                    }
                    scoreInfoNode.addView(scoreInfoView);
                }

    			/*Average*/
                if(showAverage) {
                    TextView scoreInfoView = new TextView(this);
                    scoreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    scoreInfoView.setWidth(gradeViewWidth);
                    scoreInfoView.setPadding(spacing, spacing, spacing, spacing);
                    scoreInfoView.setGravity(Gravity.END);
                    if (earnedPoints[j] == -100) {
                        scoreInfoView.setText("");
                    } else {
                        if (percentScores[j] >= highThreshold) scoreInfoView.setTextColor(greenColor);
                        else if (percentScores[j] >= lowThreshold) scoreInfoView.setTextColor(yellowColor);
                        else if (darkMode) scoreInfoView.setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                        else scoreInfoView.setTextColor(redColor);
                        scoreInfoView.setText(decimalformat.format(earnedPoints[j]) + "/" + decimalformat.format(possiblePoints[j]));
                    }
                    scoreInfoNode.addView(scoreInfoView);
                }

			    /*Percent*/
                if(showPercent) {
                    TextView scoreInfoView = new TextView(this);
                    scoreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    // The percent column is 2 spacing units narrower and the total column 2 units
                    // wider, so the row width stays the same.
                    scoreInfoView.setWidth(gradeViewWidth - spacing*2);
                    scoreInfoView.setPadding(spacing, spacing, spacing, spacing);
                    scoreInfoView.setGravity(Gravity.END);

                    if (percentScores[j] == -100) {
                        scoreInfoView.setText("");
                    } else {
                        if (percentScores[j] >= highThreshold) scoreInfoView.setTextColor(greenColor);
                        else if (percentScores[j] >= lowThreshold) scoreInfoView.setTextColor(yellowColor);
                        else if (darkMode) scoreInfoView.setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                        else scoreInfoView.setTextColor(redColor);
                        scoreInfoView.setText(decimalPercentFormat.format(percentScores[j]/100));
                    }
                    scoreInfoNode.addView(scoreInfoView);
                }

			    /*Total*/
                if(showTotal) {
                TextView scoreInfoView = new TextView(this);
                scoreInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                scoreInfoView.setWidth(gradeViewWidth + spacing*2);
                scoreInfoView.setPadding(spacing, spacing, spacing, spacing);
                scoreInfoView.setGravity(Gravity.END);
                // The total cell is blank when the cumulative earned value is -100. Its colour
                // still follows the rubric's percent, not the cumulative ratio.
                if (cumulativeEarned[j] == -100) {
                    scoreInfoView.setText("");
                } else {
                    if (percentScores[j] >= highThreshold) scoreInfoView.setTextColor(greenColor);
                    else if (percentScores[j] >= lowThreshold) scoreInfoView.setTextColor(yellowColor);
                    else if (darkMode) scoreInfoView.setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                    else scoreInfoView.setTextColor(redColor);
                    scoreInfoView.setText(decimalformat.format(cumulativeEarned[j]) + "/" + decimalformat.format(cumulativePossible[j]));
                }
                scoreInfoNode.addView(scoreInfoView);
                }

                scoreNode.addView(scoreInfoNode); }

            scoreContainer.addView(scoreNode);

        }

        /*Add total of all rubrics*/
        if (showTotal) {
            if (showCumulativeTotal) {
                LinearLayout totalNode= new LinearLayout(this);
                totalNode.setOrientation(LinearLayout.HORIZONTAL);
                totalNode.setPadding(spacing * 3, spacing, spacing, spacing);      /*3 blocks from edge*/

                TextView totalDescription = new TextView(this);
                totalDescription.setText(getString(R.string.Total));
                totalDescription.setGravity(Gravity.END);
                totalDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                totalDescription.setWidth(rubricViewWidth);
                totalDescription.setPadding(spacing, spacing, spacing, spacing);
                TextView totalScoreView= new TextView(this);
                totalScoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                totalScoreView.setPadding(spacing, spacing, spacing, spacing);
                totalScoreView.setText(totalScore);
                if(darkMode) {
                    totalDescription.setTextColor(Color.rgb(220, 220, 220));
                    totalScoreView.setTextColor(Color.rgb(220, 220, 220));
                } else {
                    totalDescription.setTextColor(Color.rgb(60, 60, 60));
                    totalScoreView.setTextColor(Color.rgb(60, 60, 60));
                }
                totalNode.addView(totalDescription);
                totalNode.addView(totalScoreView);

                scoreContainer.addView(totalNode);
            }
        }
    }



    /**
     * Returns the CSS for the report. roundLeft and roundRight round the outer top corners of the
     * header row, straight styles the middle header cells, and watermark lays large rotated faint
     * text over the page.
     */
    public String buildPdfStyle() {
        return "<style>\n"+
                "th.straight {color: #FFFFFF;\n"+
                "padding-top: 7px}\n"+
                "th.roundRight {border-radius: 0 10px 0 0;\n"+"" +
                "    color: #FFFFFF}\n"+
                "th.roundLeft {border-radius: 10px 0 0 0;\n"+
                "color: #FFFFFF}\n"+
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n"+
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n"+
                ".watermark {\n"+
                "    position: absolute;\n"+
                "    color: #929292;\n"+
                "    opacity: 0.25;\n"+
                "    font-size: 130;\n"+
                "    width: 100%;\n"+
                "    transform: rotate(-15deg);\n"+
                "    height: 70%;\n"+
                "    top: 10%;    \n"+
                "    text-align: center;\n"+
                "    z-index: 0;\n"+
                "}"+
                "</style>\n\n";

    }


    /**
     * Builds the summary report HTML from the same arrays and flags as refreshScoreTable. An
     * optional logo and header come first, then the name and class, the table and an optional
     * total. Ungraded cells show a red "Not graded" text instead of being left blank.
     */
    public String buildHtmlReport() {
        /*Build Table*/
        DecimalFormat decimalformat = new DecimalFormat("#.##");
        decimalformat.setMaximumFractionDigits(2);
        decimalformat.setMinimumFractionDigits(0);

        /*Added a percent format*/
        DecimalFormat decimalPercentFormat = new DecimalFormat("#.#%");
        decimalPercentFormat.setMaximumFractionDigits(1);


        StringBuilder stringBuilder=new StringBuilder();
        Bitmap bitmap;
        ByteArrayOutputStream streamBitmap;
        byte[] imageInByte;
        String imageBase64="";
        int logoWidth, logoHeight;
        logoHeight=50;
        String headerText;
        File logoFile=new File(getExternalFilesDir(null) + "/Logo.png");
        // Header text is stored as lines separated by "#!", with "*!" standing for a comma inside
        // a line.
        headerText=prefs.getString("pdfHeaderText", "");

        if(logoFile.exists()) {
            String logoFilePath=getExternalFilesDir(null) + "/Logo.png";
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), logoFilePath);
            bitmap = bitmapDrawable.getBitmap();
            streamBitmap = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, streamBitmap);
            imageInByte = streamBitmap.toByteArray();
            imageBase64 = BaseEncoding.base64().encode(imageInByte);
            // The logo is drawn 50 pixels high with its width kept in proportion. A 300 by 100
            // logo becomes 150 by 50.
            logoWidth = (logoHeight*bitmap.getWidth()) / bitmap.getHeight();
            stringBuilder.append("<TABLE BORDER=\"0\">");
            stringBuilder.append("<TR><TD>");
            stringBuilder.append("<img src=\"data:image/png;base64," + imageBase64 + "\" " +
                    "width=\""+ logoWidth +"\" height=\""+ logoHeight +"\">" + "</TD>");
            stringBuilder.append("<TD><I>" + "<FONT SIZE=2>");
            String[] headerLines= headerText.split("#!");
            for (int j = 0; j < headerLines.length; j++) {
                stringBuilder.append(headerLines[j].replace("*!",",") + "<BR>");
            }
            stringBuilder.append("</I></TD></TR>");
            stringBuilder.append("</TABLE>");
            stringBuilder.append("<BR><BR>");
        } else {
            // Without a logo, header lines are still printed when header text exists. With
            // neither, the report starts directly with the student's name.
            if (!headerText.equals("")) {
                String[] headerLines= headerText.split("#!");
                for (int j = 0; j < headerLines.length; j++) {
                    stringBuilder.append(headerLines[j].replace("*!",",") + "<BR>");
                }
                stringBuilder.append("<BR><BR>");
            }
        }

        stringBuilder.append("<body style='margin:20;'>");
        stringBuilder.append("<html><head>" + buildPdfStyle() + "</head>");
        stringBuilder.append(firstNames[currentStudent] + " " + lastNames[currentStudent] + "<BR>");
        stringBuilder.append(classNames[currentClass] + "<br><br>");
        stringBuilder.append("<TABLE BORDER=\"0\" cellpadding=\"6\" style=\"border-collapse:collapse;\">"+"<FONT SIZE=2>");

        // The watermark is added only when GlobalVar reports neither ready nor saved.
        if (!globalVar.getReady() && !globalVar.getSaved()) {
            stringBuilder.append("<div class = \"watermark\"><I>" +
                    getString(R.string.WaterMarkText) +"</I></div>");
        }

        /********************************* Table Header **********************************/
        stringBuilder.append("<TR><TH class=\"roundLeft\" bgcolor=\"303AA6\"><B><FONT SIZE=2>" +
                getString(R.string.Rubric) + "</B></TH>");
        // Font size 2 is used for the header and all data cells.
        int percentSize = 2;
        // Each header cell is given roundRight only when no later column is shown, so exactly the
        // last visible column rounds the top-right corner. For example, with only symbol and
        // percent on, Symbol is straight and Percent is rounded.
        if(showSymbol) {
            if(!showAverage && !showPercent && !showTotal)
                stringBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=" + percentSize + "><B>&nbsp"
                        + getString(R.string.Symbol) + "&nbsp</B></TH>");
            else stringBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\">" +
                    "<FONT SIZE=" + percentSize + " FONT COLOR=\"FFFFFF\"><B>&nbsp" +
                                getString(R.string.Symbol) + "&nbsp</B></Th>");

        }
        if(showAverage) {
            if (!showPercent && !showTotal)
                stringBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=" + percentSize + "><B>&nbsp"
                        + getString(R.string.Average) + "&nbsp</B></TH>");
            else stringBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\">" +
                    "<FONT SIZE=" + percentSize + " FONT COLOR=\"FFFFFF\"><B>&nbsp" +
                    getString(R.string.Average) + "&nbsp</B></Th>");
        }
        if(showPercent) {
            if(!showTotal) stringBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=" + percentSize + "><B>&nbsp"
                    + getString(R.string.Percent) + "&nbsp</B></TH>");
            else stringBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\">" +
                    "<FONT SIZE=" + percentSize + " FONT COLOR=\"FFFFFF\"><B>&nbsp" +
                    getString(R.string.Percent) + "&nbsp</B></Th>");
        }
        if(showTotal) {
            stringBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">" +
                    "<FONT SIZE=" + percentSize + "><B>&nbsp" +
                    getString(R.string.Total) + "&nbsp</B></TH>");
        }
        stringBuilder.append("</TR>");

        for (int j=0; j< rubricCount; j++) {

            /*Set Color of Row*/
            String rowBgColor;
			// Alternate rows are shaded, starting with the lighter grey on the first rubric.
			if (j%2==0) rowBgColor= "BGCOLOR=\"#F5F5F5\"";     /*Even numbered rows*/
            else rowBgColor= "BGCOLOR=\"#EBEBEB\"";            /*Odd numbered rows*/
            stringBuilder.append("<TR " + rowBgColor + ">" + "<TD><FONT SIZE=" + percentSize + ">");
            stringBuilder.append("&nbsp&nbsp" + (rubricNames[j].replace("*!",",") +
                    "&nbsp&nbsp"));
            stringBuilder.append("</TD>");

            if(showSymbol) {
                if (earnedPoints[j] == -100) {
                    String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                    // The colour ints are written as hex after dropping alpha. greenColor, rgb(71,
                    // 176, 69), becomes "#47B045".
                    scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    stringBuilder.append("<TD align=\"center\"> "+scoreStr+getString(R.string.NotGraded)+"</TD>");
                } else {
                    // Uses the same green, yellow and red limits as the on-screen table.
                    if(percentScores[j] >= highThreshold) {
                        String scoreStr="<FONT SIZE=2" + " FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else if(percentScores[j] >= lowThreshold)  {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    }
                    stringBuilder.append(scoreTexts[j] + "</TD>");
                }
            }
            if(showAverage) {
                if (earnedPoints[j] == -100) {
                    String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                    scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    stringBuilder.append("<TD align=\"center\"> "+scoreStr+getString(R.string.NotGraded)+"</TD>");
                } else {
                    if(percentScores[j] >= highThreshold) {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else if(percentScores[j] >= lowThreshold)  {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    }
                    stringBuilder.append(decimalformat.format(earnedPoints[j]) + "/" + decimalformat.format(possiblePoints[j]) + "</TD>");
                }
            }
            if(showPercent) {

                if (percentScores[j] == -100) {
                    String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                    scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    stringBuilder.append("<TD align=\"center\"> "+scoreStr+getString(R.string.NotGraded)+"</TD>");
                } else {

                    if(percentScores[j] >= highThreshold) {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else if(percentScores[j] >= lowThreshold)  {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    } else {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\">" + scoreStr);
                    }
                    stringBuilder.append(decimalPercentFormat.format(percentScores[j]/100) + "</TD>");
                }
            }

            /*Total Score*/
            if(showTotal) {
                if (cumulativeEarned[j] == -100) {
                    String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                    scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    stringBuilder.append("<TD align=\"center\">" +scoreStr+ getString(R.string.NotGraded)+"</TD>");
                } else {

                    if(percentScores[j] >= highThreshold) {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\"> " + scoreStr);
                    } else if(percentScores[j] >= lowThreshold)  {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\"> " + scoreStr);
                    } else {
                        String scoreStr="<FONT SIZE=2"+" FONT COLOR = \"" ;
                        scoreStr=scoreStr + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                        stringBuilder.append("<TD align=\"center\"> " + scoreStr);
                    }
                    stringBuilder.append(decimalformat.format(cumulativeEarned[j]) + "/" +
                            decimalformat.format(cumulativePossible[j]) + "</TD>");
                }
            }
            stringBuilder.append("</TR>");
        }


        /*Add total of all rubrics*/
        stringBuilder.append("</TABLE>");
        // Matches the on-screen rule: the grand total appears only when both the total column and
        // the cumulative-total setting are on.
        if(showTotal) {
            if (showCumulativeTotal) {
                stringBuilder.append("<br><br>&nbsp&nbsp" +
                        getString(R.string.Total) + ":&nbsp&nbsp");
                stringBuilder.append(("&nbsp&nbsp" + totalScore) + "&nbsp&nbsp");
            }
        }
        return stringBuilder.toString();

    }



    /*Loads the rubric offscreen so the page size can be chosen before the PDF export*/
    public void showRubricPreview(int rubricIndex) {
        String currentClassName, currentRubricName, htmlString;
        MainScreenOpener mainScreenOpener=new MainScreenOpener();

        /*Create HTML Report*/
        currentClassName=classNames[currentClass];
        currentRubricName=rubricNames[rubricIndex];
        htmlString=mainScreenOpener.buildScoreHtml(this,
                currentClass, currentClassName,
                rubricIndex, currentRubricName, firstNames[currentStudent],
                lastNames[currentStudent], studentIds[currentStudent],
                globalVar.getReady(), globalVar.getSaved());

        /*Adjust Layout*/
        LinearLayout previewLayout=new LinearLayout(this);
        // The layout gets a fixed 1000 by 500 size, but it is never attached to the window; the
        // WebView renders offscreen.
        previewLayout.setLayoutParams(new LinearLayout.LayoutParams(1000, 500));
        final WebView webview=new WebView(this);
        previewLayout.addView(webview);

        /*Count rubric columns and rows*/
        int currentKey=currentClass*100+rubricIndex;
        String[] columnHeaders=prefs.getString("columnHeaders" + currentKey, " ,,, ").split(",");
        String[] rowHeaders=prefs.getString("rowHeaders" + currentKey, " ,,, ").split(",");
        // The stored header lists have a placeholder and a trailing entry, hence length minus 2.
        // The default " ,,, " splits into four entries and gives 2 columns and 2 rows.
        int columnCount = columnHeaders.length - 2;
        int rowCount = rowHeaders.length - 2;

        /*Build Content*/
        if (columnCount>= rowCount +2) {
            webview.layout(0, 0, 1300, 500);

        } else {
            webview.layout(0, 0, 1000, 500);
        }
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // An initial scale of 100 renders the page at 100% instead of letting the WebView pick a
        // zoom.
        webview.setInitialScale(100);
        webview.loadDataWithBaseURL(null, htmlString, "text/HTML", "UTF-8", null);
        // The client receives the counts and the rubric index so the size check that runs after
        // loading has them.
        webview.setWebViewClient(new PdfLoadClient( this,
                columnCount, rowCount, webview,
                rubricIndex));
    }




    /**
     * Fills all 20 class names from "classNames". An empty entry, or a list too short to reach
     * class j, gives the localized "Class" string followed by j + 1, so the third class becomes
     * "Class 3". Here "*!" is removed, not turned into a comma.
     */
    public void loadClassNames()
    {
        String [] stringArray=prefs.getString ("classNames" , " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        for (int j=0; j<20; j++) {
            if (stringArray.length > j+1) {
                if (stringArray[j + 1].equals("")) {
                    classNames[j]=getString(R.string.Class) + " " + (j+1);
                } else {
                    classNames[j]=stringArray[j + 1].replace("*!", "");
                }
            } else {
                classNames[j]=getString(R.string.Class) + " " + (j+1);
            }
        }
    }


    /**
     * Reads the current class's "rubricNames" list, which has a placeholder and a trailing entry.
     * For example, " ,Essay,Lab*!Report, " splits into four entries, giving rubricCount 2 and the
     * names "Essay" and "Lab,Report".
     */
    public void loadRubricNames()
    {
        String[] stringArray=prefs.getString ("rubricNames" + currentClass, getString(R.string.DefaultRubric1)).split(",");
        rubricCount=stringArray.length-2;
        for (int j=0; j<rubricCount; j++) {
            rubricNames[j]=stringArray[j + 1].replace("*!", ",");        /*Names can have a comma by *!*/

        }
    }


    /**
     * The roster is stored as first name, last name, ID triples after a placeholder. Example: "
     * ,Jane,Doe,07, " gives one student.
     */
    public void loadStudents()
    {
        // The roster always comes from initialClassIndex, not currentClass, so roster positions
        // stay fixed while the user switches classes.
        String[] stringArray = prefs.getString("classStudentNames" + initialClassIndex, " , ").split(",");
        // The default " , " splits into two entries, which gives 0 students.
        studentCount=((stringArray.length-2)/3);
        for (int j=0; j<studentCount; j++)
        {
            // Student j occupies entries 3j+1, 3j+2 and 3j+3, after the placeholder at index 0.
            firstNames[j] = stringArray[j * 3 + 1];
            lastNames[j] = stringArray[j * 3 + 2];
            studentIds[j] = stringArray[j * 3 + 3];
        }
    }

}
