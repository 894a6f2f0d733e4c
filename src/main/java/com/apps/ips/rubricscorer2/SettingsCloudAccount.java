/*
 * Lets the user link either a Dropbox account or a Google Drive account, never both, and stores
 * the link in the "UserDB" preferences as "dropboxToken" or "driveAccountName". onCreate builds
 * the whole screen in code and creates the Drive credential from the saved account name. onStart
 * and onResume then read the preferences to set the switches and build the matching client.
 * Dropbox sign-in leaves the activity and its token is picked up in onResume through
 * fetchDropboxToken, while the Drive account picker returns through onActivityResult with request
 * code 1000. Once a client exists, a background AsyncTask creates the app's folders in that
 * account if they are missing.
 */
package com.apps.ips.rubricscorer2;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 *  This activity allows the user to assign their accounts for either Google Drive or Dropbox, and
 *  does the necessary setup for Drive and/or Dropbox accounts to be used for cloud storage of
 *  autobackup files, database backups, rubric photos, rubric audio recordings, CSV files to import,
 *  and synchronization databases (if the user uses the synchronization features).
 */

public class SettingsCloudAccount extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    // Preferences variables
    SharedPreferences prefs;
    /**
     * One editor is shared by every handler, and each change is written with commit(), which saves
     * synchronously before the next step reads the preferences again.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * MODE_PRIVATE keeps the "UserDB" preference file limited to this app.
     */
    int prefsMode = Context.MODE_PRIVATE;

    // Layout variables
    float scale;
    /**
     * screenWidth is in pixels; screenWidthDp is the same width divided by scale, and only the dp
     * value chooses the side-padding tier in onCreate.
     */
    int screenWidth;
    int screenWidthDp;
    /**
     * Pixel size of 5 dp, the base unit for all padding here; at scale 2.0 it is 10 px, so
     * "unitPadding * 2" is 20 px.
     */
    int unitPadding;
    /**
     * Only the values "phone" and "stablet" are checked, and they lock the screen to portrait.
     */
    String deviceType;
    boolean darkMode = false;

    // Dropbox variables
    private static String dropboxAppKey = "YOUR_DROPBOX_APP_KEY";
    /**
     * Each account switch's listener changes the other switch, which is how linking one service
     * unlinks the other.
     */
    Switch dropboxSwitch;
    TextView dropboxStatusText;
    /**
     * Null means no Dropbox account is linked; it mirrors the "dropboxToken" preference and is
     * re-read from it on each onResume.
     */
    String dropboxToken;
    /**
     * Rebuilt whenever a token is loaded and set to null on unlink; DropboxSetupTask compares
     * against this field to decide whether its result is still current.
     */
    DbxClientV2 dropboxClient;
    /**
     * Hidden while a Dropbox account is linked and shown again when it is not.
     */
    TextView dropboxPromoText;

    // Drive variables
    GoogleAccountCredential driveCredential;
    /**
     * Null whenever no Drive account is selected; it is rebuilt each time the credential's account
     * name is set.
     */
    Drive driveService;
    Switch driveSwitch;
    TextView driveStatusText;
    /**
     * The transport and JSON factory are shared by every Drive.Builder call in this activity.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Requests the full Drive scope, so the credential can list and create folders anywhere in the
     * user's Drive.
     */
    private static final String[] driveScopes = {DriveScopes.DRIVE};

    /**
     * Permission callbacks; nothing needs to be done here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {}

    /**
     * Denial takes no action here, so chooseAccount is not rerun and no account gets selected.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {}

    /**
     * On older Android versions, ask for the contacts permission first if it hasn't been granted.
     * Otherwise, use the saved Drive account if there is one, or let the user choose an account.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount() {

        // The permission check applies only up to API 25 (N_MR1); from API 26 on, the request is
        // skipped and the account step runs directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !EasyPermissions.hasPermissions(this,Manifest.permission.GET_ACCOUNTS)) {
            // Request code 1003 matches the @AfterPermissionGranted value, so EasyPermissions
            // calls chooseAccount again once the permission is granted.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.AccessContactsDriveRationale),
                    1003, Manifest.permission.GET_ACCOUNTS);
        } else {
            // A saved account is reused without showing the picker, and only the service is
            // rebuilt.
            String accountName = prefs.getString("driveAccountName", null);
            if(accountName != null) {
                driveCredential.setSelectedAccountName(accountName);
                driveService = new Drive.Builder(
                        httpTransport, jsonFactory, driveCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
            } else {
                // The picker's result comes back to onActivityResult under request code 1000.
                startActivityForResult(driveCredential.newChooseAccountIntent(), 1000);
            }
        }
    }

    /**
     * Checks whether the device currently has Google Play Services available.
     */
    private boolean isPlayServicesAvailable() {
        // Any status other than SUCCESS, including cases where Play Services only needs an update,
        // counts as unavailable, and onCreate then leaves the Drive row off the screen.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * After the user selects the account to use with Google Drive, save the selection, display the
     * newly-selected account, and do the necessary setup for the account in case it wasn't properly
     * set up when the user originally logged in with it.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick from the Drive picker is handled; a cancelled picker returns a
        // result other than RESULT_OK and is ignored here.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null &&
                data.getExtras() != null) {
            String accountName =
                    data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                // The name is saved first, so that chooseAccount and the credential setup in the
                // next onCreate find it.
                prefsEditor.putString("driveAccountName", accountName);
                prefsEditor.commit();
                driveCredential.setSelectedAccountName(accountName);
                // The service is rebuilt because the credential's account has just changed.
                driveService = new Drive.Builder(
                        httpTransport, jsonFactory, driveCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
                driveStatusText.setText(driveCredential.getSelectedAccountName());
                // Drive calls do network I/O, so setup runs on a background thread; the task
                // captures driveService as it is at this moment.
                new DriveSetupTask().execute("hi", null, null);
            } else {
                // With no name returned, the switch is turned off, and its listener then clears
                // the Drive credential, service and saved preference.
                driveStatusText.setText(getString(R.string.NoAccountSelected));
                driveSwitch.setChecked(false);
            }

        }
    }

    /**
     * Build the layout with the Dropbox and Drive account rows and their switches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);


        // Every account setting in this activity lives in this one preference file.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        Bundle bundle = getIntent().getExtras();

        // scale is pixels per dp as supplied by the launching activity; every dp-to-pixel
        // conversion below multiplies by it.
        this.scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        bundle.getString("market");
        this.darkMode = bundle.getBoolean("darkMode");

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is set before any view is created or setContentView is called, so the views
        // built below use it.
        if(darkMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        // For example, scale 3.0 gives 15 px.
        unitPadding = (int) (5 * scale);   // 5 dp

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // For example, a 1080 px width at scale 2.625 gives 411 dp, which falls into the smallest
        // padding tier below.
        screenWidthDp = (int) (screenWidth / scale);

        // The saved account name may be null; onStart then leaves the Drive switch off.
        // ExponentialBackOff makes the credential retry failed token requests with growing delays.
        driveCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(driveScopes))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(prefs.getString("driveAccountName", null));

        // The toolbar is made in code and set as the support action bar, so getSupportActionBar
        // returns it in the calls that follow.
        final Toolbar toolbar = new Toolbar(SettingsCloudAccount.this);
        setSupportActionBar(toolbar);
        Drawable backButton = getDrawable(R.drawable.vector_arrow_back);
        if(darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            // MULTIPLY with white keeps the arrow's own shape and colour values, so it appears
            // light on the black toolbar.
            backButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            backButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backButton);

        // The overflow icon can be null; when present it is wrapped and mutated so the tint
        // changes only this toolbar's copy, not a drawable shared elsewhere.
        Drawable popupViewIcon = toolbar.getOverflowIcon();

        if (popupViewIcon != null){
            popupViewIcon = DrawableCompat.wrap(popupViewIcon);
            DrawableCompat.setTint(popupViewIcon.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(popupViewIcon);
        }

        // From API 23, the light-status-bar flag gives dark status icons that stay readable on the
        // light toolbar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {
                int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
                systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            } else {
                int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        LinearLayout fullLayout = new LinearLayout(this);
        fullLayout.setOrientation(LinearLayout.VERTICAL);

        if(darkMode) {
            fullLayout.setBackgroundColor(Color.BLACK);
        } else {
            fullLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        fullLayout.addView(toolbar);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Side padding grows with width; for example, at 800 dp each side gets a quarter of the
        // pixel width, so the card takes the middle half.
        if (screenWidthDp > 720) {
            layout.setPadding(screenWidth / 4, unitPadding * 2, screenWidth / 4, unitPadding);
        } else if (screenWidthDp > 480) {
            layout.setPadding(screenWidth / 10, unitPadding * 2, screenWidth / 10, unitPadding);
        } else {
            layout.setPadding(unitPadding * 2, unitPadding * 2, unitPadding * 2, unitPadding);
        }
        // Turning off clipping lets the card's elevation shadow draw into the padding instead of
        // being cut off.
        layout.setClipToPadding(false);


        scrollView.addView(layout);

        LinearLayout centerLayout = new LinearLayout(this);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        centerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        // The rounded-rectangle drawable becomes the card's background; in dark mode it is
        // multiplied by gray 50 below to darken it.
        centerLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            centerLayout.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        }
        centerLayout.setElevation(5);

        layout.addView(centerLayout);

        TextView explanationText = new TextView(this);
        explanationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        if(darkMode) {
            explanationText.setTextColor(Color.rgb(220, 220, 220));
        } else {
            explanationText.setTextColor(Color.rgb(60, 60, 60));
        }
        explanationText.setText(getString(R.string.CloudExplanation));
        explanationText.setPadding(unitPadding * 2, unitPadding * 2, unitPadding * 2, unitPadding * 2);

        LinearLayout dropboxRowLayout = new LinearLayout(this);
        dropboxRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        dropboxRowLayout.setPadding(unitPadding, unitPadding * 2, unitPadding, unitPadding * 2);
        // Both title labels get this fixed width of 180 dp, so the Dropbox and Drive switches line
        // up in the same column.
        int labelWidth = (int) (180 * scale);

        TextView dropboxTitleText = new TextView(this);
        dropboxTitleText.setText(getString(R.string.UseDropbox));
        dropboxTitleText.setWidth(labelWidth);
        dropboxTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dropboxTitleText.setPadding(unitPadding * 5, unitPadding, unitPadding * 4, 0);
        if(darkMode) {
            dropboxTitleText.setTextColor(Color.rgb(220, 220, 220));
        } else {
            dropboxTitleText.setTextColor(Color.rgb(60, 60, 60));
        }

        dropboxStatusText = new TextView(this);
        dropboxStatusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        dropboxStatusText.setSingleLine(true);
        if(darkMode) {
            dropboxStatusText.setTextColor(Color.rgb(220, 220, 220));
        } else {
            dropboxStatusText.setTextColor(Color.rgb(80, 80, 80));
        }
        dropboxStatusText.setPadding(unitPadding * 6, 0, unitPadding * 4, unitPadding);

        LinearLayout dropboxTextColumn = new LinearLayout(this);
        dropboxTextColumn.setOrientation(LinearLayout.VERTICAL);
        dropboxTextColumn.addView(dropboxTitleText);
        dropboxTextColumn.addView(dropboxStatusText);

        dropboxSwitch = new Switch(this);
        dropboxSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        // The listener also fires when code calls setChecked with a changed value, so onResume and
        // fetchDropboxToken run it too.
        dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking with no token starts Dropbox sign-in outside the activity, and the
                // token is collected in onResume. Unchecking Drive first clears any Drive link.
                // Checking while a token exists, as onResume does, falls through both branches and
                // changes nothing.
                if(checked && dropboxToken == null) {
                    driveSwitch.setChecked(false);
                    Auth.startOAuth2Authentication(SettingsCloudAccount.this, dropboxAppKey);
                } else if (!checked && dropboxToken != null){
                    dropboxToken = null;
                    prefsEditor.remove("dropboxToken");
                    prefsEditor.commit();
                    dropboxStatusText.setText(getString(R.string.NoAccountSelected));
                    // Nulling the client also makes any DropboxSetupTask still running skip its
                    // status update.
                    dropboxClient = null;
                }
            }
        });

        LinearLayout promoLayout = new LinearLayout(this);

        dropboxPromoText = new TextView(this);
        dropboxPromoText.setText(getString(R.string.DropboxPromo));
        dropboxPromoText.setGravity(Gravity.CENTER_HORIZONTAL);
        if(darkMode) {
            dropboxPromoText.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else {
            dropboxPromoText.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        }
        dropboxPromoText.setPadding(unitPadding * 2, 0, unitPadding * 2, 0);

        // Tapping the promo opens a web page with ACTION_VIEW, usually in the browser.
        dropboxPromoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://referral.example/dropbox"));
                startActivity(browserIntent);
            }
        });

        promoLayout.addView(dropboxPromoText);

        dropboxRowLayout.addView(dropboxTextColumn);
        dropboxRowLayout.addView(dropboxSwitch);
        // The promo sits in the same row, after the switch.
        dropboxRowLayout.addView(promoLayout);

        LinearLayout driveRowLayout = new LinearLayout(this);
        driveRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        driveRowLayout.setPadding(unitPadding, unitPadding, unitPadding, unitPadding * 3);

        TextView driveTitleText = new TextView(this);
        driveTitleText.setText(getString(R.string.UseDrive));
        driveTitleText.setWidth(labelWidth);
        if(darkMode) {
            driveTitleText.setTextColor(Color.rgb(220, 220, 220));
        } else {
            driveTitleText.setTextColor(Color.rgb(60, 60, 60));
        }
        driveTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        driveTitleText.setPadding(unitPadding * 5, unitPadding, unitPadding * 4, 0);

        driveStatusText = new TextView(this);
        driveStatusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        driveStatusText.setSingleLine(true);
        if(darkMode) {
            driveStatusText.setTextColor(Color.rgb(200, 200, 200));
        } else {
            driveStatusText.setTextColor(Color.rgb(80, 80, 80));
        }
        driveStatusText.setPadding(unitPadding * 6, 0, unitPadding * 4, unitPadding);

        LinearLayout driveTextColumn = new LinearLayout(this);
        driveTextColumn.setOrientation(LinearLayout.VERTICAL);
        driveTextColumn.addView(driveTitleText);
        driveTextColumn.addView(driveStatusText);

        driveSwitch = new Switch(this);
        driveSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        // Checking Drive unlinks Dropbox and opens the account step if needed; unchecking clears
        // the credential, service and saved Drive account.
        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    // The token is cleared before the Dropbox switch is turned off, so the Dropbox
                    // listener sees a null token and does not run its own unlink.
                    dropboxToken = null;
                    prefsEditor.remove("dropboxToken");
                    prefsEditor.commit();
                    dropboxClient = null;
                    dropboxSwitch.setChecked(false);
                    // With an account already on the credential, as when onStart checks this
                    // switch, no picker or permission prompt appears.
                    if (driveCredential.getSelectedAccountName() == null) {
                        chooseAccount();
                    }
                    // Dropbox is now unlinked, so its promo is shown again.
                    dropboxPromoText.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the name on the credential also makes onStart leave the switch off
                    // on the next start.
                    driveCredential.setSelectedAccountName(null);
                    driveService = null;
                    driveStatusText.setText(getString(R.string.NoAccountSelected));
                    prefsEditor.remove("driveAccountName");
                    prefsEditor.commit();
                }
            }
        });

        driveRowLayout.addView(driveTextColumn);
        driveRowLayout.addView(driveSwitch);

        centerLayout.addView(explanationText);
        centerLayout.addView(dropboxRowLayout);

        // The Drive row is added only when Play Services is available; driveSwitch and
        // driveStatusText exist either way, so the code that uses them still runs.
        if(isPlayServicesAvailable()) {

            centerLayout.addView(driveRowLayout);

        }

        fullLayout.addView(scrollView);

        setContentView(fullLayout);
    }

    /**
     * Create the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is blank, so the home arrow is the only action on the toolbar.
        getMenuInflater().inflate(R.menu.menu_blank, menu);

        return true;
    }

    /**
     * When an item in the menu is selected, perform the necessary behavior for that selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes this screen and goes back to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pass the result on to EasyPermissions, which continues on to chooseAccount() once the
     * permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches request code 1003 to the annotated chooseAccount and calls it if
        // the permission was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * If a Dropbox account was selected, get the account information from Auth.  Then, do the
     * necessary setup for Dropbox and save the information.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // There are three cases. No saved token with the switch on means the user has just come
        // back from Dropbox sign-in, so the token is fetched. A saved token means the client is
        // rebuilt and setup rerun. Otherwise no account is shown.
        dropboxToken = prefs.getString("dropboxToken", null);
        if(dropboxToken == null && dropboxSwitch.isChecked()) {
            fetchDropboxToken();
        } else if (dropboxToken != null) {
            // Because the token is already non-null, the listener fired by this call changes
            // nothing.
            dropboxSwitch.setChecked(true);
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
            // Setup runs on every resume while Dropbox is linked; folders that already exist are
            // only looked up, not recreated.
            new DropboxSetupTask().execute("hi", null, null);
            dropboxPromoText.setVisibility(View.GONE);
        } else {
            dropboxStatusText.setText(getString(R.string.NoAccountSelected));
            dropboxPromoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If a Drive account is already selected, build the Drive service for it and display the
     * account name.
     */
    @Override
    protected void onStart() {
        // When an account is selected, checking the switch runs its listener, which clears any
        // saved Dropbox token and turns the Dropbox switch off. No picker opens because the
        // credential already has a name.
        super.onStart();
        if (driveCredential.getSelectedAccountName() != null) {
            driveSwitch.setChecked(true);
            driveService = new Drive.Builder(
                    httpTransport, jsonFactory, driveCredential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            driveStatusText.setText(driveCredential.getSelectedAccountName());
        } else {
            driveStatusText.setText(getString(R.string.NoAccountSelected));
        }
    }

    /**
     * Perform the necessary setup for this user's Dropbox account (e.g. create a /CSVImport
     * directory)
     */
    private class DropboxSetupTask extends AsyncTask<String, String, String> {

        /**
         * Starts empty, then becomes either the account's email or the "no account" text, and
         * onPostExecute shows it.
         */
        String email = "";
        // Taken when the task is made on the main thread, so turning the switch off, which nulls
        // the activity's client, does not pull it from under doInBackground.
        DbxClientV2 dropboxClient = SettingsCloudAccount.this.dropboxClient;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {

            // A failed account lookup is logged and shows the "no account" text instead of an
            // email.
            try {
                email = dropboxClient.users().getCurrentAccount().getEmail();
            } catch (DbxException e) {
                email = getString(R.string.NoAccountSelected);
                Log.d("RScorer", e.toString());
            }

            // Each folder follows the same pattern: any failed metadata lookup, for a missing path
            // or another error, leads to a create attempt whose failure is ignored. Each folder is
            // handled on its own, so one failure does not stop the others.
            try {
                dropboxClient.files().getMetadata("/UserBackup");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/UserBackup");
                } catch (DbxException f) {
                }
            }

            try {
                dropboxClient.files().getMetadata("/AutoBackup");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/AutoBackup");
                } catch (DbxException f) {
                }
            }


            try {
                dropboxClient.files().getMetadata("/CSVImport");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/CSVImport");
                } catch (DbxException f) {
                }
            }

            try {
                dropboxClient.files().getMetadata("/RubricPhotos");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/RubricPhotos");
                } catch (DbxException f) {
                }
            }

            try {
                dropboxClient.files().getMetadata("/RubricAudio");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/RubricAudio");
                } catch (DbxException f) {
                }
            }

            try {
                dropboxClient.files().getMetadata("/Sync");
            } catch (DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/Sync");
                } catch (DbxException f) {
                }
            }
            // The return value is not used; the result is passed to onPostExecute through the
            // email field.
            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            // onPostExecute runs on the main thread, so the email set in the background can be
            // shown here, unless the account was unlinked or replaced while the task ran.
            if (SettingsCloudAccount.this.dropboxClient == dropboxClient) dropboxStatusText.setText(email);
        }
    }

    /**
     * Recover the authorization token for the user's Dropbox account and save it to the
     * appropriate preference
     */
    public void fetchDropboxToken() {
        // The token is the result of the most recent Dropbox sign-in started with
        // startOAuth2Authentication, and null if that sign-in did not finish.
        String token = Auth.getOAuth2Token();
        if (token != null) {
            dropboxToken = token;
            prefsEditor.putString("dropboxToken", token);
            prefsEditor.commit();
            // The token is already set, so the listener fired here makes no change.
            dropboxSwitch.setChecked(true);
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
            // The client is created just before the task, so the task captures this new client.
            new DropboxSetupTask().execute("hi", null, null);

        } else {
            // Authentication failed
            dropboxSwitch.setChecked(false);
        }
    }

    /**
     * Perform the necessary setup for the user's Drive account (e.g. create the
     * "RubricTemplates" and "CSVImport" directories)
     */
    private class DriveSetupTask extends AsyncTask<String, String, String> {

        /**
         * The three flags record whether each folder was found; folderId holds the id of the
         * "Rubric Scorer" folder, which becomes the parent of the two subfolders.
         */
        boolean foundRootFolder = false;
        boolean foundCsvFolder = false;
        boolean foundTemplatesFolder = false;
        String folderId = "";
        // Taken when the task is made on the main thread, so turning the switch off, which nulls
        // the activity's service, does not pull it from under doInBackground.
        Drive driveService = SettingsCloudAccount.this.driveService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {
            try {
                String pageToken = null;
                // Results are paged until nextPageToken is null; every match overwrites folderId,
                // so if two untrashed "Rubric Scorer" folders exist, the last one listed is used.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (File file : result.getFiles()) {
                        folderId = file.getId();
                        foundRootFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // With no match, the folder is created in the root of My Drive, and its new id
                // becomes the parent for the steps below.
                if(foundRootFolder == false) {
                    File fileMetadata = new File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    folderId = file.getId();

                }

                // The page token must be reset, or the next search would continue from the
                // previous query's final page state.
                pageToken = null;
                do {
                    // The search is limited to direct children of folderId, so a "CSVImport"
                    // folder elsewhere in Drive does not count.
                    FileList result = driveService.files().list()
                            .setQ("name = 'CSVImport' and '" + folderId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (File file : result.getFiles()) {
                        file.getId();
                        foundCsvFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // The folder is created inside the app's root folder only when no match was found
                // on any page.
                if(foundCsvFolder == false) {
                    File fileMetadata = new File();
                    fileMetadata.setParents(Collections.singletonList(folderId));
                    fileMetadata.setName("CSVImport");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    file.getId();

                }

                // The RubricTemplates search repeats the same paged lookup under the same parent.
                pageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name = 'RubricTemplates' and '" + folderId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (File file : result.getFiles()) {
                        file.getId();
                        foundTemplatesFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // The folder is created only when no match was found on any page.
                if(foundTemplatesFolder == false) {
                    File fileMetadata = new File();
                    fileMetadata.setParents(Collections.singletonList(folderId));
                    fileMetadata.setName("RubricTemplates");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();

                    file.getId();

                }

            } catch (IOException e) {
                e.toString();
                // This exception means the user must grant consent, and its intent opens that
                // prompt. Any other IOException ends setup silently, and any folders already
                // created stay in place.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException)e).getIntent(), 1001);
                }
            }
            return null;
        }

        /**
         * Nothing needs to happen on the main thread once Drive setup finishes.
         */
        @Override
        protected void onPostExecute(String json) {
        }
    }
}
