/*
 * Shows a form for adding or editing one student and stores the result in the "UserDB"
 * SharedPreferences. onCreate builds the views in code, and for an existing student loadStudent
 * fills them and keeps the stored values in the orig fields. The toolbar's Done item calls
 * saveStudent, which picks one of three paths: adding a new record and roster entries
 * (addStudentToClass), moving the student to a new key (updateStudent), or rewriting the record in
 * place (saveStudentRecord). A student's key is first name, last name and id run together; that
 * key also appears in score and comment keys and at the start of media file names, so a rename
 * moves all of them. updateStudent passes the new key to renameStudentFiles, which renames local
 * photos and audio and fills shared name arrays that DropboxSyncTask and DriveSyncTask read to
 * rename the same files remotely, using clients that onStart prepares from stored credentials.
 */
package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Holds the form views, the values loaded from storage and the lists of media names to rename. The
 * orig fields stay at the loaded values while the inputs change, so a later save can tell what was
 * edited and can find the student's old entries in the stored lists.
 */
public class EditStudent extends AppCompatActivity {
    /**
     * The full Drive scope is requested for the account credential built in onCreate, since the
     * sync task searches, creates and renames folders and files in the user's Drive.
     */
    static final private String[] driveScopes = {DriveScopes.DRIVE};
    int padding;
    float density;
    LinearLayout rootLayout, formLayout;
    String deviceType;
    TextView classroomNotice;
    TypedValue borderlessBackground;
    int screenWidth, screenWidthDp;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Passed to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    int sharedPrefMode = 0;
    /**
     * isNewStudent comes from the launching intent and chooses between the add and edit paths.
     * nameExists and hasChanges are outputs of checkDuplicateName and checkChanges, and
     * saveStudent reads each one right after the call that sets it.
     */
    boolean isNewStudent, nameExists, darkMode, hasChanges = false;
    /**
     * classIndex picks which classStudentNames list a new student joins. maxClasses bounds the
     * class numbers, 0 to 19, that updateStudent scans when a student's name changes.
     */
    int classIndex, maxClasses = 20;
    TextInputEditText firstNameInput, lastNameInput, idInput, emailInput, guardian1EmailInput, guardian2EmailInput;
    /**
     * studentKey is the preferences key of the record being edited and is empty for a new student.
     * classroomId is taken from the stored record and written back unchanged by every save path,
     * so editing never links or unlinks a student.
     */
    String origFirstName, origLastName, origId, origEmail, origGuardian1Email, origGuardian2Email, studentKey, classroomId;
    String dropboxToken;
    /**
     * Created in onStart only when a Dropbox token is stored; renameStudentFiles starts
     * DropboxSyncTask only under that same condition.
     */
    DbxClientV2 dropboxClient;
    /**
     * Built in onCreate. onStart sets its account name from the stored driveAccountName, and
     * renameStudentFiles starts the Drive task only when that name is set.
     */
    GoogleAccountCredential driveCredential;
    Drive driveService;
    /**
     * Transport and JSON factory shared by the Drive service that onStart builds.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Number of filled entries at the front of the name arrays below; each renameStudentFiles call
     * resets them to 0 and refills them.
     */
    int photoCount = 0, audioCount = 0;
    /**
     * Parallel arrays: index i in an old array and the same index in the matching new array name
     * one file before and after a rename. Each holds 1000 slots, filled from index 0 by photoCount
     * or audioCount.
     */
    String [] oldPhotoNames = new String[1000];
    String [] newPhotoNames = new String[1000];
    String [] oldAudioNames = new String[1000];
    String [] newAudioNames = new String[1000];

