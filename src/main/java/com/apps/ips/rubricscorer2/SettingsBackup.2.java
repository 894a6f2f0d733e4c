package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import java.util.Arrays;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Backup and restore screen, built entirely in code. The launching intent must carry extras with
 * "deviceType", "market" and "darkMode"; without them onCreate throws before any view exists.
 */
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    final HttpTransport httpTransport = new NetHttpTransport();

    float density;
    String deviceType;
    String marketName;
    boolean useCustomDialogTheme;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    TextView localStatusView;
    TextView dropboxStatusView;
    TextView emailStatusView;
    TextView backupButton;
    ImageView driveIconView;

    /**
     * Full Drive scope, requested when the credential is built below.
     */
    private static final String[] driveScopes = {"https://www.googleapis.com/auth/drive"};
    GoogleAccountCredential credential;
    String dropboxToken;
    String lastFolder;
    String backupFolder;
    String backupFileName;
    TextView accountLabel;
    String backupType = "";
    /**
     * Fixed capacity of 1000 names each; the counts beside them must stay below that.
     */
    String[] dropboxFileNames = new String[1000];
    String[] driveBackupNames = new String[1000];
    int dropboxFileCount;
    int dropboxEntryCount;
    int driveBackupCount;
    int dpPadding;
    int pendingRestoreCount;
    int restoreIndex;
    int activeTaskCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        // activeTaskCount is still 0 here and is passed as the file mode, so its initial value
        // must stay 0.
        prefs = this.getSharedPreferences(
                "UserDB", activeTaskCount);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        marketName = extras.getString("market");
        useCustomDialogTheme = extras.getBoolean("darkMode");
        density = getResources().getDisplayMetrics().density;
        dpPadding = (int) (5*density);

        // Only phones and "stablet" are locked to portrait; other device types may rotate.
        if (deviceType.equals("phone") || deviceType.equals("stablet"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The theme is chosen before any view is created so the views built below pick it up.
        if (useCustomDialogTheme) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // pendingRestoreCount holds the screen width in pixels and dropboxFileCount the height.
        // restoreIndex is the width in dp: 1080 px at density 2.0 gives 540 dp.
        int width = pendingRestoreCount = size.x;
        dropboxFileCount = size.y;
        restoreIndex = (int)(((float)width)/density);

        // The back-off retries failed token requests with growing delays instead of failing on the
        // first error.
        credential = GoogleAccountCredential
                .usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes) )
                .setBackOff(new ExponentialBackOff());

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable navigationIcon = getDrawable(R.drawable.vector_arrow_back);
        if (useCustomDialogTheme) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            navigationIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(navigationIcon);

        // The overflow icon is wrapped and mutated before tinting so the tint stays on this
        // toolbar's copy of the drawable.
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(overflowIcon.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(overflowIcon);
        }

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and dark status-bar icons exist only from API 23, hence
        // the guard.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!useCustomDialogTheme) {
                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            }
            else {
                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility());
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        if (useCustomDialogTheme)
            mainLayout.setBackgroundColor(Color.BLACK);
        else
            mainLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));

        mainLayout.addView(toolbar);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout scrollViewLayout = new LinearLayout(this);
        scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
        // Side padding grows with screen width in dp. At 1024 dp and 2048 px, each side gets 512
        // px. At 540 dp and 1080 px, each side gets 108 px. At 480 dp or less, it falls back to 10
        // dp.
        if (restoreIndex > 720)
            scrollViewLayout.setPadding(pendingRestoreCount/4, dpPadding*2, pendingRestoreCount/4, dpPadding);
        else if (restoreIndex > 480)
            scrollViewLayout.setPadding(pendingRestoreCount/10, dpPadding*2, pendingRestoreCount/10, dpPadding);
        else
            scrollViewLayout.setPadding(dpPadding*2, dpPadding*2, dpPadding*2, dpPadding);
        // Padding is not clipped, so the card's elevation shadow below still shows inside the
        // padded area.
        scrollViewLayout.setClipToPadding(false);

        scrollView.addView(scrollViewLayout);

        LinearLayout localFolderBoxLayout = new LinearLayout(this);
        localFolderBoxLayout.setOrientation(LinearLayout.VERTICAL);
        localFolderBoxLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (useCustomDialogTheme)
            localFolderBoxLayout.getBackground().setColorFilter(Color.rgb(50,50,50), PorterDuff.Mode.MULTIPLY);
        localFolderBoxLayout.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        // Elevation is in pixels, so the shadow looks thinner on denser screens.
        localFolderBoxLayout.setElevation(5);
        localFolderBoxLayout.setClipToPadding(false);
        scrollViewLayout.addView(localFolderBoxLayout);

        TextView dataTextView = new TextView(this);
        dataTextView.setText(getString(R.string.Data));
        dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (useCustomDialogTheme)
            dataTextView.setTextColor(Color.WHITE);
        else
            dataTextView.setTextColor(Color.rgb(30, 30, 30));
        dataTextView.setPadding(2*dpPadding, dpPadding, dpPadding, dpPadding);
        dataTextView.setTypeface(null, Typeface.BOLD);

        // Each of the three data actions gets 120 dp, so that row needs about 360 dp plus padding
        // before it wraps or clips.
        int halfPageWidth = (int)(120*density);

        TextView backupDataTextView = new TextView(this);
        backupDataTextView.setText(getString(R.string.Backup));
        backupDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        backupDataTextView.setWidth(halfPageWidth);
        if (useCustomDialogTheme)
            backupDataTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        else
            backupDataTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        backupDataTextView.setBackgroundResource(outValue.resourceId);
        backupDataTextView.setPadding(dpPadding, dpPadding*3, dpPadding, dpPadding*3);
        backupDataTextView.setGravity(Gravity.CENTER);
        backupDataTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backupToCloud();
            }
        });

        TextView restoreDataTextView = new TextView(this);
        restoreDataTextView.setText(getString(R.string.Restore));
        restoreDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        restoreDataTextView.setWidth(halfPageWidth);
        restoreDataTextView.setBackgroundResource(outValue.resourceId);
        if (useCustomDialogTheme)
            restoreDataTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        else
            restoreDataTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        restoreDataTextView.setPadding(dpPadding, dpPadding*3, dpPadding, dpPadding*3);
        restoreDataTextView.setGravity(Gravity.CENTER);
        restoreDataTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreFromDevice();
            }
        });

        TextView deleteBackupTextView = new TextView(this);
        deleteBackupTextView.setText(getString(R.string.Delete));
        deleteBackupTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        deleteBackupTextView.setWidth(halfPageWidth);
        deleteBackupTextView.setBackgroundResource(outValue.resourceId);
        if (useCustomDialogTheme)
            deleteBackupTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        else
            deleteBackupTextView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        deleteBackupTextView.setPadding(dpPadding, dpPadding*3, dpPadding, dpPadding*3);
        deleteBackupTextView.setGravity(Gravity.CENTER);
        deleteBackupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBackup();
            }
        });

        LinearLayout optionLayout = new LinearLayout(this);
        optionLayout.setOrientation(LinearLayout.HORIZONTAL);
        optionLayout.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        optionLayout.setGravity(Gravity.CENTER);
        optionLayout.addView(backupDataTextView);
        optionLayout.addView(restoreDataTextView);
        optionLayout.addView(deleteBackupTextView);

        // This one LayoutParams instance is shared by several views, each with weight 1. Changing
        // it later changes all of them at once.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.weight = (float)1;

        TextView photosTextView = new TextView(this);
        photosTextView.setText(getString(R.string.Photos));
        photosTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (useCustomDialogTheme)
            photosTextView.setTextColor(Color.WHITE);
        else
            photosTextView.setTextColor(Color.rgb(30, 30, 30));
        photosTextView.setPadding(dpPadding*2, dpPadding, dpPadding, dpPadding);
        photosTextView.setTypeface(null, Typeface.BOLD);

        LinearLayout cloudBackupLayout = new LinearLayout(this);
        cloudBackupLayout.setOrientation(LinearLayout.HORIZONTAL);
        cloudBackupLayout.setBackgroundResource(R.drawable.border_bottom_grayline_transparent);
        cloudBackupLayout.setPadding(dpPadding, dpPadding*2, dpPadding, dpPadding*3);

        backupButton = new TextView(this);
        if (useCustomDialogTheme)
            backupButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        else
            backupButton.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        backupButton.setText(getString(R.string.Backup));
        backupButton.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        backupButton.setLayoutParams(lp);
        backupButton.setGravity(Gravity.CENTER);
        backupButton.setTextSize(18);
        backupButton.setBackgroundResource(outValue.resourceId);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cloud photo actions need either a Dropbox token or a selected Google account.
                // With neither, only an alert is shown.
                if (dropboxToken == null && credential.getSelectedAccountName() == null)
                    showAlert(getString(R.string.Alert), getString(R.string.EnableCloudOptionFirst));
                else
                    showBackupPhotosDialog();
            }
        });

        emailStatusView = new TextView(this);
        if (useCustomDialogTheme)
            emailStatusView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        else
            emailStatusView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        emailStatusView.setText(getString(R.string.Restore));
        emailStatusView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        emailStatusView.setLayoutParams(lp);
        emailStatusView.setGravity(Gravity.CENTER);
        emailStatusView.setTextSize(18);
        emailStatusView.setBackgroundResource(outValue.resourceId);
        emailStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dropboxToken == null && credential.getSelectedAccountName() == null)
                    showAlert(getString(R.string.Alert), getString(R.string.EnableCloudOptionFirst));
                else
                    restoreFromCloud();
            }
        });

        // This empty cell takes a third of the row, so Backup and Restore each stay one third wide
        // instead of splitting the row in half.
        TextView dummyButton = new TextView(this);
        dummyButton.setText("");
        dummyButton.setLayoutParams(lp);
        dummyButton.setGravity(Gravity.CENTER);
        dummyButton.setTextSize(18);

        cloudBackupLayout.addView(backupButton);
        cloudBackupLayout.addView(emailStatusView);
        cloudBackupLayout.addView(dummyButton);

        TextView cloudAccountTextView = new TextView(this);
        cloudAccountTextView.setText(getString(R.string.CloudBackup));
        cloudAccountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (useCustomDialogTheme)
            cloudAccountTextView.setTextColor(Color.WHITE);
        else
            cloudAccountTextView.setTextColor(Color.rgb(30, 30, 30));
        cloudAccountTextView.setPadding(dpPadding*2, dpPadding, dpPadding, dpPadding);
        cloudAccountTextView.setTypeface(null, Typeface.BOLD);

        LinearLayout driveLayout = new LinearLayout(this);
        driveLayout.setOrientation(LinearLayout.HORIZONTAL);
        driveLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        driveLayout.setGravity(Gravity.CENTER);
        accountLabel = new TextView(this);
        accountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // Below 900 dp the label takes 70% of the width: 540 dp and 1080 px give 756 px. Wider
        // screens get 30%.
        if (restoreIndex < 900)
            accountLabel.setWidth(pendingRestoreCount*7/10);
        else
            accountLabel.setWidth(pendingRestoreCount*3/10);

        if (useCustomDialogTheme)
            cloudAccountTextView.setTextColor(Color.rgb(220,220,220));
        else
            accountLabel.setTextColor(Color.rgb(60, 60, 60));
        accountLabel.setPadding(dpPadding*5, dpPadding, dpPadding, dpPadding);

        driveIconView = new ImageView(this);
        driveIconView.setImageResource(R.drawable.vector_settings);
        driveIconView.setBackgroundResource(outValue.resourceId);
        if (useCustomDialogTheme)
            driveIconView.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        else
            driveIconView.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        driveIconView.setPadding(dpPadding, dpPadding*2, dpPadding, dpPadding*2);
        driveIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account settings open in their own activity with the same display extras, plus
                // the density under "scale".
                Intent intent = new Intent(SettingsBackup.this, SettingsCloudAccount.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", marketName);
                intent.putExtra("darkMode", useCustomDialogTheme);
                SettingsBackup.this.startActivity(intent);
            }
        });
        driveLayout.addView(accountLabel);
        driveLayout.addView(driveIconView);

        TextView multipleDeviceTextView = new TextView(this);
        multipleDeviceTextView.setText(getString(R.string.UseMultipleDevices));
        multipleDeviceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (useCustomDialogTheme)
            multipleDeviceTextView.setTextColor(Color.rgb(220,220,220));
        else
            multipleDeviceTextView.setTextColor(Color.rgb(30, 30, 30));
        multipleDeviceTextView.setPadding(dpPadding*3, dpPadding*2, dpPadding, dpPadding);
        multipleDeviceTextView.setTypeface(null, Typeface.BOLD);

        LinearLayout syncListLayout = new LinearLayout(this);
        syncListLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView dummyOption = new TextView(this);
        dummyOption.setText("");
        dummyOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dummyOption.setGravity(Gravity.CENTER);
        dummyOption.setLayoutParams(lp);
        dummyOption.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

        dropboxStatusView = new TextView(this);
        dropboxStatusView.setText(getString(R.string.SyncTo));
        dropboxStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dropboxStatusView.setGravity(Gravity.CENTER);
        dropboxStatusView.setLayoutParams(lp);
        dropboxStatusView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

        dropboxStatusView.setBackgroundResource(outValue.resourceId);
        dropboxStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync actions follow the same rule as the cloud photo buttons: nothing opens
                // until a cloud account is set.
                if (dropboxToken == null && credential.getSelectedAccountName() == null)
                    showAlert(getString(R.string.Alert), getString(R.string.EnableCloudOptionFirst));
                else
                    showSyncToDialog();
            }
        });

        localStatusView = new TextView(this);
        localStatusView.setText(getString(R.string.SyncFrom));
        localStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        localStatusView.setGravity(Gravity.CENTER);
        localStatusView.setLayoutParams(lp);
        localStatusView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        localStatusView.setBackgroundResource(outValue.resourceId);
        localStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dropboxToken == null && credential.getSelectedAccountName() == null)
                    showAlert(getString(R.string.Alert), getString(R.string.EnableCloudOptionFirst));
                else
                    showSyncFromDialog();
            }
        });

        syncListLayout.addView(dropboxStatusView);
        syncListLayout.addView(localStatusView);
        dropboxStatusView.setTextColor(getResources().getColor(R.color.PColor));
        localStatusView.setTextColor(getResources().getColor(R.color.TUColor));

        // The order of these views is the top-to-bottom order on screen.
        localFolderBoxLayout.addView(dataTextView);
        localFolderBoxLayout.addView(optionLayout);
        localFolderBoxLayout.addView(photosTextView);
        localFolderBoxLayout.addView(cloudBackupLayout);
        localFolderBoxLayout.addView(cloudAccountTextView);
        localFolderBoxLayout.addView(driveLayout);
        localFolderBoxLayout.addView(multipleDeviceTextView);
        localFolderBoxLayout.addView(syncListLayout);

        mainLayout.addView(scrollView);
        // The toolbar is added before the scroll view, so it stays fixed while the card scrolls.
        setContentView(mainLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes this screen. The item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
