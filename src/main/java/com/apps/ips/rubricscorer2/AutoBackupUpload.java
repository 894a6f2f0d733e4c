package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Uploads the day's auto-backup file to the linked cloud: Dropbox "/AutoBackup", and Google Drive
 * "Rubric Scorer/AutoBackup" (folders made when missing, a file of the same name replaced). A
 * failed upload leaves the local auto-backup as it is.
 */
class AutoBackupUpload extends AsyncTask<File, Void, Void> {
    private final Context context;
    private final String dropboxToken, driveAccountName;

    AutoBackupUpload(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        dropboxToken = prefs.getString("dropboxToken", null);
        driveAccountName = prefs.getString("driveAccountName", null);
    }

    @Override
    protected Void doInBackground(File... files) {
        File file = files[0];
        if (dropboxToken != null) {
            DbxClientV2 dropboxClient = new DbxClientV2(new DbxRequestConfig("RubricScorer2"), dropboxToken);
            try (InputStream in = new FileInputStream(file)) {
                dropboxClient.files().uploadBuilder("/AutoBackup/" + file.getName())
                        .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                Log.d("RScorer", e.toString());
            }
        }
        if (driveAccountName != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                    Arrays.asList(DriveScopes.DRIVE)).setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(driveAccountName);
            Drive driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName(context.getString(R.string.app_name)).build();
            try {
                String folderId = folder(driveService, "name='Rubric Scorer'", "root", "Rubric Scorer");
                folderId = folder(driveService, "name='AutoBackup' and '" + folderId + "' in parents", folderId, "AutoBackup");
                for (com.google.api.services.drive.model.File old : driveService.files().list()
                        .setQ("name='" + file.getName() + "' and '" + folderId + "' in parents and trashed = false")
                        .setSpaces("drive").setFields("files(id, name)").execute().getFiles()) {
                    driveService.files().delete(old.getId()).execute();
                }
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                metadata.setName(file.getName());
                metadata.setParents(Collections.singletonList(folderId));
                driveService.files().create(metadata, new FileContent("text/plain", file)).setFields("id").execute();
            } catch (IOException e) {
                Log.d("RScorer", e.toString());
            }
        }
        return null;
    }

    /** The id of the first folder the query finds, or of a new folder name in parent. */
    private static String folder(Drive driveService, String query, String parent, String name) throws IOException {
        List<com.google.api.services.drive.model.File> found = driveService.files().list()
                .setQ(query + " and mimeType='application/vnd.google-apps.folder' and trashed = false")
                .setSpaces("drive").setFields("files(id, name)").execute().getFiles();
        if (!found.isEmpty()) return found.get(0).getId();
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setParents(Collections.singletonList(parent));
        metadata.setName(name);
        metadata.setMimeType("application/vnd.google-apps.folder");
        return driveService.files().create(metadata).setFields("id").execute().getId();
    }
}
