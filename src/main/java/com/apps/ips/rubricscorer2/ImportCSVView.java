package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Imports students into the master roster, a class roster and a student record each: from a CSV
 * file picked on the device (first name, last name, then the optional id, email and two guardian
 * emails), or from "otherAppData" sent by another app (lines " ,first,last,[more fields,] " in the
 * same column order), or from a CSV file (or Google Sheet) in the linked cloud's CSVImport folder.
 * Rows can be unchecked before the import.
 */
public class ImportCSVView extends AppCompatActivity {
    static final int PICK_CSV = 2000;
    static final int maxStudents = 3000, maxClassStudents = 200, maxClasses = 20;

    SharedPreferences prefs;
    float scale;
    String deviceType, market;
    boolean darkMode, fromAnotherApp;
    int currentPeriod, pad;

    /** Parsed rows: first, last, id, email, guardian1, guardian2. */
    List<String[]> rows = new ArrayList<>();
    List<CheckBox> rowChecks = new ArrayList<>();
    LinearLayout rowsLayout;
    TextView classText;
    Button importButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("UserDB", 0);
        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        deviceType = extras.getString("deviceType", "phone");
        market = extras.getString("market");
        darkMode = extras.getBoolean("darkMode", prefs.getBoolean("darkMode", false));
        fromAnotherApp = extras.getBoolean("fromAnotherApp", false);
        currentPeriod = extras.getInt("currentPeriod", prefs.getInt("classNumber", 0));
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        scale = getResources().getDisplayMetrics().density;
        pad = (int) (10 * scale);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        toolbar.setTitleTextColor(Color.WHITE);
        mainLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.TitleImportCSV));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        classText = new TextView(this);
        classText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        classText.setTypeface(null, Typeface.BOLD);
        classText.setPadding(0, pad, 0, pad);
        classText.setOnClickListener(this::selectClassPopup);
        content.addView(classText);
        if (!fromAnotherApp) {
            Button pickButton = new Button(this);
            pickButton.setText(getString(R.string.ImportCSVFromDevice));
            pickButton.setOnClickListener(v -> pickCsvFile());
            content.addView(pickButton);
            addCloudButton(content);
        }
        rowsLayout = new LinearLayout(this);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(rowsLayout);
        importButton = new Button(this);
        importButton.setText(getString(R.string.ImportStudents));
        importButton.setOnClickListener(v -> importStudents());
        content.addView(importButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);

        showClassName();
        if (fromAnotherApp) {
            List<String> lines = new ArrayList<>();
            for (String line : extras.getString("otherAppData", "").split("\n")) {
                // " ,Ann,Lee,7, " -> "Ann,Lee,7"
                line = line.trim();
                if (line.startsWith(",")) line = line.substring(1);
                if (line.endsWith(",")) line = line.substring(0, line.length() - 1);
                lines.add(line);
            }
            showRows(lines);
        } else {
            showRows(new ArrayList<>());
        }
    }

    void showClassName() {
        classText.setText(getString(R.string.ImportIntoClass) + " " + className(currentPeriod));
    }

    String className(int c) {
        String[] names = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        String name = names.length > c + 1 ? names[c + 1] : "";
        return name.equals("") ? getString(R.string.Class) + " " + (c + 1) : name.replace("*!", ",");
    }

    /** Chooses the class the students go into among the visible classes. */
    void selectClassPopup(View anchor) {
        GlobalVar globalVar = (GlobalVar) getApplicationContext();
        int visibleClasses = prefs.getInt("visibleClasses", globalVar.getSaved() || globalVar.getReady() ? 10 : 1);
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < Math.min(visibleClasses, maxClasses); i++) popup.getMenu().add(0, i, i, className(i));
        popup.setOnMenuItemClickListener(item -> {
            currentPeriod = item.getItemId();
            showClassName();
            return true;
        });
        popup.show();
    }

    /** Asks a file picker for a CSV file on the device; the result arrives as PICK_CSV. */
    void pickCsvFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        startActivityForResult(intent, PICK_CSV);
    }

    /**
     * With a linked cloud (Dropbox, else Google Drive), a button that lists the cloud's CSVImport
     * folder (on Drive "Rubric Scorer/CSVImport", where a Google Sheet is exported as CSV).
     */
    void addCloudButton(LinearLayout content) {
        String dropboxToken = prefs.getString("dropboxToken", null);
        String driveAccount = prefs.getString("driveAccountName", null);
        if (dropboxToken != null) {
            dropboxClient = new DbxClientV2(new DbxRequestConfig("RubricScorer2"), dropboxToken);
        } else if (driveAccount != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                    Arrays.asList(DriveScopes.DRIVE)).setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(driveAccount);
            driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName(getString(R.string.app_name)).build();
        } else {
            return;
        }
        Button cloudButton = new Button(this);
        cloudButton.setText(getString(dropboxClient != null ? R.string.ImportCSVFromDropbox : R.string.ImportCSVFromDrive));
        cloudButton.setOnClickListener(v -> new CloudCsvListTask().execute());
        content.addView(cloudButton);
    }

    DbxClientV2 dropboxClient;
    Drive driveService;

    /** Lists the CSVImport folder's files (Dropbox paths, or Drive ids with their MIME types). */
    private class CloudCsvListTask extends AsyncTask<Void, Void, Boolean> {
        List<String> names = new ArrayList<>(), refs = new ArrayList<>(), types = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                if (dropboxClient != null) {
                    ListFolderResult result = dropboxClient.files().listFolder("/CSVImport");
                    while (true) {
                        for (Metadata m : result.getEntries()) {
                            if (m instanceof FileMetadata) {
                                names.add(m.getName());
                                refs.add(m.getPathLower());
                                types.add("");
                            }
                        }
                        if (!result.getHasMore()) break;
                        result = dropboxClient.files().listFolderContinue(result.getCursor());
                    }
                } else {
                    String folderId = "root";
                    for (String folder : new String[]{"Rubric Scorer", "CSVImport"}) {
                        List<com.google.api.services.drive.model.File> found = driveService.files().list()
                                .setQ("name='" + folder + "' and '" + folderId + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed = false")
                                .setSpaces("drive").setFields("files(id, name)").execute().getFiles();
                        if (found.isEmpty()) return true;
                        folderId = found.get(0).getId();
                    }
                    String pageToken = null;
                    do {
                        FileList result = driveService.files().list()
                                .setQ("'" + folderId + "' in parents and mimeType != 'application/vnd.google-apps.folder' and trashed = false")
                                .setSpaces("drive").setFields("nextPageToken, files(id, name, mimeType)")
                                .setPageToken(pageToken).execute();
                        for (com.google.api.services.drive.model.File f : result.getFiles()) {
                            names.add(f.getName());
                            refs.add(f.getId());
                            types.add(f.getMimeType());
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                }
                return true;
            } catch (DbxException | IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (!ok) {
                Toast.makeText(ImportCSVView.this, getString(R.string.CSVFileCouldNotBeRead), Toast.LENGTH_LONG).show();
            } else if (names.isEmpty()) {
                Toast.makeText(ImportCSVView.this, getString(R.string.NoFilesPresent), Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(ImportCSVView.this).setTitle(getString(R.string.TitleImportCSV))
                        .setItems(names.toArray(new String[0]), (dialog, which) ->
                                new CloudCsvDownloadTask().execute(refs.get(which), types.get(which)))
                        .setNegativeButton(getString(R.string.Cancel), null).show();
            }
        }
    }

    /** Downloads one file of the CSVImport folder (a Google Sheet as CSV) and shows its rows. */
    private class CloudCsvDownloadTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... file) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (dropboxClient != null) {
                    dropboxClient.files().download(file[0]).download(out);
                } else if (file[1].equals("application/vnd.google-apps.spreadsheet")) {
                    driveService.files().export(file[0], "text/csv").executeMediaAndDownloadTo(out);
                } else {
                    driveService.files().get(file[0]).executeMediaAndDownloadTo(out);
                }
                return out.toByteArray();
            } catch (DbxException | IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] csv) {
            try {
                if (csv == null) throw new IOException();
                showCsv(new ByteArrayInputStream(csv));
            } catch (IOException e) {
                Toast.makeText(ImportCSVView.this, getString(R.string.CSVFileCouldNotBeRead), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_CSV && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                showCsv(in);
            } catch (IOException | RuntimeException e) {
                Toast.makeText(this, getString(R.string.CSVFileCouldNotBeRead), Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Reads CSV text (e.g. a file from the device or the cloud) and shows its rows to import. */
    public void showCsv(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) lines.add(line);
        showRows(lines);
    }

    /** Splits each line into fields and lists the rows that have a first or last name. */
    void showRows(List<String> lines) {
        rows.clear();
        rowChecks.clear();
        rowsLayout.removeAllViews();
        for (String line : lines) {
            String[] fields = new String[6];
            List<String> parts = splitCsvLine(line.replace("\uFEFF", ""));
            for (int i = 0; i < 6; i++) {
                fields[i] = i < parts.size() ? parts.get(i).replace(",", "").trim() : "";
            }
            if (fields[0].equals("") && fields[1].equals("")) continue;
            rows.add(fields);
            CheckBox check = new CheckBox(this);
            check.setChecked(true);
            StringBuilder text = new StringBuilder(fields[0] + " " + fields[1]);
            for (int i = 2; i < 6; i++) if (!fields[i].equals("")) text.append("  ").append(fields[i]);
            check.setText(text.toString().trim());
            rowChecks.add(check);
            rowsLayout.addView(check);
        }
        importButton.setEnabled(!rows.isEmpty());
    }

    /** Fields of one CSV line; a quoted field may hold commas and doubled quotes. */
    static List<String> splitCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { field.append('"'); i++; }
                else if (c == '"') quoted = false;
                else field.append(c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Adds each checked row to the master roster (unless that first, last, id is there already)
     * with its record, and to the chosen class (unless it is there already), within the limits
     * of 3000 students and 200 a class.
     */
    void importStudents() {
        String allStudents = prefs.getString("allStudentsList", " , ");
        String classStudents = prefs.getString("classStudentNames" + currentPeriod, " , ");
        int studentCount = (allStudents.split(",").length - 2) / 3;
        int classCount = (classStudents.split(",").length - 2) / 3;
        SharedPreferences.Editor editor = prefs.edit();
        int added = 0;
        boolean full = false;
        for (int r = 0; r < rows.size(); r++) {
            if (!rowChecks.get(r).isChecked()) continue;
            String[] f = rows.get(r);
            String entry = f[0] + "," + f[1] + "," + f[2] + ",";
            String key = f[0] + f[1] + f[2];
            boolean inMaster = ("," + allStudents.trim()).contains("," + entry);
            boolean inClass = ("," + classStudents.trim()).contains("," + entry);
            if (!inMaster && studentCount >= maxStudents || !inClass && classCount >= maxClassStudents) {
                full = true;
                continue;
            }
            if (!inMaster) {
                editor.putString(key, " ," + f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "," + f[5] + ",, ");
                allStudents = " " + allStudents.trim() + entry + " ";
                studentCount++;
            }
            if (!inClass) {
                classStudents = " " + classStudents.trim() + entry + " ";
                classCount++;
                added++;
            }
        }
        editor.putString("allStudentsList", allStudents);
        editor.putString("classStudentNames" + currentPeriod, classStudents);
        editor.commit();
        Toast.makeText(this, getString(full ? R.string.MaxStudentsReached : R.string.StudentsImported) + " (" + added + ")", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
