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
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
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
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity that backs up settings to Google Drive and syncs the photo and audio folders with
 * Dropbox. The tasks below read backupFileName, driveService, dropboxClient, emailAfterSave and
 * useCustomDialogTheme from this activity, so these must be set before a task is executed.
 */
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    String settingText;
    boolean emailAfterSave;
    SharedPreferences prefs;
    boolean useCustomDialogTheme;
    DbxClientV2 dropboxClient;
    String backupFileName;
    Drive driveService;

    final HttpTransport httpTransport = new NetHttpTransport();

    /**
     * Uploads the local UserBackup file to "Rubric Scorer/UserBackup" on Drive, creating either
     * folder when it is missing, then emails the file or shows an alert.
     */
    private class DriveBackupTask extends AsyncTask<String, String, String> {

        /**
         * The default dialog is built when the task is constructed; onPreExecute replaces it with
         * a themed one when useCustomDialogTheme is set.
         */
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);

        boolean foundAppFolder = false;
        boolean foundUserFolder = false;

        String appFolderId = "";
        String userFolderId = "";

        // Do long running tasks here
        @Override
        protected String doInBackground(String... urls) {

            String fileToUpload = "/UserBackup/" + backupFileName;

            String pageToken = null;
            try {
                // The query does not restrict the parent, so a non-trashed "Rubric Scorer" folder
                // anywhere in the Drive matches. If several match, the id of the last one listed
                // wins.
                do {
                    FileList filelist = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File file : filelist.getFiles()) {

                        appFolderId = file.getId();
                        foundAppFolder = true;
                    }
                    pageToken = filelist.getNextPageToken();
                } while (pageToken != null);

                if (!foundAppFolder) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    // "root" is the Drive alias for the top of My Drive, so a missing app folder
                    // is always created there.
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    com.google.api.services.drive.model.File uploadedFile = driveService.files().create(fileMetadata).setFields("id").execute();

                    appFolderId = uploadedFile.getId();
                }

                // pageToken is null again here because the previous loop only exits on null, so
                // this listing starts at the first page.
                do {
                    FileList filelist = driveService.files().list()
                            .setQ("name='UserBackup' and '" + appFolderId + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : filelist.getFiles()) {
                        userFolderId = file.getId();
                        foundUserFolder = true;
                    }
                    pageToken = filelist.getNextPageToken();
                } while (pageToken != null);

                // The user folder is created inside whichever app folder was found or created
                // above.
                if (!foundUserFolder) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(appFolderId));
                    fileMetadata.setName("UserBackup");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    com.google.api.services.drive.model.File uploadedFile = driveService.files().create(fileMetadata).setFields("id").execute();

                    userFolderId = uploadedFile.getId();
                }

                // check if file to upload already exists, if so overwrite
                boolean fileAlreadyExists = false;
                String existingFileId = "";

                // pageToken is again null on entry. If several files share backupFileName, only
                // the id of the last one listed is kept.
                do {
                    FileList filelist = driveService.files().list()
                            .setQ("name='" + backupFileName + "' and '" + userFolderId + "' in parents and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : filelist.getFiles()) {
                        existingFileId = file.getId();
                        fileAlreadyExists = true;
                    }
                    pageToken = filelist.getNextPageToken();
                } while (pageToken != null);

                // fileToUpload starts with a slash, which gives a double separator. java.io.File
                // collapses it, so this is the same file that onPostExecute shares.
                String filePath = getExternalFilesDir(null) + "/" + fileToUpload;
                java.io.File file = new java.io.File(filePath);

                FileContent mediaContent = new FileContent("text/plain", file);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(backupFileName);
                fileMetadata.setParents(Collections.singletonList(userFolderId));

                // Deleting before creating means the backup gets a new Drive file id on every
                // save. Only the last listed match is removed.
                if (fileAlreadyExists) {
                    driveService.files().delete(existingFileId).execute();
                    com.google.api.services.drive.model.File uploadedFile = driveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                }
                else {
                    com.google.api.services.drive.model.File uploadedFile = driveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                }
            } catch (IOException e) {
                String exception = e.toString();

                // When Drive needs the user to grant access, its consent screen is started with
                // request code 1001. Other IOExceptions are dropped; null is returned either way,
                // so onPostExecute still emails or alerts.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss the progress dialog after sharing file
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Now email
            if (emailAfterSave) {

                // This path must stay in step with fileToUpload above.
                String filePath = getExternalFilesDir(null) + "/UserBackup/" + backupFileName;

                java.io.File file = new java.io.File(filePath);

                // The authority must equal a FileProvider authority declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(SettingsBackup.this, getApplicationContext().getPackageName() + ".provider", file);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.BackupFileEmailSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.BackupFileEmailMessage));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                sendIntent.setType("text/plain");

                // Without this flag the receiving mail app cannot read the content URI.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(sendIntent);
            }
            else {
                showAlert(getString(R.string.Alert), getString(R.string.FileSavedToDeviceAndDropbox));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog while sharing file

            if (useCustomDialogTheme) {
                // The window is styled before show(), which is where it is first displayed.
                progressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            progressDialog.setMessage(getString(R.string.SavingToDrive));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be dismissed by the user; it stays up until onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * One-way upload of RubricPhotos and RubricAudio to the same-named Dropbox folders. Nothing is
     * deleted on either side.
     */
    private class BackupPhotosDropboxTask extends AsyncTask<String, String, String> {

        ProgressDialog uploadProgressDialog = new ProgressDialog(SettingsBackup.this);

        // Do long running tasks here
        @Override
        protected String doInBackground(String... urls) {

            //photo folder
            File folder = new File(getExternalFilesDir(null) + "/RubricPhotos");
            File[] fileListNow = folder.listFiles();
            int fileCount = fileListNow.length;
            String[] nowFileArray = new String[fileCount];
            long[] nowFileSize = new long[fileCount];
            for (int i = 0; i < fileCount; i++) {
                nowFileArray[i] = fileListNow[i].getName();
                nowFileSize[i] = fileListNow[i].length();
            }

            // If the listing fails, the count stays 0, the Dropbox arrays are empty and every
            // local file is uploaded.
            int dropboxFileCount = 0;
            try {
                ListFolderResult result = dropboxClient.files().listFolder("/RubricPhotos");
                List<Metadata> itemList = result.getEntries();
                dropboxFileCount = itemList.size();
            } catch (DbxException ex) {
            }

            long[] dropboxFileSize = new long[dropboxFileCount];
            String[] dropboxFileArray = new String[dropboxFileCount];

            // The folder is listed again for names and sizes, and the loop is bounded by the count
            // from the first call. Only the entries returned by a single listFolder call are
            // considered.
            try {
                ListFolderResult result = dropboxClient.files().listFolder("/RubricPhotos");
                for (int i = 0; i < dropboxFileCount; i++) {
                    Metadata entry = result.getEntries().get(i);
                    dropboxFileArray[i] = entry.getName();
                    // only files carry a size; folders never match a local file
                    dropboxFileSize[i] = entry instanceof FileMetadata ? ((FileMetadata) entry).getSize() : -1;
                }
            } catch(DbxException ex){
            }

            // A local file is skipped only when a remote entry has both the same name and the same
            // byte size. For example, local a.jpg at 2048 bytes against remote a.jpg at 1900 bytes
            // is uploaded again.
            for (int i = 0; i < fileCount; i++) {
                boolean fileMatched = false;
                for (int j = 0; j < dropboxFileCount; j++) {
                    if ((nowFileArray[i].equals(dropboxFileArray[j])) && (nowFileSize[i] == dropboxFileSize[j])) {
                        fileMatched = true;
                    }
                }

                if (!fileMatched) {
                    File inputFile = new File(getExternalFilesDir(null) + "/RubricPhotos/" + nowFileArray[i]);
                    // A failure on one file is swallowed and the loop moves on to the next file,
                    // so the dialog closes without reporting partial uploads.
                    try (InputStream inputStream = new FileInputStream(inputFile)) {
                        // OVERWRITE is needed because a file whose name matches but whose size
                        // differs already exists remotely.
                        dropboxClient.files().uploadBuilder("/RubricPhotos/" + nowFileArray[i])
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream);
                    } catch (DbxException | IOException ex) {
                    }
                }
            }

            //audio folder

            File folder2 = new File(getExternalFilesDir(null) + "/RubricAudio");
            // The audio folder goes through the same list, compare and upload steps as the photos.
            File[] fileListNow2 = folder2.listFiles();
            int fileCount2 = fileListNow2.length;
            String[] nowFileArray2 = new String[fileCount2];
            long[] nowFileSize2 = new long[fileCount2];
            for (int i = 0; i < fileCount2; i++) {
                nowFileArray2[i] = fileListNow2[i].getName();
                nowFileSize2[i] = fileListNow2[i].length();
            }

            int dropboxFileCount2 = 0;
            try {
                ListFolderResult result2 = dropboxClient.files().listFolder("/RubricAudio");
                List<Metadata> itemList2 = result2.getEntries();
                dropboxFileCount2 = itemList2.size();
            } catch (DbxException ex) {
            }

            long[] dropboxFileSize2 = new long[dropboxFileCount2];
            String[] dropboxFileArray2 = new String[dropboxFileCount2];

            try {
                ListFolderResult result2 = dropboxClient.files().listFolder("/RubricAudio");
                for (int i = 0; i < dropboxFileCount2; i++) {
                    Metadata entry2 = result2.getEntries().get(i);
                    dropboxFileArray2[i] = entry2.getName();
                    dropboxFileSize2[i] = entry2 instanceof FileMetadata ? ((FileMetadata) entry2).getSize() : -1;
                }
            } catch(DbxException ex){
            }

            for (int i = 0; i < fileCount2; i++) {
                boolean fileMatched = false;
                for (int j = 0; j < dropboxFileCount2; j++) {
                    if ((nowFileArray2[i].equals(dropboxFileArray2[j])) && (nowFileSize2[i] == dropboxFileSize2[j])) {
                        fileMatched = true;
                    }
                }

                if (!fileMatched) {
                    File inputFile2 = new File(getExternalFilesDir(null) + "/RubricAudio/" + nowFileArray2[i]);
                    try (InputStream inputStream2 = new FileInputStream(inputFile2)) {
                        dropboxClient.files().uploadBuilder("/RubricAudio/" + nowFileArray2[i])
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream2);
                    } catch (DbxException | IOException ex) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss the progress dialog
            if (uploadProgressDialog != null) {
                uploadProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog while uploading

            if (useCustomDialogTheme) {
                uploadProgressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                uploadProgressDialog.getWindow().setGravity(Gravity.CENTER);
                uploadProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            uploadProgressDialog.setMessage(getString(R.string.UploadingPhotosToDropbox));
            uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            uploadProgressDialog.setCancelable(false);
            uploadProgressDialog.show();
        }
    }

    /**
     * Reverse of the upload task: remote files in RubricPhotos and RubricAudio are downloaded when
     * no local file has the same name and size. Local files are never deleted.
     */
    private class DropboxRestoreTask extends AsyncTask<String, String, String> {

        ProgressDialog restoreProgressDialog = new ProgressDialog(SettingsBackup.this);

        // Do long running tasks here
        @Override
        protected String doInBackground(String... urls) {

            //photo folder
            File folder = new File(getExternalFilesDir(null) + "/RubricPhotos");
            File[] fileListNow = folder.listFiles();
            int fileCount = fileListNow.length;
            String[] nowFileArray = new String[fileCount];
            long[] nowFileSize = new long[fileCount];
            for (int i = 0; i < fileCount; i++) {
                nowFileArray[i] = fileListNow[i].getName();
                nowFileSize[i] = fileListNow[i].length();
            }

            // If the listing fails, the count stays 0 and nothing is downloaded for this folder.
            int dropboxFileCount = 0;
            try {
                ListFolderResult result = dropboxClient.files().listFolder("/RubricPhotos");
                List<Metadata> itemList = result.getEntries();
                dropboxFileCount = itemList.size();
            } catch (DbxException ex) {
            }

            long[] dropboxFileSize = new long[dropboxFileCount];
            String[] dropboxFileArray = new String[dropboxFileCount];

            try {
                ListFolderResult result = dropboxClient.files().listFolder("/RubricPhotos");
                for (int i = 0; i < dropboxFileCount; i++) {
                    Metadata entry = result.getEntries().get(i);
                    dropboxFileArray[i] = entry.getName();
                    // only files carry a size; folders never match a local file
                    dropboxFileSize[i] = entry instanceof FileMetadata ? ((FileMetadata) entry).getSize() : -1;
                }
            } catch(DbxException ex){
            }

            // The loops are swapped relative to the upload task: the outer loop runs over remote
            // entries. For example, remote b.m4a at 5000 bytes against local b.m4a at 4000 bytes
            // is downloaded.
            for (int i = 0; i < dropboxFileCount; i++) {
                boolean fileMatched = false;
                for (int j = 0; j < fileCount; j++) {
                    if ((nowFileArray[j].equals(dropboxFileArray[i])) && (nowFileSize[j] == dropboxFileSize[i])) {
                        fileMatched = true;
                    }
                }

                if (!fileMatched) {
                    // FileOutputStream truncates an existing local file of that name, so a size
                    // mismatch replaces the local copy with the remote one.
                    File outputFile = new File(getExternalFilesDir(null) + "/RubricPhotos/", dropboxFileArray[i]);
                    try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                        dropboxClient.files().download("/RubricPhotos/" + dropboxFileArray[i])
                                .download(outputStream);
                    } catch (DbxException | IOException ex) {
                    }
                }
            }

            //audio folder

            File folder2 = new File(getExternalFilesDir(null) + "/RubricAudio");
            File[] fileListNow2 = folder2.listFiles();
            int fileCount2 = fileListNow2.length;
            String[] nowFileArray2 = new String[fileCount2];
            long[] nowFileSize2 = new long[fileCount2];
            for (int i = 0; i < fileCount2; i++) {
                nowFileArray2[i] = fileListNow2[i].getName();
                nowFileSize2[i] = fileListNow2[i].length();
            }

            int dropboxFileCount2 = 0;
            try {
                ListFolderResult result2 = dropboxClient.files().listFolder("/RubricAudio");
                List<Metadata> itemList2 = result2.getEntries();
                dropboxFileCount2 = itemList2.size();
            } catch (DbxException ex) {
            }

            long[] dropboxFileSize2 = new long[dropboxFileCount2];
            String[] dropboxFileArray2 = new String[dropboxFileCount2];

            try {
                ListFolderResult result2 = dropboxClient.files().listFolder("/RubricAudio");
                for (int i = 0; i < dropboxFileCount2; i++) {
                    Metadata entry2 = result2.getEntries().get(i);
                    dropboxFileArray2[i] = entry2.getName();
                    dropboxFileSize2[i] = entry2 instanceof FileMetadata ? ((FileMetadata) entry2).getSize() : -1;
                }
            } catch(DbxException ex){
            }

            // The audio folder follows the same comparison as the photos, with remote entries in
            // the outer loop.
            for (int i = 0; i < dropboxFileCount2; i++) {
                boolean fileMatched = false;
                for (int j = 0; j < fileCount2; j++) {
                    if ((nowFileArray2[j].equals(dropboxFileArray2[i])) && (nowFileSize2[j] == dropboxFileSize2[i])) {
                        fileMatched = true;
                    }
                }

                if (!fileMatched) {
                    File outputFile2 = new File(getExternalFilesDir(null) + "/RubricAudio/", dropboxFileArray2[i]);
                    try (OutputStream outputStream2 = new FileOutputStream(outputFile2)) {
                        dropboxClient.files().download("/RubricAudio/" + dropboxFileArray2[i])
                                .download(outputStream2);
                    } catch (DbxException | IOException ex) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss the progress dialog
            if (restoreProgressDialog != null) {
                restoreProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog while restoring

            if (useCustomDialogTheme) {
                // Same styling as the other tasks: the default dialog from the field initializer
                // is replaced before any message is set.
                restoreProgressDialog = new ProgressDialog(SettingsBackup.this, R.style.MyProgressDialogTheme);
                restoreProgressDialog.getWindow().setGravity(Gravity.CENTER);
                restoreProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            restoreProgressDialog.setMessage(getString(R.string.RestoringPhotosFromDropbox));
            restoreProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            restoreProgressDialog.setCancelable(false);
            restoreProgressDialog.show();
        }
    }

}
