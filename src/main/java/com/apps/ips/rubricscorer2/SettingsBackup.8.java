package com.apps.ips.rubricscorer2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import androidx.appcompat.app.AppCompatActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Screen for backing up to and restoring from Google Drive. mDriveService must be assigned before
 * either task runs. Both tasks keep a Rubric Scorer folder in the Drive root, with RubricPhotos
 * and RubricAudio folders inside it, mirroring the folders of the same names under
 * getExternalFilesDir(null).
 */
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    String pendingName;
    boolean useCustomDialogTheme;
    Drive mDriveService;

    /**
     * Both paths are made canonical so ".." segments and symbolic links are resolved before
     * comparing. The separator is appended so a sibling whose name only starts with the folder
     * name does not pass. With folder /x/RubricPhotos, /x/RubricPhotos2/a.jpg fails, and
     * /x/RubricPhotos/../a.jpg resolves to /x/a.jpg and fails too.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException
    {
        String base = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base);
    }

    /**
     * Restore: downloads every file from the Drive RubricPhotos and RubricAudio folders that has
     * no local file with the same name and byte size. Local files are never deleted, and missing
     * Drive folders are created even though this is a restore.
     */
    private class DriveRestoreTask extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        boolean rubricFolderFound = false;
        boolean photosFolderFound = false;
        boolean audioFolderFound = false;
        String rubricFolderId = "";
        String photosFolderId = "";
        String audioFolderId = "";

        @Override
        protected String doInBackground(final String... args)
        {
            //make list of local photos and sizes
            File[] tempArraySize = new File(getExternalFilesDir(null) + "/RubricPhotos").listFiles();
            // The local photo list is taken once, before any download, so files written during
            // this run are not compared against.
            String[] localPhotoNames = new String[tempArraySize.length];
            long[] localPhotoSizeBytes = new long[tempArraySize.length];
            for (int i=0; i<tempArraySize.length;i++)
            {
                localPhotoNames[i] = tempArraySize[i].getName();
                localPhotoSizeBytes[i] = tempArraySize[i].length();
            }

            try
            {
                //make a folder called Rubric Scorer in root directory
                //check if folder Rubric Scorer exists already
                String pageToken = null;
                // A null token requests the first page, and the loop ends when Drive reports no
                // next page. nextPageToken must stay in setFields, or the response leaves it out
                // and only the first page is read.
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    // If several non-trashed folders carry this name, the id of the last one
                    // listed is kept.
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        rubricFolderId = file.getId();
                        rubricFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if Rubric Scorer does not exist, make it in the root directory
                if (rubricFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    // "root" is the Drive alias for the top of My Drive.
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    rubricFolderId = file.getId();
                }

                //check Rubric Scorer folder for RubricPhotos folder
                pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    // As with the parent folder, the last matching folder listed wins.
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        photosFolderId = file.getId();
                        photosFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if RubricPhotos does not exist, make it in the Rubric Scorer directory
                if (photosFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    photosFolderId = file.getId();
                }

                //check Rubric Scorer folder for RubricAudio folder
                pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        audioFolderId = file.getId();
                        audioFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if RubricAudio does not exist, make it in the Rubric Scorer directory
                if (audioFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    audioFolderId = file.getId();
                }

                //check all photos in drive folder
                pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("'" + photosFolderId + "' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        String thisPhotoName = file.getName();
                        Long thisPhotoSize = file.getSize();
                        //if thisPhotoName equals any of localPhotoNames and thisPhotoSize
                        //equals corresponding localPhotoSizeBytes, then do nothing
                        //else download file
                        boolean doNotDownloadPhoto=false;
                        // A file is skipped only when a local file has both the same name and the
                        // same byte length. A same-named file of a different length is
                        // overwritten, and an edited file whose length is unchanged is not
                        // fetched.
                        for (int i=0;i<localPhotoNames.length;i++)
                        {
                            if (localPhotoNames[i].equals(thisPhotoName)
                                    && localPhotoSizeBytes[i] == (thisPhotoSize.longValue()))
                            {
                                doNotDownloadPhoto=true;
                            }
                        }
                        //if doNotDownloadPhoto is still false download photo to local storage
                        File newPhotoFile = new File(getExternalFilesDir(null), "/RubricPhotos/" + thisPhotoName);
                        // Drive names come from the remote side and may contain path segments such
                        // as "../". Files whose resolved target leaves RubricPhotos are skipped
                        // rather than written elsewhere. A leading slash in the child string still
                        // places the file under the parent directory.
                        if (doNotDownloadPhoto==false
                                && isInsideFolder(new File(getExternalFilesDir(null), "RubricPhotos"), newPhotoFile))
                        {
                            // Opening the stream truncates an existing local file, so an
                            // interrupted download leaves a partial file. Its size then differs
                            // from Drive's, and the next restore fetches it again.
                            FileOutputStream newPhotoFileOS = new FileOutputStream(newPhotoFile);
                            mDriveService.files().get(file.getId()).executeMediaAndDownloadTo(newPhotoFileOS);
                        }
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);


                //make a list of audio files and their sizes
                File[] tempFileArray = new File(getExternalFilesDir(null) + "/RubricAudio").listFiles();
                // The audio list is taken after photos are restored, so it reflects the
                // RubricAudio folder at that point.
                String[] localAudioFileNames = new String[tempFileArray.length];
                long[] localAudioFileSizeBytes = new long[tempFileArray.length];
                for (int i=0; i < tempFileArray.length;i++)
                {
                    localAudioFileNames[i] = tempFileArray[i].getName();
                    localAudioFileSizeBytes[i] = tempFileArray[i].length();
                }

                //check all audio files in drive folder
                pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("'" + audioFolderId + "' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        String thisAudioFileName = file.getName();
                        Long thisAudioFileSize = file.getSize();

                        //if thisAudioFileName equals any of localAudioFileNames and thisAudioFileSize
                        //equals corresponding localAudioFileSizeBytes, then do nothing
                        //else download file
                        boolean doNotDownloadAudio=false;
                        for (int i=0;i<localAudioFileNames.length;i++)
                        {
                            if (localAudioFileNames[i].equals(thisAudioFileName)
                                    && localAudioFileSizeBytes[i] == thisAudioFileSize.longValue())
                            {
                                doNotDownloadAudio=true;
                            }
                        }
                        //if doNotDownloadAudio is still false download file to local storage
                        File newPhotoFile = new File(getExternalFilesDir(null), "/RubricAudio/" + thisAudioFileName);
                        // Same containment check as for photos, against RubricAudio.
                        if (doNotDownloadAudio==false
                                && isInsideFolder(new File(getExternalFilesDir(null), "RubricAudio"), newPhotoFile))
                        {
                            FileOutputStream newPhotoFileOS = new FileOutputStream(newPhotoFile);
                            mDriveService.files().get(file.getId()).executeMediaAndDownloadTo(newPhotoFileOS);
                        }
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

            } catch (IOException e)
            {
                e.toString();
                // Only an authorization problem is acted on: the consent screen is started with
                // request code 1001. Any other IOException ends the run silently. Files already
                // transferred stay, and the rest wait for the next run.
                if (e instanceof UserRecoverableAuthIOException)
                {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            // Always null, so onPostExecute runs and dismisses the dialog whether or not the run
            // failed.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (progressDialog!=null)
            {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The default-themed dialog built with the task is replaced only when the custom theme
            // is on. The transparent background and centered window apply just to that themed
            // dialog.
            if (useCustomDialogTheme)
            {
                progressDialog=new ProgressDialog(SettingsBackup.this,R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.RestoringPhotosFromDrive));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Backup: uploads local photos and audio that are missing on Drive or differ from it in byte
     * size. Drive files with no local counterpart are left in place. A Drive file is deleted only
     * to be replaced by a fresh upload.
     */
    private class BackupPhotosDriveTask extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog = new ProgressDialog(SettingsBackup.this);
        boolean rubricFolderFound = false;
        boolean photosFolderFound = false;
        boolean audioFolderFound = false;
        String rubricFolderId = "";
        String photosFolderId = "";
        String audioFolderId = "";

        @Override
        protected String doInBackground(final String... args)
        {
            //make list of local photos and sizes
            File[] tempArraySize = new File(getExternalFilesDir(null) + "/RubricPhotos").listFiles();
            String[] localPhotoNames = new String[tempArraySize.length];
            long[] localPhotoSizeBytes = new long[tempArraySize.length];
            for (int i=0; i<tempArraySize.length;i++)
            {
                localPhotoNames[i] = tempArraySize[i].getName();
                localPhotoSizeBytes[i] = tempArraySize[i].length();
            }

            try
            {
                //make a folder called Rubric Scorer in root directory
                //check if folder Rubric Scorer exists already
                String pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        rubricFolderId = file.getId();
                        rubricFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if Rubric Scorer does not exist, make it in the root directory
                if (rubricFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    rubricFolderId = file.getId();
                }

                //check Rubric Scorer folder for RubricPhotos folder
                pageToken = null;
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        photosFolderId = file.getId();
                        photosFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if RubricPhotos does not exist, make it in the Rubric Scorer directory
                if (photosFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    photosFolderId = file.getId();
                }

                //Check for files on drive to match every file in RubricPhotos folder
                //and upload photos if necessary (Drive photo is missing or corrupt)
                String fileIdForUpdate="";
                // fileIdForUpdate is read only after driveFileNameExist was set to yes in the same
                // iteration, so a value left from an earlier name is never used.
                for (int i=0;i<localPhotoNames.length;i++)
                {
                    // .nomedia is the Android marker file that keeps media scanners out of the
                    // folder. It is not uploaded here, though a restore would download one found
                    // on Drive.
                    if (!localPhotoNames[i].equals(".nomedia"))
                    {
                        String driveFileSizeMatch = "no";
                        String driveFileNameExist = "no";
                        //escape backslashes and quotes so the name cannot break the Drive query
                        String queryName = localPhotoNames[i].replace("\\", "\\\\").replace("'", "\\'");
                        //search drive to find match. driveFileSizeMatch=yes if yes
                        String pageTokenTemp = null;
                        do
                        {
                            // Backslashes are escaped before quotes, so the backslashes added for
                            // quotes are not doubled. For example, O'Neil.jpg is queried as
                            // O\'Neil.jpg.
                            FileList resultTemp = mDriveService.files().list()
                                    .setQ("name='" + queryName + "' and '" + photosFolderId + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name, size)")
                                    .setPageToken(pageTokenTemp)
                                    .execute();
                            // With several same-named Drive files, one of matching size counts as
                            // up to date; otherwise only the last one listed is deleted. Take
                            // Drive copies of 10 and 20 bytes, listed in that order, and a local
                            // file of 30 bytes: the 20-byte copy is replaced and the 10-byte copy
                            // remains.
                            for (com.google.api.services.drive.model.File fileTemp : resultTemp.getFiles())
                            {
                                fileIdForUpdate=fileTemp.getId();
                                if (fileTemp.getSize().longValue() == localPhotoSizeBytes[i])
                                {
                                    driveFileSizeMatch = "yes";
                                }
                                driveFileNameExist = "yes";
                            }
                            pageTokenTemp = resultTemp.getNextPageToken();
                        }
                        while (pageTokenTemp != null);

                        // The delete comes before the upload, so the replacement gets a new id. If
                        // the upload then fails, Drive holds no copy until the next backup. When
                        // name and size both match, neither branch runs.
                        if (driveFileNameExist.equals("yes") && driveFileSizeMatch.equals("no"))
                        {
                            //delete existing file
                            mDriveService.files().delete(fileIdForUpdate).execute();

                            //refresh metadata for file upload process
                            File filePathForUpdate = new File(getExternalFilesDir(null) + "/RubricPhotos/" + localPhotoNames[i]);
                            // Every photo is sent as image/jpeg whatever its extension.
                            FileContent mediaContentForUpdate = new FileContent("image/jpeg", filePathForUpdate);
                            com.google.api.services.drive.model.File driveFileForUpdate = new com.google.api.services.drive.model.File();
                            driveFileForUpdate.setName(localPhotoNames[i]);
                            driveFileForUpdate.setParents(Collections.singletonList(photosFolderId));
                            //create the file to update
                            driveFileForUpdate = mDriveService.files().create(driveFileForUpdate, mediaContentForUpdate).setFields("id").execute();
                        }
                        else
                        if (driveFileNameExist.equals("no") && driveFileSizeMatch.equals("no"))//file does not exist in drive, so upload
                        {
                            //refresh metadata for file upload process
                            File filePathForUpdate = new File(getExternalFilesDir(null) + "/RubricPhotos/" + localPhotoNames[i]);
                            FileContent mediaContentForUpdate = new FileContent("image/jpeg", filePathForUpdate);
                            com.google.api.services.drive.model.File driveFileForUpdate = new com.google.api.services.drive.model.File();
                            driveFileForUpdate.setName(localPhotoNames[i]);
                            driveFileForUpdate.setParents(Collections.singletonList(photosFolderId));
                            //create the file to update
                            driveFileForUpdate = mDriveService.files().create(driveFileForUpdate, mediaContentForUpdate).setFields("id").execute();
                        }
                    }
                }

                //check Rubric Scorer folder for RubricAudio folder
                pageToken = null;
                // The audio folder is looked up only after all photos are handled, so an exception
                // during the photo pass stops the audio backup as well.
                do
                {
                    FileList result = mDriveService.files().list()
                            .setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles())
                    {
                        audioFolderId = file.getId();
                        audioFolderFound = true;
                    }
                    pageToken = result.getNextPageToken();

                } while (pageToken != null);

                //if RubricAudio does not exist, make it in the Rubric Scorer directory
                if (audioFolderFound == false)
                {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                    audioFolderId = file.getId();
                }

                //Check for files on drive to match every file in RubricAudio folder
                //and upload files if necessary (Drive file is missing or corrupt)
                File[] tempFileArray = new File(getExternalFilesDir(null) + "/RubricAudio").listFiles();
                // The audio list is read here, after the photo pass, so it reflects RubricAudio at
                // this point.
                String[] localAudioFileNames = new String[tempFileArray.length];
                long[] localAudioFileSizeBytes = new long[tempFileArray.length];
                for (int i=0; i<tempFileArray.length;i++)
                {
                    localAudioFileNames[i] = tempFileArray[i].getName();
                    localAudioFileSizeBytes[i] = tempFileArray[i].length();
                }
                for (int i=0;i<localAudioFileNames.length;i++)
                {
                    if (!localAudioFileNames[i].equals(".nomedia"))
                    {
                        String driveFileSizeMatch = "no";
                        String driveFileNameExist = "no";
                        //escape backslashes and quotes so the name cannot break the Drive query
                        String queryName = localAudioFileNames[i].replace("\\", "\\\\").replace("'", "\\'");
                        //search drive to find match. driveFileSizeMatch=yes if yes
                        String pageTokenTemp = null;
                        do
                        {
                            FileList resultTemp = mDriveService.files().list()
                                    .setQ("name='" + queryName + "' and '" + audioFolderId + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name, size)")
                                    .setPageToken(pageTokenTemp)
                                    .execute();
                            for (com.google.api.services.drive.model.File fileTemp : resultTemp.getFiles())
                            {
                                fileIdForUpdate=fileTemp.getId();
                                // Same rule as for photos: a same-named file of matching size
                                // counts as up to date, and otherwise the last one listed is the
                                // one replaced.
                                if (fileTemp.getSize().longValue() == localAudioFileSizeBytes[i])
                                {
                                    driveFileSizeMatch = "yes";
                                }
                                driveFileNameExist = "yes";
                            }
                            pageTokenTemp = resultTemp.getNextPageToken();
                        }
                        while (pageTokenTemp != null);

                        if (driveFileNameExist.equals("yes") && driveFileSizeMatch.equals("no"))
                        {
                            //delete existing file
                            mDriveService.files().delete(fileIdForUpdate).execute();

                            //refresh metadata for file upload process
                            File filePathForUpdate = new File(getExternalFilesDir(null) + "/RubricAudio/" + localAudioFileNames[i]);
                            FileContent mediaContentForUpdate = new FileContent("audio/*", filePathForUpdate);
                            com.google.api.services.drive.model.File driveFileForUpdate = new com.google.api.services.drive.model.File();
                            driveFileForUpdate.setName(localAudioFileNames[i]);
                            driveFileForUpdate.setParents(Collections.singletonList(audioFolderId));
                            //create the file to update
                            driveFileForUpdate = mDriveService.files().create(driveFileForUpdate, mediaContentForUpdate).setFields("id").execute();
                        }
                        else
                        if (driveFileNameExist.equals("no") && driveFileSizeMatch.equals("no"))//file does not exist in drive, so upload
                        {
                            //refresh metadata for file upload process
                            File filePathForUpdate = new File(getExternalFilesDir(null) + "/RubricAudio/" + localAudioFileNames[i]);
                            FileContent mediaContentForUpdate = new FileContent("audio/*", filePathForUpdate);
                            com.google.api.services.drive.model.File driveFileForUpdate = new com.google.api.services.drive.model.File();
                            driveFileForUpdate.setName(localAudioFileNames[i]);
                            driveFileForUpdate.setParents(Collections.singletonList(audioFolderId));
                            //create the file to update
                            driveFileForUpdate = mDriveService.files().create(driveFileForUpdate, mediaContentForUpdate).setFields("id").execute();
                        }
                    }
                }

            } catch (IOException e)
            {
                e.toString();
                // Same handling as in the restore: only an authorization problem starts the
                // consent screen, with request code 1001. Any other IOException ends the backup
                // silently after whatever was already uploaded.
                if (e instanceof UserRecoverableAuthIOException)
                {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (progressDialog!=null)
            {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (useCustomDialogTheme)
            {
                progressDialog=new ProgressDialog(SettingsBackup.this,R.style.MyProgressDialogTheme);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setMessage(getString(R.string.UploadingPhotosToDrive));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

}
