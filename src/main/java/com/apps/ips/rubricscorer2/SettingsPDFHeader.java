/*
 * Builds the PDF header settings screen in code. onCreate decodes the stored header into one line
 * per row of a multi-line field, and onPause encodes the field back. The logo lives only as a
 * file: Select opens a content picker, onActivityResult decodes the chosen image and re-encodes it
 * as PNG into logoFile(), and showLogo refreshes the preview after every change. The logo is
 * therefore saved immediately, while the text is saved only on leaving.
 */
package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Edits the lines printed at the top of every PDF ("pdfHeaderText": lines joined by "#!", a comma
 * stored as "*!") and picks or clears the logo printed beside them (Logo.png in the external files
 * folder). Extras: scale, darkMode. Saved when the screen is left.
 */
public class SettingsPDFHeader extends AppCompatActivity {

    /**
     * Request code that matches the picker's result in onActivityResult.
     */
    static final int PICK_LOGO = 1;

    SharedPreferences prefs;
    boolean darkMode;
    float scale;
    EditText headerInput;
    ImageView logoView;
    TextView logoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        darkMode = extras.getBoolean("darkMode");
        setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", 0);
        // For example, scale 2.0 gives 10 px spacing, 30 px content padding and a 120 px cap on
        // the logo preview's height.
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
        getSupportActionBar().setTitle(getString(R.string.PDFHeader));
        mainLayout.addView(toolbar);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(spacing * 3, spacing * 3, spacing * 3, spacing * 3);
        TextView linesLabel = new TextView(this);
        linesLabel.setText(getString(R.string.HeaderLines));
        content.addView(linesLabel);
        headerInput = new EditText(this);
        headerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        headerInput.setMinLines(3);
        String header = prefs.getString("pdfHeaderText", "");
        // "#!" is decoded before "*!"; the stored "Mr. Smith#!Room 4*! B" shows as the two lines
        // "Mr. Smith" and "Room 4, B".
        headerInput.setText(header.replace("#!", "\n").replace("*!", ","));
        content.addView(headerInput);

        TextView logoLabel = new TextView(this);
        logoLabel.setText(getString(R.string.Logo));
        logoLabel.setPadding(0, spacing * 4, 0, spacing);
        content.addView(logoLabel);
        logoView = new ImageView(this);
        logoView.setAdjustViewBounds(true);
        // With adjustViewBounds set, the preview keeps the image's aspect ratio while its height
        // is capped at 60 times scale pixels.
        logoView.setMaxHeight((int) (scale * 60));
        content.addView(logoView);
        logoText = new TextView(this);
        content.addView(logoText);
        Button select = new Button(this);
        select.setText(getString(R.string.SelectLogo));
        select.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image type is offered; a pick that does not decode as a bitmap is dropped in
            // onActivityResult.
            intent.setType("image/*");
            startActivityForResult(intent, PICK_LOGO);
        });
        content.addView(select);
        Button clear = new Button(this);
        clear.setText(getString(R.string.ClearLogo));
        clear.setOnClickListener(v -> {
            // Deleting a file that does not exist has no effect, so Clear with no logo only
            // refreshes the label.
            logoFile().delete();
            showLogo();
        });
        content.addView(clear);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        mainLayout.addView(scrollView);
        setContentView(mainLayout);
        showLogo();
    }

    /**
     * The path is rebuilt on each call from the app's external files folder, so the preview,
     * picker result and Clear button all use the same file.
     */
    File logoFile() {
        return new File(getExternalFilesDir(null), "Logo.png");
    }

    void showLogo() {
        File logo = logoFile();
        // The image is decoded again from disk on every call, and the "no logo" label is blank
        // whenever the file exists.
        logoView.setImageBitmap(logo.exists() ? BitmapFactory.decodeFile(logo.getPath()) : null);
        logoText.setText(logo.exists() ? "" : getString(R.string.NoLogo));
    }

    /** The picked image is stored as Logo.png; a file that is not an image leaves the logo as it was. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancelled picker or a result without a URI returns here and
        // leaves the current logo untouched.
        if (requestCode != PICK_LOGO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // decodeStream returns null for data it cannot decode; that case and read errors both
            // end at the null check below.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // not readable: nothing to store
        }
        if (bitmap == null) return;
        // The image is re-encoded as PNG, where the quality value has no effect because PNG is
        // lossless, and overwrites any earlier logo.
        try (FileOutputStream out = new FileOutputStream(logoFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A failed write deletes the partly written file, so the preview then shows no logo.
            logoFile().delete();
        }
        showLogo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This reverses onCreate: commas become "*!" first, then lines are joined with "#!", so
        // "Mr. Smith\nRoom 4, B" is stored as "Mr. Smith#!Room 4*! B". split drops trailing empty
        // lines, so a final Enter adds no blank header line.
        String[] lines = headerInput.getText().toString().replace(",", "*!").split("\n");
        prefs.edit().putString("pdfHeaderText", String.join("#!", lines).trim()).commit();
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
