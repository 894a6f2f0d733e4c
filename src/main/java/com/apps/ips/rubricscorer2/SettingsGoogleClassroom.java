/*
 * Shows a switch that mirrors whether "classRoomAccountName" exists in "UserDB". Turning it on
 * with no stored name launches the Google account chooser under request code 1000, and
 * onActivityResult stores the picked name. Turning it off removes the name at once. showAccount is
 * the single place that syncs the switch and label with the preference, and every path ends by
 * calling it.
 */
package com.apps.ips.rubricscorer2;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

/**
 * Links the Google account used for Google Classroom ("classRoomAccountName" in "UserDB", read by
 * ManageStudents and ManageClassroom) through the account picker, and unlinks it.
 */
public class SettingsGoogleClassroom extends AppCompatActivity {
    SharedPreferences prefs;
    float scale;
    String deviceType;
    boolean darkMode;
    /**
     * Used here only to build the chooser intent; it is created with the Classroom courses
     * read-only scope.
     */
    GoogleAccountCredential credential;
    Switch classroomSwitch;
    TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Phones and "stablet" devices follow the sensor but stay in portrait; other device types
        // rotate freely.
        if ("phone".equals(deviceType) || "stablet".equals(deviceType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // This replaces the "scale" extra read above with the display density, so padding follows
        // the device; density 3.0 gives pad 30 px and row padding 60 px.
        scale = getResources().getDisplayMetrics().density;
        prefs = getSharedPreferences("UserDB", 0);
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Collections.singletonList("https://www.googleapis.com/auth/classroom.courses.readonly"));
        int pad = (int) (10 * scale);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        toolbar.setTitleTextColor(Color.WHITE);
        mainLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.LinkedToGoogleClassroom));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(2 * pad, 2 * pad, 2 * pad, 2 * pad);
        classroomSwitch = new Switch(this);
        classroomSwitch.setText(getString(R.string.LinkedToGoogleClassroom));
        classroomSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        statusText = new TextView(this);
        statusText.setPadding(0, pad, 0, pad);
        TextView detailText = new TextView(this);
        detailText.setText(getString(R.string.SettingsClassroomDetails));
        row.addView(classroomSwitch);
        row.addView(statusText);
        row.addView(detailText);
        mainLayout.addView(row);
        setContentView(mainLayout);
        // showAccount runs before the listener is attached, so setting the switch to its stored
        // state here neither opens the chooser nor removes the account.
        showAccount();
        classroomSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Switching on with no stored account opens the chooser, and the switch stays on while
            // it is open. If a name is already stored, switching on does nothing more.
            if (checked && !prefs.contains("classRoomAccountName")) {
                startActivityForResult(credential.newChooseAccountIntent(), 1000);
            } else if (!checked) {
                // Switching off unlinks at once, with no confirmation.
                prefs.edit().remove("classRoomAccountName").commit();
                showAccount();
            }
        });
    }

    /** Shows the linked account, or that none is linked, and sets the switch to match. */
    void showAccount() {
        String accountName = prefs.getString("classRoomAccountName", null);
        // setChecked calls the listener only when the state actually changes. After a cancelled
        // pick this turns the switch off, so the listener removes the absent key and calls this
        // method again. That second call changes nothing, so the cycle ends.
        classroomSwitch.setChecked(accountName != null);
        statusText.setText(accountName != null ? accountName : getString(R.string.NoAccountSelected));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // A chooser closed without RESULT_OK, or one that returns no data, counts as no pick,
            // and any stored account is kept.
            String accountName = resultCode == RESULT_OK && data != null
                    ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (accountName != null) {
                prefs.edit().putString("classRoomAccountName", accountName).commit();
            }
            // Runs even when nothing was picked, so a switch left on while the chooser was open
            // falls back to off.
            showAccount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
