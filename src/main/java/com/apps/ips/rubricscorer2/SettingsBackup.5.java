package com.apps.ips.rubricscorer2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Screen that backs up and restores app data through Google Drive or Dropbox. Each transfer runs
 * as an AsyncTask; driveService or dropboxClient must be set before the matching task starts,
 * since the tasks dereference them without checks.
 */
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    String pendingSyncPath;
    /**
     * Read in each task's onPreExecute to pick the themed, centred, transparent-background
     * progress dialog over the default one.
     */
    boolean useCustomDialogTheme;

    final HttpTransport httpTransport = new NetHttpTransport();
    Drive driveService;
    TextView accountLabel;
    DbxClientV2 dropboxClient;

    /**
     * EasyPermissions callback; a grant needs no follow-up here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Permissions granted
    }

    /**
     * EasyPermissions callback; a denial is ignored here.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Permissions denied
    }

    /**
     * Makes sure the Drive folders "Rubric Scorer"/"Sync" exist, downloads Sync/SyncToDrive.txt
     * into the local Sync/SyncFromDrive.txt, then restores from it on the UI thread.
     */
    private class SyncFromDriveTask extends AsyncTask<String, String, String> {
        /**
         * Default dialog built with the task; onPreExecute replaces it when the custom theme is
         * on.
         */
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        boolean syncFound = false;
        /**
         * Id of the last matching Drive file; stays empty when none is found.
         */
        String syncToDriveFileId = "";

        @Override
        protected String doInBackground(String... args) {
            boolean rubricFilesFound = false, syncFilesFound = false;
            java.io.File file;
            FileOutputStream fileOutputStream;

            String rubricScorerFolderId = "", syncFolderId = "", downloadDirectoryPath = "", downloadFilePath = "";
            try {
                //Check hierarchy and copy the files to local device
                // Creating Rubric Scorer Folder

                String pageToken = null;
                // A null page token asks for the first page; the loop ends when Drive returns no
                // nextPageToken.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    // Every match overwrites the id, so if several folders share the name, the
                    // last one listed is used.
                    for (com.google.api.services.drive.model.File file1 : result.getFiles()) {
                        rubricScorerFolderId = file1.getId();
                        rubricFilesFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // Only created when no page held a match, so a second run reuses the folder
                // instead of adding another.
                if(!rubricFilesFound){
                    //Create folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    // "root" is the Drive alias for the top of My Drive.
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file1 = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rubricScorerFolderId = file1.getId();
                }

                // Creating Sync Folder
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Sync' and '"+rubricScorerFolderId+"' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file1 : result.getFiles()) {
                        syncFolderId = file1.getId();
                        syncFilesFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                if(!syncFilesFound){
                    //Create folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricScorerFolderId));
                    fileMetadata.setName("Sync");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    com.google.api.services.drive.model.File file1 = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    syncFolderId = file1.getId();
                }

                // The folder is present and fetched - Now look for the file in the folder

                downloadDirectoryPath = getExternalFilesDir(null) + "/"+"Sync" + "/";
                //Local file that receives the download
                downloadFilePath = downloadDirectoryPath + "SyncFromDrive.txt";
                file = new java.io.File(downloadFilePath);
                //Now find if the file is there on the Google Drive
                pageToken = null;
                do {
                    // Matches by name and parent only, so any file called SyncToDrive.txt in Sync
                    // qualifies.
                    FileList result = driveService.files().list()
                            .setQ("name='SyncToDrive.txt' and '"+syncFolderId+"' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file1 : result.getFiles()) {
                        syncToDriveFileId = file1.getId();
                        syncFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // With no remote file, nothing is written locally and onPostExecute reports that
                // no sync file exists.
                if(syncFound){
                    // Create a File object and pass it to download
                    fileOutputStream = new FileOutputStream(file);
                    driveService.files().get(syncToDriveFileId)
                            .executeMediaAndDownloadTo(fileOutputStream);
                }
            } catch (IOException e) {
                // Only auth errors the user can resolve get a response: the consent screen opens
                // with request code 1001. Other I/O errors end the task quietly.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            // The result is not used; onPostExecute checks the file on disk instead.
            return null;
        }

        @Override
        protected void onPostExecute(String files) {
            // If the sync file is downloaded, restore the local app with the information.
            java.io.File file;
            String downloadFilePath;
            // Must match the path built in doInBackground, since the file's existence is the only
            // success signal.
            downloadFilePath = getExternalFilesDir(null) + "/"+"Sync" + "/" + "SyncFromDrive.txt";
            file = new java.io.File(downloadFilePath);
            if(file.exists()){
                restoreFromFile(downloadFilePath);
                // Removed after restoring, so the next run starts without a leftover download.
                file.delete();
                showAlert(getString(R.string.Alert), getString(R.string.DataSyncedFromCloudSuccessfully));
            } else {
                showAlert(getString(R.string.Alert), getString(R.string.NoSyncFilesPresent));
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.SyncingDataFromCloud));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //Sync to Google Drive
    private class SyncToDriveTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        java.io.File localSyncToDriveFile;

        @Override
        protected String doInBackground(String... args) {
            String syncFromDriveFileId = "",  rubricScorerFolderId = "", syncFolderId = "", downloadDirectoryPath = "";
            // Reset to null before the first list call; the initial value is never sent.
            String pageToken = "";
            try {
                boolean rubricFilesFound = false, syncFilesFound = false, syncToDriveFileFound = false;

                // Creating Rubric Scorer Folder
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rubricScorerFolderId = file.getId();
                        rubricFilesFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if(!rubricFilesFound){
                    //Create folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file1 = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rubricScorerFolderId = file1.getId();
                }

                // Creating Sync Folder
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Sync' and '"+rubricScorerFolderId+"' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        syncFolderId = file.getId();
                        syncFilesFound = true;
                    }

                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if(!syncFilesFound){
                    //Create folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricScorerFolderId));
                    fileMetadata.setName("Sync");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    com.google.api.services.drive.model.File file1 = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    syncFolderId = file1.getId();
                }

                // The folder is present and fetched -Now look for the file in the folder

                downloadDirectoryPath = getExternalFilesDir(null) + "/"+"Sync" + "/";
                //Local file to upload
                java.io.File localFile = new java.io.File(downloadDirectoryPath+"SyncToDrive.txt");
                //Now find if the file is there on the Google Drive
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='SyncToDrive.txt' and '"+syncFolderId+"' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        syncFromDriveFileId = file.getId();
                        syncToDriveFileFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                //Now, if the file is present in the google drive, replace the one in the drive with this one.
                //if not present, upload this one to the google drive.
                FileContent mediaContent = new FileContent("text/plain", localFile);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName("SyncToDrive.txt");
                // The name and parent match what SyncFromDriveTask searches for.
                fileMetadata.setParents(Collections.singletonList(syncFolderId));
                // Drive tells files apart by id, not name, so creating without deleting would
                // leave two files called SyncToDrive.txt. Only the last matching id is deleted.
                if(syncToDriveFileFound) {
                    driveService.files().delete(syncFromDriveFileId).execute();
                    driveService.files().create(fileMetadata, mediaContent)
                            .setFields("id")
                            .execute();
                } else {
                    driveService.files().create(fileMetadata, mediaContent)
                            .setFields("id")
                            .execute();
                }
            } catch (IOException e) {
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String files) {
            showAlert(getString(R.string.Alert), getString(R.string.DataSyncedFromCloudSuccessfully));
            //Delete the local file after the upload
            String downloadDirectoryPath;
            downloadDirectoryPath = getExternalFilesDir(null) + "/"+"Sync" + "/";
            localSyncToDriveFile = new java.io.File(downloadDirectoryPath+"SyncToDrive.txt");
            // Deleted whatever the upload outcome, so the next export writes a fresh file.
            localSyncToDriveFile.delete();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.SyncingToDrive));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //Sync from Dropbox
    private class SyncFromDropboxTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        /**
         * Starts true and is cleared only by a failure of the sync-file download; logo failures
         * never change it.
         */
        boolean downloadSucceeded = true;

        @Override
        protected String doInBackground(String... args) {
            java.io.File localFile = new java.io.File(getExternalFilesDir(null) + "/"+"Sync" + "/" + "SyncFromDropbox.txt");
            java.io.File logoFile = new java.io.File(getExternalFilesDir(null) + "/"+"Logo.png");
            try {
                // The stream creates or empties the local file before the download starts, so a
                // failed download can leave a file behind. That is why onPostExecute also checks
                // downloadSucceeded.
                FileOutputStream fos = new FileOutputStream(localFile);
                // Same Dropbox path SyncToDropboxTask uploads to; the different local name keeps
                // an outgoing export from being overwritten.
                dropboxClient.files().download("/Sync/SyncToDropbox.txt").download(fos);
            } catch (DbxException | IOException e) {
                downloadSucceeded = false;
            }

            try {
                // Only download the logo if it exists in Dropbox
                dropboxClient.files().getMetadata("/Sync/Logo.png");
                FileOutputStream fos = new FileOutputStream(logoFile);
                dropboxClient.files().download("/Sync/Logo.png").download(fos);
            } catch (DbxException | IOException e) {
                // The logo is optional
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String downloadFilePath = getExternalFilesDir(null) + "/"+"Sync" + "/" + "SyncFromDropbox.txt";
            java.io.File file = new java.io.File(downloadFilePath);
            // Both checks are needed: the file can exist after a failed download.
            if(file.exists() && downloadSucceeded) {
                restoreFromFile(downloadFilePath);
                file.delete();
                showAlert(getString(R.string.Alert), getString(R.string.DataSyncedFromCloudSuccessfully));
            } else {
                showAlert(getString(R.string.Alert), getString(R.string.NoSyncFilesPresent));
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.SyncingDataFromCloud));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //Sync to Dropbox
    private class SyncToDropboxTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        File localSyncToDropboxFile;

        @Override
        protected String doInBackground(String... args) {
            String downloadDirectoryPath = getExternalFilesDir(null) + "/"+"Sync" + "/";
            localSyncToDropboxFile = new java.io.File(downloadDirectoryPath, "SyncToDropbox.txt");

            // A missing local file throws FileNotFoundException, caught below, so the upload is
            // skipped; try-with-resources closes the stream either way.
            try (InputStream in = new FileInputStream(localSyncToDropboxFile)) {
                // OVERWRITE replaces the earlier upload at this path instead of failing or adding
                // a renamed copy.
                dropboxClient.files().uploadBuilder("/Sync/SyncToDropbox.txt")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);

            } catch (DbxException | IOException e) {
                // Upload failures are ignored
            }

            String localFilePath =  getExternalFilesDir(null) + "/";
            java.io.File localFile = new java.io.File(localFilePath, "Logo.png");
            // Runs even if the first upload failed; a missing logo just skips this step.
            try (InputStream in = new FileInputStream(localFile)) {
                dropboxClient.files().uploadBuilder("/Sync/Logo.png")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);

            } catch (DbxException | IOException e) {
                // Upload failures are ignored
            }

            return null;
        }

        @Override
        protected void onPostExecute(String files) {
            // Shown whatever the outcome, since upload errors are caught above without being
            // reported.
            showAlert(getString(R.string.Alert), getString(R.string.DataSuccessfullySynced));

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.SyncingToDropbox));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //Account information
    private class DropboxAccountTask extends AsyncTask<String, String, String> {

        String accountEmail = "";
        boolean accountLoaded;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Network call, so it stays in doInBackground; accountLabel is touched only in
                // onPostExecute on the UI thread.
                accountEmail = dropboxClient.users().getCurrentAccount().getEmail();
                accountLoaded = true;
            } catch (DbxException e) {
                accountEmail = getString(R.string.NoAccountSelected);
                accountLoaded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String files) {
            if (accountLoaded) {
                // Shown as the LinkedToDropbox text, a newline, then the email indented by two
                // spaces.
                accountLabel.setText(getString(R.string.LinkedToDropbox) + "\n"  + "  " + accountEmail);
            } else {
                // On failure the account email text is not shown; this message replaces it.
                accountLabel.setText((getString(R.string.DropboxNotWorking)));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    //Set up for Google Drive
    private class DriveFolderCheckTask extends AsyncTask<String, String, String> {

        boolean folderFound = false;

        @Override
        protected String doInBackground(String... args) {
            try {
                //Check for setup for Google Drive

                String pageToken = null;
                // Pages through all results, so a match on any page counts.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        file.getId();
                        folderFound = true;
                    }

                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                if(!folderFound){
                    //Create folder
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("RubricScorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute()
                            .getId();
                }

            } catch (IOException e) {
                e.toString();
                // Same handling as the sync tasks: only user-recoverable auth errors open the
                // consent screen with request code 1001.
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
        protected void onPostExecute(String files) {

        }
    }
}
