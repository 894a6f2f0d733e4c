/*
 * Editing screen for one rubric: a grid of row headers, column headers with points, cell
 * descriptions and per-row quick comments, plus its title, total points and three option switches.
 * The rubric's data lives in the "UserDB" shared preferences under keys ending in the rubric id,
 * as comma-joined strings framed by a " ," prefix and a " " suffix, with commas inside text stored
 * as "*!" and line breaks as "#!". onCreate builds the toolbar, the info panel and a fixed pool of
 * views for up to 20 rows and 10 columns; onStart reloads names and grid from preferences, and
 * refreshUi attaches just the rows and columns in use. Edits follow one cycle: change the arrays,
 * stage strings with the save methods, commit, then reload and refresh, while single cells,
 * headers and comments are edited in the separate EditCells activity. Renaming the rubric also
 * renames its local photo and audio files and repeats those renames on Dropbox or Google Drive in
 * background tasks.
 */
package com.apps.ips.rubricscorer2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The arrays below are sized for the largest rubric the screen supports, maxRows rows by 10
 * columns, and rowCount and columnCount mark how much of them is live. Values past those counts
 * can stay in memory, but the save methods leave them out when they rebuild the stored strings, so
 * they are gone after the next load.
 */
public class EditRubric extends AppCompatActivity {
    int prefsMode = Context.MODE_PRIVATE;
    SharedPreferences prefs;
    /**
     * One editor is shared by every save method. The save methods only stage strings on it and
     * nothing reaches storage until a caller runs commit, so a change must be committed before
     * loadRubricFromPrefs can read it back.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Both flags are read from the application object in onCreate and again in onStart; together
     * with classIndex they decide in refreshUi whether the quick comment columns can be opened.
     */
    boolean isFreeTrial;
    boolean isSubscribed;

    int classIndex = 0;
    int rubricIndex = 0;
    /**
     * Combined as classIndex * 100 + rubricIndex in onCreate, so class 2, rubric 3 gives 203. The
     * id ends every per-rubric preference key, and copyRubricFromPrefs builds a source id from a
     * picked class and rubric the same way.
     */
    int rubricId = 0;
    /**
     * Upper bound on rows, matching the 2 to 20 choices in selectRowPopup, the clipboard import
     * check and the cases of distributeRowWeights. It also keeps the view tag ranges apart: row
     * headers use 110 to 129 and positive comments start at 130, so more than 20 rows would make
     * the ranges overlap.
     */
    int maxRows = 20;
    boolean darkMode;

    /**
     * Density factor passed in by the caller, used to turn dp sizes into pixels; a cell is 140 *
     * scale wide and cellPadding is 5 * scale, so at scale 2 that is 280 and 10 pixels.
     */
    float scale;
    int cellPadding;
    /**
     * "phone" and "stablet" lock the screen to portrait in onCreate, and "ltablet" raises the grid
     * text size from 10 to 11 in refreshUi.
     */
    String deviceType;
    /**
     * Compared in rubricOptionsPopup to choose how clipboard import starts.
     */
    String market;

    /**
     * Resolved in onCreate before buildUi runs, because buildUi and the title row read its
     * resourceId to give tappable views their touch feedback background.
     */
    TypedValue selectableItemBackground;


    // true until the row weighting switch has changed once
    boolean weightingInitialized = true;

    /**
     * These mirror the three switches: loadRubricFromPrefs sets them from preferences, and the
     * switch listeners write them back under includeComments, reverseOrder and customRowWeighting
     * followed by the rubric id.
     */
    boolean includeComments = true;
    boolean reverseOrder = false;
    boolean customRowWeighting = false;

    // dropbox fields
    DbxClientV2 dropboxClient;
    /**
     * Read from preferences in onCreate; when present it creates dropboxClient, and
     * renamePhotosAndAudio only starts the Dropbox sync while it is non-null.
     */
    String dropboxToken;

    // google drive fields
    GoogleAccountCredential driveCredential;
    /**
     * Full Drive scope requested for the account credential built in onCreate.
     */
    private static final String [] driveScopes = { DriveScopes.DRIVE };
    /**
     * Transport and JSON factory handed to Drive.Builder in onStart.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Built in onStart only when the credential has a saved account name; renamePhotosAndAudio
     * starts DriveSyncTask under the same account check, and the task uses this service for all
     * its calls.
     */
    Drive driveService;

    // photo rename fields
    int photoRenameCount = 0;
    /**
     * Old and new file names of the latest rename, filled by renamePhotosAndAudio and read by both
     * sync tasks; photoRenameCount tells how many leading slots are valid, and the capacity of
     * 1000 bounds how many files a single rename can record.
     */
    String [] oldPhotoNames = new String [1000];
    String[] newPhotoNames = new String[1000];

    // audio rename fields
    int audioRenameCount = 0;
    /**
     * Audio counterpart of the photo name arrays, counted by audioRenameCount.
     */
    String [] oldAudioNames = new String [1000];
    String[] newAudioNames = new String[1000];

    // array variables
    String [] rubricNames = new String [100];
    String[] rowHeaders = new String[maxRows];
    String[] columnHeaders = new String[10];
    /**
     * Ten values are saved and loaded whatever columnCount is, so the points of hidden columns
     * survive a change of column count.
     */
    double[] columnPoints = new double[10];
    /**
     * Percent weight per row; distributeRowWeights fills them so they add up to 100 for any count
     * from 2 to 20.
     */
    int[] rowWeights = new int[maxRows];
    /**
     * Indexed [row][column] and saved row by row with columnCount cells per row, so the stored
     * string only reads back correctly with the column count saved alongside it.
     */
    String[][] cellDescriptions = new String[maxRows][10];
    /**
     * Ten per row: slots 0 to 4 fill the positive comment box and slots 5 to 9 the negative one in
     * refreshUi.
     */
    String[][] quickComments = new String[maxRows][10];


    // UI fields
    private ObservableScrollView headerScroll = null;
    /**
     * The column headers and the cell grid sit in separate scroll views whose listeners in
     * onCreate copy each one's scroll position to the other, keeping headers above their cells.
     */
    private ObservableScrollView bodyScroll = null;
    ScrollView scrollView;
    LinearLayout rootLayout, mainLayout, headerRowLayout, cellsLayout, commentsLayout, rowHeadersLayout, columnHeadersLayout;
    LinearLayout positiveNotesLayout, negativeNotesLayout;
    /**
     * View pools built once in buildUi for the maximum size; refreshUi detaches and re-adds the
     * first rowCount rows and columnCount columns instead of creating new views.
     */
    LinearLayout [] columnHeaderLayouts= new LinearLayout[10];
    LinearLayout [] rowLayouts = new LinearLayout[maxRows];
    LinearLayout [] rowHeaderLayouts = new LinearLayout[maxRows];
    LinearLayout [][] cellLayouts = new LinearLayout[maxRows][10];
    LinearLayout [] rowPositiveLayouts = new LinearLayout[maxRows];
    LinearLayout [] rowNegativeLayouts = new LinearLayout[maxRows];
    TextView cornerView;
    TextView rubricTitleView, rowCountView, columnCountView, totalPointsView;
    TextView commentsHeaderView, positiveNotesView, negativeNotesView;

    TextView [] columnTitleViews = new TextView[10];
    TextView [] columnDescriptionViews = new TextView [10];
    TextView [] columnPointViews = new TextView[10];
    TextView [] rowTitleViews = new TextView[maxRows];
    TextView [] rowDescriptionViews = new TextView[maxRows];
    TextView [] rowWeightViews = new TextView[maxRows];
    /**
     * Cells are tagged 200 + 10 * row + column, which cellClickListener turns back into a
     * position.
     */
    TextView [][] cellViews = new TextView [maxRows][10];
    /**
     * Shown in place of the two comment boxes when comments are on but the class has no access to
     * quick comments.
     */
    TextView [] rowCommentPlaceholderViews = new TextView[maxRows];
    TextView [] rowPositiveViews = new TextView[maxRows];
    TextView [] rowNegativeViews =new TextView [maxRows];

    /**
     * Their listeners are set in onCreate and also fire when loadRubricFromPrefs changes their
     * checked state.
     */
    SwitchCompat includeCommentsSwitch, reverseOrderSwitch, customRowWeightingSwitch;

    /**
     * Empty means the total follows the default, the highest column's points times the row count;
     * otherwise it holds an integer the user typed, saved under percentPoints plus the rubric id.
     */
    String totalPointsText;
    /**
     * Set by showImportRubricDialog in stored form just before copyRubricFromPrefs reads it.
     */
    String importedRubricName;

    /**
     * Not stored on their own: loadRubricFromPrefs derives them from how many headers the stored
     * strings hold, so saveColumnData and saveRowHeaders fix them for the next load.
     */
    int columnCount;
    int rowCount;
    int rubricCount;
    int screenWidth;
    /**
     * Screen width in dp, used in onCreate to pick the width of the rubric title.
     */
    int screenWidthDp;

    private void showToast(String messageText) {
        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
    }