    // Renames the student's photo and audio files on Dropbox.
    private class DropboxSyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("RUB33","renaming dropbox photos");
        }

        @Override
        protected String doInBackground(String... strings) {
            // doInBackground ignores its arguments and reads the shared name arrays. Paths are
            // built as /RubricPhotos/<name> and /RubricAudio/<name>, the same folder names as the
            // local ones. Each move has its own try block, so a missing or failing file is skipped
            // and the remaining pairs are still moved.
            for(int i=0; i<photoCount; i++){
                try{
                    dropboxClient.files().moveV2("/RubricPhotos/" + oldPhotoNames[i],"/RubricPhotos/" + newPhotoNames[i]);
                }
                catch(Exception e) { }
            }
            for(int a=0; a<audioCount; a++){
                try{
                    dropboxClient.files().moveV2("/RubricAudio/" + oldAudioNames[a],"/RubricAudio/" + newAudioNames[a]);
                }
                catch(Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Makes sure a Rubric Scorer folder with RubricPhotos and RubricAudio subfolders exists on
     * Drive, then renames each file in those subfolders whose name equals an old name in the
     * shared arrays. All Drive calls run in one try block, so the first IOException ends the task
     * and the renames after it are not attempted.
     */
    private class DriveSyncTask extends AsyncTask<String, String, String> {
        /**
         * Set while paging through search results; a folder is created only when no page returned
         * a match.
         */
        boolean hasRubricFolder = false, hasPhotosFolder = false, hasAudioFolder = false;
        /**
         * When several folders match a search, the id left here is that of the last file seen
         * across all pages.
         */
        String errorMessage = "", rubricFolderId = "", photosFolderId="", audioFolderId="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
                try {
                    // Pages through all results: the loop repeats with each nextPageToken until
                    // the API returns none. This query matches the name and folder type anywhere
                    // in the drive, not only at the root, and skips trashed folders.
                    String pageToken = null;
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
                    // If the Drive folder does not exist, then create it.
                    if (!hasRubricFolder) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setParents(Collections.singletonList("root"));   // Sets the upper directory of the new folder to "root"
                        fileMetadata.setName("Rubric Scorer");
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        // Only the id is asked for in the response, since the id is all the
                        // subfolder searches below need as a parent.
                        com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).setFields("id").execute();
                        rubricFolderId = file.getId();
                    }
                    // Now search for the photos folder.
                    String pageTwoToken = null;
                    // Looks only inside the Rubric Scorer folder found or created above; unlike
                    // the first search, this query has no trashed filter.
                    do {
                        FileList result = driveService.files().list()
                                .setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name)")
                                .setPageToken(pageTwoToken)
                                .execute();
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            photosFolderId = file.getId();
                            hasPhotosFolder = true;
                        }
                        pageTwoToken = result.getNextPageToken();
                    } while (pageTwoToken != null);
                    // Created under the Rubric Scorer folder when the search found nothing, so the
                    // rename loop always has a parent id to search in.
                    if (!hasPhotosFolder) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setParents(Collections.singletonList(rubricFolderId));   // Sets the upper directory of the new folder to the "Rubric Scorer" folder.
                        fileMetadata.setName("RubricPhotos");
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).setFields("id").execute();
                        photosFolderId = file.getId();
                    }
                    Log.e("RUB33","renaming Drive photos");
                    // Rename any photos specified in the photos arrays.
                    for (int i = 0; i < photoCount; i++) {
                        // For each stored pair, the old name is escaped for the Drive query
                        // language: backslashes are doubled first and quotes then get a backslash,
                        // so the backslash added before a quote is not doubled again. For example
                        // A'b.jpg is searched as A\'b.jpg.
                        String pageThreeToken = null;
                        do {
                            FileList result = driveService.files().list()
                                    .setQ("name='" + oldPhotoNames[i].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + photosFolderId + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name, size)")
                                    .setPageToken(pageThreeToken)
                                    .execute();
                            // Every file in the photos folder with that exact name gets the same
                            // new name. Only the name field is sent in the update, so content and
                            // parents stay as they are.
                            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                                Log.e("RUB33", "original photos: " + oldPhotoNames[i] + " " + file.getId());
                                String fileId = file.getId();
                                com.google.api.services.drive.model.File renamedFile = new com.google.api.services.drive.model.File();
                                renamedFile.setName(newPhotoNames[i]);
                                driveService.files().update(fileId, renamedFile).execute();
                            }
                            pageThreeToken = result.getNextPageToken();
                        } while (pageThreeToken != null);
                    }

                    // Now search for the Audio Folder.
                    String pageFourToken = null;
                    // Same lookup as for photos, for the RubricAudio subfolder of the Rubric
                    // Scorer folder, creating it when absent.
                    do {
                        FileList result = driveService.files().list()
                                .setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name)")
                                .setPageToken(pageFourToken)
                                .execute();
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            audioFolderId = file.getId();
                            hasAudioFolder = true;
                        }
                        pageFourToken = result.getNextPageToken();
                    } while (pageFourToken != null);
                    if (!hasAudioFolder) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setParents(Collections.singletonList(rubricFolderId));   // Sets the upper directory of the new folder to the "Rubric Scorer" folder.
                        fileMetadata.setName("RubricAudio");
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).setFields("id").execute();
                        audioFolderId = file.getId();
                    }
                    Log.e("RUB33","renaming Drive photos");
                    // Rename any audio files specified in the audio arrays.
                    for (int i = 0; i < audioCount; i++) {
                        // Same escaping and renaming as the photo loop, using the audio arrays and
                        // the audio folder id.
                        String pageFiveToken = null;
                        do {
                            FileList result = driveService.files().list()
                                    .setQ("name='" + oldAudioNames[i].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + audioFolderId + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name, size)")
                                    .setPageToken(pageFiveToken)
                                    .execute();
                            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                                Log.e("RUB33", "original photos: " + oldAudioNames[i] + " " + file.getId());
                                String fileId = file.getId();
                                com.google.api.services.drive.model.File renamedFile = new com.google.api.services.drive.model.File();
                                renamedFile.setName(newAudioNames[i]);
                                driveService.files().update(fileId, renamedFile).execute();
                            }
                            pageFiveToken = result.getNextPageToken();
                        } while (pageFiveToken != null);
                    }
                }
                catch(IOException e){
                    // The error text is logged and kept in errorMessage. For a recoverable auth
                    // error, the intent carried by the exception is launched with request code
                    // 1001 so the user can grant access.
                    Log.e("RUB33",errorMessage = e.toString());
                    if (e instanceof UserRecoverableAuthIOException) {
                        startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Renames local media files that begin with the old student key so that they begin with
     * newKey, then starts the remote renames. Both keys first have each of the characters \ / ? :
     * " * > < | turned into a dash, so the prefix searched for is the cleaned form; for example
     * the key Ann/Lee7 is searched as Ann-Lee7. If the two cleaned keys are equal, nothing is
     * renamed.
     */
    public void renameStudentFiles(String newKey){
        String oldStudent = origFirstName + origLastName + origId;
        oldStudent = oldStudent.replaceAll("[\\\\/?:\"*><|]", "-");
        newKey = newKey.replaceAll("[\\\\/?:\"*><|]", "-");
        if(!newKey.equals(oldStudent)) {
            // Photos live in RubricPhotos under the app's external files directory. listFiles
            // returns null when that folder is missing, which leaves photoCount at 0.
            File photoDir = new File(getExternalFilesDir(null) + "/RubricPhotos");
            File[] photoFiles = photoDir.listFiles();
            photoCount = 0;
            if (photoFiles != null) {
                for(File photo : photoFiles) {
                    // A file named "<old key>_<class>_<rubric>..." is renamed by replacing the key
                    // at its start. The old and new names are stored at the same index so
                    // the Dropbox and Drive tasks rename the same pairs.
                    if(photo.getName().startsWith(oldStudent + "_")){
                        // With oldStudent AnnLee7 and newKey AnnLee8, the file AnnLee7_3.jpg
                        // becomes AnnLee8_3.jpg, since the substring keeps everything after the
                        // old key. The underscore in the match keeps AnnLee70_3.jpg from being
                        // taken.
                        oldPhotoNames[photoCount] = photo.getName();
                        newPhotoNames[photoCount] = newKey + photo.getName().substring(oldStudent.length());
                        photoCount++;
                        // The new local name matches the one stored at the same index. The names
                        // are recorded before renameTo runs and its result is not checked, so a
                        // pair is still tried on Dropbox and Drive whether or not the local rename
                        // succeeded.
                        File newPhotoFile = new File(getExternalFilesDir(null) + "/RubricPhotos/" + newKey + photo.getName().substring(oldStudent.length()));
                        if(photo.exists())
                            photo.renameTo(newPhotoFile);
                    }
                }
            }
            // Same pass for the RubricAudio folder, filling the audio arrays from index 0.
            File audioDir = new File(getExternalFilesDir(null) + "/RubricAudio");
            File[] audioFiles = audioDir.listFiles();
            audioCount = 0;
            if (audioFiles != null) {
                for(File audio : audioFiles) {
                    if(audio.getName().startsWith(oldStudent + "_")){
                        oldAudioNames[audioCount] = audio.getName();
                        newAudioNames[audioCount] = newKey + audio.getName().substring(oldStudent.length());
                        audioCount++;
                        File newAudioFile = new File(getExternalFilesDir(null) + "/RubricAudio/" + newKey + audio.getName().substring(oldStudent.length()));
                        if(audio.exists())
                            audio.renameTo(newAudioFile);
                    }
                }
            }
            // Each remote task starts only when there is something to rename and its service is
            // set up: a Dropbox token loaded in onStart, or a Drive account name on the
            // credential. Both tasks read the same arrays and run asynchronously; the "hi"
            // argument is not used by either.
            if(dropboxToken != null) {
                if(photoCount > 0 || audioCount > 0) {
                    new DropboxSyncTask().execute("hi", null, null);
                }
            }
            if(driveCredential.getSelectedAccountName() != null) {
                if(photoCount > 0 || audioCount > 0) {
                    new DriveSyncTask().execute("hi", null, null);
                }
            }
        }
    }

    /**
     * Sets hasChanges when the cleaned first name, last name or id differs from the loaded values.
     * Email fields are not compared, so an email-only edit leaves hasChanges false and saveStudent
     * takes the saveStudentRecord path, which needs no list updates because the key is unchanged.
     */
    public void checkChanges(){
        hasChanges = false;
        // Cleaning removes commas and line breaks, the same as the save paths, so typing Ann,
        // where Ann was stored does not count as a change.
        String firstName = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String lastName = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String id = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        if(!origFirstName.equals(firstName) || !origLastName.equals(lastName) || !origId.equals(id)){
            hasChanges = true;
        }
    }

    /**
     * Sets nameExists when ",first,last,id," already appears in allStudentsList. It uses the same
     * stripping as the save paths, so the text compared matches what would be stored. For example,
     * Ann, Lee, 7 is looked up as ",Ann,Lee,7,".
     */
    public void checkDuplicateName(){
        // Only the three name fields are in this list, so two students with different emails but
        // the same first name, last name and id still count as duplicates.
        String allStudentsList = prefs.getString("allStudentsList", " , ");
        String checkEntry = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," + lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," + idInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + ",";
        // The leading comma keeps Li,Kim,3, from matching inside Eli,Kim,3, in the list.
        if(allStudentsList.contains("," + checkEntry)){
            nameExists = true;
        }
        else nameExists = false;
    }

    // This function displays an alert box with a specified title and message.
    public void showAlert(String title, String message) {
        // Dismiss only closes the dialog, and setCancelable(true) lets a tap outside or Back close
        // it too; the form stays open with its text.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Dismiss),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { } });
        AlertDialog alert11 = alertDialog.create();
        alert11.show();
    }

    public void confirmDiscard(){
        // setCancelable(false) means only a button closes it. Discard finishes the activity
        // without writing anything, so unsaved edits are dropped; Cancel returns to the form. Both
        // Back and the toolbar's home arrow lead here.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.DiscardChanges))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { } })
                .setPositiveButton(getString(R.string.Discard),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Hide the Keyboard
                        final View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        finish();
                    } });
        AlertDialog alert11 = alertDialog.create();
        alert11.show();
    }

    /**
     * Both items open the system picker for a contact email; request codes 11 and 12 tell
     * onActivityResult which guardian field to fill.
     */
    public void guardianContactOptionsPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu m = popup.getMenu();
        m.add(0, 0, 0, getString(R.string.ImportGuardian1Email));
        m.add(0, 1, 0, getString(R.string.ImportGuardian2Email));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(intent, 11);
                }

                if (item.getItemId() == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(intent, 12);
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Item 0 picks a contact email with request code 10, which onActivityResult turns into name
     * and email fields. Item 1 opens the contacts app's insert screen filled with the typed name
     * and student email; it is started without a request code, so nothing comes back from it.
     */
    public void studentContactOptionsPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu m = popup.getMenu();
        m.add(0, 0, 0, getString(R.string.ImportContact));
        m.add(0, 1, 0, getString(R.string.CreateNewContact));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(intent, 10);
                }

                if (item.getItemId() == 1) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    // The name is first and last joined by one space, so Ann and Lee give "Ann
                    // Lee". The raw typed text is used here, without the comma stripping applied
                    // on save.
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, firstNameInput.getText().toString() + " " + lastNameInput.getText().toString());
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailInput.getText().toString());
                    startActivity(intent);
                }

                return true;
            }
        });
        popup.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10 && resultCode == RESULT_OK){
            try {
                Log.e("TAPRO33","got contact data");
                Uri contactData = data.getData();
                Cursor contactCursor = getContentResolver().query(contactData, null, null, null, null);
                String displayName = "", fName = "", lName = "", uniqueID = "";
                // The display name is split on single spaces: the first word becomes the first
                // name and the rest, joined by spaces, the last name. For "Mary Ann Lee" that
                // gives Mary and "Ann Lee"; a one-word name fills only the first name and leaves
                // the last name empty.
                if (contactCursor.moveToFirst()) {
                    uniqueID = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Log.e("TAPRO33", "name: " + displayName);
                    String[] parts = displayName.split(" ");
                    if(parts.length>1){
                        fName = parts[0];
                        lName = "" + parts[1];
                        for(int i=2; i<parts.length; i++){
                            lName += " " + parts[i];
                        }
                    }
                    else fName = displayName;
                }
                String email = "";
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA,};
                // The same URI is queried again for only the email address column; if that query
                // yields no row, the student email is set to empty.
                Cursor emailCursor = getContentResolver().query(contactData, projection, null, null, null);
                if (emailCursor != null && emailCursor.moveToFirst())
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                Log.e("TAPRO33", "name: " + displayName);
                Log.e("TAPRO33", "email: " + email);

                // All three fields are set only after both queries have finished, so an exception
                // earlier in the block leaves them as they were.
                firstNameInput.setText(fName);
                lastNameInput.setText(lName);
                emailInput.setText(email);
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        // Guardian picks read only the email address; an empty result clears the guardian field
        // rather than keeping its old text.
        if(requestCode == 11 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA,};
                Cursor emailCursor = getContentResolver().query(contactData, projection, null, null, null);
                String email;
                if (emailCursor != null && emailCursor.moveToFirst())
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                else email = "";
                guardian1EmailInput.setText(email);
            } catch (Exception e) { e.printStackTrace(); }
        }

        // Same as request code 11, for the second guardian field.
        if(requestCode == 12 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA,};
                Cursor emailCursor = getContentResolver().query(contactData, projection, null, null, null);
                String email;
                if (emailCursor != null && emailCursor.moveToFirst())
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                else email = "";
                guardian2EmailInput.setText(email);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Writes a new student: the full record under the key first+last+id, plus the name triple
     * appended to both the global allStudentsList and this class's classStudentNames list. All
     * three puts are stored by the one commit at the end.
     */
    public void addStudentToClass(){
        // If this is a new student, then create the SharedPreference entry and add the student
        // to the class roster.
        String allStudents = prefs.getString("allStudentsList", " , ");
        String firstName = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String lastName = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String id = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String email = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

        String newStudentName = firstName + lastName + id;
        // Record format is " ,first,last,id,email,g1,g2,classroomId, ". The leading blank part and
        // the trailing ", " make split(",") in loadStudent return nine parts, with the fields at
        // indexes 1 to 7 even when some of them are empty.
        String newStudent = " ," + firstName + "," + lastName + "," + id + "," + email + "," + guardian1Email + "," + guardian2Email + "," + classroomId + ", ";
        prefsEditor.putString(newStudentName, newStudent);

        // Trimming drops the outer spaces before appending. Starting from the default " , ",
        // adding Ann, Lee, 7 gives " ,Ann,Lee,7, "; adding Bo, Kim, 3 next gives "
        // ,Ann,Lee,7,Bo,Kim,3, ".
        allStudents = " " + allStudents.trim() + firstName + "," + lastName + "," + id + ", ";
        prefsEditor.putString("allStudentsList", allStudents);

        // Add the student to the class student names list.
        String classStudents = " " + prefs.getString("classStudentNames" + classIndex, " , ").trim();
        classStudents += firstName + ",";
        classStudents += lastName + ",";
        classStudents += id + ", ";
        prefsEditor.putString("classStudentNames" + classIndex, classStudents);

        // commit writes synchronously, so the record and both lists are stored before saveStudent
        // calls finish.
        prefsEditor.commit();
    }

    /**
     * Moves an edited student to a new key. It replaces the old triple in allStudentsList and in
     * every class list that contains it, writes the record under the new key and drops the old
     * one, and moves the score, scoreValues, comments and generalComments entries for each rubric
     * of those classes. Preference changes are stored by the final commit, after the file renames
     * have been started.
     */
    public void updateStudent(){
        String allStudents = prefs.getString("allStudentsList", " , ");
        String firstName = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String lastName = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String id = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String email = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

        // The leading and trailing commas close the entry, so ",Ann,Lee,7," matches neither
        // "Ann,Lee,70," nor "JoAnn,Lee,7,". String.replace changes every occurrence in the list.
        final String newListEntry = firstName + "," + lastName + "," + id + ",";
        final String oldListEntry = origFirstName + "," + origLastName + "," + origId + ",";
        String newStudentKey = firstName + lastName + id;
        // Keys are the three fields run together without separators, so Ann, Lee, 7 give AnnLee7.
        String oldStudentKey = origFirstName + origLastName + origId;

        // Replace the old name with the new one.
        allStudents = allStudents.replace("," + oldListEntry, "," + newListEntry);
        prefsEditor.putString("allStudentsList", allStudents);

        // Remove the student with the original entry and replace with the new one.
        String studentString = " ," + firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," +
                lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," +
                idInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," +
                emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," +
                guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," +
                guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","") + "," + classroomId + ", ";
        // The record string is rebuilt from the inputs with the same cleaning. The old key is
        // removed only when it differs, because in the editor a later remove of the same key would
        // override this pending put.
        prefsEditor.putString(newStudentKey, studentString);
        if (!newStudentKey.equals(oldStudentKey)) prefsEditor.remove(oldStudentKey);   // Remove the old student entry.

        // Replace the name on all class lists.
        String classStudentNames, rubricListStr;
        String[] rubricList;
        // Checks class slots 0 to maxClasses-1. A class is changed only if its list contains the
        // old triple, and only that class's rubrics have their entries moved.
        for(int i=0; i<maxClasses; i++){
            // Replace the student on the class student names list.
            classStudentNames = prefs.getString("classStudentNames" + i, " , ");
            if(classStudentNames.contains("," + oldListEntry)) {
                classStudentNames = classStudentNames.replace("," + oldListEntry, "," + newListEntry);
                prefsEditor.putString("classStudentNames" + i, classStudentNames);

                // Now go through each of the rubric lists for the same class and change the names.
                rubricListStr = prefs.getString("rubricNames" + i, " ,Rubric 1, ");
                rubricList = rubricListStr.split(",");
                int numOfRubrics = rubricList.length - 2;
                for (int k = 0; k < numOfRubrics; k++) {
                    String score, scoreValues, comments;
                    // Per-student rubric data is keyed by prefix + class*100 + rubric index +
                    // student key; for class 2, rubric 3 and student AnnLee7 the score key is
                    // score203AnnLee7. An empty value is treated as absent and not moved.
                    int rubricNum = i * 100 + k;

                    score = prefs.getString("score" + rubricNum + oldStudentKey, "");
                    if(!score.equals("")){
                        prefsEditor.remove("score" + rubricNum + oldStudentKey);
                        prefsEditor.putString("score" + rubricNum + newStudentKey, score);
                    }
                    scoreValues = prefs.getString("scoreValues" + rubricNum + oldStudentKey, "");
                    if(!scoreValues.equals("")){
                        prefsEditor.remove("scoreValues" + rubricNum + oldStudentKey);
                        prefsEditor.putString("scoreValues" + rubricNum + newStudentKey, scoreValues);
                    }
                    comments = prefs.getString("comments" + rubricNum + oldStudentKey,"");
                    if(!comments.equals("")){
                        prefsEditor.remove("comments" + rubricNum + oldStudentKey);
                        prefsEditor.putString("comments" + rubricNum + newStudentKey, comments);
                    }
                    comments = prefs.getString("generalComments" + rubricNum + oldStudentKey,"");
                    if(!comments.equals("")){
                        prefsEditor.remove("generalComments" + rubricNum + oldStudentKey);
                        prefsEditor.putString("generalComments" + rubricNum + newStudentKey, comments);
                    }
                }
            }
        }
        // File renames use the new key and run only for an existing student whose key changed;
        // they are started before the commit below.
        if(!isNewStudent && !newStudentKey.equals(oldStudentKey)) renameStudentFiles(newStudentKey);
        prefsEditor.commit();
    }

    /**
     * Rewrites the record under first+last+id from the inputs without touching any list.
     * saveStudent calls it only when those three fields equal the loaded values, so only the email
     * fields can differ from what was stored.
     */
    public void saveStudentRecord(){
        String firstName = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String lastName = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String id = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String email = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String guardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

        String studentKey = firstName + lastName + id;
        String studentValue = " ," + firstName + "," + lastName + "," + id + "," + email + "," + guardian1Email + "," + guardian2Email + "," + classroomId + ", ";
        prefsEditor.putString(studentKey, studentValue);
        prefsEditor.commit();
    }

    public void loadStudent(){
        // Extract the student's original information.
        String studentData = prefs.getString(studentKey, " ,,,,,,,, ");
        String[] studentArray = studentData.split(",");
        origFirstName = studentArray[1];
        origLastName = studentArray[2];
        origId = studentArray[3];
        origEmail = studentArray[4];
        if(studentArray.length>6)
            origGuardian1Email = studentArray[5];
        else origGuardian1Email = "";
        if(studentArray.length>7)
            origGuardian2Email = studentArray[6];
        else origGuardian2Email = "";
        if(studentArray.length>8)
            classroomId = studentArray[7];
        else classroomId = "";

        firstNameInput.setText(origFirstName);
        lastNameInput.setText(origLastName);
        idInput.setText(origId);
        emailInput.setText(origEmail);
        // A non-empty classroom id makes classroomNotice visible with the LinkedToGoogleClassroom
        // text; the notice starts hidden in onCreate.
        if(!classroomId.equals("")){
            classroomNotice.setVisibility(View.VISIBLE);
            classroomNotice.setText(getString(R.string.LinkedToGoogleClassroom));
        }
        guardian1EmailInput.setText(origGuardian1Email);
        guardian2EmailInput.setText(origGuardian2Email);
    }

    /**
     * Runs when Done is tapped. Names are trimmed for the blank check, so spaces alone count as
     * blank, but the save is refused only when both first and last name are blank, and the id may
     * be empty. A new student is added only if the triple is not already listed; an edited student
     * whose names or id changed must also not collide; any other edit rewrites the record in
     * place. The activity finishes only after a save, so when an alert appears the form stays
     * open.
     */
    public void saveStudent(){
        String firstName = firstNameInput.getText().toString().trim().replace("\n","").replace("\r","");
        String lastName = lastNameInput.getText().toString().trim().replace("\n","").replace("\r","");

        if(firstName.equals("") && lastName.equals("")) {
            showAlert(getString(R.string.Alert), getString(R.string.BlankNameWarning));
            return;
        }

        // If this is a new student, then create the SharedPreference entry and add the student
        // to the class roster.
        if(isNewStudent){
            checkDuplicateName();
            if(!nameExists) {
                addStudentToClass();
                // Hide the Keyboard
                final View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
            }
            else {
                showAlert(getString(R.string.Alert), getString(R.string.StudentWithSameNameExists));
            }
        }
        else{
            checkChanges();
            if(hasChanges) {
                // The check runs against the new triple; the student's own listed entry is the old
                // triple, which hasChanges guarantees is different, so it does not block the save.
                checkDuplicateName();
                if(!nameExists) {
                    updateStudent();
                    // Hide the Keyboard
                    final View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    finish();
                }
                else showAlert(getString(R.string.Alert), getString(R.string.StudentWithSameNameExists));
            }
            else{
                saveStudentRecord();
                // Hide the Keyboard
                final View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
            }
        }
    }

    /**
     * Inflates the toolbar menu that holds the Done item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_student, menu);
        return true;
    }

    /**
     * The home arrow goes through the same discard prompt as Back, and Done saves. The superclass
     * result is returned in every case.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmDiscard();
                break;
            case R.id.Done:
                saveStudent();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the whole screen in code. The launching intent must carry newStudent, classInt,
     * deviceType and darkMode, plus loadNameString for an existing student; deviceType is compared
     * without a null check, so it must be present.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened first because every load and save below reads or writes this UserDB file through
        // prefs and prefsEditor.
        prefs = getSharedPreferences("UserDB", sharedPrefMode);
        prefsEditor = prefs.edit();

        borderlessBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, borderlessBackground, true);
        Bundle extras = this.getIntent().getExtras();
        isNewStudent = extras.getBoolean("newStudent");
        classIndex = extras.getInt("classInt");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        // phone and stablet lock the screen to portrait; other device types can rotate, and
        // onSaveInstanceState keeps the typed text across that.
        if(deviceType.equals("phone")||deviceType.equals("stablet")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if(darkMode) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppTheme);

        // Configure OAuth 2 credentials.
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes)).setBackOff(new ExponentialBackOff());

        // A new student starts with empty originals and an empty studentKey, so loadStudent is
        // skipped below; an existing student opens with the keyboard hidden instead.
        if(isNewStudent){
            studentKey = "";
            origFirstName = "";
            origLastName = "";
            origId = "";
            origEmail = "";
            origGuardian1Email = "";
            origGuardian2Email = "";
            classroomId = "";
        }
        else{
            studentKey = extras.getString("loadNameString");
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        density  = getResources().getDisplayMetrics().density;
        // Paddings are in pixels at 5dp each; with density 2 this gives 10px, and fractions are
        // dropped by the int cast.
        padding = (int) (density*5);

        Toolbar toolbar = new  Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable arrow = getDrawable(R.drawable.vector_arrow_back);

        if(darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else{
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            arrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(arrow);
        getSupportActionBar().setTitle(getString(R.string.EditStudentInfo));

        final  Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            Drawable wrapDrawable = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(wrapDrawable.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(wrapDrawable);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!darkMode){
                int flags = this.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            }
            else{
                int flags = this.getWindow().getDecorView().getSystemUiVisibility();
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Screen width in dp, used below to decide whether to center the form.
        screenWidthDp = (int) (screenWidth/density);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        if(darkMode) rootLayout.setBackgroundColor(Color.BLACK);
        else rootLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
        rootLayout.addView(toolbar);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);

        formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        formLayout.setPadding(padding*2,padding*2,padding*2,padding*2);
        formLayout.setFocusableInTouchMode(true);

        // On screens wider than 600dp the side padding centers a 400dp-wide form: with density 2
        // and a 1600px width, (1600 - 800) / 2 gives 400px on each side.
        if(screenWidthDp>600) formLayout.setPadding((int)((screenWidth-density*400)/2),padding,(int)((screenWidth-density*400)/2), padding);

        // First  Student Info header.
        LinearLayout studentInfoRow = new LinearLayout(this);
        studentInfoRow.setOrientation(LinearLayout.HORIZONTAL);
        studentInfoRow.setGravity(Gravity.CENTER_VERTICAL);
        studentInfoRow.setPadding(padding, padding, padding, padding);

            TextView studentInfoHeader = new TextView(this);
            studentInfoHeader.setText(getString(R.string.StudentInfo));
            studentInfoHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            studentInfoHeader.setPadding(0, 0, padding*4, 0);
            if(darkMode) studentInfoHeader.setTextColor(Color.rgb(230,230,230));
            else studentInfoHeader.setTextColor(Color.rgb(30,30,30));

        final ImageView studentContactIcon = new ImageView(this);
        studentContactIcon.setImageResource(R.drawable.vector_import_export);
        studentContactIcon.setBackgroundResource(borderlessBackground.resourceId);
        if(darkMode) studentContactIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        else studentContactIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        studentContactIcon.setPadding(padding,padding,padding,padding);
        studentContactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                studentContactOptionsPopup(studentContactIcon);
            }
        });

        studentInfoRow.addView(studentInfoHeader);
        studentInfoRow.addView(studentContactIcon);

        // First Name Text Field.
        LinearLayout firstNameRow = new LinearLayout(this);
        firstNameRow.setOrientation(LinearLayout.VERTICAL);
        firstNameRow.setPadding(padding, padding, padding, 0);
        firstNameRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout firstNameField = new TextInputLayout(this);
            firstNameField.setHint(getString(R.string.FirstName));
            firstNameField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            firstNameInput = new TextInputEditText(this);
            firstNameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            firstNameInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            firstNameField.addView(firstNameInput);

            firstNameRow.addView(firstNameField);

        // Last Name Text Field.
        LinearLayout lastNameRow = new LinearLayout(this);
        lastNameRow.setOrientation(LinearLayout.VERTICAL);
        lastNameRow.setPadding(padding, padding, padding, 0);
        lastNameRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout lastNameField = new TextInputLayout(this);
            lastNameField.setHint(getString(R.string.LastName));
            lastNameField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            lastNameInput = new TextInputEditText(this);
            lastNameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            lastNameInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            lastNameField.addView(lastNameInput);

            lastNameRow.addView(lastNameField);

        // ID Text Field.
        LinearLayout idRow = new LinearLayout(this);
        idRow.setOrientation(LinearLayout.VERTICAL);
        idRow.setPadding(padding, padding, padding, 0);
        idRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout idField = new TextInputLayout(this);
            idField.setHint(getString(R.string.StudentID));
            idField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            idInput = new TextInputEditText(this);
            idInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            idInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            idField.addView(idInput);

            idRow.addView(idField);

        // Student Email Text Field.
        LinearLayout emailRow = new LinearLayout(this);
        emailRow.setOrientation(LinearLayout.VERTICAL);
        emailRow.setPadding(padding, padding, padding, 0);
        emailRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout emailField = new TextInputLayout(this);
            emailField.setHint(getString(R.string.StudentEmail));
            emailField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            emailInput = new TextInputEditText(this);
            emailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.addView(emailInput);

            emailRow.addView(emailField);

        // Hidden until loadStudent finds a classroom id in the stored record.
        classroomNotice = new TextView(this);
        classroomNotice.setPadding(padding, padding, padding, padding);
        classroomNotice.setTextColor(Color.WHITE);
        classroomNotice.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        classroomNotice.setVisibility(View.GONE);

        // Guardian Info header.
        LinearLayout guardianRow = new LinearLayout(this);
        guardianRow.setOrientation(LinearLayout.HORIZONTAL);
        guardianRow.setGravity(Gravity.CENTER_VERTICAL);
        guardianRow.setPadding(padding, padding*6, padding, padding);

            TextView guardianHeader = new TextView(this);
            guardianHeader.setText(getString(R.string.GuardianInfo));
            guardianHeader.setPadding(0, 0, padding*4, 0);
            guardianHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            guardianHeader.setPadding(0, 0, padding*4, 0);
            if(darkMode) guardianHeader.setTextColor(Color.rgb(230,230,230));
            else guardianHeader.setTextColor(Color.rgb(30,30,30));

        final ImageView guardianContactIcon = new ImageView(this);
        guardianContactIcon.setImageResource(R.drawable.vector_import_export);
        guardianContactIcon.setBackgroundResource(borderlessBackground.resourceId);
        if(darkMode) guardianContactIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        else guardianContactIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        guardianContactIcon.setPadding(padding,padding,padding,padding);
        guardianContactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardianContactOptionsPopup(guardianContactIcon);
            }
        });

        guardianRow.addView(guardianHeader);
        guardianRow.addView(guardianContactIcon);

        // Guardian 1 Email Text Field.
        LinearLayout guardian1EmailRow = new LinearLayout(this);
        guardian1EmailRow.setOrientation(LinearLayout.VERTICAL);
        guardian1EmailRow.setPadding(padding, padding, padding, 0);
        guardian1EmailRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout guardian1EmailField = new TextInputLayout(this);
            guardian1EmailField.setHint(getString(R.string.Guardian1Email));
            guardian1EmailField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            guardian1EmailInput = new TextInputEditText(this);
            guardian1EmailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            guardian1EmailInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            guardian1EmailField.addView(guardian1EmailInput);

            guardian1EmailRow.addView(guardian1EmailField);

        // Guardian 2 Email Text Field.
        LinearLayout guardian2EmailRow = new LinearLayout(this);
        guardian2EmailRow.setOrientation(LinearLayout.VERTICAL);
        guardian2EmailRow.setPadding(padding, padding, padding, 0);
        guardian2EmailRow.setGravity(Gravity.CENTER_HORIZONTAL);

            TextInputLayout guardian2EmailField = new TextInputLayout(this);
            guardian2EmailField.setHint(getString(R.string.Guardian2Email));
            guardian2EmailField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

            guardian2EmailInput = new TextInputEditText(this);
            guardian2EmailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            guardian2EmailInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            guardian2EmailField.addView(guardian2EmailInput);

            guardian2EmailRow.addView(guardian2EmailField);

        // Autofill is turned off for each input on API 26 and later, where setImportantForAutofill
        // exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            firstNameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            lastNameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            idInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            emailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            guardian1EmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            guardian2EmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        formLayout.addView(studentInfoRow);
        formLayout.addView(firstNameRow);
        formLayout.addView(lastNameRow);
        formLayout.addView(idRow);
        formLayout.addView(emailRow);
        formLayout.addView(classroomNotice);

        formLayout.addView(guardianRow);
        formLayout.addView(guardian1EmailRow);
        formLayout.addView(guardian2EmailRow);

        scrollView.addView(formLayout);
        rootLayout.addView(scrollView);

        // Loading runs after all inputs exist, since loadStudent writes into them; the title shows
        // the edit text or the new-student text.
        if(!studentKey.equals("")){
            loadStudent();
            getSupportActionBar().setTitle(getString(R.string.EditStudentHeader));
        }
        else getSupportActionBar().setTitle(getString(R.string.NewStudent));

        setContentView(rootLayout);

        // Bring up the keyboard for the first field for new students.
        if(isNewStudent) {
            // Focuses the first name and asks for the keyboard; SHOW_IMPLICIT lets the system
            // decline the request.
            firstNameInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(firstNameInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Runs after onCreate, so saved text replaces what loadStudent put in the inputs, while the
     * orig values still come from storage and checkChanges compares against them.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null) {
            firstNameInput.setText(savedInstanceState.getString("firstName"));
            lastNameInput.setText(savedInstanceState.getString("lastName"));
            idInput.setText(savedInstanceState.getString("id"));
            emailInput.setText(savedInstanceState.getString("semail"));
            guardian1EmailInput.setText(savedInstanceState.getString("g1email"));
            guardian2EmailInput.setText(savedInstanceState.getString("g2email"));
        }
    }

    /**
     * Stores the inputs cleaned the same way as on save, so commas and line breaks typed before a
     * rotation are gone after it.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("firstName", firstNameInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
        savedInstanceState.putString("lastName", lastNameInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
        savedInstanceState.putString("id", idInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
        savedInstanceState.putString("semail", emailInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
        savedInstanceState.putString("g1email", guardian1EmailInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
        savedInstanceState.putString("g2email", guardian2EmailInput.getText().toString().replace(",", "").replace("\n", "").replace("\r", ""));
    }

    @Override
    public void onBackPressed(){
        // Back never leaves directly; it goes through the discard prompt first.
        confirmDiscard();
    }

    @Override
    protected void onStart () {
        // Sets up the remote clients from stored settings each time the activity starts. A missing
        // token leaves dropboxClient as it was, and a missing account name sets the credential's
        // name to null, so renameStudentFiles skips Drive.
        super.onStart();
        dropboxToken = prefs.getString("dropboxToken", null);
        if (dropboxToken != null) {
            // The client identifier is sent with Dropbox requests to name the calling app.
            DbxRequestConfig requestConfig = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(requestConfig, dropboxToken);
        }
        driveCredential.setSelectedAccountName(prefs.getString("driveAccountName", null));
        // The Drive service is built only when an account is set; DriveSyncTask uses it from its
        // background thread.
        if(driveCredential.getSelectedAccountName() != null)
            driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
    }
}
