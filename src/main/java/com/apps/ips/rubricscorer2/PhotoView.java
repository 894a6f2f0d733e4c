/*
 * Lets a user attach one photo and one audio clip to a student's rubric assessment, keeps both
 * under the app's external files directory, and repeats each add or delete on Dropbox and Google
 * Drive when those are linked. onCreate reads the class, rubric and student from the launching
 * intent, loads names from shared preferences, builds the screen in code and derives photoFileName
 * and baseFileName, which every later step uses to find the media. Camera, picker and crop results
 * arrive in onActivityResult, which writes the photo file and then starts the upload tasks;
 * refreshPhotoState and refreshAudioState re-read the disk and set hasPhoto, hasAudio and the
 * visible controls. Each cloud task is an AsyncTask that reads the activity's current file-name
 * fields when it runs, so those fields must be set before it starts. onStart rebuilds the Dropbox
 * and Drive clients from saved preferences, and whether they are present decides whether any sync
 * happens.
 */
package com.apps.ips.rubricscorer2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

//  Activity for adding a PHOTO to a student's assessment - Rubric Scorer
public class PhotoView extends AppCompatActivity {

    /**
     * photoContainer wraps photoView and stays GONE unless refreshPhotoState decoded a photo file
     * for the current student and rubric.
     */
    LinearLayout photoContainer;
    ImageView photoView;
    /**
     * audioLabel and audioControls are shown together by refreshAudioState when an audio file
     * exists for baseFileName; the Record Audio menu choice shows only the controls, with just the
     * record button visible.
     */
    TextView audioLabel;
    LinearLayout audioControls;

    /**
     * One player is created in onCreate, reset and re-prepared by each refreshAudioState that
     * finds a file, and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Full remote audio name (base plus optional extension), set just before a delete task starts.
     * The deleters read it instead of rebuilding the name because refreshAudioState clears
     * audioExtension right after the delete.
     */
    String pendingAudioName;
    /**
     * Position in milliseconds where play resumes; pause stores the current position, while
     * stop-during-playback and refreshAudioState set it back to 0.
     */
    int playbackPosition;

    /**
     * Screen size in pixels from the default display, used to size the photo square and the bottom
     * navigation buttons.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Width in density-independent pixels; above 600 the navigation buttons are kept to a 600 dp
     * wide, centered block.
     */
    int screenWidthDp;
    /**
     * Read from the intent; "phone" and "stablet" lock the activity to portrait.
     */
    String deviceType;
    ImageView nextButton;
    ImageView previousButton;
    /**
     * Mode 0 is Context.MODE_PRIVATE, passed to getSharedPreferences in onCreate.
     */
    int prefsMode = 0;
    /**
     * Non-null means Dropbox is linked; every add or delete checks it before starting a Dropbox
     * task.
     */
    String dropboxToken;
    DbxClientV2 dropboxClient;
    /**
     * Side of the square photo view in pixels; photoWidth is also the size of the camera
     * placeholder bitmap.
     */
    int photoWidth;
    int photoHeight;
    ImageView recordButton;
    ImageView playButton;
    ImageView pauseButton;
    ImageView stopButton;
    ImageView deleteAudioButton;
    ImageView shareButton;
    /**
     * Non-null only while a recording runs; the stop button uses that to tell ending a recording
     * from stopping playback.
     */
    MediaRecorder mediaRecorder;
    TextView recordingLabel;

    /**
     * Capacity of the three student arrays; loadStudents writes studentCount entries into them, so
     * the stored class must hold no more than 200 students.
     */
    int maxStudents = 200;
    String className;
    int classIndex;
    int studentCount;
    /**
     * Parallel arrays by student position: entry i of each together describe one student, and
     * first + last + id concatenated form studentName for file names.
     */
    String[] studentFirstNames = new String[maxStudents];
    String[] studentLastNames = new String[maxStudents];
    String[] studentIds = new String[maxStudents];
    /**
     * Position into the student arrays, kept within 0..studentCount-1 by the previous and next
     * buttons and the student popup.
     */
    int studentIndex;
    String studentName;
    TextView studentNameView;
    /**
     * Number of valid entries in rubricNames, which has room for 100; rubricIndex selects the
     * current rubric, whose name is part of every media file name.
     */
    int rubricCount;
    String[] rubricNames = new String[100];
    int rubricIndex;
    TextView rubricNameView;
    SharedPreferences preferences;
    /**
     * Extension of the current audio file without the dot, or "" when it has none.
     * refreshAudioState sets it from the file found on disk, the audio picker from the MIME type,
     * and the permission callback to 3gp; every path rebuilds the audio name as baseFileName plus
     * "." plus this value when it is not empty.
     */
    String audioExtension="";
    int padding;
    float density;
    TextView addMediaView;
    /**
     * Recomputed by the two refresh methods; the Add media prompt is visible only when both are
     * false.
     */
    boolean hasPhoto = false;
    boolean hasAudio = false;
    /**
     * photoFileName is student_class_rubric.jpg and baseFileName the same without the extension;
     * both are rebuilt whenever the student or rubric changes, and every local path and remote
     * name comes from them.
     */
    String photoFileName;
    String baseFileName;
    /**
     * Full Drive scope for the OAuth credential, enough to search, create and delete the app's
     * folders and files.
     */
    private static final String[] driveScopes = {"https://www.googleapis.com/auth/drive"};
    Drive driveService;
    /**
     * Its selected account name, loaded in onStart, is what marks Drive as linked; a null name
     * skips every Drive task.
     */
    GoogleAccountCredential googleCredential;
    /**
     * Transport and JSON factory passed to Drive.Builder in onStart.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Read from the intent; picks the theme, backgrounds and tint colors throughout onCreate and
     * the refresh methods.
     */
    boolean darkMode;

    /**
     * Finds or creates the Rubric Scorer folder at the Drive root, then its RubricPhotos child,
     * then deletes every file in that child named photoFileName. Because missing folders are
     * created first, a delete on an account without them leaves the empty folders behind.
     */
    private class DrivePhotoDeleter extends AsyncTask<String, String, String> {
        /**
         * Written only by doInBackground; an AsyncTask instance runs once, so each search starts
         * from these defaults.
         */
        boolean rootFolderFound = false;
        boolean photoFolderFound = false;
        String rootFolderId = "";
        String photoFolderId = "";

