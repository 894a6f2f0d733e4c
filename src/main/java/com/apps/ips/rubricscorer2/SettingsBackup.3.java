package com.apps.ips.rubricscorer2;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

// Backup, restore and sync dialogs, the Dropbox account lookup, and the launch points
// for the background tasks.
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    GoogleAccountCredential credential;
    Drive driveService;
    String[] driveBackupNames= new String[1000];
    String[] driveBackupIds= new String[1000];
    /**
     * Only backupType starts as ""; the other strings start as null.
     */
    String backupFileName,dropboxToken,backupFolder,restoreLocation,backupType="";
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    DbxClientV2 dropboxClient;
    SharedPreferences prefs;
    TextView accountLabel;
    String backupVersion2="Version 2";
    int driveBackupCount,pendingRestoreCount;
    String lastFolder;


    @Override
    protected void onResume() {
        super.onResume();
        // The token is read again on every resume, so one saved while another screen was open
        // takes effect on return.
        dropboxToken = prefs.getString("dropboxToken",null);

        if(dropboxToken!=null){
            // Create Dropbox client
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
            // The account lookup is a network call, so it runs in a background task, and the label
            // is set only when that task finishes. When a Dropbox token is stored, the Dropbox
            // account is shown and any Drive account name is not.
            new DropboxAccountTask().execute("hi",null,null);
        }
        else if(credential.getSelectedAccountName()!=null) {
            String accountLabelText=getString(R.string.LinkedToDrive)+"\n  " + credential.getSelectedAccountName();
            accountLabel.setText(accountLabelText);
        }
        else {
            accountLabel.setText(getString(R.string.GoToCloudSettings));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so the saved Drive account is in place by the time
        // onResume reads it. A null preference clears the selection, no Drive service is built,
        // and driveService keeps whatever it held before.
        credential.setSelectedAccountName(prefs.getString("driveAccountName", null));
        if (credential.getSelectedAccountName() != null) {
            driveService = new Drive.Builder(
                    httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }
    }

    public void showBackupPhotosDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.BackupPhotosToDropbox));
        if(dropboxToken!=null){
            builder.setMessage(getString(R.string.StudentPhotosWillBeSavedToDropbox));
        }
        else {
            builder.setMessage(getString(R.string.StudentPhotosWillBeSavedToDrive));
        }
        builder.setPositiveButton(getString(R.string.BackupPhotos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The two checks are independent. With both a Dropbox token and a Drive account,
                // both backup tasks start.
                if (dropboxToken != null) {
                    new BackupPhotosDropboxTask().execute("hi", null, null);
                }
                if (credential.getSelectedAccount() != null) {
                    new BackupPhotosDriveTask().execute("hi", null, null);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void deleteBackup() {
        final String[] backupLocations={getString(R.string.DeviceUserBackup),getString(R.string.DeviceAutoBackup)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.SelectDeleteLocation));
        builder.setItems(backupLocations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the user backup folder and 1 the auto backup folder, following the
                // order of backupLocations.
                if(which==0) {
                    showDeleteDialog("UserBackup");
                }
                if (which==1) {
                    showDeleteDialog("AutoBackup");
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showFolderDialog(final String folderType) {
        final String[] backupLocations={getString(R.string.UserBackup),getString(R.string.AutoBackup)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.SelectFolder));
        builder.setItems(backupLocations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both branches compare labels, and each folder leads to a different task for each
                // of the three sources.
                if(backupLocations[which].equals(getString(R.string.UserBackup))) {
                    if(folderType.equals("Device")){
                        showLocalRestoreDialog("UserBackup");
                    }
                    else if(folderType.equals("Dropbox")) {
                        new DropboxUserBackupListTask().execute("hi", null, null);
                    }
                    else {
                        // backupType is set just before the Drive task starts. The Device and
                        // Dropbox branches leave it unchanged.
                        backupType = "userBackup";
                        new DriveFolderBackupTask().execute("hi", null, null);
                    }
                }
                if(backupLocations[which].equals(getString(R.string.AutoBackup))) {
                    if(folderType.equals("Device")){
                        showLocalRestoreDialog("AutoBackup");
                    }
                    else if(folderType.equals("Dropbox")) {
                        new AutoBackupDropboxTask().execute("hi", null, null);
                    }
                    else {
                        backupType = "autoBackup";
                        new DriveFolderBackupTask().execute("hi", null, null);
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void restoreFromDevice() {
        final String[] backupLocations;
        // Drive is listed ahead of Dropbox. With both linked, only Device and Drive are offered.
        if(credential.getSelectedAccount() != null) {
            backupLocations=new String[]{getString(R.string.Device), getString(R.string.Drive)};
        }
        else if(dropboxToken!=null) {
            backupLocations=new String[]{getString(R.string.Device), getString(R.string.Dropbox)};
        }
        else {
            backupLocations=new String[]{getString(R.string.Device)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.SelectRestoreLocation));
        builder.setItems(backupLocations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by label text rather than by index, so the handler holds
                // for the one-, two- and three-item lists alike.
                if(backupLocations[which].equals(getString(R.string.Device))) {
                    showFolderDialog("Device");
                }
                if(backupLocations[which].equals(getString(R.string.Dropbox))) {
                    showFolderDialog("Dropbox");
                }
                if(backupLocations[which].equals(getString(R.string.Drive))) {
                    showFolderDialog("Drive");
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void restoreFromCloud() {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.RestorePhotos));
        builder.setPositiveButton(getString(R.string.RestorePhotos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dropboxToken != null) {
                    new DropboxRestoreTask().execute("hi", null, null);
                }
                if (credential.getSelectedAccount() != null) {
                    new DriveRestoreTask().execute("hi", null, null);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void backupToCloud() {
        String path = getExternalFilesDir(null) + "/UserBackup";
        File directory = new File(path);
        File[] files = directory.listFiles();
        // Slot 0 is the "new file" entry, so file i sits at i + 1. With 3 backups the list has 4
        // entries, and choice 2 means files[1].
        final String[] items = new String[files.length + 1];
        items[0] = getString(R.string.NewFile);
        for (int i = 0; i < files.length; i++) {
                items[i + 1] = files[i].getName();
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.NewOrExistingFile));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                if(choice==0) {
                    showFileNameDialog();
                }
                else {
                    RubricDataManager dataManager = new RubricDataManager();
                    String filePath = getExternalFilesDir(null) + "/UserBackup/" + items[choice];
                    // The current data is written over the chosen file before any upload starts,
                    // so the upload carries the present data rather than the file's older
                    // contents.
                    dataManager.exportToFile(SettingsBackup.this, filePath);
                    boolean fileUploaded=false;
                    if (dropboxToken != null) {
                        // The same file name serves both uploads. It is set before each task
                        // starts.
                        backupFileName = items[choice];
                        new DropboxUploadTask().execute("hi", null, null);
                        fileUploaded=true;
                    }
                    if (credential.getSelectedAccount() != null) {
                        backupFileName = items[choice];
                        new DriveBackupTask().execute("hi", null, null);
                        fileUploaded=true;
                    }
                    // With no Dropbox token and no Drive account, the export stays on the device
                    // and only a confirmation is shown.
                    if(!fileUploaded) {
                        showAlert(getString(R.string.Alert),getString(R.string.FileHasBeenSaved));
                    }
                }
            }
        });
        builder.create().show();
    }

    public void showSyncFromDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Without a Dropbox token, the Drive wording is shown even when no Drive account is
        // selected. In that case Sync starts no task.
        if (dropboxToken != null) {
            builder.setTitle(getString(R.string.SyncFromDropbox));
            builder.setMessage(getString(R.string.DataWillBeReplaced));
        }
        else {
            builder.setTitle(getString(R.string.SyncFromDrive));
            builder.setMessage(getString(R.string.DataWillBeReplaced));
        }

        builder.setPositiveButton("Sync", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dropboxToken != null) {
                    new SyncFromDropboxTask().execute("hi", null, null);
                }
                if (credential.getSelectedAccount() != null) {
                    new SyncFromDriveTask().execute("hi", null, null);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void showSyncToDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (dropboxToken != null) {
            builder.setTitle(getString(R.string.SyncToDropbox));
            builder.setMessage(getString(R.string.SyncToCloudMessage));
        }
        else {
            builder.setTitle(getString(R.string.SyncToDrive));
            builder.setMessage(getString(R.string.SyncToCloudMessage));
        }
        builder.setPositiveButton(getString(R.string.Sync), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dropboxToken != null) {
                    RubricDataManager dataManager=new RubricDataManager();
                    // The export finishes on the UI thread before the task is started. Dropbox and
                    // Drive each get their own file under Sync.
                    dataManager.exportToFile(SettingsBackup.this,getExternalFilesDir(null) + "/Sync/SyncToDropbox.txt");
                    new SyncToDropboxTask().execute("hi", null, null);
                }
                if (credential.getSelectedAccount() != null) {
                    RubricDataManager dataManager=new RubricDataManager();
                    dataManager.exportToFile(SettingsBackup.this,getExternalFilesDir(null) + "/Sync/SyncToDrive.txt");
                    new SyncToDriveTask().execute("hi", null, null);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Looks up the linked Dropbox account's email off the UI thread and shows it. Any DbxException
     * shows a not-working notice instead.
     */
    private class DropboxAccountTask extends AsyncTask<String, String, String> {
        String accountEmail="";
        boolean accountLoaded;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * This runs on a worker thread and only sets fields. The label is changed in
         * onPostExecute, which runs on the UI thread.
         */
        protected String doInBackground(String... params) {
            try {
                FullAccount account=dropboxClient.users().getCurrentAccount();
                accountEmail=account.getEmail();
                accountLoaded=true;
            }
            catch (DbxException dxE) {
                accountEmail=getString(R.string.NoAccountSelected);
                accountLoaded=false;
            }
            // The outcome passes through accountEmail and accountLoaded, not through the return
            // value.
            return null;
        }

        protected void onPostExecute(String result) {
            if(accountLoaded) {
                String accountLabelText = getString(R.string.LinkedToDropbox) + "\n  " + accountEmail;
                accountLabel.setText(accountLabelText);
            }
            else {
                accountLabel.setText(getString(R.string.DropboxNotWorking));
            }
        }
    }



}
