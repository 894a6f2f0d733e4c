package com.apps.ips.rubricscorer2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

     SharedPreferences prefs;

     boolean useCustomDialogTheme;

    DbxClientV2 dropboxClient;
    int dropboxEntryCount;
    /**
     * Fixed capacity of 1000. Entries sit in listing order, and index i in dropboxFileNames and
     * dropboxFilePaths describes the same Dropbox entry. Only the first dropboxEntryCount slots
     * belong to the latest listing; later slots may still hold older results.
     */
    String[] dropboxFileNames = new String[1000];
    String[] dropboxFilePaths = new String[1000];
    int dropboxFileCount;
    /**
     * Index into dropboxFilePaths that DriveDownloadTask2 downloads from, so it must be below
     * dropboxEntryCount when that task runs.
     */
    int selectedDropboxIndex;

     Drive driveService;
    /**
     * Parallel to driveBackupIds: index i holds the name and id of the same Drive file. Only the
     * first driveBackupCount slots are current.
     */
    String[] driveBackupNames = new String[1000];
    String[] driveBackupIds = new String[1000];
    int driveBackupCount;
     /**
      * DriveDownloadTask passes this value to files().get(), so it must hold the Drive file id of
      * the backup to restore.
      */
     String backupFolder;

     boolean emailAfterSave;
     String backupFileName;
     String backupInfo;
     /**
      * Only the exact value "autoBackup" selects the AutoBackup folder. Any other value, including
      * the empty default, selects UserBackup.
      */
     String backupType = "";
     final HttpTransport httpTransport = new NetHttpTransport();
     String backupVersion = "Version 1";



    /**
     * Makes sure the Drive path "Rubric Scorer/<AutoBackup or UserBackup>" exists, creating each
     * missing folder, then fills driveBackupNames and driveBackupIds with the files in it. An
     * AsyncTask can execute only once, so each run needs a new instance, which also resets the
     * found flags and ids below.
     */
    private class DriveFolderBackupTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        boolean rubricFolderFound = false;
        String rubricFolderId = "";
        boolean backupFolderFound = false;
        String backupFolderId = "";
        // A task to retrieve the file list from google drive asynchronously.
        @Override
        protected String doInBackground(String... params) {
            String backupFolderName;
            if (backupType.equals("autoBackup")) {
                backupFolderName = "AutoBackup";
            } else {
                backupFolderName = "UserBackup";
            }
            // Check if the Rubric Scorer root folder exists. If it does, get the folder id.
            try {
                String pageToken = null;
                // Reads every page of results. If several folders carry the name, the id of the
                // last one returned is kept.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rubricFolderId = file.getId();
                        rubricFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                if (!rubricFolderFound) {  // If the root folder did not exist, create it and retrieve the new folder's id.
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    // "root" is the Drive alias for the top of My Drive, so the folder is created
                    // there.
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rubricFolderId = file.getId();
                }
                // As the Rubric Scorer folder should now exist, check if the backup folder exists within it. If it does, get the folder id.
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name = '" + backupFolderName + "' and '" + rubricFolderId + "' in parents and mimeType = 'application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        backupFolderId = file.getId();
                        backupFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                if (!backupFolderFound) {  // If the backup folder did not exist within Rubric Scorer, create it and retrieve the folder id.
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName(backupFolderName);
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    backupFolderId = file.getId();
                }
                // As the backup folder should now exist (whether it had to be created or not), we can now check for the list of backup files within it.
                driveBackupCount = 0;
                Drive.Files.List request = driveService.files().list();
                FileList fileList = request.setSpaces("drive")
                        .setQ("'" + backupFolderId + "' in parents")
                        .setFields("nextPageToken, files(id, name)")
                        .execute();
                for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                    driveBackupNames[driveBackupCount] = file.getName();
                    driveBackupIds[driveBackupCount] = file.getId();
                    driveBackupCount++;
                }
            } catch (IOException e) {
                e.toString();
                // This exception means the user must grant Drive access. The consent screen is
                // launched and its result comes back under request code 1001. driveBackupCount
                // stays at whatever was reached before the failure.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        // Dismiss the progress dialog and call the restore dialog, or tell the user if no backup files are present.
        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null) {progressDialog.dismiss();}
            // A count of zero, including when the lookup failed before listing, reports that no
            // files are present instead of opening the restore dialog.
            if (driveBackupCount > 0) {
                showDriveRestoreDialog();
            } else {
                showAlert(getString(R.string.Alert), getString(R.string.NoFilesPresent));
            }
        }

        // Show a progress dialog while performing the drive folder lookup.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With the custom theme, the dialog from the field initializer is replaced. Its window
            // is made transparent and centred before show().
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.RetrievingFileListFromDrive));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }



    /**
     * Downloads the Drive file whose id is in backupFolder into the app's external files
     * directory, then restores from it.
     */
    private class DriveDownloadTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);

        @Override
        protected String doInBackground(String... params) {
            // Fixed name: FileOutputStream truncates the file, so each download replaces the
            // previous copy.
            File file = new File(getExternalFilesDir(null), "DriveBackupFile.txt");
            try {
                OutputStream outputStream = new FileOutputStream(file);
                driveService.files().get(backupFolder)
                        .executeMediaAndDownloadTo(outputStream);
            } catch (IOException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null) {progressDialog.dismiss();}
            // Must name the same file that doInBackground writes.
            String restoreFileName = getExternalFilesDir(null)+ "/DriveBackupFile.txt";
            restoreFromFile(restoreFileName);
            showAlert(getString(R.string.Alert),getString(R.string.CurrentDataReplacedByFile));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.LoadingDriveBackupFile));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * Downloads the Dropbox file at dropboxFilePaths[selectedDropboxIndex] into
     * DropboxBackupDownload.txt, then restores from it.
     */
    private class DriveDownloadTask2 extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);

        @Override
        protected String doInBackground(String... params) {
            File file = new File(getExternalFilesDir(null), "DropboxBackupDownload.txt");

            try (OutputStream outputStream = new FileOutputStream(file)) {
                // The stored path is Dropbox's lower-cased path. Dropbox paths are
                // case-insensitive, so it still resolves to the file.
                dropboxClient.files().download(dropboxFilePaths[selectedDropboxIndex]).download(outputStream);
            } catch (DbxException | IOException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String restoreFileName = getExternalFilesDir(null)+ "/DropboxBackupDownload.txt";
            restoreFromFile(restoreFileName);
            showAlert(getString(R.string.Alert),getString(R.string.CurrentDataReplacedByFile));
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String filePath = getExternalFilesDir(null)+ "/DropboxBackupDownload.txt";
            File file = new File(filePath);
            // Removes the copy left by an earlier import before the new download starts.
            if (file.exists()) {file.delete();}

            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.ImportingFileFromDropbox));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }



    // This class is used to upload a backup file to Dropbox, overwriting an existing file if necessary.
    private class DropboxUploadTask extends AsyncTask<String, String, String> {

        File localBackupFile;
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);

        // A task to upload the backup file to Dropbox asynchronously.
        @Override
        protected String doInBackground(String... params) {
            // The Dropbox path mirrors the local layout. For backupFileName "a.txt", the local
            // file .../UserBackup/a.txt is uploaded to "/UserBackup/a.txt".
            String localBackupFilePath = getExternalFilesDir(null)+ "/UserBackup/";
            localBackupFile = new File(localBackupFilePath, backupFileName);
            try (InputStream in = new FileInputStream(localBackupFile)) {
                // OVERWRITE replaces a same-named Dropbox file instead of failing with a conflict
                // or saving under a new name.
                dropboxClient.files().uploadBuilder("/UserBackup/" + backupFileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            } catch (DbxException | IOException e) {}
            return null;
        }

        // Once the upload has finished, email the file or tell the user it was saved, then dismiss the progress dialog.
        @Override
        protected void onPostExecute(String result) {

            if (emailAfterSave) {
                String rubricFilePath = getExternalFilesDir(null) + "/UserBackup/"+backupFileName;
                File emailFile = new File(rubricFilePath);
                // The authority must match the FileProvider declared as package name +
                // ".provider", and that provider's paths must cover the UserBackup directory.
                // Otherwise getUriForFile throws IllegalArgumentException.
                Uri fileUri = FileProvider.getUriForFile(SettingsBackup.this, getApplicationContext().getPackageName() + ".provider", emailFile);
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.BackupFileEmailSubject));
                email.putExtra(Intent.EXTRA_TEXT, getString(R.string.BackupFileEmailMessage));
                email.putExtra(Intent.EXTRA_STREAM, fileUri);
                email.setType("text/plain");
                // Lets the receiving app read the content URI passed in EXTRA_STREAM.
                email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(email);
            }
            else {
                showAlert(getString(R.string.Alert), getString(R.string.FileSavedToDeviceAndDropbox));
            }
        progressDialog.dismiss();
        }

        // Show a progress dialog while uploading the backup file to Dropbox.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.SavingToDropbox));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * Lists /UserBackup into the shared Dropbox arrays. AutoBackupDropboxTask fills the same
     * arrays, so whichever listing ran last defines their contents.
     */
    private class DropboxUserBackupListTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        @Override
        protected String doInBackground(String... params) {
            // Reset first so the count is zero if the listing throws.
            dropboxEntryCount = 0;
            try {
                ListFolderResult result = dropboxClient.files().listFolder("/UserBackup");
                dropboxEntryCount = result.getEntries().size();
                for (int g = 0; g < dropboxEntryCount; g++) {
                    dropboxFileNames[g] = result.getEntries().get(g).getName();
                    dropboxFilePaths[g] = result.getEntries().get(g).getPathLower();
                }
            } catch (DbxException e) {}
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The dialog opens whether or not the listing succeeded.
            showLocalBackupRestoreDialog();
            progressDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.RetrievingFileListFromDropbox));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    // A task to get the list of auto backup files from Dropbox
    private class AutoBackupDropboxTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);

        @Override
        protected String doInBackground(String... params) {
            dropboxEntryCount = 0;
            try {
                ListFolderResult result = dropboxClient.files().listFolder("/AutoBackup");
                dropboxEntryCount = result.getEntries().size();
                for (int g = 0; g < dropboxEntryCount; g++) {
                    dropboxFileNames[g] = result.getEntries().get(g).getName();
                    dropboxFilePaths[g] = result.getEntries().get(g).getPathLower();
                }
            } catch (DbxException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showLocalBackupRestoreDialog();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useCustomDialogTheme) {
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }
            progressDialog.setMessage(getString(R.string.RetrievingFileListFromDropbox));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