        @SuppressLint("SdCardPath")
        @Override
        protected String doInBackground(String... params) {
            try {
                // Matches non-trashed folders named Rubric Scorer anywhere in the user's Drive,
                // not only at the root.
                String query = "name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false";
                String pageToken = null;
                // Pages through every match with nextPageToken; when several folders match, the
                // last one returned becomes rootFolderId.
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rootFolderId = file.getId();
                        rootFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // rootFolderId is still "" here when nothing matched, and the next query needs a
                // real id as parent, so the folder is created at the root.
                if (!rootFolderFound) { // create the folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    // setFields("id") limits the response to the id, the only field used
                    // afterwards.
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rootFolderId = file.getId();
                }

                // Searches only inside rootFolderId, so a RubricPhotos folder elsewhere in Drive
                // is not picked up.
                query = "name='RubricPhotos' and '" + rootFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'";
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        photoFolderId = file.getId();
                        photoFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // Same find-or-create step as for the root folder, but parented to rootFolderId.
                if (!photoFolderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rootFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    photoFolderId = file.getId();
                }

                // Escape quotes and backslashes for the Drive query syntax
                String escapedName = photoFileName.replace("\\", "\\\\").replace("'", "\\'");
                query = "name='" + escapedName + "' and '" + photoFolderId + "' in parents";
                pageToken = null;
                // Drive create never replaces a file of the same name, so repeated uploads can
                // leave several copies; this loop deletes each match on each page.
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();

                    // JUST IN CASE THEIRE IS MORE THAN ONE PHOTO WITH THIS NAME
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        String id = file.getId();
                        driveService.files().delete(id).execute();
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
            } catch (IOException e) {
                // IOException covers network and authorization failures. A
                // UserRecoverableAuthIOException carries an intent that asks the user to grant
                // Drive access, started with request code 1001; any other IOException ends the
                // task with no further action, and the result is null in both cases.
                e.toString();
                if (e instanceof UserRecoverableAuthIOException) {
                    PhotoView.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        /**
         * onPreExecute and onPostExecute add nothing, so no outcome is reported to the UI.
         */
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Same folder search and creation as DrivePhotoDeleter but under RubricAudio, deleting every
     * file named pendingAudioName. The field is read on the background thread, so callers assign
     * it before execute.
     */
    private class DriveAudioDeleter extends AsyncTask<String, String, String> {
        boolean rootFolderFound = false;
        boolean audioFolderFound = false;
        String rootFolderId = "";
        String audioFolderId = "";

        @SuppressLint("SdCardPath")
        @Override
        protected String doInBackground(String... params) {
            try {
                String query = "name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false";
                String pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rootFolderId = file.getId();
                        rootFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!rootFolderFound) { // create the folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rootFolderId = file.getId();
                }

                // Audio files live in a RubricAudio folder beside RubricPhotos under the same
                // Rubric Scorer root.
                query = "name='RubricAudio' and '" + rootFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'";
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        audioFolderId = file.getId();
                        audioFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // Creates RubricAudio under the resolved root when the search found none.
                if (!audioFolderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rootFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    audioFolderId = file.getId();
                }

                // Escape quotes and backslashes for the Drive query syntax
                String escapedName = pendingAudioName.replace("\\", "\\\\").replace("'", "\\'");
                query = "name='" + escapedName + "' and '" + audioFolderId + "' in parents";
                pageToken = null;
                // Removes every copy left by repeated DriveAudioUploader runs, each of which
                // creates a new file.
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();

                    // JUST IN CASE THEIRE IS MORE THAN ONE AUDIO FILE WITH THIS NAME
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        String id = file.getId();
                        driveService.files().delete(id).execute();
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
            } catch (IOException e) {
                // Same handling as the photo tasks: only the recoverable authorization case leads
                // to a user prompt.
                e.toString();
                if (e instanceof UserRecoverableAuthIOException) {
                    PhotoView.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Resolves or creates the same folder pair as DrivePhotoDeleter, then uploads the local photo
     * as a new JPEG named photoFileName. No older copy is removed first, so re-uploads add files
     * of the same name, which the deleter later removes together.
     */
    private class DrivePhotoUploader extends AsyncTask<String, String, String> {
        boolean rootFolderFound = false;
        boolean photoFolderFound = false;
        /**
         * Holds the last exception text so it can be logged.
         */
        String errorMessage = "";
        String rootFolderId = "";
        String photoFolderId = "";

        @SuppressLint("SdCardPath")
        @Override
        protected String doInBackground(String... params) {
            try {
                String query = "name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false";
                String pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rootFolderId = file.getId();
                        rootFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!rootFolderFound) { // create the folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rootFolderId = file.getId();
                }

                query = "name='RubricPhotos' and '" + rootFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'";
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        photoFolderId = file.getId();
                        photoFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!photoFolderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rootFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    photoFolderId = file.getId();
                }

                // The path matches where onActivityResult writes the photo; the exists check only
                // logs, and the upload is attempted either way.
                String filePath =  getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName;
                java.io.File localFile = new java.io.File(filePath);
                if (localFile.exists()) {
                    Log.e("RUB33", "upload file exists");
                } else {
                    Log.e("RUB33", "upload file does not exist");
                }

                // FileContent streams the local file with the image/jpeg type, and the parent list
                // places it in RubricPhotos.
                FileContent mediaContent = new FileContent("image/jpeg", localFile);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(photoFileName);
                fileMetadata.setParents(Collections.singletonList(photoFolderId));
                driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

            } catch (IOException e) {
                // The exception text is logged under RUB33 before the recoverable-authorization
                // check.
                errorMessage = e.toString();
                Log.e("RUB33", errorMessage);
                if (e instanceof UserRecoverableAuthIOException) {
                    PhotoView.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Same flow as DrivePhotoUploader for the RubricAudio folder. The file name is rebuilt from
     * baseFileName and audioExtension when the task runs, so refreshAudioState must already have
     * set the extension.
     */
    private class DriveAudioUploader extends AsyncTask<String, String, String> {
        boolean rootFolderFound = false;
        boolean audioFolderFound = false;
        String errorMessage = "";
        String rootFolderId = "";
        String audioFolderId = "";

        @SuppressLint("SdCardPath")
        @Override
        protected String doInBackground(String... params) {
            try {
                String query = "name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false";
                String pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rootFolderId = file.getId();
                        rootFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!rootFolderFound) { // create the folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rootFolderId = file.getId();
                }

                query = "name='RubricAudio' and '" + rootFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'";
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        audioFolderId = file.getId();
                        audioFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if (!audioFolderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rootFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    audioFolderId = file.getId();
                }

                // Example: base AnnLee7_Math_Essay with extension 3gp gives
                // AnnLee7_Math_Essay.3gp; with an empty extension the name has no dot.
                String audioFileName = baseFileName;
                if (!audioExtension.equals("")) audioFileName += "." + audioExtension;

                String filePath =  getExternalFilesDir(null) + "/RubricAudio/" + audioFileName;
                java.io.File localFile = new java.io.File(filePath);
                if (localFile.exists()) {
                    Log.e("RUB33", "upload file exists");
                } else {
                    Log.e("RUB33", "upload file does not exist");
                }
                FileContent mediaContent = new FileContent("audio/*", localFile);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(audioFileName);
                fileMetadata.setParents(Collections.singletonList(audioFolderId));
                driveService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

            } catch (IOException e) {
                errorMessage = e.toString();
                Log.e("RUB33", errorMessage);
                if (e instanceof UserRecoverableAuthIOException) {
                    PhotoView.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Uploads the current audio file to /RubricAudio/<name> in Dropbox, replacing any file already
     * at that path.
     */
    private class DropboxAudioUploader extends AsyncTask<String, String, String> {
        File audioFile;
        @Override
        protected String doInBackground(String... params) {
            // The name is built exactly as in DriveAudioUploader, so both services store the same
            // file name.
            String filePath =  getExternalFilesDir(null) + "/RubricAudio/";
            String audioFileName = baseFileName;
            if (!audioExtension.equals("")) audioFileName += "." + audioExtension;

            audioFile = new File(filePath, audioFileName);
            // try-with-resources closes the input stream after the upload or on failure;
            // DbxException and IOException are logged and otherwise ignored.
            try (InputStream in = new FileInputStream(audioFile)) {
                // OVERWRITE replaces an existing remote file, so unlike Drive no duplicate copies
                // build up in Dropbox.
                dropboxClient.files().uploadBuilder("/RubricAudio/" + audioFileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                e.toString();
                Log.e("RUB33", e.toString());
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Deletes /RubricAudio/<pendingAudioName> from Dropbox; any DbxException, including one for a
     * path that does not exist, is caught and ignored.
     */
    private class DropboxAudioDeleter extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                dropboxClient.files().deleteV2("/RubricAudio/" + pendingAudioName);
            } catch (DbxException e) {
                e.toString();
            }
            return null;
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Uploads the local photo to /RubricPhotos/<photoFileName> in Dropbox, overwriting any
     * existing remote file; failures are caught without being reported.
     */
    private class DropboxPhotoUploader extends AsyncTask<String, String, String> {
        File photoFile;
        @Override
        protected String doInBackground(String... params) {
            String filePath =  getExternalFilesDir(null) + "/RubricPhotos/";
            photoFile = new File(filePath, photoFileName);
            try (InputStream in = new FileInputStream(photoFile)) {
                dropboxClient.files().uploadBuilder("/RubricPhotos/" + photoFileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                e.toString();
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Deletes /RubricPhotos/<photoFileName> from Dropbox, reading the field when the task runs.
     */
    private class DropboxPhotoDeleter extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String filePath =  getExternalFilesDir(null) + "/RubricPhotos/";
            new File(filePath, photoFileName);
            try {
                dropboxClient.files().deleteV2("/RubricPhotos/" + photoFileName);
            } catch (DbxException e) {
                e.toString();
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Runs after onCreate and again whenever the activity returns to view, so a link made or
     * removed elsewhere is picked up here. It needs preferences and googleCredential, both created
     * in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        //  Get Dropbox token if one exists
        dropboxToken = preferences.getString("dropboxToken", null);
        if (dropboxToken != null) {
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
        }
        // A missing saved account name sets the selection to null, which turns off every Drive
        // branch.
        googleCredential.setSelectedAccountName(preferences.getString("driveAccountName",null));

        if (googleCredential.getSelectedAccountName() != null) {
            // Google Drive is ready
            driveService = new Drive.Builder(httpTransport, jsonFactory, googleCredential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }
    }

    /**
     * Returns a new bitmap turned clockwise by angle degrees. createBitmap with the matrix sizes
     * the result to the rotated bounds, so a 90 or 270 degree turn of 400x300 gives 300x400;
     * filter true smooths the resampling.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Long toast centered on screen rather than at the default bottom position.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(this,
                text,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * First decodes bounds only, reading the image size without allocating pixels, then doubles
     * the sample size while both halved sides stay at least 300. Example: 4000x3000 halves to
     * 2000x1500, 1000x750 and 500x375, then stops because 375/2 is under 300, giving sampleSize 8.
     * Each decode opens its own stream because the first is consumed.
     */
    private Bitmap loadScaledBitmap(Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
        int fw = options.outWidth;
        int fh = options.outHeight;
        int sampleSize = 1;
        while (true) {
            // Stops before a halving would take either side under 300, so an image whose shorter
            // side is under 600 keeps sampleSize 1.
            if ((fw/2 < 300) || (fh/2 < 300)) break;
            fw /= 2;
            fh /= 2;
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // With inSampleSize the decoder returns about fw x fh pixels instead of the full image.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
    }

    /**
     * Opens a chooser for audio content; the result returns to onActivityResult with request code
     * 4. If no app can handle it the exception is caught and the tap does nothing.
     */
    public void chooseAudioFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        intent.setDataAndType(audioUri, "audio/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.SelectAudioFile)), 4);
        } catch (Exception e) {

        }
    }

    /**
     * Picks an image from the media store; the result is handled under request code 2.
     */
    public void choosePhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.SelectPhotoGallery)), 2);
        } catch (Exception e) {

        }
    }

    /**
     * Simple dialog whose Dismiss button only closes it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks a camera app to write a full-size photo to RubricPhotos/TempPhoto.jpg, returning under
     * request code 1. The file is exposed through the app's FileProvider, with authority package
     * name plus .provider.
     */
    public void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String tmpPhoto = getExternalFilesDir(null) + File.separator + "RubricPhotos/TempPhoto.jpg";
        File photo = new File(tmpPhoto);
        Uri photoUri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",photo);

        // EXTRA_OUTPUT makes the camera write the full image to this URI instead of returning a
        // thumbnail, which is why onActivityResult reads the temp file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The camera app needs write access to a file in this app's storage, so read and write are
        // granted to each activity that can handle the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, photoUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // Request code 1 routes the result to the camera branch of onActivityResult.
            startActivityForResult(intent, 1);
        } catch (Exception e) {

        }
    }

    /**
     * Resets the audio UI to hidden, then scans RubricAudio for a file whose name, without its
     * last extension, equals baseFileName ignoring case. A match sets hasAudio and audioExtension,
     * shows the playback controls and loads the file into mediaPlayer; if several files match, the
     * last one listed sets both.
     */
    public void refreshAudioState() {

        hasAudio = false;
        audioLabel.setVisibility(View.GONE);
        audioControls.setVisibility(View.GONE);
        playbackPosition = 0;
        // Cleared so a student or rubric without audio does not keep the previous extension.
        audioExtension = "";

        File dir = new File(getExternalFilesDir(null) + "/RubricAudio/");
        File[] files = dir.listFiles();
        for (File fi : files) {
            if ( fi.isFile() ) {
                // Splits at the last dot only: AnnLee7_Math_Essay.3gp gives AnnLee7_Math_Essay and
                // 3gp, while a name with no dot gives one token and the extension stays "".
                String[] tok = fi.getName().split("\\.(?=[^\\.]+$)");

                if ( tok[0].equalsIgnoreCase(baseFileName) ) {
                    hasAudio = true;
                    if ( tok.length > 1 ) audioExtension = tok[1];
                    audioLabel.setVisibility(View.VISIBLE);
                    audioControls.setVisibility(View.VISIBLE);
                    // The record button is hidden while a file exists, so a new recording needs
                    // the current one deleted first.
                    recordButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    deleteAudioButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    try {
                        // reset returns the player to idle so a new source can be set even if
                        // another student's file was loaded or playing.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(getExternalFilesDir(null) + "/RubricAudio/" + fi.getName());
                        // prepare loads the file synchronously, so the play button can start it
                        // directly with seekTo and start.
                        mediaPlayer.prepare();
                        int duration = mediaPlayer.getDuration();  // This is in milliseconds
                        duration = duration / 1000; // This is now in seconds

                    } catch(IOException e) {
                    }
                }
            }

        }

    }

    /**
     * Hides the photo, then, if the file for photoFileName exists, decodes it, shows it with
     * rounded corners and sets hasPhoto. A missing file or a decode failure puts a gray camera
     * placeholder into photoView instead, while photoContainer stays GONE and hasPhoto stays
     * false.
     */
    public void refreshPhotoState() {
        hasPhoto = false;

        photoContainer.setVisibility(View.GONE);
        String photoPath =  getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName;
        File photoFile = new File(photoPath);
        if ( photoFile.exists() ) {
            Log.e("RUBBB","file exists");
            try {

                // Corner radius of 20 dp in pixels; at density 2.75 this is 55.
                int radius = (int) (20F * density);
                Drawable d = new BitmapDrawable(getResources(), photoPath);
                // photoView is reused, so the gray tint from the placeholder is replaced by white,
                // which under MULTIPLY leaves the photo's colors unchanged.
                photoView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                // The rounded drawable wraps the decoded bitmap; any exception while building it
                // lands in the catch below.
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) d).getBitmap());
                roundedDrawable.setCornerRadius(radius);
                photoView.setImageDrawable(roundedDrawable);
                photoContainer.setVisibility(View.VISIBLE);
                hasPhoto = true;
            } catch (Exception e) {
                // Placeholder: the camera vector drawn into a square bitmap photoWidth pixels on
                // each side.
                Drawable photoDrawable = getDrawable(R.drawable.vector_camera);
                Bitmap bitmap = Bitmap.createBitmap(photoWidth, photoWidth, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                photoDrawable.setBounds(0, 0, photoWidth, photoWidth);
                photoDrawable.draw(canvas);
                photoView.setImageBitmap(bitmap);
                // Lighter gray in dark mode, darker gray in light mode, so the icon contrasts with
                // either background.
                if ( darkMode ) {
                    photoView.setColorFilter(Color.rgb(220, 220, 220), PorterDuff.Mode.MULTIPLY);
                } else {
                    photoView.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
                }
            }
        } else {
            Drawable photoDrawable = getDrawable(R.drawable.vector_camera);
            Bitmap bitmap = Bitmap.createBitmap(photoWidth, photoWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            photoDrawable.setBounds(0, 0, photoWidth, photoWidth);
            photoDrawable.draw(canvas);
            photoView.setImageBitmap(bitmap);
            if ( darkMode ) {
                photoView.setColorFilter(Color.rgb(220, 220, 220), PorterDuff.Mode.MULTIPLY);
            } else {
                photoView.setColorFilter(Color.rgb(120, 120, 120), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * One-item menu on the audio label that deletes the current audio locally and on each linked
     * service, the same steps as the delete button.
     */
    public void audioPopupOptions(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 0, 0, getString(R.string.DeleteFile));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    // The local name is baseFileName plus the extension found by the last
                    // refreshAudioState.
                    String localFileName = getExternalFilesDir(null) + "/RubricAudio/" + baseFileName;
                    if (!audioExtension.equals("")) localFileName += "." + audioExtension;
                    File file = new File(localFileName);
                    file.delete();
                    if (dropboxToken != null) {
                        // pendingAudioName is set here, before refreshAudioState below clears
                        // audioExtension, so the background deleter gets the full name.
                        pendingAudioName = baseFileName;
                        if (!audioExtension.equals("")) pendingAudioName += "." + audioExtension;
                        new PhotoView.DropboxAudioDeleter().execute("hi", null, null);
                    }
                    if (googleCredential.getSelectedAccountName() != null) {
                        pendingAudioName = baseFileName;
                        if (!audioExtension.equals("")) pendingAudioName += "." + audioExtension;
                        new DriveAudioDeleter().execute("hi", null, null);
                    }
                    // The re-scan hides the controls unless another matching file remains.
                    refreshAudioState();
                    if ( !hasPhoto && !hasAudio ) {
                        addMediaView.setVisibility(View.VISIBLE);
                    } else {
                        addMediaView.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    // *****  POPUP MENU FOR ADDING A PHOTO OR AUDIO FILE *****
    public void mediaPopupOptions(View v) {
        // Inflates camera, gallery, record and select-audio items; each choice launches a picker
        // or shows the recorder.
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.menu_simple_photo_options);
        Menu menu = popup.getMenu();
        // This ensures that options for camera are not displayed on devices without cameras
        if( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            MenuItem options = menu.findItem(R.id.Camera);
            options.setVisible(false);
        }
        // Recording is hidden before Android O, matching the record button, which gets its click
        // handler only on O and later.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MenuItem options = menu.findItem(R.id.RecordAudio);
            options.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.Camera:
                        capturePhoto();
                        return true;
                    case R.id.Gallery:
                        choosePhotoFromGallery();
                        return true;
                    case R.id.RecordAudio:
                        // Record Audio only reveals the control row with the record button;
                        // recording starts when that button is tapped.
                        audioControls.setVisibility(View.VISIBLE);
                        recordButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.INVISIBLE);
                        stopButton.setVisibility(View.INVISIBLE);
                        deleteAudioButton.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        return true;
                    case R.id.SelectAudio:
                        chooseAudioFile();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Routes by request code: 3 crop, 1 camera, 4 audio file, 2 gallery photo. Each photo branch
     * finishes writing the file before starting uploads, because the upload tasks read the file
     * from disk; each branch ends by refreshing state and the Add media prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop app has already written over the photo file through EXTRA_OUTPUT, so only
        // upload and refresh remain.
        if (requestCode == 3 && resultCode == RESULT_OK) { // CROP
            if (dropboxToken != null) {
                new DropboxPhotoUploader().execute("hi", null, null);
            }
            if (googleCredential.getSelectedAccountName() != null) {
                new DrivePhotoUploader().execute("hi", null, null);
            }
            refreshPhotoState();
            if ( !hasPhoto && !hasAudio ) {
                addMediaView.setVisibility(View.VISIBLE);
            } else {
                addMediaView.setVisibility(View.INVISIBLE);
            }
        }
        if (requestCode == 1 && resultCode == RESULT_OK) { // start Capture camera photo
            // Must match the path used in capturePhoto()
            String tmpPhoto = getExternalFilesDir(null) + File.separator + "RubricPhotos/TempPhoto.jpg";
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inSampleSize 2 halves each side, leaving a quarter of the pixels, to limit memory
            // for full-size camera images.
            bmOptions.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(tmpPhoto, bmOptions);
            try {
                // EXIF is read from the camera's temp file, which carries the orientation tag; the
                // JPEG written by Bitmap.compress below does not.
                ExifInterface exifInterface = new ExifInterface(tmpPhoto);

                File destination = new File(getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName);
                FileOutputStream fo;
                try {
                    fo = new FileOutputStream(destination);
                    // The first write saves the downsampled, unrotated image under the student's
                    // file name; it is then read back and rotated.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                    fo.flush();
                    fo.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                Drawable savedPhoto = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName);
                Bitmap savedBitmap = ((BitmapDrawable) savedPhoto).getBitmap();
                // A missing tag yields the default 0, which falls to the default branch and keeps
                // the image as stored.
                int orientation = exifInterface.getAttributeInt("Orientation", 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(savedBitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(savedBitmap, 270);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(savedBitmap, 180);
                        break;
                    default:
                        bitmap = savedBitmap;
                }

                try {
                    // The second write replaces the file with the rotated image, so the photo is
                    // encoded twice at quality 90.
                    fo = new FileOutputStream(destination);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                    fo.flush();
                    fo.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Uploads start only after the final write, since the tasks read the destination
                // file.
                if (dropboxToken != null) {
                    new DropboxPhotoUploader().execute("hi", null, null);
                }
                if (googleCredential.getSelectedAccountName() != null) {
                    new DrivePhotoUploader().execute("hi", null, null);
                }

                refreshPhotoState();
                if ( !hasPhoto && !hasAudio ) {
                    addMediaView.setVisibility(View.VISIBLE);
                } else {
                    addMediaView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {

            }
        }
        if (requestCode == 4) { // Audio FILE  Return from file chooser (select audio file from Files)
            // A cancelled picker returns RESULT_CANCELED or no data, and the branch does nothing.
            if (resultCode == RESULT_OK && data != null) {
                Uri audioUri = data.getData();
                Log.e("RUB33",audioUri.getPath());
                audioExtension = "";
                // For content URIs the extension comes from the provider's MIME type, such as
                // audio/mpeg giving mp3; for other schemes it is taken from the end of the URI
                // text.
                if ( audioUri.getScheme().equals("content") ) {
                    audioExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(audioUri));
                } else {
                    audioExtension = MimeTypeMap.getFileExtensionFromUrl(audioUri.toString());
                }
                // A MIME type with no known extension gives null; the copy is then named without one.
                if ( audioExtension == null ) audioExtension = "";
                String audioFileName = baseFileName;
                if ( !audioExtension.equals("") ) audioFileName += "." + audioExtension;
                // The copy uses the same base name as recordings, so refreshAudioState finds it.
                File audioFile = new File(getExternalFilesDir(null) + "/RubricAudio/" + audioFileName);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                try {
                    InputStream audioIn = getContentResolver().openInputStream(audioUri);
                    OutputStream audioOut = new FileOutputStream(audioFile);
                    int n = 0;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((n = audioIn.read(buffer)) > 0) {
                        audioOut.write(buffer, 0, n);
                    }
                    audioIn.close();
                    audioOut.close();
                    // refreshAudioState re-reads the extension from the copied file's name and
                    // shows the controls.
                    refreshAudioState();
                    if ( !hasPhoto && !hasAudio ) {
                        addMediaView.setVisibility(View.VISIBLE);
                    } else {
                        addMediaView.setVisibility(View.INVISIBLE);
                    }
                } catch ( IOException e ) {
                    Log.e("RUB33",e.toString());
                }


            }
        }
        // The whole branch sits inside a catch for Exception, so any failed read, decode or write
        // only logs under RUB333.
        if (requestCode == 2) { // START Search file system for a photo
            Log.e("RUB33","Gallery result");
            try {
                Uri selectedImage = data.getData();
                // loadScaledBitmap first reduces the image by a power of two; the next line then
                // fixes the height at 1000, so a 500x375 result becomes 1333x1000 by integer
                // division, and smaller images are enlarged.
                Bitmap bitmap = loadScaledBitmap(selectedImage);
                // N.B. We resize here if large to avoid out of memory on phone due to large Bitmap images
                Bitmap bmScaled = Bitmap.createScaledBitmap(bitmap, 1000 * bitmap.getWidth() / bitmap.getHeight(), 1000, true);
                File destination= new File(getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName);
                FileOutputStream fo;
                try {
                    fo = new FileOutputStream(destination);
                    bmScaled.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                    fo.flush();
                    fo.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("RUB33","Save output image");

                // EXIF rotation is applied only above Android M; on M and below the saved image
                // keeps its decoded orientation.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The original URI is reopened because the saved JPEG has no orientation tag.
                    try (InputStream inputStream = getContentResolver().openInputStream(selectedImage)) {
                        ExifInterface exifInter = new ExifInterface(inputStream);
                        // Apply the EXIF orientation to the saved photo
                        Drawable savedPhoto = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName);
                        Bitmap savedBitmap = ((BitmapDrawable) savedPhoto).getBitmap();

                        // Tag values "6", "8" and "3" turn the saved photo by 90, 270 and 180
                        // degrees. Any other value, or no tag at all, leaves it unrotated, but the
                        // file is still written again below.
                        if ("6".equalsIgnoreCase(exifInter.getAttribute("Orientation"))) {
                            savedBitmap = rotateBitmap(savedBitmap, 90);
                        } else if ("8".equalsIgnoreCase(exifInter.getAttribute("Orientation"))) {
                            savedBitmap = rotateBitmap(savedBitmap, 270);
                        } else if ("3".equalsIgnoreCase(exifInter.getAttribute("Orientation"))) {
                            savedBitmap = rotateBitmap(savedBitmap, 180);
                        }

                        try {
                            fo = new FileOutputStream(destination);
                            savedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                            fo.flush();
                            fo.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException o) {
                        o.printStackTrace();
                    }
                }

                // Uploads start after the possible rewrite, so the cloud copy matches the local
                // file.
                if (dropboxToken != null) {
                    new DropboxPhotoUploader().execute("hi", null, null);
                }
                if (googleCredential.getSelectedAccountName() != null) {
                    new DrivePhotoUploader().execute("hi", null, null);
                }

                refreshPhotoState();
                if ( !hasPhoto && !hasAudio ) {
                    addMediaView.setVisibility(View.VISIBLE);
                } else {
                    addMediaView.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.toString();
                Log.e("RUB333",e.toString());
            }
        }
    }

    /**
     * The order of steps matters: preferences exist before loadStudents and loadRubrics, the
     * rubric names before the file names, the theme before setContentView, and all views before
     * the first refresh at the end.
     */
    @SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Opens the private UserDB file that holds the class and rubric lists.
        preferences = getSharedPreferences("UserDB", prefsMode);
        preferences.edit();

        // Region Ripple Effect Code
        TypedValue typedValue = new TypedValue();
        // Resolves the borderless ripple background used on the previous and next buttons.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        // Credential for the Drive scope with exponential backoff between retries; the account
        // itself is chosen in onStart.
        googleCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(driveScopes))
                .setBackOff(new ExponentialBackOff());

        // The launching intent supplies class, rubric, student and display settings; deviceType
        // and studentName are used below without null checks, so they must be present.
        Bundle extras = getIntent().getExtras();
        classIndex = extras.getInt("classInt");
        rubricIndex = extras.getInt("selectedRubricNumber");
        studentIndex = extras.getInt("selectedStudentInt");
        studentName = extras.getString("studentString");
        className = extras.getString("className");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");

        density = getResources().getDisplayMetrics().density;

        // Students and rubrics for classIndex are loaded before rubricNames[rubricIndex] is used
        // to build the file names.
        loadStudents();
        loadRubrics();

        // After a configuration change the saved student and rubric override the intent's values.
        if (savedInstanceState != null) {
            rubricIndex = savedInstanceState.getInt("rubricInt");
            studentIndex = savedInstanceState.getInt("selectedStudentInt");
            studentName = savedInstanceState.getString("studentString");
        }

        if ( deviceType.equals("phone") || deviceType.equals("stablet") ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Set the theme
        if ( darkMode ) {
            // setTheme is called before setContentView so the chosen theme applies to the inflated
            // layout.
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        // Characters not allowed in file names (backslash, slash, ?, :, ", *, <, >, |) become "-":
        // Ann/Lee gives Ann-Lee. className is used as it is.
        String fileStudentName = studentName.replaceAll("[\\\\/?:\"*><|]", "-");
        String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        // Example: studentName AnnLee7, class Math and rubric Essay give AnnLee7_Math_Essay.jpg
        // and base AnnLee7_Math_Essay.
        photoFileName = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
        baseFileName = fileStudentName + "_" + className + "_" + rubricName;

        // 5 dp in pixels, the unit for all spacing below.
        padding = (int) (5 * density);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        // Example: 1080 px at density 2.75 gives 392 dp.
        screenWidthDp = (int) (screenWidth / density);

        // The toolbar/actionbar
        Toolbar toolbar = new Toolbar(this);
        // The toolbar is built in code and added as the first child of the main layout after
        // setContentView.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");

        // tint the up arrow
        Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);
        if ( darkMode ) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        // The up arrow closes the activity through onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // mutate gives the wrapped overflow icon its own state, so the gray tint does not change
        // other users of the same drawable.
        android.graphics.drawable.Drawable dr = toolbar.getOverflowIcon();
        if ( dr != null ) {
            dr = DrawableCompat.wrap(dr);
            DrawableCompat.setTint(dr.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(dr);
        }

        // The light status bar flag and a matching bar color are set from Android M, where the
        // flag exists; dark mode keeps the current flags and a black bar.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if ( !darkMode ) {
                int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add LIGHT_STATUS_BAR to flag
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        // main_layout supplies llMain and bottom_app_bar; every other view is built below.
        setContentView(R.layout.main_layout);

        LinearLayout main = findViewById(R.id.llMain);
        main.setOrientation(LinearLayout.VERTICAL);
        if ( darkMode ) {
            main.setBackgroundColor(Color.BLACK);
        } else {
            main.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        main.addView(toolbar);

        // *****   BEGIN AddCustomBottomAppBar   ******
        BottomAppBar bottomAppBar = findViewById(R.id.bottom_app_bar);
        // The bottom bar matches the theme: black in dark mode, white otherwise.
        if ( darkMode ) {
            bottomAppBar.setBackgroundColor(Color.BLACK);
        } else {
            bottomAppBar.setBackgroundColor(Color.WHITE);
        }
        bottomAppBar.setElevation(60F);
        bottomAppBar.setPadding(0, 0, 0, 0);
        bottomAppBar.setTitleTextColor(Color.WHITE);

        // Each navigation button gets half the width left after 28 dp. Example: 1080 px at density
        // 2.75 gives (1080 - 77) / 2 = 501.
        int navWidth = (screenWidth - (int) (28 * density)) / 2;
        int navOffSet = 0;
        // On screens wider than 600 dp the pair is 600 dp wide and shifted right by navOffSet to
        // center it; at 2560 px and density 2, navOffSet is (2560 - 1200 - 56) / 2 = 652 and
        // navWidth is 600.
        if (screenWidthDp > 600) {
            navOffSet = (screenWidth - (int) (600 * density) - (int) (28 * density)) / 2;
            navWidth = (int) ((600F / 2F) * density);
        }

        LinearLayout.LayoutParams npLayoutParams = new LinearLayout.LayoutParams(navWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        npLayoutParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(navWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER;

        // (1A)  (PREVIOUS BUTTON)
        LinearLayout previousLayout = new LinearLayout(this);
        previousLayout.setOrientation(LinearLayout.VERTICAL);
        previousLayout.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previousLayout.setLayoutParams(previousParams);
        previousLayout.setBackgroundResource(typedValue.resourceId);
        // Moves to the previous student, rebuilds studentName as first + last + id and both file
        // names, then re-reads that student's media; at index 0 it shows a warning instead.
        previousLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (studentIndex > 0) {
                    studentIndex -= 1;
                    studentName = studentFirstNames[studentIndex] + studentLastNames[studentIndex] + studentIds[studentIndex];
                    studentNameView.setText(studentFirstNames[studentIndex] + " " + studentLastNames[studentIndex]);
                    String fileStudentName = studentName.replaceAll("[\\\\/?:\"*><|]", "-");
                    String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                    photoFileName = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
                    baseFileName = fileStudentName + "_" + className + "_" + rubricName;
                    refreshPhotoState();
                    refreshAudioState();
                    if ( !hasPhoto && !hasAudio ) {
                        addMediaView.setVisibility(View.VISIBLE);
                    } else {
                        addMediaView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    showAlert(getString(R.string.Alert), getString(R.string.FirstStudentWarning));
                }
            }
        });
        previousButton = new ImageView(this);
        previousButton.setImageResource(R.drawable.vector_previous);
        if ( darkMode ) {
            previousButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            previousButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }

        previousButton.setLayoutParams(imageParams);
        previousLayout.addView(previousButton);

        // (1B)  (NEXT BUTTON) bottom nav menu - next button
        LinearLayout nextLayout = new LinearLayout(this);
        nextLayout.setOrientation(LinearLayout.VERTICAL);
        nextLayout.setPadding(0, padding, 0, padding);
        nextLayout.setBackgroundResource(typedValue.resourceId);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nextLayout.setLayoutParams(nextParams);
        // Mirrors the previous button, bounded by studentCount - 1.
        nextLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((studentIndex < studentCount - 1)) {
                    studentIndex += 1;
                    studentName = studentFirstNames[studentIndex] + studentLastNames[studentIndex] + studentIds[studentIndex];
                    studentNameView.setText(studentFirstNames[studentIndex] + " " + studentLastNames[studentIndex]);
                    String fileStudentName = studentName.replaceAll("[\\\\/?:\"*><|]", "-");
                    String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                    photoFileName = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
                    baseFileName = fileStudentName + "_" + className + "_" + rubricName;
                    refreshPhotoState();
                    refreshAudioState();
                    if ( !hasPhoto && !hasAudio ) {
                        addMediaView.setVisibility(View.VISIBLE);
                    } else {
                        addMediaView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    showAlert(getString(R.string.Alert), getString(R.string.LastStudentWarning));
                }
            }
        });
        nextButton = new ImageView(this);
        nextButton.setImageResource(R.drawable.vector_next);
        if ( darkMode ) {
            nextButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            nextButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }

        nextButton.setLayoutParams(imageParams);
        nextLayout.addView(nextButton);

        LinearLayout buttonLayout = new LinearLayout(this);
        // Left padding navOffSet centers the buttons on wide screens; it is 0 otherwise.
        buttonLayout.setPadding(navOffSet, 0, 0, 0);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.addView(previousLayout);
        buttonLayout.addView(nextLayout);

        bottomAppBar.addView(buttonLayout);

        // *********
        // The main content layout of the screen
        LinearLayout scrollingView = new LinearLayout(this);
        // Holds everything between the toolbar and the bottom bar, with double horizontal padding.
        scrollingView.setPadding(padding * 2, padding, padding * 2, padding);
        scrollingView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout studentNameL = new LinearLayout(this);
        studentNameL.setGravity(Gravity.CENTER_HORIZONTAL);
        studentNameView = new TextView(this);
        studentNameView.setTextSize(20);
        if ( darkMode ) {
            studentNameView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else {
            studentNameView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        // Shows first and last name with a space, while studentName, used in file names, joins
        // first, last and id with no separator.
        studentNameView.setText(studentFirstNames[studentIndex] + " " + studentLastNames[studentIndex]);
        studentNameView.setPadding(padding, padding, padding, padding * 2);
        studentNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Tapping the name opens the full student list.
        studentNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectStudentPopup(studentNameView);
            }
        });
        studentNameL.addView(studentNameView);

        LinearLayout rubricNameL = new LinearLayout(this);
        rubricNameL.setGravity(Gravity.CENTER_HORIZONTAL);
        rubricNameView = new TextView(this);
        rubricNameView.setTextSize(17);
        if ( darkMode ) {
            rubricNameView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else {
            rubricNameView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        // "*!" is turned back into "," for display.
        rubricNameView.setText(rubricNames[rubricIndex].replace("*!", ","));
        rubricNameView.setPadding(padding, padding, padding, padding * 2);
        rubricNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Tapping the rubric name opens the rubric list.
        rubricNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectRubricPopup(rubricNameView);
            }
        });

        rubricNameL.addView(rubricNameView);

        TextView explanationView = new TextView(this);
        explanationView.setGravity(Gravity.CENTER_HORIZONTAL);
        if ( darkMode ) {
            explanationView.setTextColor(Color.rgb(220, 220, 220));
        } else {
            explanationView.setTextColor(Color.rgb(60, 60, 60));
        }

        explanationView.setText(getString(R.string.PhotoExplanation));
        explanationView.setPadding(padding, padding, padding, padding * 2);

        LinearLayout addMediaL = new LinearLayout(this);
        addMediaL.setGravity(Gravity.CENTER_HORIZONTAL);
        addMediaView = new TextView(this);
        addMediaView.setText(getString(R.string.AddMediaFile));
        addMediaView.setGravity(Gravity.CENTER_HORIZONTAL);
        addMediaView.setTextSize(20);
        addMediaView.setPadding(padding, padding * 3, padding, padding * 3);

        if ( darkMode ) {
            addMediaView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else {
            addMediaView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        // Tapping the prompt opens the add-media menu.
        addMediaView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mediaPopupOptions(addMediaView);
            }
        });
        addMediaL.addView(addMediaView);


        // **********  PHOTO @@@@@@@@@
        photoContainer = new LinearLayout(this);
        photoContainer.setGravity(Gravity.CENTER);
        // Portrait: the photo square is 4/5 of the width, so 1080 gives 864. Landscape: 4/5 of the
        // height minus 50 dp, so 1080 at density 2.625 gives (1080 - 131) * 4 / 5 = 759.
        if ( (screenWidth < screenHeight) ) {
            photoWidth = screenWidth * 4 / 5;
            photoHeight = screenWidth * 4 / 5;
        } else {
            photoWidth = (screenHeight - (int) (50 * density)) * 4 / 5;
            photoHeight = photoWidth;
        }
        LinearLayout.LayoutParams pcParams = new LinearLayout.LayoutParams(photoWidth, photoHeight);

        photoView = new ImageView(this);
        photoView.setLayoutParams(pcParams);
        // Tapping the photo offers crop, copy and delete.
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                photoPopupOptions(photoView);
            }
        });
        photoContainer.addView(photoView);
        photoContainer.setVisibility(View.GONE);

        // *********   AUDIO @@@@@@@@@@
        mediaPlayer = new MediaPlayer();

        // Label above the audio controls; hidden until refreshAudioState finds a file.
        audioLabel = new TextView(this);
        audioLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        if ( darkMode ) {
            audioLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            audioLabel.setTextColor(Color.rgb(30,30,30));
        }
        audioLabel.setTextSize(18);
        audioLabel.setText(getString(R.string.AudioFile));
        audioLabel.setVisibility(View.GONE);
        // Tapping the label offers the delete option.
        audioLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                audioPopupOptions(audioLabel);
            }
        });

        audioControls = new LinearLayout(this);
        audioControls.setOrientation(LinearLayout.HORIZONTAL);
        audioControls.setGravity(Gravity.CENTER_HORIZONTAL);
        audioControls.setVisibility(View.GONE);

        recordButton = new ImageView(this);
        recordButton.setImageResource(R.drawable.vector_record);
        if ( darkMode ) {
            recordButton.setColorFilter(ContextCompat.getColor(this, R.color.UAColor), PorterDuff.Mode.MULTIPLY);
        } else {
            recordButton.setColorFilter(ContextCompat.getColor(this, R.color.UAColor), PorterDuff.Mode.MULTIPLY);
        }
        recordButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        // The handler is attached only on Android O and later, where
        // MediaRecorder.setOutputFile(File) exists.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With the permission granted, records AMR-NB audio into baseFileName.3gp and
                    // shows the stop button and recording label; otherwise a rationale dialog or
                    // the permission request with code 104 follows.
                    if ( ContextCompat.checkSelfPermission(PhotoView.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        File file = new File(getExternalFilesDir(null) + "/RubricAudio/" + baseFileName + ".3gp");
                        mediaRecorder = new MediaRecorder();
                        // MediaRecorder needs source, then output format, then file and encoder
                        // before prepare; the calls follow that order.
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder.setOutputFile(file);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        try {
                            mediaRecorder.prepare();
                        } catch (IOException e) {
                        }
                        mediaRecorder.start();
                        stopButton.setVisibility(View.VISIBLE);
                        recordingLabel.setVisibility(View.VISIBLE);
                    } else {
                        // After an earlier denial the explanation is shown first; otherwise the
                        // permission is requested directly, handled in onRequestPermissionsResult.
                        if ( ActivityCompat.shouldShowRequestPermissionRationale(PhotoView.this, Manifest.permission.RECORD_AUDIO) )  {
                            showPermissionDeniedDialog();
                        } else {
                            ActivityCompat.requestPermissions(PhotoView.this, new String[]{Manifest.permission.RECORD_AUDIO}, 104);
                        }
                    }
                }
            });
        }

        playButton = new ImageView(this);
        playButton.setImageResource(R.drawable.vector_play);
        if ( darkMode ) {
            playButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            playButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        playButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Resumes from the saved position, which is 0 after stop or a fresh load.
                mediaPlayer.seekTo(playbackPosition);
                mediaPlayer.start();
            }

        });

        pauseButton = new ImageView(this);
        pauseButton.setImageResource(R.drawable.vector_pause);
        if ( darkMode ) {
            pauseButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            pauseButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        pauseButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a playing player is paused, and its position is kept for the next play.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbackPosition = mediaPlayer.getCurrentPosition();
                }
            }

        });

        stopButton = new ImageView(this);
        stopButton.setImageResource(R.drawable.vector_stop);
        if ( darkMode ) {
            stopButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            stopButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        stopButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While playing, stop pauses and sets the next play to start at 0; otherwise it
                // ends an active recording.
                if (mediaPlayer.isPlaying()) {
                    playbackPosition = 0;
                    mediaPlayer.pause();
                } else { // is recording stop
                    if ( mediaRecorder != null ) {
                        // stop finishes the file, release frees the recorder, and null marks that
                        // no recording is in progress.
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        recordingLabel.setVisibility(View.GONE);
                        // refreshAudioState runs before the uploads so audioExtension is taken
                        // from the new file's name, which the uploaders need to build the path.
                        refreshAudioState();
                        if (dropboxToken != null) {
                            new DropboxAudioUploader().execute("hi", null, null);
                        }
                        if (googleCredential.getSelectedAccountName() != null) {
                            new DriveAudioUploader().execute("hi", null, null);
                        }
                        if ( !hasPhoto && !hasAudio ) {
                            addMediaView.setVisibility(View.VISIBLE);
                        } else {
                            addMediaView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        deleteAudioButton = new ImageView(this);
        deleteAudioButton.setImageResource(R.drawable.vector_delete);
        if ( darkMode ) {
            deleteAudioButton.setColorFilter(ContextCompat.getColor(this, R.color.UAColor), PorterDuff.Mode.MULTIPLY);
        } else {
            deleteAudioButton.setColorFilter(ContextCompat.getColor(this, R.color.UAColor), PorterDuff.Mode.MULTIPLY);
        }
        deleteAudioButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        deleteAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Same steps as the delete item in the audio popup.
                String localFileName = getExternalFilesDir(null) + "/RubricAudio/" + baseFileName;
                if (!audioExtension.equals("")) localFileName += "." + audioExtension;
                File file = new File(localFileName);
                file.delete();
                if (dropboxToken != null) {
                    // The name is captured before refreshAudioState resets audioExtension.
                    pendingAudioName = baseFileName;
                    if (!audioExtension.equals("")) pendingAudioName += "." + audioExtension;
                    new DropboxAudioDeleter().execute("hi", null, null);
                }
                if (googleCredential.getSelectedAccountName() != null) {
                    pendingAudioName = baseFileName;
                    if (!audioExtension.equals("")) pendingAudioName += "." + audioExtension;
                    new DriveAudioDeleter().execute("hi", null, null);
                }
                refreshAudioState();
                if ( !hasPhoto && !hasAudio ) {
                    addMediaView.setVisibility(View.VISIBLE);
                } else {
                    addMediaView.setVisibility(View.INVISIBLE);
                }
            }

        });

        shareButton = new ImageView(this);
        shareButton.setImageResource(R.drawable.vector_share);
        if ( darkMode ) {
            shareButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            shareButton.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        shareButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shares the current audio file through the FileProvider, with a read grant so the
                // receiving app can open it.
                String shareFileName = baseFileName;
                if (!audioExtension.equals("")) shareFileName += "." + audioExtension;
                File file = new File(getExternalFilesDir(null) + "/RubricAudio/" + shareFileName);
                Uri uri = FileProvider.getUriForFile(PhotoView.this, getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("audio/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });

        // Order of the buttons in the control row, left to right.
        audioControls.addView(recordButton);
        audioControls.addView(playButton);
        audioControls.addView(pauseButton);
        audioControls.addView(stopButton);
        audioControls.addView(deleteAudioButton);
        audioControls.addView(shareButton);

        // Visible only while mediaRecorder is recording.
        recordingLabel = new TextView(this);
        recordingLabel.setText(getString(R.string.RecordingInProgress));
        recordingLabel.setVisibility(View.GONE);
        recordingLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        recordingLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        if ( darkMode ) {
            recordingLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            recordingLabel.setTextColor(Color.rgb(30,30,30));
        }

        // Children top to bottom: student, rubric, explanation, add prompt, photo, audio label,
        // controls, recording label.
        scrollingView.addView(studentNameL);
        scrollingView.addView(rubricNameL);
        scrollingView.addView(explanationView);
        scrollingView.addView(addMediaL);
        scrollingView.addView(photoContainer);
        scrollingView.addView(audioLabel);
        scrollingView.addView(audioControls);
        scrollingView.addView(recordingLabel);

        main.addView(scrollingView);

        // Sets the initial photo, audio and prompt state for the starting student and rubric.
        refreshPhotoState();
        refreshAudioState();
        if ( !hasPhoto && !hasAudio ) {
            addMediaView.setVisibility(View.VISIBLE);
        } else {
            addMediaView.setVisibility(View.INVISIBLE);
        }

    }  // end onCreate()

    /**
     * Item ids 0, 1 and 2 select crop, copy and delete.
     */
    public void photoPopupOptions(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 0, 0, getString(R.string.CropPhoto));
        popup.getMenu().add(0, 1, 0, getString(R.string.CopyToAnotherStudent));
        popup.getMenu().add(0, 2, 0, getString(R.string.DeletePhoto));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    cropPhoto();
                }
                if (item.getItemId() == 1) {
                    // Copying needs at least one other student to copy to.
                    if (studentCount > 1) {
                        showCopyPhotoDialog();
                    } else {
                        showAlert(getString(R.string.Alert), getString(R.string.NoOtherStudentsPresent));
                    }
                }
                if (item.getItemId() == 2) {
                    deletePhoto();
                }
                return true;
            }
        });
        popup.show();
    }

