/*
 * Keeps a numeric passcode under "passcode" in "UserDB" and shows the form that fits the current
 * state. With no passcode stored, only the new and confirm fields and a Set button appear; with
 * one stored, the current-passcode field and Clear button appear and the button reads Change.
 * savePasscode and clearPasscode both check the current value through currentMatches first and end
 * in showState, which redraws the form. Errors appear in messageText and leave the stored value
 * unchanged.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Sets, changes or clears the passcode ("passcode") that the main screen asks for when the app
 * starts. Changing or clearing needs the current passcode. Extras: scale, deviceType, darkMode.
 */
public class SettingsSecurity extends AppCompatActivity {

    SharedPreferences prefs;
    boolean darkMode;
    float scale;
    TextView statusText, messageText;
    EditText currentInput, newInput, confirmInput;
    Button saveButton, clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        darkMode = extras.getBoolean("darkMode");
        // The equals calls below need this extra to be present.
        String deviceType = extras.getString("deviceType");
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        prefs = getSharedPreferences("UserDB", 0);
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
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setTitle(getString(R.string.Security));
        mainLayout.addView(toolbar);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(spacing * 3, spacing * 3, spacing * 3, spacing * 3);
        statusText = new TextView(this);
        content.addView(statusText);
        // All three fields exist before showState runs, because it hides or shows currentInput
        // depending on whether a passcode is stored.
        currentInput = passcodeInput(R.string.CurrentPasscode);
        newInput = passcodeInput(R.string.NewPasscode);
        confirmInput = passcodeInput(R.string.ConfirmPasscode);
        content.addView(currentInput);
        content.addView(newInput);
        content.addView(confirmInput);
        messageText = new TextView(this);
        // Holds only error text; a successful save or clear empties it.
        messageText.setTextColor(Color.RED);
        content.addView(messageText);
        saveButton = new Button(this);
        saveButton.setOnClickListener(v -> savePasscode());
        content.addView(saveButton);
        clearButton = new Button(this);
        clearButton.setText(getString(R.string.ClearPasscode));
        clearButton.setOnClickListener(v -> clearPasscode());
        content.addView(clearButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);
        showState();
    }

    EditText passcodeInput(int hint) {
        EditText input = new EditText(this);
        input.setHint(getString(hint));
        // The number class with the password variation gives a numeric keyboard and masks what is
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setSingleLine(true);
        return input;
    }

    void showState() {
        boolean set = prefs.contains("passcode");
        statusText.setText(getString(set ? R.string.PasscodeOn : R.string.PasscodeOff));
        currentInput.setVisibility(set ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(set ? View.VISIBLE : View.GONE);
        saveButton.setText(getString(set ? R.string.ChangePasscode : R.string.SetPasscode));
        // All fields are emptied after every set, change or clear, so no entered passcode stays on
        // screen.
        currentInput.setText("");
        newInput.setText("");
        confirmInput.setText("");
    }

    boolean currentMatches() {
        // With no passcode stored, any input passes, so setting the first one needs no old value.
        // Otherwise the field must equal the stored string exactly; for example, stored "1234"
        // rejects "01234".
        if (!prefs.contains("passcode") || prefs.getString("passcode", "").equals(currentInput.getText().toString())) return true;
        messageText.setText(getString(R.string.WrongPasscode));
        return false;
    }

    void savePasscode() {
        String passcode = newInput.getText().toString();
        // The current passcode is checked first, so a wrong one shows only that error even if the
        // new fields are also invalid.
        if (!currentMatches()) return;
        // An empty new passcode is refused; removing the passcode goes through clearPasscode,
        // which deletes the key.
        if (passcode.isEmpty()) {
            messageText.setText(getString(R.string.PasscodeEmpty));
        } else if (!passcode.equals(confirmInput.getText().toString())) {
            messageText.setText(getString(R.string.PasscodesDoNotMatch));
        } else {
            // commit writes before returning, and showState then finds the key and switches the
            // form to change mode.
            prefs.edit().putString("passcode", passcode).commit();
            messageText.setText("");
            showState();
        }
    }

    void clearPasscode() {
        if (!currentMatches()) return;
        // The key is removed rather than set to an empty string, because showState and
        // currentMatches test only whether the key exists.
        prefs.edit().remove("passcode").commit();
        messageText.setText("");
        showState();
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