    // listener to show the edit cells dialog
    View.OnClickListener columnHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Column header layouts carry tag c + 100, so subtracting 100 gives the column; tag
            // 104 opens the editor for column 4.
            int c = (int) view.getTag() - 100;
            openColumnHeaderEditor(c);
        }
    };

    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Row header layouts are tagged r + 110, so with at most 20 rows the range 110 to 129
            // stays clear of the column tags below it and the comment tags from 130 up.
            int r = (int) view.getTag() - 110;
            showRowPopup(rowHeaderLayouts[r], r);
        }
    };

    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag() - 200; // our cells have a tag of 200-399
            // Division splits the index back into its parts: tag 234 gives index 34, that is row 3
            // and column 4. This works because there are at most 10 columns per row.
            int r = index / 10;
            int c = index % 10;
            openCellEditor(r, c);
        }
    };

    View.OnClickListener positiveCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Positive comment views are tagged r + 130, giving 130 to 149 for 20 rows, just below
            // the negative range.
            int r = (int) view.getTag() - 130;
            openCommentEditor("positive", r);
        }
    };

    View.OnClickListener negativeCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Negative comment views start at 150, so the view of row 5 carries 155.
            int r = (int) view.getTag() - 150;
            openCommentEditor("negative", r);
        }
    };

    /**
     * Dialog to rename the rubric. The stored name keeps commas as "*!", so it is decoded for the
     * text box and encoded again on save; line breaks are stripped because the name sits in a
     * comma-joined list.
     */
    public void showEditTitleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.EditRubricTitle));

        int width = (int)(180 * scale);

        final EditText input = new EditText(this);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(width);
        input.setSingleLine(true);
        input.setHint(getString(R.string.Title));
        input.setText(rubricNames[rubricIndex].replace("*!", ","));
        input.setSelection(input.getText().length());  // make the cursor position the end of the text view

        LinearLayout hLayout = new LinearLayout(this);
        hLayout.setOrientation(LinearLayout.VERTICAL);
        hLayout.setPadding(cellPadding * 2,0, cellPadding * 2,0);
        hLayout.addView(input);

        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so it shows over the dialog; both buttons hide it again with
        // HIDE_IMPLICIT_ONLY.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        builder.setView(hLayout);

        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // replace commas with a special character if the user entered them
                String nameText = input.getText().toString().replace(",", "*!").replace("\n", "").replace("\r", "");
                // Must run before rubricNames is overwritten, because renamePhotosAndAudio reads
                // the old title from rubricNames to find which media files to rename.
                renamePhotosAndAudio(input.getText().toString());

                rubricNames[rubricIndex] = nameText;
                // The title view gets the typed text with plain commas, while the stored copy has
                // them as "*!"; both drop line breaks.
                rubricTitleView.setText(input.getText().toString().replace("\n", "").replace("\r", ""));

                // Staged and committed right away, so the new name list is stored before the
                // dialog closes.
                saveRubricNames();
                prefsEditor.commit();
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        // set the focus to the edit text
        input.requestFocus();
    }

    /**
     * Lets the user set the total the rubric is scored out of, or clear it to return to the
     * computed default.
     */
    public void showTotalPointsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.TotalPoints));
        builder.setMessage(getString(R.string.TotalPointsMessage));

        int width = (int)(180 * scale);

        final EditText input = new EditText(this);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        // The number input type limits the keyboard to digits, yet the save handler still parses
        // the text and handles a failed parse.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setWidth(width);
        input.setSingleLine(true);
        input.setHint(getString(R.string.TotalPoints));
        input.setText(totalPointsText);
        input.setSelection(input.getText().length());  // make the cursor position the end of the text view

        LinearLayout hLayout = new LinearLayout(this);
        hLayout.setOrientation(LinearLayout.VERTICAL);
        hLayout.setPadding(cellPadding * 2,0, cellPadding * 2,0);
        hLayout.addView(input);

        // pop up the keyboard on top of the dialog
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        builder.setView(hLayout);

        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // an empty entry falls back to the maximum possible points
                String text = input.getText().toString().trim();
                if (text.equals("")) {
                    // The default total is the last column's points times the row count: points 1,
                    // 2, 3, 4 over four columns and 5 rows give 20.0. Joining the double to a
                    // string keeps the ".0", while loadRubricFromPrefs formats the same value as
                    // 20.
                    totalPointsView.setText("" + columnPoints[columnCount - 1] * rowCount);
                    totalPointsText = "";
                }
                else {
                    try {
                        // The parse only validates; the typed text itself is what gets shown and
                        // saved.
                        Integer.parseInt(text);
                        totalPointsView.setText(text);
                        totalPointsText = text;
                    } catch (NumberFormatException ne) {
                        // A number that does not fit an int, such as eleven nines, still shows but
                        // is saved as empty, so the next load shows the computed default instead.
                        totalPointsView.setText(text);
                        totalPointsText = "";
                    }
                }
                // Saved even when empty, which is how a cleared total returns to the default on
                // later loads.
                prefsEditor.putString("percentPoints" + rubricId, totalPointsText);
                prefsEditor.commit();

                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        // set the focus to the edit text
        input.requestFocus();
    }

    /**
     * Replaces the title, column headers, row headers and cell descriptions with a tab-separated
     * grid from the clipboard, as copied from a spreadsheet: the first line holds the title and
     * column headers, and each later line holds a row header followed by its cells.
     */
    public void importFromClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm.hasPrimaryClip()) {
            ClipData clipData = cm.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            // A clip holding a URI or an intent instead of text is read as text too.
            String text = item.coerceToText(this).toString();

            Log.e("RUBB33", "styled: " + text);
            Log.e("RUB33", text);

            // Splits on line breaks outside double quotes: the lookahead accepts a break only when
            // an even number of quote marks follows it, so a break inside a quoted multi-line cell
            // stays in that cell. A title line plus two rows gives three parts.
            String[] lines = text.split("\n" + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // The first part is the title line, so the others are rows; the column count is the
            // number of tab fields after the title, so "Rubric\tLow\tMid\tHigh" gives 3 columns.
            int rowNum = lines.length - 1;
            int colNum = lines[0].split("\t").length - 1;

            Log.e("RUBBB", "colNum: " + colNum);

            // Accepts 2 to maxRows rows and 2 to 10 columns, the same ranges the count pickers
            // offer; a clip outside them gets the formatting help alert.
            if (!(rowNum < 2 || rowNum > maxRows || colNum < 2 || colNum > 10)) {
                boolean isValid = true;
                // check if our clipboard has multi line cells
                for (int i=0; i<rowNum; i++) {
                    // The added space keeps a trailing empty cell: "Row\tA\t" splits into two
                    // parts because split drops trailing empty strings, while "Row\tA\t " gives
                    // three. A row whose field count differs from the header line's marks the clip
                    // invalid.
                    String [] row = (lines[i + 1] + " ").split("\t");
                    if (row.length != colNum + 1) {
                        isValid = false;
                    }
                }

                if (isValid) {
                    // load data into the corresponding data fields
                    String[] titleLine = lines[0].split("\t");
                    rubricTitleView.setText(titleLine[0]);
                    // The first field of the header line becomes the rubric name, stored with its
                    // commas encoded.
                    rubricNames[rubricIndex] = titleLine[0].replace(",", "*!");
                    rowCount = rowNum;
                    columnCount = colNum;

                    for (int c = 0; c < columnCount; c++) {
                        titleLine = lines[0].split("\t");
                        // A quoted header can span lines; its first line becomes the title and
                        // later lines the description, joined with "#!". "Level\nDesc1\nDesc2"
                        // becomes "Level#!Desc1#!Desc2", which refreshUi splits back into a bold
                        // title and two description lines.
                        String [] headerLines = titleLine[c + 1].split("\n");
                        if (headerLines.length == 1) {
                            // Quote marks and carriage returns are removed and commas encoded, so
                            // the header fits into the comma-joined stored list.
                            columnHeaders[c] = titleLine[c + 1].replace("\"", "").replace(",", "*!").replace("\r", "");
                        }
                        else {
                            columnHeaders[c] = headerLines[0].replace("\"", "").replace(",", "*!").replace("\r", "")+"#!";
                            for (int i=1; i<headerLines.length; i++) {
                                if (i>1) columnHeaders[c]+="#!";
                                columnHeaders[c]+=headerLines[i].replace("\"", "").replace(",", "*!").replace("\r", "");
                            }
                        }
                    }

                    for (int r = 0; r < rowCount; r++) {
                        // Same trailing-space step as in the validity check, so a row ending in an
                        // empty cell still has columnCount + 1 fields.
                        String[] rowDescriptions = (lines[r + 1] + " ").split("\t");
                        String [] headerLines = rowDescriptions[0].split("\n");

                        if (headerLines.length == 1) {
                            rowHeaders[r] = rowDescriptions[0].replace(",", "*!");
                        }
                        else {
                            rowHeaders[r] = headerLines[0].replace("\"", "").replace(",", "*!").replace("\r", "")+"#!";
                            for (int i=1; i<headerLines.length; i++) {
                                if (i>1) rowHeaders[r]+="#!";
                                rowHeaders[r]+=headerLines[i].replace("\"", "").replace(",", "*!").replace("\r", "");
                            }
                        }
                        for (int c = 0; c < columnCount; c++) {
                            // Each cell is trimmed, its quote marks dropped and its lines joined
                            // with "#!"; refreshUi shows each marker as the start of a new bullet
                            // line.
                            String [] cellLines = rowDescriptions[c + 1].trim().replace("\"", "").split("\n");
                            String saveString = "";
                            for (int i=0; i<cellLines.length; i++) {
                                if (i!=0) saveString+="#!";
                                saveString+=cellLines[i].replace("\r", "");
                            }
                            cellDescriptions[r][c] = saveString.replace(",", "*!");
                        }
                    }

                    // The save methods use the new rowCount and columnCount, so the stored strings
                    // are cut to the pasted size before the single commit.
                    saveRubricNames();
                    saveColumnData();
                    saveRowHeaders();
                    saveCellDescriptions();
                    prefsEditor.commit();
                    // The row count may have changed, so the weights are split evenly again.
                    distributeRowWeights();

                    // The reload reads back what was just committed. Quick comments are neither
                    // cleared nor saved by the import, so each row keeps the stored comments of
                    // the row that had its position.
                    loadRubricFromPrefs();
                    refreshUi();
                } else {
                    // Reached when a line has a different number of tab fields than the header
                    // line, as happens with unquoted line breaks inside a cell.
                    showAlert(getString(R.string.Alert), getString(R.string.RubricSpreadsheetMultipleLineWarning));
                }
            }
            else {
                // throw alert on how to format our clipboard text
                showClipboardAlert();
            }
        } else {
            showNoClipboardAlert();
        }
    }

    /**
     * Copies another rubric's stored grid and switches into this rubric's keys, keeping this
     * rubric's id and putting the imported name in this rubric's slot of the name list.
     */
    public void copyRubricFromPrefs(int sourceRubricId) {
        rubricNames[rubricIndex] = importedRubricName.replace(",","*!");

        // Fallbacks match those in loadRubricFromPrefs, so a source with nothing saved copies a
        // blank grid of 2 rows by 2 columns with points 1 to 10.
        String allColumnHeaders = prefs.getString("columnHeaders" + sourceRubricId, " ,,, ");
        String allRowHeaders = prefs.getString("rowHeaders" + sourceRubricId, " ,,, ");
        String allColumnPoints = prefs.getString("columnPoints" + sourceRubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
        String allCellDescriptions = prefs.getString("cellDescriptions" + sourceRubricId, " ,,,,, ");
        String allQuickComments = prefs.getString("quickComments" + sourceRubricId, " , ");

        boolean includeCommentsBool = prefs.getBoolean("includeComments" + sourceRubricId, true);
        boolean reverseOrderBool = prefs.getBoolean("reverseOrder" + sourceRubricId, false);
        boolean customRowWeightingBool = prefs.getBoolean("customRowWeighting" + sourceRubricId, false);

        // Switch states are copied too, but the total under percentPoints is not, so this rubric
        // keeps its own total.
        prefsEditor.putBoolean("includeComments" + rubricId, includeCommentsBool);
        prefsEditor.putBoolean("reverseOrder" + rubricId, reverseOrderBool);
        prefsEditor.putBoolean("customRowWeighting" + rubricId, customRowWeightingBool);

        prefsEditor.putString("columnHeaders" + rubricId, allColumnHeaders);
        prefsEditor.putString("rowHeaders" + rubricId, allRowHeaders);

        // Custom weights are copied only when the source uses them; otherwise this rubric's stored
        // weights string stays as it was.
        if (customRowWeightingBool) {
            String allRowWeights = prefs.getString("customWeightingValues" + sourceRubricId, " , ");
            prefsEditor.putString("customWeightingValues" + rubricId, allRowWeights);
        }

        prefsEditor.putString("columnPoints" + rubricId, allColumnPoints);
        prefsEditor.putString("cellDescriptions" + rubricId, allCellDescriptions);
        prefsEditor.putString("quickComments" + rubricId, allQuickComments);

        // The name list is staged with the imported name before the single commit, so names, grid
        // and switches are stored together.
        saveRubricNames();
        prefsEditor.commit();

        // The switch change that the load below may make restores the copied state, so it must
        // not redistribute (and overwrite) the copied weights.
        weightingInitialized = true;
        loadRubricFromPrefs();
        refreshUi();
    }

    /**
     * Creates the full pool of header, cell and comment views once and assembles the scrolling
     * layout. It runs at the end of onCreate, after rootLayout, scrollView, both observable scroll
     * views, cellPadding and selectableItemBackground are set, because it uses them all.
     */
    public void buildUi() {
        // initialize arrays to avoid null pointers
        for (int i = 0; i < 10; i++) {
            columnHeaders[i] = "";
        }


        // Filled with empty strings so refreshUi's equals checks and replace calls have values
        // before the first load.
        for (int i = 0; i < maxRows; i++) {
            rowHeaders[i] = "";
            for (int j = 0; j < 10; j++) {
                cellDescriptions[i][j] = "";
            }
        }

        // initialize layout
        mainLayout = new LinearLayout(this);
        // Horizontal so the row headers sit to the left of the scrolling cell area.
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        rowHeadersLayout = new LinearLayout(this);
        rowHeadersLayout.setOrientation(LinearLayout.VERTICAL);

        headerRowLayout = new LinearLayout(this);
        headerRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerRowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        headerRowLayout.setPadding(0,cellPadding*2,0,0);


        // Blank corner sized in refreshUi from the row header width, so the column headers start
        // above the first cell column.
        cornerView = new TextView(this);
        headerRowLayout.addView(cornerView);


        columnHeadersLayout = new LinearLayout(this);
        columnHeadersLayout.setOrientation(LinearLayout.HORIZONTAL);

        cellsLayout = new LinearLayout(this);
        cellsLayout.setOrientation(LinearLayout.VERTICAL);

        // Three header blocks for the comment columns; refreshUi adds either the single comments
        // header or the positive and negative pair, depending on whether the class has access.
        commentsLayout = new LinearLayout(this);
        commentsHeaderView = new TextView(this);
        commentsHeaderView.setTypeface(null, Typeface.BOLD);
        commentsHeaderView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        if (darkMode) {
            commentsHeaderView.setTextColor(Color.WHITE);
        }
        else {
            commentsHeaderView.setTextColor(Color.rgb(30, 30, 30));
        }
        commentsLayout.addView(commentsHeaderView);

        positiveNotesLayout = new LinearLayout(this);
        positiveNotesView = new TextView(this);
        positiveNotesView.setTypeface(null, Typeface.BOLD);
        positiveNotesView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        if (darkMode) {
            positiveNotesView.setTextColor(Color.WHITE);
        }
        else {
            positiveNotesView.setTextColor(Color.rgb(30, 30, 30));
        }
        positiveNotesLayout.addView(positiveNotesView);

        negativeNotesLayout = new LinearLayout(this);
        negativeNotesView = new TextView(this);
        negativeNotesView.setTypeface(null, Typeface.BOLD);
        negativeNotesView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        if (darkMode) {
            negativeNotesView.setTextColor(Color.WHITE);
        }
        else {
            negativeNotesView.setTextColor(Color.rgb(30, 30, 30));
        }
        negativeNotesLayout.addView(negativeNotesView);


        // cell and comment views fill their surrounding layouts
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // create layout and textviews for columns and cells
        for (int c = 0; c < 10; c++) {
            // Built for all 10 columns even when fewer are shown, so raising the column count
            // needs no new views.
            columnHeaderLayouts[c] = new LinearLayout(this);
            columnHeaderLayouts[c].setOrientation(LinearLayout.VERTICAL);
            columnHeaderLayouts[c].setTag(c + 100);
            columnHeaderLayouts[c].setClickable(true);
            columnHeaderLayouts[c].setBackgroundResource(R.drawable.background_with_corners);
            columnHeaderLayouts[c].setOnClickListener(columnHeaderClickListener);

            columnTitleViews[c] = new TextView(this);
            columnTitleViews[c].setTypeface(null, Typeface.BOLD);
            columnTitleViews[c].setPadding(cellPadding, cellPadding, cellPadding, 0);
            if (darkMode) {
                columnTitleViews[c].setTextColor(Color.WHITE);
                // Dark mode darkens the rounded background by multiplying it with dark gray rather
                // than loading another drawable.
                columnHeaderLayouts[c].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            }
            else {
                columnTitleViews[c].setTextColor(Color.rgb(30, 30, 30));
            }

            columnDescriptionViews[c] = new TextView(this);
            if (darkMode) {
                columnDescriptionViews[c].setTextColor(Color.rgb(220, 220, 220));
            }
            else {
                columnDescriptionViews[c].setTextColor(Color.rgb(100, 100, 100));
            }

            columnDescriptionViews[c].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            columnDescriptionViews[c].setPadding(cellPadding, 0, cellPadding, cellPadding);

            columnPointViews[c] = new TextView(this);
            if (darkMode) {
                columnPointViews[c].setTextColor(Color.rgb(200, 200, 200));
            }
            else {
                columnPointViews[c].setTextColor(Color.rgb(80, 80, 80));

            }
            columnPointViews[c].setGravity(Gravity.CENTER);
            columnPointViews[c].setPadding(cellPadding, 0, cellPadding, cellPadding);

            columnHeaderLayouts[c].addView(columnTitleViews[c]);
            columnHeaderLayouts[c].addView(columnDescriptionViews[c]);
            columnHeaderLayouts[c].addView(columnPointViews[c]);
        }

        // Every row gets its header, comment boxes and 10 cells up front; refreshUi decides which
        // of them are attached.
        for (int r = 0; r < maxRows; r++) {
            rowLayouts[r] = new LinearLayout(this);
            rowLayouts[r].setOrientation(LinearLayout.HORIZONTAL);

            rowHeaderLayouts[r] = new LinearLayout(this);
            rowHeaderLayouts[r].setOrientation(LinearLayout.VERTICAL);
            rowHeaderLayouts[r].setTag(r + 110);
            rowHeaderLayouts[r].setClickable(true);
            rowHeaderLayouts[r].setBackgroundResource(R.drawable.background_with_corners);
            rowHeaderLayouts[r].setOnClickListener(rowClickListener);

            rowTitleViews[r] = new TextView(this);
            rowTitleViews[r].setTypeface(null, Typeface.BOLD);
            rowTitleViews[r].setPadding(cellPadding, 0, cellPadding, cellPadding);
            if (darkMode) {
                rowTitleViews[r].setTextColor(Color.WHITE);
                rowHeaderLayouts[r].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            }
            else {
                rowTitleViews[r].setTextColor(Color.rgb(30, 30, 30));
            }

            rowDescriptionViews[r] = new TextView(this);
            rowDescriptionViews[r].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rowDescriptionViews[r].setPadding(cellPadding, 0, cellPadding, cellPadding);

            // Shows the row's weight as a percent; refreshUi gives it zero height while custom
            // weighting is off.
            rowWeightViews[r] = new TextView(this);
            rowWeightViews[r].setPadding(cellPadding,0,cellPadding*3,0);
            rowWeightViews[r].setGravity(Gravity.END);
            rowWeightViews[r].setTextColor(ContextCompat.getColor(this, R.color.CellSelected));
            rowWeightViews[r].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

            rowHeaderLayouts[r].addView(rowTitleViews[r]);
            rowHeaderLayouts[r].addView(rowDescriptionViews[r]);
            rowHeaderLayouts[r].addView(rowWeightViews[r]);

            // placeholder textview for when comments are enabled but not available
            rowCommentPlaceholderViews[r] = new TextView(this);
            rowCommentPlaceholderViews[r].setBackgroundResource(R.drawable.background_with_corners);
            rowCommentPlaceholderViews[r].setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            rowCommentPlaceholderViews[r].setText(getString(R.string.QuickCommentsAvailableWithSubscription));

            //----- positive comments views

            // layout that surrounds the positive comments textview
            rowPositiveLayouts[r] = new LinearLayout(this);
            rowPositiveLayouts[r].setBackgroundResource(R.drawable.background_with_corners);

            rowPositiveViews[r] = new TextView(this);
            rowPositiveViews[r].setTag(r + 130);
            rowPositiveViews[r].setLayoutParams(lp);
            rowPositiveViews[r].setPadding(cellPadding, cellPadding * 2, cellPadding, cellPadding * 2);

            rowPositiveViews[r].setClickable(true);
            // The touch feedback background goes on the inner view while the rounded box stays on
            // the outer layout, so a tap shows inside the rounded outline.
            rowPositiveViews[r].setBackgroundResource(selectableItemBackground.resourceId);

            rowPositiveViews[r].setOnClickListener(positiveCommentClickListener);

            rowPositiveLayouts[r].addView(rowPositiveViews[r]);

            //------ negative comments views

            // layout that surrounds the negative views
            rowNegativeLayouts[r] = new LinearLayout(this);
            rowNegativeLayouts[r].setBackgroundResource(R.drawable.background_with_corners);

            if (darkMode) {
                rowPositiveLayouts[r].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
                rowNegativeLayouts[r].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            }

            rowNegativeViews[r] = new TextView(this);
            rowNegativeViews[r].setTag(r + 150);
            rowNegativeViews[r].setLayoutParams(lp);
            rowNegativeViews[r].setPadding(cellPadding, cellPadding * 2, cellPadding, cellPadding * 2);

            rowNegativeViews[r].setClickable(true);
            rowNegativeViews[r].setBackgroundResource(selectableItemBackground.resourceId);

            rowNegativeViews[r].setOnClickListener(negativeCommentClickListener);

            rowNegativeLayouts[r].addView(rowNegativeViews[r]);

            for (int c = 0; c < 10; c++) {
                cellLayouts[r][c] = new LinearLayout(this);
                cellLayouts[r][c].setBackgroundResource(R.drawable.background_with_corners);

                cellViews[r][c] = new TextView(this);
                cellViews[r][c].setPadding(cellPadding, cellPadding * 2, cellPadding, cellPadding * 2);
                cellViews[r][c].setTag(r * 10 + 200 + c); // our cells have a tag of 200-399
                if (darkMode) {
                    cellViews[r][c].setTextColor(Color.WHITE);
                    cellLayouts[r][c].getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
                }
                else {
                    cellViews[r][c].setTextColor(Color.rgb(30, 30, 30));
                }

                cellViews[r][c].setClickable(true);
                cellViews[r][c].setLayoutParams(lp);
                cellViews[r][c].setBackgroundResource(selectableItemBackground.resourceId);

                cellViews[r][c].setOnClickListener(cellClickListener);

                cellLayouts[r][c].addView(cellViews[r][c]);
            }
        }

        // Assign the relevant layouts to the definitive layouts
        bodyScroll.addView(cellsLayout);
        // The resulting tree: rootLayout holds the header row (corner plus header scroll) followed
        // by the vertical scrollView, which wraps the row headers beside the body scroll. The
        // toolbar and info panel were added to rootLayout earlier in onCreate, so they stay above.
        headerScroll.addView(columnHeadersLayout);
        headerRowLayout.addView(this.headerScroll);
        rootLayout.addView(headerRowLayout);
        mainLayout.addView(rowHeadersLayout);
        mainLayout.addView(bodyScroll);
        scrollView.addView(mainLayout);
        rootLayout.addView(scrollView);
    }

    /**
     * Reads this rubric's switches, total and grid from preferences into the fields and views. The
     * counts come from how many entries the header strings hold, and the cell string is indexed
     * with that column count.
     */
    public void loadRubricFromPrefs() {
        // Up to two decimals and none forced, so 20.0 prints as 20 and 7.25 as 7.25.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(2);

        includeComments = prefs.getBoolean("includeComments" + rubricId, true);
        // setChecked runs the switch listener only when the state changes, and those listeners
        // save the value and refresh the grid; for the weighting switch, weightingInitialized
        // keeps the loaded weights from being redistributed.
        includeCommentsSwitch.setChecked(includeComments);

        reverseOrder = prefs.getBoolean("reverseOrder" + rubricId, false);
        reverseOrderSwitch.setChecked(reverseOrder);

        customRowWeighting = prefs.getBoolean("customRowWeighting" + rubricId, false);
        customRowWeightingSwitch.setChecked(customRowWeighting);

        totalPointsText = prefs.getString("percentPoints" + rubricId, "");

        String allColumnHeaders = prefs.getString("columnHeaders" + rubricId, " ,,, ");
        String allColumnPoints = prefs.getString("columnPoints" + rubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
        String allRowHeaders = prefs.getString("rowHeaders" + rubricId, " ,,, ");
        String allRowWeights = prefs.getString("customWeightingValues" + rubricId, "");

        String[] columnHeaderParts = allColumnHeaders.split(",");
        String [] columnPointParts = allColumnPoints.split(",");
        String [] rowHeaderParts = allRowHeaders.split(",");
        String [] rowWeightParts = allRowWeights.split(",");

        // Stored lists carry a " " entry at each end, so the count is parts minus two: " ,A,B,C, "
        // splits into " ", A, B, C, " " and gives 3. The end entries also stop split from dropping
        // trailing empty entries, so " ,,, " still counts two blank headers.
        columnCount = columnHeaderParts.length - 2;
        rowCount = rowHeaderParts.length - 2;

        columnCountView.setText("" + columnCount);
        rowCountView.setText("" + rowCount);

        for (int i = 0; i < columnCount; i++) {
            columnHeaders[i] = columnHeaderParts[i + 1];
        }

        for (int i = 0; i < 10; i++) {
            // Ten point values are parsed whatever columnCount is; the default string supplies 1
            // through 10.
            columnPoints[i] = Double.parseDouble(columnPointParts[i + 1]);
        }

        if (totalPointsText.equals("")) {
            totalPointsView.setText(df.format(columnPoints[columnCount - 1] * rowCount)); // default as maximum possible points
        } else {
            totalPointsView.setText(totalPointsText);
        }

        if (allRowWeights.equals("")) {
            // no saved weights, so distribute them evenly over the rows
            distributeRowWeights();
        }
        else {
            for (int r=0; r<rowCount; r++) {
                // Needs part r + 1 to come before the closing " " entry: " ,50,50, " has four
                // parts, so rows 0 and 1 read 50 each while a third row would get 0. Missing or
                // non-numeric entries give 0.
                if (rowWeightParts.length > r+2) {
                    try {
                        rowWeights[r] = Integer.parseInt(rowWeightParts[r + 1]);
                    } catch (NumberFormatException ne) {
                        rowWeights[r] = 0;
                    }
                }
                else {
                    rowWeights[r] = 0;
                }
            }
        }

        for (int i = 0; i < rowCount; i++) {
            rowHeaders[i] = rowHeaderParts[i + 1];
        }

        // Cells are stored row by row with columnCount per row, so cell (i, j) sits at part
        // columnCount * i + j + 1; with 3 columns, cell (1, 2) is part 6.
        String [] allCellDescription = prefs.getString("cellDescriptions" + rubricId, " ,,,,, ").split(",");

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                cellDescriptions[i][j] = allCellDescription[columnCount * i + j + 1];
            }
        }

        // initialize quick comments array
        for (int i = 0; i < maxRows; i++) {
            for (int j = 0; j < 10; j++) {
                quickComments[i][j] = "";
            }
        }

        // Slots were cleared first so rows without stored comments show blanks. Ten comments are
        // stored per row, so the row count is the part count minus two, divided by ten: 22 parts
        // give 2 rows and the default " , " gives none.
        String[] allQuickComments = prefs.getString("quickComments" + rubricId, " , ").split(",");
        int numRows = (allQuickComments.length - 2) / 10;

        for (int r = 0; r < numRows; r++) {
            for (int c = 0; c < 10; c++) {
                quickComments[r][c] = allQuickComments[(r * 10) + c + 1];
            }
        }
    }

    /**
     * Loads the current class's rubric names; rubricCount is the number of entries between the end
     * entries, and the fallback string resource is split the same way when nothing is stored.
     */
    public void loadRubricNames() {
        // comma-separated rubric names of the current class
        String[] allRubricNames = prefs.getString("rubricNames" + classIndex, getString(R.string.DefaultRubric1)).split(",");
        rubricCount = allRubricNames.length - 2;

        for (int i = 0; i < rubricCount; i++) {
            rubricNames[i] = allRubricNames[i + 1];
        }

        // The display form turns "*!" back into commas.
        rubricTitleView.setText(this.rubricNames[rubricIndex].replace("*!", ","));
    }

    /**
     * Swaps row and row + 1 across header, weight, cell descriptions and all ten quick comments,
     * moves the students' saved data to match, then saves, commits and reloads. The row must be
     * above the last one; showRowPopup removes the move down item for the last row.
     */
    public void moveRowDown(int row) {
        String movingRowHeader = rowHeaders[row];
        int movingRowWeight = rowWeights[row];
        // The moving row is copied first because its slot is overwritten before its old contents
        // go to row + 1.
        String[] movingCellRow = new String[columnCount];
        String [] movingQuickCommentRow = new String[10];
        for (int i=0; i<columnCount; i++) {
            movingCellRow[i] = cellDescriptions[row][i];
        }
        for (int i=0; i<10; i++) {
            movingQuickCommentRow[i] = quickComments[row][i];
        }

        rowHeaders[row] = rowHeaders[row + 1];
        rowWeights[row] = rowWeights[row + 1];
        for (int i=0; i<columnCount; i++) {
            cellDescriptions[row][i] = cellDescriptions[row + 1][i];
        }
        for (int i=0; i<10; i++) {
            quickComments[row][i] = quickComments[row + 1][i];
        }

        rowHeaders[row + 1] = movingRowHeader;
        rowWeights[row + 1] = movingRowWeight;
        for (int i=0; i<columnCount; i++) {
            cellDescriptions[row + 1][i] = movingCellRow[i];
        }
        for (int i=0; i<10; i++) {
            quickComments[row + 1][i] = movingQuickCommentRow[i];
        }

        // Student data is staged on the same editor before the commit below, so grid and student
        // data are stored together.
        shiftStudentScores(row, "down");

        saveQuickComments();
        saveRowWeights();
        saveRowHeaders();
        saveCellDescriptions();
        prefsEditor.commit();

        // Reloading and refreshing redraw the grid from what was just committed.
        loadRubricFromPrefs();
        refreshUi();

    }

    /**
     * Mirror of moveRowDown that swaps with row - 1; the row must be above zero, which
     * showRowPopup enforces by removing the move up item for the first row.
     */
    public void moveRowUp(int row) {
        String movingRowHeader = rowHeaders[row];
        int movingRowWeight = rowWeights[row];
        String [] movingCellRow = new String[columnCount];
        String [] movingQuickCommentRow = new String [10];
        for (int i=0; i<columnCount; i++) {
            movingCellRow[i] = cellDescriptions[row][i];
        }
        for (int i=0; i<10; i++) {
            movingQuickCommentRow[i] = quickComments[row][i];
        }

        rowHeaders[row] = rowHeaders[row - 1];
        rowWeights[row] = rowWeights[row - 1];
        for (int i=0; i<columnCount; i++) {
            cellDescriptions[row][i] = cellDescriptions[row - 1][i];
        }
        for (int i=0; i<10; i++) {
            quickComments[row][i] = quickComments[row-1][i];
        }

        rowHeaders[row - 1] = movingRowHeader;
        rowWeights[row - 1] = movingRowWeight;
        for (int i=0; i<columnCount; i++) {
            cellDescriptions[row - 1][i] = movingCellRow[i];
        }
        for (int i=0; i<10; i++) {
            quickComments[row - 1][i] = movingQuickCommentRow[i];
        }

        shiftStudentScores(row, "up");

        saveQuickComments();
        saveRowWeights();
        saveRowHeaders();
        saveCellDescriptions();
        prefsEditor.commit();

        loadRubricFromPrefs();
        refreshUi();
    }

    /**
     * Splits 100 percent over the rows as integers: each row gets 100 / rowCount rounded down and
     * the last (100 mod rowCount) rows get one more, so the weights add up to 100. Counts outside
     * 2 to 20 assign nothing, but the current weights are still saved and committed.
     */
    public void distributeRowWeights() {
        if (rowCount == 2) {
            rowWeights[0] = 50;
            rowWeights[1] = 50;
        }
        else if (rowCount == 3) {
            rowWeights[0] = 33;
            rowWeights[1] = 33;
            rowWeights[2] = 34;
        }
        else if (rowCount == 4) {
            rowWeights[0] = 25;
            rowWeights[1] = 25;
            rowWeights[2] = 25;
            rowWeights[3] = 25;
        }
        else if (rowCount == 5) {
            rowWeights[0] = 20;
            rowWeights[1] = 20;
            rowWeights[2] = 20;
            rowWeights[3] = 20;
            rowWeights[4] = 20;
        }
        else if (rowCount == 6) {
            // 100 / 6 is 16 with 4 left over, so the last four rows take 17.
            rowWeights[0] = 16;
            rowWeights[1] = 16;
            rowWeights[2] = 17;
            rowWeights[3] = 17;
            rowWeights[4] = 17;
            rowWeights[5] = 17;
        }
        else if (rowCount == 7) {
            rowWeights[0] = 14;
            rowWeights[1] = 14;
            rowWeights[2] = 14;
            rowWeights[3] = 14;
            rowWeights[4] = 14;
            rowWeights[5] = 15;
            rowWeights[6] = 15;
        }
        else if (rowCount == 8) {
            rowWeights[0] = 12;
            rowWeights[1] = 12;
            rowWeights[2] = 12;
            rowWeights[3] = 12;
            rowWeights[4] = 13;
            rowWeights[5] = 13;
            rowWeights[6] = 13;
            rowWeights[7] = 13;
        }
        else if (rowCount == 9) {
            rowWeights[0] = 11;
            rowWeights[1] = 11;
            rowWeights[2] = 11;
            rowWeights[3] = 11;
            rowWeights[4] = 11;
            rowWeights[5] = 11;
            rowWeights[6] = 11;
            rowWeights[7] = 11;
            rowWeights[8] = 12;
        }
        else if (rowCount == 10) {
            rowWeights[0] = 10;
            rowWeights[1] = 10;
            rowWeights[2] = 10;
            rowWeights[3] = 10;
            rowWeights[4] = 10;
            rowWeights[5] = 10;
            rowWeights[6] = 10;
            rowWeights[7] = 10;
            rowWeights[8] = 10;
            rowWeights[9] = 10;
        }
        else if (rowCount == 11) {
            rowWeights[0] = 9;
            rowWeights[1] = 9;
            rowWeights[2] = 9;
            rowWeights[3] = 9;
            rowWeights[4] = 9;
            rowWeights[5] = 9;
            rowWeights[6] = 9;
            rowWeights[7] = 9;
            rowWeights[8] = 9;
            rowWeights[9] = 9;
            rowWeights[10] = 10;
        }
        else if (rowCount == 12) {
            rowWeights[0] = 8;
            rowWeights[1] = 8;
            rowWeights[2] = 8;
            rowWeights[3] = 8;
            rowWeights[4] = 8;
            rowWeights[5] = 8;
            rowWeights[6] = 8;
            rowWeights[7] = 8;
            rowWeights[8] = 9;
            rowWeights[9] = 9;
            rowWeights[10] = 9;
            rowWeights[11] = 9;
        }
        else if (rowCount == 13) {
            // 100 / 13 is 7 with 9 left over, so nine of the thirteen rows take 8.
            rowWeights[0] = 7;
            rowWeights[1] = 7;
            rowWeights[2] = 7;
            rowWeights[3] = 7;
            rowWeights[4] = 8;
            rowWeights[5] = 8;
            rowWeights[6] = 8;
            rowWeights[7] = 8;
            rowWeights[8] = 8;
            rowWeights[9] = 8;
            rowWeights[10] = 8;
            rowWeights[11] = 8;
            rowWeights[12] = 8;
        }
        else if (rowCount == 14) {
            rowWeights[0] = 7;
            rowWeights[1] = 7;
            rowWeights[2] = 7;
            rowWeights[3] = 7;
            rowWeights[4] = 7;
            rowWeights[5] = 7;
            rowWeights[6] = 7;
            rowWeights[7] = 7;
            rowWeights[8] = 7;
            rowWeights[9] = 7;
            rowWeights[10] = 7;
            rowWeights[11] = 7;
            rowWeights[12] = 8;
            rowWeights[13] = 8;
        }
        else if (rowCount == 15) {
            rowWeights[0] = 6;
            rowWeights[1] = 6;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 7;
            rowWeights[6] = 7;
            rowWeights[7] = 7;
            rowWeights[8] = 7;
            rowWeights[9] = 7;
            rowWeights[10] = 7;
            rowWeights[11] = 7;
            rowWeights[12] = 7;
            rowWeights[13] = 7;
            rowWeights[14] = 7;
        }
        else if (rowCount == 16) {
            rowWeights[0] = 6;
            rowWeights[1] = 6;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 6;
            rowWeights[6] = 6;
            rowWeights[7] = 6;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 7;
            rowWeights[13] = 7;
            rowWeights[14] = 7;
            rowWeights[15] = 7;
        }
        else if (rowCount == 17) {
            // 100 / 17 is 5 with 15 left over, so just the first two rows stay at 5.
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 6;
            rowWeights[6] = 6;
            rowWeights[7] = 6;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 6;
            rowWeights[13] = 6;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
        }
        else if (rowCount == 18) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 6;
            rowWeights[13] = 6;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
            rowWeights[17] = 6;
        }
        else if (rowCount == 19) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 5;
            rowWeights[9] = 5;
            rowWeights[10] = 5;
            rowWeights[11] = 5;
            rowWeights[12] = 5;
            rowWeights[13] = 5;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
            rowWeights[17] = 6;
            rowWeights[18] = 6;
        }
        else if (rowCount == 20) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 5;
            rowWeights[9] = 5;
            rowWeights[10] = 5;
            rowWeights[11] = 5;
            rowWeights[12] = 5;
            rowWeights[13] = 5;
            rowWeights[14] = 5;
            rowWeights[15] = 5;
            rowWeights[16] = 5;
            rowWeights[17] = 5;
            rowWeights[18] = 5;
            rowWeights[19] = 5;
        }
        // Saved and committed here, so the even split replaces custom weights in storage as well
        // as in memory.
        saveRowWeights();
        prefsEditor.commit();
    }

    /**
     * Shows the edit, move up and move down actions for row r. Item ids are the indices into items.
     */
    public void showRowPopup(View popupView, int r) {
        PopupMenu popupMenu = new PopupMenu(EditRubric.this, popupView);

        String [] items = {getString(R.string.EditRowTitle), getString(R.string.MoveRowUp), getString(R.string.MoveRowDown)};

        for (int i=0; i<items.length; i++) {
            popupMenu.getMenu().add(0, i, 0, items[i]);
        }

        // Items are removed by id, so the remaining ids keep their meaning: the first row has no
        // move up and the last no move down, and with 2 rows each row offers one move.
        if (r==0) popupMenu.getMenu().removeItem(1);
        if (r==rowCount -1) popupMenu.getMenu().removeItem(2);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    // No result is requested; when this screen comes back to the front, onStart
                    // reloads the rubric from preferences.
                    Intent intent = new Intent(EditRubric.this, EditCells.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("rubricID", rubricId);
                    intent.putExtra("darkMode", darkMode);
                    if (customRowWeightingSwitch.isChecked()) {
                        intent.putExtra("useRowWeighting", true);
                    }
                    else {
                        intent.putExtra("useRowWeighting", false);
                    }
                    intent.putExtra("type", "rowHeader");
                    intent.putExtra("rowInt", r);
                    startActivity(intent);
                }

                if (item.getItemId() == 1) {
                    moveRowUp(r);
                }

                if (item.getItemId() == 2) {
                    moveRowDown(r);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Stages the live cells row by row, columnCount per row, between the " ," prefix and " "
     * suffix: a 2 by 2 grid a, b, c, d gives " ,a,b,c,d, ". Nothing is written until the caller
     * commits.
     */
    public void saveCellDescriptions() {
        // save individual cell descriptions
        String allCellDescriptions = "" + " ,";
        for (int i = 0; i < rowCount; i++) { // iterate over each row
            for (int j = 0; j < columnCount; j++) { // iterate over each column
                allCellDescriptions = allCellDescriptions + cellDescriptions[i][j] + ",";
            }
        }
        allCellDescriptions += " ";
        prefsEditor.putString("cellDescriptions" + rubricId, allCellDescriptions);
    }

    /**
     * Headers are saved for the live columns only, which is what sets columnCount on the next
     * load, while points are saved for all ten. Points print as doubles such as 1.0, which
     * Double.parseDouble reads back.
     */
    public void saveColumnData() {
        String allColumnHeaders = "" + " ,";
        String allColumnPoints = "" + " ,";

        for (int i = 0; i < columnCount; i++) {
            allColumnHeaders = allColumnHeaders + columnHeaders[i] + ",";
        }

        allColumnHeaders += " ";
        prefsEditor.putString("columnHeaders" + rubricId, allColumnHeaders);

        for (int i = 0; i < 10; i++) {
            allColumnPoints = allColumnPoints + columnPoints[i] + ",";
        }

        allColumnPoints += " ";
        prefsEditor.putString("columnPoints" + rubricId, allColumnPoints);
    }

    /**
     * Ten comments per live row, so loading finds the row count by dividing by ten; rows past
     * rowCount are dropped from storage.
     */
    public void saveQuickComments() {
        String allQuickComments= "" + " ,";

        for (int i=0; i<rowCount; i++) {
            for (int j=0; j<10; j++) {
                allQuickComments += quickComments[i][j] + ",";
            }
        }

        allQuickComments += " ";
        prefsEditor.putString("quickComments" + rubricId, allQuickComments);
    }

    /**
     * The number of headers written here becomes rowCount on the next load.
     */
    public void saveRowHeaders() {
        String allRowHeaders = "" + " ,";

        for (int j = 0; j < rowCount; j++) {
            allRowHeaders = allRowHeaders + rowHeaders[j] + ",";
        }

        allRowHeaders += " ";
        prefsEditor.putString("rowHeaders" + rubricId, allRowHeaders);
    }

    /**
     * Written under customWeightingValues whether or not custom weighting is on; an empty stored
     * value is what makes loadRubricFromPrefs split evenly instead.
     */
    public void saveRowWeights() {
        String allRowWeights = "" + " ,";

        for (int r=0; r<rowCount; r++) {
            allRowWeights+=rowWeights[r] + ",";
        }

        allRowWeights += " ";
        prefsEditor.putString("customWeightingValues" + rubricId, allRowWeights);
    }

    /**
     * Keyed by class index rather than rubric id, since one list holds every rubric name of the
     * class.
     */
    public void saveRubricNames() {
        String allRubricNames = "" + " ,";

        for (int i = 0; i < rubricCount; i++) {
            allRubricNames = allRubricNames + rubricNames[i] + ",";
        }

        allRubricNames += " ";
        prefsEditor.putString("rubricNames" + classIndex, allRubricNames);
    }

    /**
     * Writes the rubric as CSV into the Templates folder of the app's external files and shares
     * it. Every field is quoted, with quotes inside doubled, and "*!" is turned back into commas.
     * "#!" line markers are written as they are.
     */
    public void shareCsv(String fileName) {
        try{
            // The Templates folder is not created here; if it is missing, the FileWriter throws
            // and the catch shows the exception in a toast.
            String path = getExternalFilesDir(null) + "/Templates/";
            File csvFile = new File(path, fileName);
            BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile));
            writer.write("\"" + rubricTitleView.getText().toString().replace("\"", "\"\"") + "\"");
            for (int c=0; c<columnCount; c++) {
                writer.write (",\"" + columnHeaders[c].replace("*!", ",").replace("\"", "\"\"") + "\"");
            }
            for (int r = 0; r < rowCount; r++) {
                writer.newLine();
                writer.write("\"" + rowHeaders[r].replace("*!", ",").replace("\"", "\"\"") + "\"");
                for (int c=0; c<columnCount; c++) {
                    writer.write(",\"" + cellDescriptions[r][c].replace("*!", ",").replace("\"", "\"\"")+ "\"");
                }
            }
            writer.flush();
            writer.close();

            // The pattern gives day, short month name, year and a 12-hour time in the device
            // locale, appended to the share message.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMM-yyyy hh:mm", Locale.getDefault());
            String date = dateFormat.format(new Date(System.currentTimeMillis()));

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared with that authority, or getUriForFile throws.
            Uri csvUri  =  FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", csvFile);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, rubricTitleView.getText().toString() + " " + getString(R.string.CSVRubricText));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ShareRubricCSVMessage) + "\n" + "\n" + date);
            sendIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
            sendIntent.setType("text/plain");
            // Lets the receiving app read the content URI of the file.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(sendIntent);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    /**
     * First step of importing: lists the visible classes and passes the picked index to
     * showImportRubricDialog.
     */
    public void showImportClassDialog() {
        int classCount = prefs.getInt("visibleClasses", 10);

        // initialize variables
        String [] classNames = new String[classCount];

        String [] allClassNames = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");

        // Names come from part i + 1 of the stored list; an empty or missing part falls back to
        // the Class string and the 1-based number, so index 0 shows "Class 1".
        for (int i=0; i<classCount; i++) {
            if (allClassNames.length > i + 1) {
                if (allClassNames[i + 1].equals(""))
                    classNames[i] = getString(R.string.Class) + " " + (i + 1);
                else
                    classNames[i] = allClassNames[i + 1].replace("*!", ",");
            }
            else {
                classNames[i] = getString(R.string.Class) + " " + (i + 1);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.SelectClassToImportRubricFrom));

        builder.setItems(classNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                showImportRubricDialog(which);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The picked class index and rubric position give the source id 100 * classId + which, the
     * same scheme as rubricId, so the third rubric of class 1 is 102.
     */
    public void showImportRubricDialog(final int classId) {
        String [] allRubricNames = prefs.getString("rubricNames" + classId, getString(R.string.DefaultRubric1)).split(",");

        final String [] stringArrayRubricNames = new String[allRubricNames.length - 2];
        for (int i=0; i< stringArrayRubricNames.length; i++) {
            stringArrayRubricNames[i] = allRubricNames[i + 1].replace("*!", ",");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.SelectRubricToImport));

        builder.setItems(stringArrayRubricNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // The name is kept in stored form for copyRubricFromPrefs to place in this
                // rubric's slot, while the title view shows it decoded.
                importedRubricName = stringArrayRubricNames[which].replace(",", "*!");
                rubricTitleView.setText(stringArrayRubricNames[which]);
                copyRubricFromPrefs(100 * classId + which);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Generic message dialog whose only button closes it.
     */
    public void showAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setMessage(message).setCancelable(true)
                .setNegativeButton(getString(R.string.Dismiss),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // do nothing!
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the clipboard grid is outside the accepted row and column ranges; the positive
     * button opens a tutorial address in a viewer app.
     */
    public void showClipboardAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Alert)).setMessage(getString(R.string.ClipboardAlertMessage)).setCancelable(true)
                .setPositiveButton(getString(R.string.Tutorial), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s"));
                                startActivity(browserIntent);
                            }
                        }).setNegativeButton(getString(R.string.Dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing!
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the clipboard holds nothing; offers the same tutorial as the formatting alert.
     */
    public void showNoClipboardAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Alert)).setMessage(getString(R.string.NoClipboardDataMessage)).setCancelable(true)
                .setPositiveButton(getString(R.string.Tutorial), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s"));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton(getString(R.string.Dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing!
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opened from the info icon in the title row.
     */
    public void showRubricInfo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Alert)).setMessage(getString(R.string.RubricInfoMessage)).setCancelable(true)
                .setPositiveButton(getString(R.string.Tutorial), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM"));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton(getString(R.string.Dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing!
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the spreadsheet app needed for clipboard import is not installed; the positive
     * button opens its listing through an app store URI.
     */
    public void showZohoAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);

        builder.setTitle(getString(R.string.Alert)).setMessage(getString(R.string.ZohoSheetMessage)).setCancelable(true)
                .setPositiveButton(getString(R.string.GetZohoSheetsApp), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    }
                }).setNegativeButton(getString(R.string.Dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing!
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps each student's saved data for this rubric in step with a swap between row r and its
     * neighbour. It only stages edits on prefsEditor; moveRowUp and moveRowDown commit afterwards.
     */
    public void shiftStudentScores(int r, String direction) {
        // The default " , " splits into two parts, which gives zero students and skips the loop.
        String[] allStudentNames = prefs.getString("classStudentNames" + classIndex, " , ").split(",");
        // Students are stored as triples of first name, last name and id between the
        // sentinels. For example 8 parts give (8 - 2) / 3 = 2 students.
        int studentCount = (allStudentNames.length - 2) / 3;

        // Parallel arrays indexed by student, filled from the triples as the loop goes.
        String [] allFirstName = new String[studentCount];
        String [] allLastName = new String[studentCount];
        String [] allStudentId = new String[studentCount];
        for (int i=0; i<studentCount; i++) {
            allFirstName[i] = allStudentNames[3*i+1];
            allLastName[i] = allStudentNames[3*i+2];
            allStudentId[i] = allStudentNames[3*i+3];

            // The per-student keys join the three parts with no separator, after the rubric
            // id.
            String studentKey = allFirstName[i] + allLastName[i] + allStudentId[i];

            // score entries hold pairs whose even positions are row indices, and only those are
            // changed. Moving row 2 down turns each 2 into 3 and each 3 into 2, leaving the odd
            // positions alone.
            if (prefs.contains("score" + rubricId + studentKey)) {
                String[] allScores = prefs.getString("score" + rubricId + studentKey, " , ").split(",");
                int scoreCount = allScores.length - 2;
                int[] studentRowScores = new int[scoreCount];
                for (int j=0; j<allScores.length-2; j++) {
                    studentRowScores[j] = Integer.parseInt(allScores[j+1]);
                }

                // row indices sit at the even positions
                // moving down swaps the row index with the next row's
                if (direction.equals("down")) {
                    // The pair count is half the entries between the end entries; four values give
                    // two pairs.
                    for (int j=0; j<(allScores.length - 2)/2; j++) {
                        if (studentRowScores[2*j] == r) {
                            studentRowScores[2 * j]++;
                        }
                        else if (studentRowScores[2 * j] == r+1) {
                            studentRowScores[2 * j]--;
                        }
                    }
                }
                // moving up swaps the row index with the previous row's
                else {
                    for (int j=0; j<(allScores.length- 2)/2; j++) {
                        if (studentRowScores[2 * j] == r) {
                            studentRowScores[2 * j]--;
                        }
                        else if (studentRowScores[2 * j] == r-1) {
                            studentRowScores[2 * j]++;
                        }
                    }
                }

                String selectedStudentScore = " ," ;
                for (int j=0; j<scoreCount; j++) {
                    selectedStudentScore+=studentRowScores[j] + ",";
                }
                selectedStudentScore+=" ";

                prefsEditor.putString("score" + rubricId + studentKey, selectedStudentScore);
            }

            // scoreValues hold one value per row in row order, so the two neighbouring entries are
            // swapped directly; rows missing from the string are padded with "-100" before the
            // swap.
            if (prefs.contains("scoreValues" + rubricId + studentKey)) {
                String[] allScores = prefs.getString("scoreValues" + rubricId + studentKey, " , ").split(",");
                String[] studentRowScores = new String[rowCount];
                for (int j=0; j<rowCount; j++) {
                    if (allScores.length > j+2) studentRowScores[j] = allScores[j+1];
                    else studentRowScores[j] = "-100";
                }

                // Both r and the neighbour must be below rowCount, which the popup's item removal
                // makes true.
                String score = studentRowScores[r];

                // moving down swaps the selected row with the next one
                // moving up swaps the selected row with the previous one
                if (direction.equals("down")) {
                    studentRowScores[r] = studentRowScores[r+1];
                    studentRowScores[r+1] = score;
                }
                else {
                    studentRowScores[r] = studentRowScores[r-1];
                    studentRowScores[r-1] = score;
                }

                String selectedStudentScore = " ," ;
                for (int j=0; j<rowCount; j++) {
                    selectedStudentScore+=studentRowScores[j] + ",";
                }

                // Written back for all rowCount rows with the end entries, so a shorter stored
                // list grows to the full row count.
                prefsEditor.putString("scoreValues" + rubricId + studentKey, selectedStudentScore + " ");

            }

            // Per-row comments are swapped the same way, with missing rows padded as empty
            // strings.
            if (prefs.contains("comments" + rubricId + studentKey)) {
                String[] allComments = prefs.getString("comments" + rubricId + studentKey, " , ").split(",");
                String[] studentRowComments = new String[rowCount];
                for (int j=0; j<rowCount; j++) {
                    if (allComments.length > j+2) studentRowComments[j] = allComments[j+1];
                    else studentRowComments[j] = "";
                }

                String comment = studentRowComments[r];

                // moving down swaps the selected row with the next one
                // moving up swaps the selected row with the previous one
                if (direction.equals("down")) {
                    studentRowComments[r] = studentRowComments[r+1];
                    studentRowComments[r+1] = comment;
                }
                else {
                    studentRowComments[r] = studentRowComments[r-1];
                    studentRowComments[r-1] = comment;
                }

                String studentComments = " ," ;
                for (int j=0; j<rowCount; j++) {
                    studentComments+=studentRowComments[j] + ",";
                }

                prefsEditor.putString("comments" + rubricId + studentKey, studentComments + " ");

            }
        }
    }

    /**
     * Reads the launch extras, sets theme and orientation, then builds the toolbar, the title row,
     * the info panel with counts, total and switches, and finally the grid through buildUi. No
     * rubric data is loaded here; onStart does that after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One preferences file and one editor serve every load and save on this screen.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        GlobalVar baseApp = ((GlobalVar)(getApplicationContext()));
        // Read again in onStart, so a change made elsewhere shows when this screen returns.
        isFreeTrial = baseApp.getReady();
        isSubscribed= baseApp.getSaved();

        selectableItemBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBackground, true);

        dropboxToken = prefs.getString("dropboxToken", null);
        // A Dropbox client exists only when a token has been saved.
        if (dropboxToken != null) {
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
        }

        // The extras must be present; scale, class and rubric indices, device type, market and
        // dark mode all come from the launching intent.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        classIndex = extras.getInt("classInt");
        rubricIndex = extras.getInt("rubricInt");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        darkMode = extras.getBoolean("darkMode");
        rubricId = classIndex*100 + rubricIndex;

        cellPadding = (int)(5*scale);

        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        }
        else {
            setTheme(R.style.AppTheme);
        }

        // Phones and small tablets are locked to portrait; other device types follow the sensor.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The credential starts without an account; onStart sets the saved account name and builds
        // the Drive service only when one exists.
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes)).setBackOff(new ExponentialBackOff());

        Point screenSize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        // Width in dp: 1080 pixels at scale 2.625 is 411 dp, which picks the narrowest title width
        // below.
        screenWidthDp = (int)(screenWidth / scale);

        // toolbar
        final Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);

        Drawable drawable = getDrawable(R.drawable.vector_arrow_back);

        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        toolbar.setElevation(5);

        Drawable menuIcon = toolbar.getOverflowIcon();
        if(menuIcon != null) {
            menuIcon = DrawableCompat.wrap(menuIcon);
            DrawableCompat.setTint(menuIcon.mutate(),Color.DKGRAY);
            toolbar.setOverflowIcon(menuIcon);
        }

        // Light mode asks for dark status bar icons so they stay visible on the light toolbar
        // color.
        if (!darkMode) {
            // make status bar icons dark
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add LIGHT_STATUS_BAR to flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        else {
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(Color.BLACK);
        }

        scrollView = new ScrollView(this);

        // ----- set up the scroll view
        this.headerScroll = new ObservableScrollView(this);
        this.headerScroll.setScrollbarFadingEnabled(true);

        this.bodyScroll = new ObservableScrollView(this);
        this.bodyScroll.setScrollbarFadingEnabled(false);

        // keep the column headers and the cells scrolled together
        this.headerScroll.setScrollViewListener(new ScoreListener() {
            @Override
            public void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt) {
                // Each listener copies its source's position onto the other; scrollTo to the
                // position a view already has reports no change, so the two listeners do not keep
                // calling each other.
                bodyScroll.scrollTo(l, t);
            }
        });
        this.bodyScroll.setScrollViewListener(new ScoreListener() {
            @Override
            public void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt) {
                headerScroll.scrollTo(l, t);
            }
        });

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        if (darkMode) {
            rootLayout.setBackgroundColor(Color.BLACK);
        }
        else {
            rootLayout.setBackgroundColor(Color.rgb(235, 235, 235));
        }

        rootLayout.addView(toolbar);

        //----- title layout

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER);

        // menu icon
        final ImageView moreIcon = new ImageView(this);
        moreIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        moreIcon.setImageResource(R.drawable.vector_more_vert);
        if (darkMode) {
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        }
        else {
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        moreIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

        LinearLayout moreIconLayout = new LinearLayout(this);
        moreIconLayout.setGravity(Gravity.CENTER);
        moreIconLayout.setPadding(cellPadding * 2, 0, cellPadding * 2, 0);

        moreIconLayout.setClickable(true);
        moreIconLayout.setBackgroundResource(selectableItemBackground.resourceId);

        // The more icon and the title both open the rubric options menu, anchored to this icon.
        moreIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rubricOptionsPopup(moreIcon);
            }
        });

        moreIconLayout.addView(moreIcon);

        // information icon
        final ImageView infoIcon = new ImageView(this);
        infoIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        infoIcon.setImageResource(R.drawable.vector_info);
        if (darkMode) {
            infoIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        }
        else {
            infoIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        infoIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

        LinearLayout infoIconLayout = new LinearLayout(this);
        infoIconLayout.setGravity(Gravity.CENTER);
        infoIconLayout.setPadding(cellPadding * 2, 0, cellPadding * 2, 0);
        infoIconLayout.setClickable(true);
        infoIconLayout.setBackgroundResource(selectableItemBackground.resourceId);

        infoIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRubricInfo();
            }
        });

        infoIconLayout.addView(infoIcon);

        // when the screen is very narrow we will make the title view smaller
        int rubricTitleWidth;
        // Wide screens get a narrower share: above 1000 dp a third of the width, above 550 dp
        // half, otherwise 70 percent, so 411 dp at 1080 pixels gives 756 pixels.
        if (screenWidthDp > 1000) rubricTitleWidth = screenWidth / 3;
        else if (screenWidthDp > 550) rubricTitleWidth = screenWidth / 2;
        else rubricTitleWidth = screenWidth * 7 / 10;

        rubricTitleView =  new TextView(this);
        rubricTitleView.setBackgroundResource(selectableItemBackground.resourceId);
        rubricTitleView.setWidth(rubricTitleWidth);
        rubricTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        if (darkMode) {
            rubricTitleView.setTextColor(Color.WHITE);

        }
        else {
            rubricTitleView.setTextColor(Color.rgb(30, 30, 30));
        }
        rubricTitleView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

        // Tapping the title opens the same options menu as the more icon, anchored to the icon.
        rubricTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubricOptionsPopup(moreIcon);
            }
        });

        titleLayout.addView(infoIconLayout);
        titleLayout.addView(rubricTitleView);
        titleLayout.addView(moreIconLayout);

        // --- Rubric Info Layout

        LinearLayout rubricInfoLayout =  new LinearLayout(this);
        rubricInfoLayout.setOrientation(LinearLayout.VERTICAL);

        if (darkMode) {
            rubricInfoLayout.setBackgroundColor(Color.BLACK);
        }
        else {
            rubricInfoLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        rubricInfoLayout.setGravity(Gravity.CENTER);
        rubricInfoLayout.setElevation(5);

        // --- top row
        LinearLayout topInfoLayout = new LinearLayout(this);
        topInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        topInfoLayout.setGravity(Gravity.CENTER);

        // --- left side of info layout
        LinearLayout leftInfoLayout = new LinearLayout(this);
        leftInfoLayout.setOrientation(LinearLayout.VERTICAL);

        // --- side by side TextViews for rows
        LinearLayout rowInfoLayout = new LinearLayout(this);
        rowInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

        int infoLayoutWidth = (int)(150 * scale);
        TextView rowInfoView = new TextView(this);
        rowInfoView.setText(getString(R.string.RowsTitle));
        rowInfoView.setWidth(infoLayoutWidth);
        rowInfoView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);
        if (darkMode) {
            rowInfoView.setTextColor(Color.WHITE);
        }
        else {
            rowInfoView.setTextColor(Color.rgb(30, 30, 30));
        }

        rowInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        rowCountView = new TextView(this);
        rowCountView.setPadding(cellPadding * 3,cellPadding,cellPadding * 3, cellPadding);

        if (darkMode) {
            rowCountView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }
        else {
            rowCountView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        rowCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        rowCountView.setClickable(true);
        rowCountView.setBackgroundResource(selectableItemBackground.resourceId);


        // The row and column counts open pickers that resize the grid.
        rowCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRowPopup(rowCountView);
            }
        });

        // add row text views together
        rowInfoLayout.addView(rowInfoView);
        rowInfoLayout.addView(rowCountView);

        // --- side by side layout for columns
        LinearLayout columnInfoLayout = new LinearLayout(this);
        columnInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView columnInfoView = new TextView(this);
        columnInfoView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);
        columnInfoView.setText(getString(R.string.ColumnsTitle));
        columnInfoView.setWidth(infoLayoutWidth);
        if (darkMode) {
            columnInfoView.setTextColor(Color.WHITE);
        }
        else {
            columnInfoView.setTextColor(Color.rgb(30, 30, 30));
        }

        columnInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        columnCountView = new TextView(this);
        columnCountView.setPadding(cellPadding * 3,cellPadding,cellPadding * 3, cellPadding);
        if (darkMode) {
            columnCountView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }
        else {
            columnCountView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        columnCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        columnCountView.setClickable(true);
        columnCountView.setBackgroundResource(selectableItemBackground.resourceId);

        // Opens the 2 to 10 column picker.
        columnCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumnPopup(columnCountView);
            }
        });

        columnInfoLayout.addView(columnInfoView);
        columnInfoLayout.addView(columnCountView);

        // --- side by side layout for our total points
        LinearLayout pointsInfoLayout = new LinearLayout(this);
        pointsInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView pointsInfoView = new TextView(this);
        pointsInfoView.setText(getString(R.string.TotalPoints));
        pointsInfoView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);
        pointsInfoView.setWidth(infoLayoutWidth);
        if (darkMode) {
            pointsInfoView.setTextColor(Color.WHITE);
        }
        else {
            pointsInfoView.setTextColor(Color.rgb(30, 30, 30));
        }

        pointsInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        totalPointsView = new TextView(this);
        totalPointsView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);

        if (darkMode) {
            totalPointsView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }
        else {
            totalPointsView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        totalPointsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        totalPointsView.setClickable(true);
        totalPointsView.setBackgroundResource(selectableItemBackground.resourceId);

        // show the dialog to enter the total points
        totalPointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTotalPointsDialog();
            }
        });

        pointsInfoLayout.addView(pointsInfoView);
        pointsInfoLayout.addView(totalPointsView);

        leftInfoLayout.addView(rowInfoLayout);
        leftInfoLayout.addView(columnInfoLayout);
        leftInfoLayout.addView(pointsInfoLayout);


        //------- right side of info layout

        LinearLayout rightInfoLayout = new LinearLayout(this);
        rightInfoLayout.setOrientation(LinearLayout.VERTICAL);

        // --- Switch to include comments

        // layout for comments switch
        LinearLayout commentsLayout = new LinearLayout(this);
        // This local layout holds the comments switch; it is separate from the commentsLayout
        // field used for the grid's comment header.
        commentsLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView commentsView = new TextView(this);
        commentsView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);
        commentsView.setText(getString(R.string.CommentsTitle));

        commentsView.setWidth(infoLayoutWidth);
        if (darkMode) {
            commentsView.setTextColor(Color.WHITE);
        }
        else {
            commentsView.setTextColor(Color.rgb(30, 30, 30));
        }

        commentsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        includeCommentsSwitch = new SwitchCompat(this);

        // Saves right away and redraws so the comment columns appear or disappear; it also runs
        // when loadRubricFromPrefs changes the switch.
        includeCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    includeComments = true;
                }
                else {
                    includeComments = false;
                }

                prefsEditor.putBoolean("includeComments" + rubricId, includeComments);
                prefsEditor.commit();

                refreshUi();
            }
        });

        commentsLayout.addView(commentsView);
        commentsLayout.addView(includeCommentsSwitch);

        // --- Switch to reverse column order
        LinearLayout reverseLayout = new LinearLayout(this);
        reverseLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView reverseTextView = new TextView(this);
        reverseTextView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);

        reverseTextView.setText(getString(R.string.ReverseColumns));
        reverseTextView.setWidth(infoLayoutWidth);
        if (darkMode) {
            reverseTextView.setTextColor(Color.WHITE);
        }
        else {
            reverseTextView.setTextColor(Color.rgb(30, 30, 30));
        }

        reverseTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        reverseOrderSwitch = new SwitchCompat(this);

        // Saved right away; the alert appears whenever the switch turns on, including when loading
        // a rubric stored as reversed changes the switch.
        reverseOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    reverseOrder = true;
                    showAlert(getString(R.string.Alert), getString(R.string.ReverseAlertMessage));
                }
                else {
                    reverseOrder = false;
                }

                prefsEditor.putBoolean("reverseOrder" + rubricId, reverseOrder);
                prefsEditor.commit();
            }
        });

        reverseLayout.addView(reverseTextView);
        reverseLayout.addView(reverseOrderSwitch);


        // --- Switch to weight rows

        LinearLayout rowWeightingLayout = new LinearLayout(this);
        rowWeightingLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView rowWeightingTextView = new TextView(this);
        rowWeightingTextView.setPadding(cellPadding,cellPadding,cellPadding, cellPadding);

        rowWeightingTextView.setText(getString(R.string.RowWeighting));
        rowWeightingTextView.setWidth(infoLayoutWidth);
        if (darkMode) {
            rowWeightingTextView.setTextColor(Color.WHITE);
        }
        else {
            rowWeightingTextView.setTextColor(Color.rgb(30, 30, 30));
        }

        rowWeightingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

        customRowWeightingSwitch =  new SwitchCompat(this);

        // Turning weighting on spreads the weights evenly unless weightingInitialized is still
        // true, as it is for a change made by loading or copying, so stored weights survive those.
        // Once this listener has run the flag is false, and later turns on redistribute.
        customRowWeightingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    customRowWeighting = true;

                    if (!weightingInitialized) {
                        distributeRowWeights();
                    }
                }
                else {
                    customRowWeighting = false;
                }

                prefsEditor.putBoolean("customRowWeighting" + rubricId, customRowWeighting);
                prefsEditor.commit();

                weightingInitialized = false;

                refreshUi();
            }
        });

        rowWeightingLayout.addView(rowWeightingTextView);
        rowWeightingLayout.addView(customRowWeightingSwitch);

        rightInfoLayout.addView(commentsLayout);
        rightInfoLayout.addView(reverseLayout);
        rightInfoLayout.addView(rowWeightingLayout);

        topInfoLayout.addView(leftInfoLayout);
        topInfoLayout.addView(rightInfoLayout);

        rubricInfoLayout.addView(titleLayout);
        rubricInfoLayout.addView(topInfoLayout);

        rootLayout.addView(rubricInfoLayout);

        // The content view is set before buildUi, which adds the header row and grid to the same
        // rootLayout below the info panel.
        setContentView(rootLayout);

        buildUi();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies no items of its own; the toolbar's home arrow is handled
        // below.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hides the soft keyboard before closing so it does not stay up over the screen
        // underneath.
        if (item.getItemId() == android.R.id.home) {
            // hide the keyboard if it is up when the user hits the back arrow
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on first show and on each return from EditCells or another app: flags are refreshed,
     * the Drive service is built if an account name is saved, and names, grid and views are
     * reloaded before the column order check.
     */
    @Override
    public void onStart(){
        super.onStart();

        GlobalVar baseApp = ((GlobalVar)(getApplicationContext()));
        isFreeTrial = baseApp.getReady();
        isSubscribed =  baseApp.getSaved();

        driveCredential.setSelectedAccountName(prefs.getString("driveAccountName", null));
        if (driveCredential.getSelectedAccountName() != null) {
            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
        }

        loadRubricNames();
        loadRubricFromPrefs();
        refreshUi();
        // Runs on each start, so an out-of-order rubric shows its warning every time the screen
        // returns.
        checkColumnOrder();
    }

    /**
     * Item ids 0 to 4 follow the order of items. Clear is matched by its title rather than its id.
     */
    public void rubricOptionsPopup(View popupView) {
        PopupMenu popupMenu = new PopupMenu(EditRubric.this, popupView);

        String [] items = {getString(R.string.EditRubricTitle), getString(R.string.ImportFromAnotherRubric), getString(R.string.ImportFromClipboard), getString(R.string.ShareWithOtherTeacher), getString(R.string.ClearAllCells) };

        for (int i=0; i<items.length; i++) {
            popupMenu.getMenu().add(0, i, 0, items[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showEditTitleDialog();
                }

                if (item.getItemId() == 1) {
                    showImportClassDialog();
                }

                if (item.getItemId() == 2) {
                    // For one market value, clipboard import needs a particular spreadsheet app;
                    // getApplicationInfo throws NameNotFoundException when it is not installed,
                    // and the alert offers to get it.
                    if (market.equals("Amazon")) {
                        try {
                            getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
                            importFromClipboard();
                        } catch (PackageManager.NameNotFoundException e) {
                            showZohoAlert();
                        }
                    }
                    else {
                        importFromClipboard();
                    }
                }

                if (item.getItemId() == 3) {
                    // Characters not allowed in file names (\ / ? : " * > < |) become dashes, so a
                    // title "A/B" gives "A-B.csv".
                    shareCsv(rubricTitleView.getText().toString().replaceAll("[\\\\/?:\"*><|]", "-") + ".csv");
                }

                // clear all cells
                if (item.getTitle().toString().equals(getString(R.string.ClearAllCells))) {
                    clearAllCells();
                }
                return true;
            }
        });
        popupMenu.show();
    }


    public void selectColumnPopup(final View popupView) {
        PopupMenu popupMenu = new PopupMenu(EditRubric.this, popupView);

        String [] items = {"2", "3", "4", "5", "6", "7", "8", "9", "10"};

        for (int i=0; i<items.length; i++) {
            popupMenu.getMenu().add(0, i, 0, items[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids 0 to 8 map to 2 to 10 columns by adding two, so id 3 gives 4 columns.
                columnCount = item.getItemId() + 2;
                columnCountView.setText("" + columnCount);

                // update total points every time the column or row count changes
                if (totalPointsText.equals("")) { // if default
                    totalPointsView.setText("" + columnPoints[columnCount - 1] * rowCount);
                }

                // refreshUi runs before the saves; the saves then cut stored headers and cells to
                // the new count, so text in dropped columns leaves storage, though it stays in the
                // arrays until the next load.
                refreshUi();
                saveColumnData();
                saveRowHeaders();
                saveCellDescriptions();
                saveQuickComments();
                prefsEditor.commit();

                return true;
            }
        });
        popupMenu.show();
    }

    public void selectRowPopup(final View popupView) {
        PopupMenu popupMenu = new PopupMenu(EditRubric.this, popupView);

        String [] items = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};

        for (int i=0; i<items.length; i++) {
            popupMenu.getMenu().add(0, i, 0, items[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The total shown updates here only while it follows the default.
                rowCount = item.getItemId() + 2; // add 2 because our options start at 2
                rowCountView.setText("" + rowCount);

                // update total points every time the column or row count changes
                if (totalPointsText.equals("")) { // if default
                    totalPointsView.setText("" + columnPoints[columnCount - 1] * rowCount);
                }

                // Changing the row count resets the weights to an even split and commits them,
                // before the other strings are staged for the new count.
                distributeRowWeights();

                refreshUi();
                saveColumnData();
                saveRowHeaders();
                saveCellDescriptions();
                saveQuickComments();
                prefsEditor.commit();

                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Renames local media files whose names end with this class and the old title, records each
     * old and new name for the sync tasks, and starts Dropbox and Drive sync when a file matched.
     * It must run while rubricNames still holds the old title.
     */
    public void renamePhotosAndAudio(String newTitle) {
        // rename photos and audio
        String oldTitle = rubricNames[rubricIndex].replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "-");
        // Both titles get the same replacement of characters not allowed in file names that
        // shareCsv uses.
        newTitle = newTitle.replaceAll("[\\\\/?:\"*><|]", "-");

        File [] photoFiles = new File(getExternalFilesDir(null) + "/RubricPhotos").listFiles();
        photoRenameCount = 0;

        if (photoFiles != null) {
            int n = photoFiles.length;

            // An unchanged title renames nothing and leaves the counts at zero, so no sync task
            // starts.
            if (!newTitle.equals(oldTitle)) {
                // Names are tested without their extension: the split at the last dot turns
                // "x_Class1_Quiz.jpg" into "x_Class1_Quiz" before the suffix check.
                for (int i = 0; i < n; i++) {
                    // Media file names end, before the extension, with "Class" plus the 1-based class
                    // number, "_" and the title. For class index 0 and title "Quiz" that is
                    // "Class1_Quiz", which "Class1_Quiz 2" does not match.
                    if (photoFiles[i].getName().split("\\.(?=[^\\.]+$)")[0].endsWith("Class" + (classIndex + 1) + "_" + oldTitle)) {
                        oldPhotoNames[photoRenameCount] = photoFiles[i].getName();
                        newPhotoNames[photoRenameCount] = photoFiles[i].getName().replace("Class" + (classIndex + 1) + "_" + oldTitle, "Class" + (classIndex + 1) + "_" + newTitle);

                        photoRenameCount++;

                        String newName = getExternalFilesDir(null) + "/RubricPhotos/" + photoFiles[i].getName().replace("Class" + (classIndex + 1) + "_" + oldTitle, "Class" + (classIndex + 1) + "_" + newTitle);
                        File newNameFile = new File(newName);
                        if (photoFiles[i].exists()) {
                            photoFiles[i].renameTo(newNameFile);
                        }
                    }
                }
            }
        }

        File [] audios = new File(getExternalFilesDir(null) + "/RubricAudio").listFiles();
        audioRenameCount=0;

        if (audios !=null) {
            int n = audios.length;

            if (!newTitle.equals(oldTitle)) {
                for (int i = 0; i < n; i++) {
                    // Audio files follow the same naming test and rename as the photos.
                    if (audios[i].getName().split("\\.(?=[^\\.]+$)")[0].endsWith("Class" + (classIndex+1) + "_" + oldTitle)) {
                        oldAudioNames[audioRenameCount] = audios[i].getName();
                        newAudioNames[audioRenameCount] = audios[i].getName().replace("Class" + (classIndex+1) + "_" + oldTitle, "Class" + (classIndex+1) + "_" + newTitle);

                        audioRenameCount++;

                        String newName = getExternalFilesDir(null) + "/RubricAudio/" + audios[i].getName().replace("Class" + (classIndex+1) + "_" + oldTitle, "Class" + (classIndex+1) + "_" + newTitle);
                        File newNameFile = new File(newName);
                        if (audios[i].exists()) {
                            audios[i].renameTo(newNameFile);
                        }
                    }
                }
            }
        }

        // synchronize with dropbox or google drive if enabled
        if (dropboxToken != null ) {
            // sync renamed photos and audio with dropbox
            if (photoRenameCount > 0 || audioRenameCount > 0) {
                // The background task reads the rename arrays and counts filled above.
                DropboxSyncTask dropboxSyncTask = new DropboxSyncTask();
                dropboxSyncTask.execute("hi", null, null);
            }
        }

        // google drive
        if (driveCredential.getSelectedAccountName() != null) {
            // sync renamed photos and audio with google drive
            if (photoRenameCount > 0 || audioRenameCount > 0) {
                // Uses the same account check that decides in onStart whether driveService is
                // built.
                DriveSyncTask driveSyncTask = new DriveSyncTask();
                driveSyncTask.execute("hi", null, null);
            }
        }
    }

    public void checkColumnOrder() {
        // warn if the column points are not in ascending order
        boolean isOrdered = true;
        // Compares neighbours among the live columns; points 1, 3, 2 fail at the last pair and
        // show the warning, while equal neighbours pass.
        for (int j=0; j<columnCount-1; j++) {
            if (columnPoints[j + 1] < columnPoints[j]) {
                isOrdered = false;
            }
        }

        if (!isOrdered) {
            showAlert(getString(R.string.Alert), getString(R.string.ColumnOrderWarning));
        }
    }

    /**
     * Asks for confirmation before wiping; the row and column counts stay, because the save
     * methods still write rowCount and columnCount entries, now blank.
     */
    public void clearAllCells() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);

        builder.setTitle(getString(R.string.ClearAllCells)).setMessage(getString(R.string.AllCellWillBeErased)).setCancelable(true)
                .setPositiveButton(getString(R.string.ResetText), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // initialize arrays to avoid null pointers
                        for (int i = 0; i < 10; i++) {
                            columnHeaders[i] = "";
                        }

                        // Column points, quick comments and row weights are kept.
                        for (int i = 0; i < maxRows; i++) {
                            rowHeaders[i] = "";
                            for (int j = 0; j < 10; j++) {
                                cellDescriptions[i][j] = "";
                            }
                        }

                        // Staged and committed together so headers and cells are cleared in
                        // storage at once.
                        saveColumnData();
                        saveRowHeaders();
                        saveCellDescriptions();

                        prefsEditor.commit();

                        refreshUi();

                    }
                }).setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing!
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Redraws the grid from the arrays: detaches the pooled views, resizes and fills the first
     * rowCount rows and columnCount columns, and attaches them again along with the comment
     * columns. Row headers, cells and comment boxes share one height, so each row lines up across
     * the screen.
     */
    public void refreshUi() {
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(2);

        columnHeadersLayout.removeAllViews();
        rowHeadersLayout.removeAllViews();
        // The pooled views are added again below, and a view that still has a parent cannot be
        // added elsewhere, so each container is emptied first.
        cellsLayout.removeAllViews();

        for (int r=0; r<rowCount; r++) {
            // Only the rows about to be reused are emptied of their cells.
            rowLayouts[r].removeAllViews();
        }

        int textSize = 10;
        if (deviceType.equals("ltablet")) textSize = 11;

        // 100 is the width of the row headers
        int rowHeaderWidth = (int)(100 * scale);

        // At scale 2 cells are 280 by 200 pixels; with weighting on, a row header gives 70 to the
        // title, 40 to the weight and 90 to the description.
        int cellHeight = (int)(100 * scale);
        int rowTitleHeight = (int)(35 * scale);
        int rowWeightHeight = (int)(20 * scale);

        // scale * 140 is the width of the columns
        int cellWidth = (int)(140 * scale);
        int columnTitleHeight = (int)(35 * scale);
        int columnPointHeight = (int)(20 * scale);

        int cornerHeight = (int)(95 * scale);

        // Column header height is split into title, description and points, so the description
        // gets 95 - 35 - 20 = 40 dp.
        int columnDescriptionHeight = cornerHeight - columnTitleHeight - columnPointHeight;

        cornerView.setWidth(rowHeaderWidth + (int)(8*scale));
        cornerView.setHeight(cornerHeight);
        cornerView.setPadding(cellPadding,cellPadding,cellPadding,cellPadding);

        for (int r=0; r<rowCount; r++) {
            rowTitleViews[r].setText(rowHeaders[r].replace("*!", ",").replace("#!","\n"));

            // hint and hint color are only shown when the text is empty
            rowTitleViews[r].setHint(getString(R.string.AddRowHeader));
            rowTitleViews[r].setHintTextColor(Color.rgb(120, 120, 120));

            rowTitleViews[r].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
            rowTitleViews[r].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rowTitleViews[r].setHeight(rowTitleHeight);
            rowTitleViews[r].setWidth(rowHeaderWidth);

            rowDescriptionViews[r].setWidth(rowHeaderWidth);
            rowDescriptionViews[r].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 1);
            // Text before the first "#!" becomes the bold title and the rest the description
            // lines, so "Clarity#!Clear ideas#!Good flow" shows Clarity above two lines.
            String [] parts = rowHeaders[r].replace("*!", ",").split("#!");

            if (parts.length > 1) {
                rowTitleViews[r].setText(parts[0]);
                String description = "";
                for (int i=1; i<parts.length; i++) {
                    description+=parts[i];
                    if (i < parts.length - 1) description+="\n";
                }

                rowDescriptionViews[r].setText(description);
            }
            else {
                rowTitleViews[r].setText(parts[0]);
                rowDescriptionViews[r].setText("");
            }

            // With weighting on, the weight line takes its height from the description; otherwise
            // the description gets the full remaining height.
            if (customRowWeighting) {
                rowDescriptionViews[r].setHeight(cellHeight - rowTitleHeight - rowWeightHeight );
                rowWeightViews[r].setHeight(rowWeightHeight);
                rowWeightViews[r].setText(rowWeights[r] + "%");
            }
            else {
                rowDescriptionViews[r].setHeight(cellHeight - rowTitleHeight );
                rowWeightViews[r].setHeight(0);
                rowWeightViews[r].setText("");
            }

            rowHeadersLayout.addView(rowHeaderLayouts[r]);
        }


        for (int c=0; c<columnCount; c++) {
            if (!columnHeaders[c].equals("")) {
                String [] parts = columnHeaders[c].replace("*!", ",").split("#!");

                if (parts.length > 1) {
                    columnTitleViews[c].setText(parts[0]);
                    String description = "";
                    for (int i=1; i<parts.length; i++) {
                        description+=parts[i];
                        if (i < parts.length - 1) description+="\n";
                    }

                    columnDescriptionViews[c].setText(description);

                }
                else {
                    columnTitleViews[c].setText(parts[0]);
                    columnDescriptionViews[c].setText("");
                }
            }
            else {
                columnTitleViews[c].setText("");
                columnDescriptionViews[c].setText("");
            }

            // Exactly 1 point takes the singular label; the formatter shows 2.5 as 2.5 and 3.0 as
            // 3.
            if (columnPoints[c] == 1) columnPointViews[c].setText(df.format(columnPoints[c]) + " " + getString(R.string.PointLower));
            else columnPointViews[c].setText(df.format(columnPoints[c]) + " " + getString(R.string.PointsLower));

            // hint and hint color only show when there is no text detected
            columnTitleViews[c].setHint(getString(R.string.AddColumnHeader));
            columnTitleViews[c].setHintTextColor(Color.rgb(120, 120, 120));

            columnTitleViews[c].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
            columnTitleViews[c].setPadding(cellPadding,cellPadding,cellPadding,0);
            columnTitleViews[c].setGravity(Gravity.START);
            columnTitleViews[c].setWidth(cellWidth);
            columnTitleViews[c].setHeight(columnTitleHeight);

            columnDescriptionViews[c].setWidth(cellWidth);
            columnDescriptionViews[c].setHeight(columnDescriptionHeight);
            columnDescriptionViews[c].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 1);

            columnPointViews[c].setWidth(cellWidth);
            columnPointViews[c].setHeight(columnPointHeight);
            columnPointViews[c].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 1);

            columnHeadersLayout.addView(columnHeaderLayouts[c]);
        }

        if (includeComments) {
            // Classes after the first without trial or subscription get one comments header and a
            // placeholder per row; the first class, trial users and subscribers get the positive
            // and negative columns instead.
            if (classIndex != 0 && !isFreeTrial && !isSubscribed) {
                commentsHeaderView.setText(getString(R.string.CommentsTitle));
                commentsHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
                commentsHeaderView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                commentsHeaderView.setWidth(cellWidth + (int)(8 * scale));
                commentsHeaderView.setHeight(cornerHeight);

                columnHeadersLayout.addView(commentsLayout);
            }
            else {
                positiveNotesView.setText(getString(R.string.EditPositiveNotes));
                positiveNotesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
                positiveNotesView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                positiveNotesView.setWidth(cellWidth + (int)(8 * scale));
                positiveNotesView.setHeight(cornerHeight);

                negativeNotesView.setText(getString(R.string.EditNegativeNotes));
                negativeNotesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
                negativeNotesView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                negativeNotesView.setWidth(cellWidth + (int)(8 * scale));
                negativeNotesView.setHeight(cornerHeight);


                columnHeadersLayout.addView(positiveNotesLayout);
                columnHeadersLayout.addView(negativeNotesLayout);
            }

        }

        // populate cells
        for (int r=0; r<rowCount; r++) {

            for (int c=0; c<columnCount; c++) {
                cellViews[r][c].setHeight(cellHeight);
                cellViews[r][c].setWidth(cellWidth);

                if (!cellDescriptions[r][c].equals("")) {
                    // Each "#!" starts a new bullet line, so "Clear#!Concise" shows as two
                    // bulleted lines.
                    cellViews[r][c].setText("\u2022 " + cellDescriptions[r][c].replace("*!", ",").replace("#!","\n" + "\u2022" + " "));

                }
                else {
                    cellViews[r][c].setText("");
                    // hint and hint color only show when there is no text detected
                    cellViews[r][c].setHint(getString(R.string.AddDescription));
                    cellViews[r][c].setHintTextColor(Color.rgb(120, 120, 120));
                }

                cellViews[r][c].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                rowLayouts[r].addView(cellLayouts[r][c]);
            }

            if (includeComments) {
                // set height of each of our quick comment placeholders the same as our cell height
                rowCommentPlaceholderViews[r].setWidth(cellWidth);
                rowCommentPlaceholderViews[r].setHeight(cellHeight);
                rowCommentPlaceholderViews[r].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                rowPositiveViews[r].setWidth(cellWidth);
                rowPositiveViews[r].setHeight(cellHeight);

                rowNegativeViews[r].setWidth(cellWidth);
                rowNegativeViews[r].setHeight(cellHeight);

                // only allow users to open quick comments editor if they are subscribed or in free trial mode
                // the first class always has quick comments
                if (classIndex == 0 || isFreeTrial || isSubscribed) {
                    String s = "";

                    for (int i=0; i<5; i++) {
                        // A line break follows each slot even when it is empty, so each box holds
                        // five lines, one per comment.
                        s = s + quickComments[r][i].replace("*!", ",") + "\n";
                    }
                    rowPositiveViews[r].setText(s);

                    s = "";

                    for (int i=5; i<10; i++) {
                        s = s + quickComments[r][i].replace("*!", ",") + "\n";
                    }
                    rowNegativeViews[r].setText(s);

                    rowLayouts[r].addView(rowPositiveLayouts[r]);
                    rowLayouts[r].addView(rowNegativeLayouts[r]);
                }
                else {
                    // placeholder textview for when comments are enabled but not available
                    rowLayouts[r].addView(rowCommentPlaceholderViews[r]);
                }

            }

            // The row is added after its cells and any comment boxes, so they sit side by side in
            // that order.
            cellsLayout.addView(rowLayouts[r]);
        }
    }

    /**
     * Passes the rubric id and cell position; the editor is started without waiting for a result.
     */
    public void openCellEditor(int r, int c) {
        // open the editor for the selected cell
        Intent i = new Intent(EditRubric.this, EditCells.class);
        i.putExtra("scale", scale);
        i.putExtra("deviceType", deviceType);
        i.putExtra("rubricID", rubricId);
        i.putExtra("darkMode", darkMode);
        i.putExtra("type", "cells");
        i.putExtra("rowInt", r);
        i.putExtra("columnInt", c);
        startActivity(i);
    }

    /**
     * Opens the same editor in column header mode for column c.
     */
    public void openColumnHeaderEditor(int c) {
        // open the editor for the selected column header
        Intent i = new Intent(EditRubric.this, EditCells.class);
        i.putExtra("scale", scale);
        i.putExtra("deviceType", deviceType);
        i.putExtra("rubricID", rubricId);
        i.putExtra("darkMode", darkMode);
        i.putExtra("type", "columnHeader");
        i.putExtra("columnInt", c);
        startActivity(i);
    }

    /**
     * Opens the same editor in comment mode, naming which of the row's two comment groups to edit.
     */
    public void openCommentEditor(String commentType, int r) {
        // open the editor for the selected row's quick comments
        Intent i = new Intent(EditRubric.this, EditCells.class);
        i.putExtra("scale", scale);
        i.putExtra("deviceType", deviceType);
        i.putExtra("rubricID", rubricId);
        i.putExtra("darkMode", darkMode);
        i.putExtra("type", "comments");
        i.putExtra("rowInt", r);
        i.putExtra("commentType", commentType);
        startActivity(i);
    }


    /**
     * Repeats the latest renames on Google Drive: finds or creates a top folder named Rubric
     * Scorer in the root, then RubricPhotos and RubricAudio inside it, and renames files carrying
     * the old names in those folders. It runs off the main thread, and each Drive call blocks
     * until done.
     */
    private class DriveSyncTask extends AsyncTask<String, String, String> {
        boolean hasRubricFolder = false;
        boolean hasPhotosFolder = false;
        boolean hasAudioFolder = false;

        String errorMessage = "";
        String rubricFolderId = "";
        String photosFolderId = "";
        String audioFolderId = "";

        @Override
        protected String doInBackground(String... strings) {

            try {
                // check to see if the user has created a Rubric Scorer folder in their Google Drive
                String pageToken = null;
                // Pages through each match; when several folders share the name, the last one
                // listed supplies the id.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rubricFolderId = file.getId();
                        hasRubricFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // With no folder found, one is created in the root and its id is used for the
                // subfolder searches.
                if (!hasRubricFolder) {
                    // create a new common app folder in Google drive
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    rubricFolderId = file.getId();
                }

                // check to see if the user has a RubricPhotos folder inside the Rubric Scorer directory
                String photosPageToken = null;
                do {
                    // The subfolder search is limited to the top folder by its id.
                    FileList result = driveService.files().list()
                            .setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents" + " and " + "mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(photosPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        photosFolderId = file.getId();
                        hasPhotosFolder = true;
                    }
                    photosPageToken = result.getNextPageToken();
                } while (photosPageToken != null);

                if (!hasPhotosFolder) {
                    // create a new RubricPhotos folder in Google drive
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    photosFolderId = file.getId();
                }

                Log.e("RUB33", "renaming Drive photos");
                for (int i=0; i<photoRenameCount; i++) {
                    // we can now try to rename the image
                    String pageToken2 = null;
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled itself: "it's.jpg" goes into the query as
                    // "it\'s.jpg".
                    do {
                        // quotes in the file name must be escaped inside the query
                        FileList result =
                                driveService.files()
                                        .list()
                                        .setQ("name='" + oldPhotoNames[i].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + photosFolderId + "' in parents")
                                        .setSpaces("drive")
                                        .setFields("nextPageToken, files(id, name, size)")
                                        .setPageToken(pageToken2)
                                        .execute();
                        // Each file with the old name in the folder gets the new name, so
                        // duplicates are renamed too.
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33", "original photos: " + oldPhotoNames[i] + " " + file.getId());

                            String fileId = file.getId();
                            // rename image name to the new file name
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                            fileMetadata.setName(newPhotoNames[i]);
                            driveService.files().update(fileId, fileMetadata)
                                    .execute();
                        }
                        pageToken2 = result.getNextPageToken();
                    } while (pageToken2 != null);
                }

                // check to see if the user has a RubricAudio folder inside the Rubric Scorer directory
                String audioPageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents" + " and " + "mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(audioPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        audioFolderId = file.getId();
                        hasAudioFolder = true;
                    }
                    audioPageToken = result.getNextPageToken();
                } while (audioPageToken != null);

                if (!hasAudioFolder) {
                    // create a new RubricAudio folder in Google drive
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    audioFolderId = file.getId();
                }

                Log.e("RUB33", "renaming Drive photos");
                // Audio renames follow the same paged search and update as the photos, inside the
                // audio folder.
                for (int i=0; i<audioRenameCount; i++) {
                    // we can now try to rename the audio file
                    String pageToken2 = null;
                    do {
                        // quotes in the file name must be escaped inside the query
                        FileList result = driveService.files().list()
                                        .setQ("name='" + oldAudioNames[i].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + audioFolderId + "' in parents")
                                        .setSpaces("drive")
                                        .setFields("nextPageToken, files(id, name, size)")
                                        .setPageToken(pageToken2)
                                        .execute();
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33", "original audio: " + oldAudioNames[i] + " " + file.getId());

                            String fileId = file.getId();
                            // rename audio to the new file name
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                            fileMetadata.setName(newAudioNames[i]);
                            driveService.files().update(fileId, fileMetadata)
                                    .execute();
                        }
                        pageToken2 = result.getNextPageToken();
                    } while (pageToken2 != null);
                }

            }  catch (IOException e) {
                // Any failure ends the whole sync, leaving later files with their old names; a
                // recoverable auth error starts the permission screen the exception carries.
                Log.e("RUB33", errorMessage = e.toString());

                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Moves each renamed file's Dropbox copy from the old path to the new one under /RubricPhotos
     * or /RubricAudio.
     */
    private class DropboxSyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {

            for (int i=0; i<photoRenameCount; i++) {
                String originalName = "/RubricPhotos/" + oldPhotoNames[i];
                String newName = "/RubricPhotos/" + newPhotoNames[i];

                try {
                    // Each move has its own try, so one failed move does not stop the rest.
                    dropboxClient.files().moveV2(originalName, newName);
                } catch (Exception e) {
                    // skip files that fail to move
                }
            }

            for (int i=0; i<audioRenameCount; i++) {
                String originalName = "/RubricAudio/" + oldAudioNames[i];
                String newName = "/RubricAudio/" + newAudioNames[i];

                try {
                    dropboxClient.files().moveV2(originalName, newName);
                } catch (Exception e) {
                    // skip files that fail to move
                }
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("RUB33", "renaming dropbox photos");
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