    // Shown when the audio recording permission was denied; offers to open the app settings
    public void showSettingsDialog() {
        String mess1 = getString(R.string.ApproveRecordAudioDenied);
        String mess2 = getString(R.string.SelectAppSettings);
        String dialogMess = mess1 + mess2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMess)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.AppSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The package URI opens this app's details page in settings, where the
                        // permission can be enabled; the toast tells the user where to tap.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        showToast(getString(R.string.TapOnPermissonsBox));
                    }
                })
                .setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Menu item ids are rubric indexes, so the chosen id indexes rubricNames directly; file names
     * and media are then rebuilt for the new rubric.
     */
    public void selectRubricPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for (int i = 0; i < rubricCount; i++) {
            popup.getMenu().add(0, i, 0, rubricNames[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                rubricIndex = item.getItemId();
                rubricNameView.setText(rubricNames[rubricIndex]);
                String fileStudentName = studentName.replaceAll("[\\\\/?:\"*><|]", "-");
                String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                photoFileName = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
                baseFileName = fileStudentName + "_" + className + "_" + rubricName;
                refreshPhotoState();
                refreshAudioState();
                if ( !hasPhoto && !hasAudio ) {
                    addMediaView.setVisibility(View.VISIBLE);
                } else {
                    addMediaView.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Item id equals the student index; the click does the same rebuild and refresh as the
     * previous and next buttons.
     */
    public void selectStudentPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] stringStudentFullNames = new String[studentCount];
        for (int i = 0; i < studentCount; i++) {
            stringStudentFullNames[i] = studentFirstNames[i] + " " + studentLastNames[i];
        }

        for (int i = 0; i < studentCount; i++) {
            popup.getMenu().add(0, i, 0, stringStudentFullNames[i]);
        }
        // Click listener for the menu items
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                studentIndex = item.getItemId();
                studentName = studentFirstNames[studentIndex] + studentLastNames[studentIndex] + studentIds[studentIndex];
                studentNameView.setText(studentFirstNames[studentIndex] + " " + studentLastNames[studentIndex]);
                String fileStudentName = studentName.replaceAll("[\\\\/?:\"*><|]", "-");
                String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                photoFileName = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
                baseFileName = fileStudentName + "_" + className + "_" + rubricName;
                refreshPhotoState();
                refreshAudioState();
                if ( !hasPhoto && !hasAudio ) {
                    addMediaView.setVisibility(View.VISIBLE);
                } else {
                    addMediaView.setVisibility(View.INVISIBLE);
                }

                return true;
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_blank supplies the toolbar's options menu.
        getMenuInflater().inflate(R.menu.menu_blank,menu);
        return true;
    }

    @Override
    public void onDestroy() { // release the media player
        super.onDestroy();
        // The player created in onCreate holds native resources until it is released.
        mediaPlayer.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // if the up arrow was selected
        if ( aItem.getItemId() == android.R.id.home ) {
            finish();
        }

        return super.onOptionsItemSelected(aItem);
    }

    /**
     * Shown when a rationale is due; Retry asks again under code 104, and the other button only
     * closes the dialog.
     */
    public void showPermissionDeniedDialog() {
        String mess1 = getString(R.string.ApproveRecordAudio);
        String mess2 = getString(R.string.AreYouSureDenyPermission);
        String dialogMess = mess1 + "\n\n" + mess2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.PermissionDenied));
        builder.setMessage(dialogMess)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(PhotoView.this, new String[]{Manifest.permission.RECORD_AUDIO}, 104);
                    }
                })
                .setNegativeButton(getString(R.string.ImSure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists every student but the current one and copies the current photo to the chosen student's
     * file name for the same class and rubric. Example: 4 students with studentIndex 1 give
     * remainingStudentIndexes [0, 2, 3], so picking the second entry copies to student 2.
     */
    public void showCopyPhotoDialog() {
        final String[] remainingStudents = new String[studentCount - 1];
        final int[] remainingStudentIndexes = new int[studentCount - 1];
        int j = 0;
        for (int i = 0; i < studentCount; i++) {
            if (i != studentIndex) {
                remainingStudents[j] = studentFirstNames[i] + " " + studentLastNames[i];
                remainingStudentIndexes[j] = i;
                j += 1;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.SelectStudentToCopyPhotoTo));
        builder.setItems(remainingStudents, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The which argument contains the index position of the selected item
                String userSourcePhoto = getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName;
                File sourcePhoto = new File(userSourcePhoto);

                // Nothing happens if the current student has no photo file.
                if (sourcePhoto.exists()) {
                    // Get the name of the copied file for the selected student
                    String user2Name = studentFirstNames[remainingStudentIndexes[which]] +
                            studentLastNames[remainingStudentIndexes[which]] +
                            studentIds[remainingStudentIndexes[which]];
                    String fileStudentName = user2Name.replaceAll("[\\\\/?:\"*><|]", "-");
                    String rubricName = rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                    String name2 = fileStudentName + "_" + className + "_" + rubricName + ".jpg";
                    String user2Photo = getExternalFilesDir(null) + "/RubricPhotos/" + name2;
                    File user2PhotoFile = new File(user2Photo);

                    try {
                        // Guava's Files.copy overwrites any existing destination file; the copy is
                        // local only and no upload is started.
                        Files.copy(sourcePhoto, user2PhotoFile);
                    } catch (IOException e) {
                        showToast(e.toString());
                        return;
                    }

                    showAlert(getString(R.string.Alert), getString(R.string.PhotoHasBenCopied));
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the current photo to a crop activity that writes the result back to the same URI,
     * returning with code 3.
     */
    public void cropPhoto() {
        String photoPath =  getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName;
        File photo = new File(photoPath);
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        Uri picUri = FileProvider.getUriForFile(this, "com.apps.ips.rubricscorer2.provider", photo);
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,picUri);

        // set crop properties here
        cropIntent.putExtra("crop", "true");
        // retrieve data on return
        cropIntent.putExtra("return-data", true);

        try {
            startActivityForResult(cropIntent, 3);
        } catch (ActivityNotFoundException e) {
            // Without a crop app a toast explains instead of the activity closing.
            showToast(getString(R.string.NoCropApp));
        }
    }

    /**
     * Does nothing if the file is absent; otherwise deletes it locally, starts a remote delete for
     * each linked service and refreshes.
     */
    public void deletePhoto() {
        String photoPath =  getExternalFilesDir(null) + "/RubricPhotos/" + photoFileName;
        File photo = new File(photoPath);
        if ( photo.exists() ) {
            photo.delete();
            if ( dropboxToken != null ) {
                // The deleters read photoFileName when they run, so it still names the deleted
                // photo.
                new DropboxPhotoDeleter().execute("hi",null,null);
            }
            if ( googleCredential.getSelectedAccountName() != null ) {
                new DrivePhotoDeleter().execute("hi",null,null);
            }
            refreshPhotoState();
            if ( !hasPhoto && !hasAudio ) {
                addMediaView.setVisibility(View.VISIBLE);
            } else {
                addMediaView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate; the rubric uses rubricInt here but
        // selectedRubricNumber in the intent.
        outState.putInt("selectedStudentInt", studentIndex);
        outState.putInt("rubricInt", rubricIndex);
        outState.putString("studentString", studentName);
        super.onSaveInstanceState(outState);
    }

    /**
     * The stored value is one comma-separated string: a leading token, then first name, last name
     * and id for each student, then a trailing token. Example: "x,Ann,Lee,7,Bo,Ng,8,y" has 8
     * tokens, so studentCount is (8 - 2) / 3 = 2; the default " , " gives 2 tokens and no
     * students.
     */
    public void loadStudents() {
        String[] tokens = preferences.getString("classStudentNames" + classIndex, " , ").split(",");
        studentCount = (tokens.length-2) / 3;
        for (int i=0; i<studentCount; i++) {
            studentFirstNames[i] = tokens[3*i+1];
            studentLastNames[i] = tokens[3*i+2];
            studentIds[i] = tokens[3*i+3];
        }
    }

    /**
     * Same shape with one token per rubric between a leading and a trailing token, so rubricCount
     * is the token count minus 2. Commas inside names are stored as "*!" and restored here; the
     * fallback comes from the DefaultRubric1 string resource.
     */
    public void loadRubrics() {
        String[] tokens = preferences.getString("rubricNames" + classIndex, getString(R.string.DefaultRubric1)).split(",");
        rubricCount = tokens.length-2;
        for (int i=0; i<rubricCount; i++) {
            rubricNames[i] = tokens[i+1].replace("*!", ",");
        }
    }

    /**
     * For code 104 a grant starts recording at once, the same setup as the record button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 104: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        File file = new File(getExternalFilesDir(null) + "/RubricAudio/" + baseFileName + ".3gp");
                        // Set so later name building matches the .3gp file being recorded.
                        audioExtension = "3gp";
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder.setOutputFile(file);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        try {
                            mediaRecorder.prepare();
                        } catch (IOException e) {
                        }
                        mediaRecorder.start();
                        recordingLabel.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A denial after which no rationale is due is treated as final, and the
                    // settings dialog is then the way left to enable recording.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        showSettingsDialog();
                    }
                }
            }
        }
    }

}
