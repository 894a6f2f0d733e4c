/*
 * Builds the bulk email settings screen in code, fills three recipient switches and two text
 * fields from the "UserDB" preferences in onCreate, and writes all three values back in onPause.
 * The recipient flags are kept as one comma-separated string with a blank element at each end, so
 * element i + 1 holds the flag for switch i. Nothing is saved while the screen is open; every edit
 * reaches the preferences only when the activity pauses.
 */
package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * What "email all rubrics" sends: to whom ("bulkEmailTo": " ,student,guardian1,guardian2, " as
 * true/false), the subject ("bulkEmailSubject") and the message ("bulkEmailMessage"). Extras:
 * scale, deviceType, darkMode. Saved when the screen is left.
 */
public class SettingsBulkEmailOptions extends AppCompatActivity {

    SharedPreferences prefs;
    boolean darkMode;
    float scale;
    String deviceType;
    /**
     * Index 0 is the student, 1 guardian 1 and 2 guardian 2; reading and saving the "bulkEmailTo"
     * flags use the same order.
     */
    SwitchCompat[] toSwitches = new SwitchCompat[3];
    EditText subjectInput, messageInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, and deviceType is compared
        // with equals below, so the starting screen must pass the extras.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        // The theme is set before super.onCreate so that every view created afterwards takes its
        // colours from it.
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Only the "ltablet" and "mtablet" types keep free rotation; every other type, including
        // an unknown one, is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prefs = getSharedPreferences("UserDB", 0);
        // scale turns dp into pixels; for example, scale 2.0 gives spacing 10 px and content
        // padding 30 px.
        int spacing = (int) (scale * 5f);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(darkMode ? Color.BLACK : Color.WHITE);
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable icon = getDrawable(R.drawable.vector_arrow_back);
        icon.setColorFilter(darkMode ? Color.WHITE : Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        toolbar.setBackgroundColor(darkMode ? Color.BLACK : ContextCompat.getColor(this, R.color.ToolBarColor2));
        toolbar.setTitleTextColor(darkMode ? Color.WHITE : Color.DKGRAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setTitle(getString(R.string.BulkEmail));
        mainLayout.addView(toolbar);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(spacing * 3, spacing * 3, spacing * 3, spacing * 3);
        TextView toLabel = new TextView(this);
        toLabel.setText(getString(R.string.SendTo));
        content.addView(toLabel);
        // The default turns on only the student switch. Splitting " ,true,false,false, " gives ["
        // ", "true", "false", "false", " "], so flag i sits at index i + 1. A shorter stored
        // string leaves the missing switches off through the length check.
        String[] to = prefs.getString("bulkEmailTo", " ,true,false,false, ").split(",");
        int[] labels = {R.string.StudentEmail, R.string.Guardian1Email, R.string.Guardian2Email};
        for (int i = 0; i < 3; i++) {
            toSwitches[i] = new SwitchCompat(this);
            toSwitches[i].setText(getString(labels[i]));
            // Any value other than exactly "true", for example "True" or " true", leaves the
            // switch off.
            toSwitches[i].setChecked(to.length > i + 1 && to[i + 1].equals("true"));
            toSwitches[i].setPadding(0, spacing, 0, spacing);
            content.addView(toSwitches[i]);
        }
        subjectInput = new EditText(this);
        subjectInput.setHint(getString(R.string.EmailSubject));
        subjectInput.setText(prefs.getString("bulkEmailSubject", ""));
        content.addView(subjectInput);
        messageInput = new EditText(this);
        messageInput.setHint(getString(R.string.EmailMessage));
        // The multi-line flag lets Enter insert line breaks in the message instead of ending the
        // input.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setMinLines(3);
        messageInput.setText(prefs.getString("bulkEmailMessage", ""));
        content.addView(messageInput);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause covers both the back arrow and leaving the app. The string is rebuilt
        // with the same blank first and last elements, so the i + 1 lookup in onCreate still lines
        // up. commit writes before returning.
        prefs.edit().putString("bulkEmailTo", " ," + toSwitches[0].isChecked() + "," + toSwitches[1].isChecked()
                        + "," + toSwitches[2].isChecked() + ", ")
                .putString("bulkEmailSubject", subjectInput.getText().toString())
                .putString("bulkEmailMessage", messageInput.getText().toString()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The arrow only closes the screen; finish leads to onPause, which stores the values.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
