/*
 * Lets the user view and edit a grade scale of up to 30 pairs of a symbol and a lower percent
 * limit, kept in the SharedPreferences file "UserDB" under the key "gradeScale". onCreate builds
 * the toolbar, the scroll area and the floating add button, then calls buildGrid, loadScales and
 * updateLabels in that order: the grid must exist before loadScales sets row visibility, and the
 * arrays must be filled before updateLabels writes the range text. The parallel arrays symbols and
 * lowerPercents, together with scaleCount, are the shared state. Tapping a row or the add button
 * opens showEditDialog; Save sorts, saves and refreshes, and Delete goes through deleteScale. Rows
 * are kept in descending order of lower limit, so each row's upper bound is the limit of the row
 * above it.
 */
package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingsGradeScale extends AppCompatActivity {

    /**
     * Passed as the mode to getSharedPreferences; 0 is Context.MODE_PRIVATE.
     */
    int prefsMode = 0;

    boolean darkMode = false;

    ScrollView scrollView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    FloatingActionButton addButton;
    /**
     * Every per-row array has a fixed capacity of 30, and slot i always backs row i; only the
     * first scaleCount slots are live and shown.
     */
    LinearLayout[] rowLayouts = new LinearLayout[30];
    LinearLayout[] cellLayouts = new LinearLayout[30];
    TextView[] indexViews = new TextView[30];
    TextView symbolHeader, rangeHeader;
    TextView[] symbolViews = new TextView[30];
    TextView[] rangeViews = new TextView[30];
    /**
     * Limits are stored with '.' as the decimal mark whatever the locale, so BigDecimal and
     * Double.parseDouble can read them; they are converted only for display and input.
     */
    String[] symbols = new String[30];
    String[] lowerPercents = new String[30];
    /**
     * The locale's decimal mark as a one-character string. formatNumber and the Save handler test
     * it only for "." or ","; any other mark is handled like ",".
     */
    String decimalSeparator;
    int scaleCount, spacing, textSize, screenWidth;
    float displayScale;
    String deviceType;
    LinearLayout gridLayout, gradeContainer, buttonRow, scrollContent;
    TypedValue backgroundValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backgroundValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, backgroundValue, true);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        Bundle extras = getIntent().getExtras();
        // The launching intent is expected to supply scale, deviceType and darkMode; deviceType is
        // dereferenced just below.
        displayScale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        // Read once here, so a locale change while this screen is open is not picked up until it
        // is recreated.
        decimalSeparator = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        textSize = 16;
        // Any device type other than the two tablet values is locked to portrait.
        if ((!deviceType.equals("ltablet")) && (!deviceType.equals("mtablet"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        }
        else {
            setTheme(R.style.AppTheme);
        }
        // Base padding unit in pixels, scaled by the caller's display factor; for a scale of 2.0
        // this gives 10 px, and margins and paddings use multiples of it.
        spacing = (int)(displayScale*5f);
        LinearLayout mainLayout = new LinearLayout(this);
        if (darkMode) {
            mainLayout.setBackgroundColor(Color.BLACK);
        }
        else {
            mainLayout.setBackgroundColor(Color.WHITE);
        }
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable icon = getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            icon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setTitle(getString(R.string.GradeScale));
        Drawable drawable = toolbar.getOverflowIcon();
        if(drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(drawable);
        }
        // The light status bar flag, which darkens the status icons, only exists from API 23, so
        // older versions keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            }
            else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }
        mainLayout.addView(toolbar);
        scrollView = new ScrollView(this);
        gradeContainer = new LinearLayout(this);
        gradeContainer.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        gradeContainer.setOrientation(LinearLayout.VERTICAL);
        gradeContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollContent = new LinearLayout(this);
        scrollContent.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        // The scroll view is placed into gradeContainer by buildGrid, below the header row, so
        // buildGrid has to run after gradeContainer and scrollContent exist.
        scrollView.addView(scrollContent);
        mainLayout.addView(gradeContainer);
        buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END|Gravity.BOTTOM);
        buttonRow.setPadding(spacing,0,0,0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(spacing *2, spacing *2, spacing *2, spacing *3);
        params.gravity = Gravity.BOTTOM;
        addButton = new FloatingActionButton(this);
        Drawable addIcon = this.getDrawable(R.drawable.vector_add);
        if (darkMode) {
            addButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70,70,70)));
            addIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            addButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            addIcon.setColorFilter(ContextCompat.getColor(this, R.color.fabRed), PorterDuff.Mode.MULTIPLY);

        }
        addButton.setImageDrawable(addIcon);
        addButton.setLayoutParams(params);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new entry goes into the first free slot, index scaleCount. Blanking both
                // strings makes the dialog open empty, since formatNumber("") returns "".
                // scaleCount grows only when the dialog is saved, so a cancelled add leaves the
                // count unchanged.
                if (scaleCount < 30) {
                    symbols[scaleCount] = "";
                    lowerPercents[scaleCount] = "";
                    showEditDialog(scaleCount);
                }
                else {
                    showAlert (getString(R.string.Alert), getString(R.string.Max30GradeScales));
                }
            }
        });
        buttonRow.addView(addButton);
        // The FrameLayout stacks buttonRow over mainLayout, so the add button floats at the bottom
        // end above the list rather than taking its own space.
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mainLayout);
        layout.addView(buttonRow);
        // buildGrid creates all 30 rows, loadScales fills the arrays and hides unused rows, and
        // updateLabels then replaces the raw symbols with range text.
        buildGrid();
        loadScales();
        updateLabels();
        setContentView(layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes this screen. Each edit is already committed on Save or
        // Delete, so nothing is lost.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the first scaleCount rows and hides the others; hidden rows are GONE and cannot be
     * tapped. The raw symbol text set here is overwritten when updateLabels runs after it.
     */
    public void updateRows() {
        for (int i = 0; i < 30; i++) {
            if (i < scaleCount) {
                rowLayouts[i].setVisibility(View.VISIBLE);
                symbolViews[i].setText(symbols[i]);
            }
            else {
                rowLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a '.'-decimal string into locale-style display text, or returns "" when BigDecimal
     * cannot parse it. For example, with "," as the mark, "1234.5" becomes "1.234,5", and with "."
     * it becomes "1,234.5".
     */
    public String formatNumber(String str) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        DecimalFormat formatter;
        if (decimalSeparator.equals(".")) {
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
            formatter = new DecimalFormat("###,###.###", symbols);
        }
        else {
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
            formatter = new DecimalFormat("###,###.###", symbols);
        }
        // The fraction limit of 8 overrides the three '#' in the pattern. For example,
        // "93.123456789" rounds HALF_UP to "93.12345679", and "90.0" drops its zero fraction to
        // "90".
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(8);
        formatter.setParseBigDecimal(true);
        String formatted = "";
        // Empty or malformed input, such as "" or "1.2.3", throws NumberFormatException and falls
        // through to the "" return. Save relies on this to detect an invalid limit.
        try {
            BigDecimal value = new BigDecimal(str);
            formatted = formatter.format(value);
        }
        catch (NumberFormatException ex) {
        }
        return formatted;
    }

    /**
     * Writes the stored scale without the entry at inScaleNdx, in the same format as saveScales,
     * then shifts the later entries down in memory and shrinks scaleCount.
     */
    public void deleteScale(int inScaleNdx) {
        // The string is built from the arrays before the shift below, so the skipped index still
        // refers to the entry being deleted. For example, with A,90 B,80 C,70 and index 1, the
        // result is " ,A,90,C,70, ".
        String gradeString = " ,";
        for (int i = 0; i < scaleCount; i++) {
            if (i != inScaleNdx) {
                gradeString += symbols[i] + ",";
                gradeString += lowerPercents[i] + ",";
            }
        }
        // After the shift, the old last slot keeps a stale copy, but it lies beyond the reduced
        // scaleCount and is ignored.
        for (int i = inScaleNdx; i < scaleCount - 1; i++) {
            symbols[i] = symbols[i + 1];
            lowerPercents[i] = lowerPercents[i + 1];
        }
        scaleCount--;
        gradeString += " ";
        prefsEditor.putString("gradeScale", gradeString);
        prefsEditor.commit();
    }

    /**
     * index is either an existing row (below scaleCount) or the next free slot (equal to
     * scaleCount) when called from the add button. Every path that closes the dialog through a
     * button hides the keyboard that is forced open at the end.
     */
    public void showEditDialog (int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.EnterSymbolAndLowerPercent));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(spacing *3, spacing, spacing *3, spacing);
        final EditText symbolInput = new EditText(this);
        symbolInput.setSingleLine(true);
        symbolInput.setHint(getString(R.string.Symbol));
        symbolInput.setText(symbols[index]);
        symbolInput.setWidth(100);
        symbolInput.setLines(1);
        symbolInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ll.addView(symbolInput);
        final EditText lowerInput = new EditText(this);
        lowerInput.setSingleLine(true);
        lowerInput.setHint(getString(R.string.LowerPercentLimit));
        // The stored limit uses '.', so it is formatted for display here; a new slot's "" shows as
        // an empty field.
        lowerInput.setText(formatNumber(lowerPercents[index]));
        lowerInput.setWidth(100);
        lowerInput.setLines(1);
        lowerInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // The system setting holds the current default keyboard. Unless its package matches the
        // one tested, input is limited to digits, a minus sign and the locale's decimal mark; that
        // keyboard instead gets the watcher below when the mark is ','.
        String current = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (current == null || !current.contains("com.sec.android.inputmethod")) {
            lowerInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + decimalFormatSymbols.getDecimalSeparator()));
        }
        else if (String.valueOf(decimalFormatSymbols.getDecimalSeparator()).equals(",")) {
            // Samsung keyboards may only offer '.', so convert it to the locale's ','
            lowerInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                // Calling setText from inside onTextChanged fires this listener again. The second
                // pass finds no '.', so it stops. For example, typing "87." becomes "87,", and
                // typing "87,5." becomes "87,5" because a second mark is dropped.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String temp = lowerInput.getText().toString();
                    // Moving the cursor to the end after setText keeps typing going forward. The
                    // length matches either way, because one '.' is removed or one character is
                    // replaced by one character.
                    if (temp.endsWith(".") && temp.contains(",")) {
                        temp = temp.replace(".", "");
                        lowerInput.setText(temp.replace(".",","));
                        lowerInput.setSelection(temp.length());
                    }
                    else if (temp.contains(".")) {
                        lowerInput.setText(temp.replace(".",","));
                        lowerInput.setSelection(temp.length());
                    }
                }
            });
        }
        // The 30th slot (index 29) gets no limit field; Save then keeps its limit, or sets it to
        // "0" when it is new.
        if (index < 29) {
            ll.addView(lowerInput);
        }
        builder.setView(ll);
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Commas are removed because ',' separates the fields in the stored string, so a
                // comma in a symbol would shift every later pair when loadScales parses it.
                String temp = symbolInput.getText().toString();
                temp = temp.replace(",", "");
                temp = temp.replace("\n", "");
                symbols[index] = temp;
                if (index < 29) {
                    String limit = lowerInput.getText().toString();
                    // Converts the locale mark back to '.', so the stored limit matches what
                    // BigDecimal and Double.parseDouble expect.
                    if (decimalSeparator.equals(",")) {
                        limit = limit.replace(",", ".");
                    }
                    limit = limit.replace("\n", "");
                    // A blank limit, or one the digit filter admits that is no number (such as
                    // "-" or "1.2.3"), is stored as "0" so sortScales and formatNumber get a
                    // parseable number. formatNumber gives "" for exactly those.
                    if (formatNumber(limit).equals("")) {
                        lowerPercents[index] = "0";
                    }
                    else {
                        lowerPercents[index] = limit;
                    }
                }
                else if (lowerPercents[index].equals("")) {
                    // The 30th slot has no lower-limit field: added there, it is a 0% grade.
                    lowerPercents[index] = "0";
                }

                // Saving into the free slot makes it a new live entry; saving an existing row
                // keeps the count.
                if (index == scaleCount) {
                    scaleCount++;
                }
                // Sorting runs before saving, so the stored string is always in descending order
                // of limit. It needs every live limit to parse, which the "0" fallback above
                // guarantees for typed input.
                sortScales();
                saveScales();
                updateRows();
                updateLabels();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(symbolInput.getWindowToken(), 0);
            }
        });
        // Delete is offered only for an existing row, not for an unsaved new slot.
        if (index < scaleCount) {
            builder.setNeutralButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteScale(index);
                    updateRows();
                    updateLabels();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(symbolInput.getWindowToken(), 0);
                }
            });
        }
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(symbolInput.getWindowToken(), 0);
            }
        });
        builder.show();
        // The dialog is shown before the keyboard is forced open and the symbol field gets focus,
        // so typing starts in the symbol field.
        symbolInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Row tags are the row index offset by 400
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags are Integers set in buildGrid; subtracting the offset gives the slot, which is
            // below scaleCount because only visible rows receive clicks.
            int index = (int) view.getTag();
            index -= 400;
            showEditDialog(index);
        }
    };

    /**
     * Creates all 30 rows once, whether or not they are in use; later changes only toggle
     * visibility and text, never add or remove views. Must run after the theme's selectable
     * background is resolved in onCreate and before loadScales.
     */
    public void buildGrid() {
        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Column widths are the same base sizes scaled by displayScale; at a scale of 2.0 the
        // widths are 320, 200 and 80 px.
        int symbolWidth = (int)(displayScale*160f);
        int rangeWidth = (int)(displayScale*100f);
        int indexWidth = (int)(displayScale*40f);

        symbolHeader = new TextView(this);
        symbolHeader.setText(getString(R.string.GradeSymbol));
        symbolHeader.setTextSize(textSize + 2);
        if (darkMode) {
            symbolHeader.setTextColor(Color.WHITE);
        }
        else {
            symbolHeader.setTextColor(Color.rgb(54, 54, 54));
        }
        // The header spans both the index column and the symbol column, plus 2 px; at a scale of
        // 2.0 this is 320 + 80 + 2 = 402 px.
        symbolHeader.setWidth(symbolWidth + indexWidth + 2);
        symbolHeader.setGravity(Gravity.CENTER);
        symbolHeader.setTypeface(null, Typeface.BOLD);
        rangeHeader = new TextView(this);
        rangeHeader.setText(getString(R.string.GradeRange));
        rangeHeader.setTextSize(textSize + 2);
        if (darkMode) {
            rangeHeader.setTextColor(Color.WHITE);
        }
        else {
            rangeHeader.setTextColor(Color.rgb(54, 54, 54));
        }
        rangeHeader.setWidth(rangeWidth);
        rangeHeader.setGravity(Gravity.CENTER);
        rangeHeader.setTypeface(null, Typeface.BOLD);
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);
        headerLayout.addView(symbolHeader);

        // The header sits outside the scroll view, so it stays in place while the rows scroll.
        gradeContainer.addView(headerLayout);
        gradeContainer.addView(scrollView);
        scrollContent.addView(gridLayout);
        // Each row is a bordered outer layout around a clickable inner layout that holds the index
        // label and the symbol view; the inner layout carries the ripple background and the click
        // listener.
        for (int i = 0; i < 30; i++) {
            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setGravity(Gravity.CENTER);
            rowLayouts[i].setBackgroundResource(R.drawable.border_bottom_grayline_transparent);

            cellLayouts[i] = new LinearLayout(this);
            cellLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            cellLayouts[i].setGravity(Gravity.CENTER);
            cellLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            cellLayouts[i].setClickable(true);
            cellLayouts[i].setBackgroundResource(backgroundValue.resourceId);
            // Tag and offset are undone by rowClickListener, which subtracts 400 to get back to i.
            cellLayouts[i].setTag(i + 400);
            cellLayouts[i].setOnClickListener(rowClickListener);

            indexViews[i] = new TextView(this);
            indexViews[i].setText(" " + (i + 1) + ".");
            indexViews[i].setTextSize(textSize - 2);
            indexViews[i].setWidth(indexWidth);
            indexViews[i].setGravity(Gravity.CENTER);

            symbolViews[i] = new TextView(this);
            symbolViews[i].setWidth(symbolWidth);
            symbolViews[i].setText(symbols[i]);
            symbolViews[i].setTextSize(textSize);
            symbolViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
            symbolViews[i].setPadding(spacing, spacing *2, spacing, spacing *2);

            rangeViews[i] = new TextView(this);
            rangeViews[i].setPadding(spacing, spacing *2, spacing, spacing *2);
            rangeViews[i].setWidth(rangeWidth);
            rangeViews[i].setTextSize(textSize);
            rangeViews[i].setGravity(Gravity.CENTER);

            if (darkMode) {
                indexViews[i].setTextColor(Color.rgb(200, 200, 200));
                symbolViews[i].setTextColor(Color.rgb(230, 230, 230));
                rangeViews[i].setTextColor(Color.rgb(230, 230, 230));
            }
            else {
                indexViews[i].setTextColor(Color.rgb(80, 80, 80));
                symbolViews[i].setTextColor(Color.BLACK);
                rangeViews[i].setTextColor(Color.BLACK);
            }

            cellLayouts[i].addView(indexViews[i]);
            cellLayouts[i].addView(symbolViews[i]);
            rowLayouts[i].addView(cellLayouts[i]);
            gridLayout.addView(rowLayouts[i]);
        }
    }

    /**
     * Writes the live entries in the format that loadScales parses, committing synchronously.
     */
    public void saveScales() {
        // The leading " " token and the trailing " " are padding that loadScales skips. The
        // trailing one also keeps split from dropping an empty last limit. For example, A,90 and
        // F,0 are stored as " ,A,90,F,0, ".
        String gradeString = " ,";
        for (int i = 0; i < scaleCount; i++) {
            gradeString += symbols[i] + ",";
            gradeString += lowerPercents[i] + ",";
        }
        gradeString += " ";
        prefsEditor.putString("gradeScale", gradeString);
        prefsEditor.commit();
    }

    /**
     * Uses the stored string if present, otherwise a default chosen by the exact locale string,
     * such as "es_MX". It then parses the string into the arrays and sets row visibility like
     * updateRows.
     */
    public void loadScales() {
        String locale = Locale.getDefault().toString();
        // Default scale of 13 entries, already in descending order, so the first load needs no
        // sort.
        String defaultString = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";
        if (locale.equals("es_MX")) {
            defaultString = " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ";
        }
        else if (locale.equals("pt_BR")) {
            defaultString = " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ";
        }
        // Stored as " ,symbol,percent,...,symbol,percent, "
        String gradeString = prefs.getString("gradeScale", defaultString);
        // The split of " ,A,90,F,0, " gives [" ","A","90","F","0"," "], and pairs start at index
        // 1. An empty scale saved as " , " splits to two tokens and gives a count of 0.
        String[] tokens = gradeString.split(",");
        // Six tokens give (6-2)/2 = 2 entries, and the 28 tokens of the default string give 13.
        // The count is not capped here, so a stored string must hold no more than 30 pairs.
        scaleCount = (tokens.length-2)/2;
        for(int i = 0; i < scaleCount; i++) {
            symbols[i] = tokens[(i*2)+1];
            lowerPercents[i] = tokens[(i*2)+2];
        }
        for (int i = 0; i < 30; i++) {
            if (i < scaleCount) {
                rowLayouts[i].setVisibility(View.VISIBLE);
                symbolViews[i].setText(symbols[i]);
            }
            else {
                rowLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    public void showAlert (String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Bubble sort into descending order of lower limit, swapping each symbol together with its
     * limit. The strict '<' leaves ties in their current order. For example, 70,90,80 becomes
     * 90,70,80 and then 90,80,70, and a pass with no swaps ends the loop. Every live limit must
     * parse as a double.
     */
    public void sortScales() {
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < scaleCount-1; i++) {
                // Comparing parsed values, not strings, keeps "100" above "93" and "9.5" below
                // "80".
                if (Double.parseDouble(lowerPercents[i]) < Double.parseDouble(lowerPercents[i+1])) {
                    String temp = lowerPercents[i];
                    lowerPercents[i] = lowerPercents[i+1];
                    lowerPercents[i+1] = temp;
                    temp = symbols[i];
                    symbols[i] = symbols[i+1];
                    symbols[i+1] = temp;

                    swapped = true;
                }
            }
        }
        while (swapped);
    }

    /**
     * Replaces each live symbol view's text with its range, using formatNumber for locale display.
     */
    public void updateLabels() {
        // For example, with A at 93 the top row reads "93%  ≤  A  ≤ 100%".
        if (scaleCount > 0) symbolViews[0].setText(formatNumber(lowerPercents[0]) + "%  \u2264  " + symbols[0] + "  \u2264 100%");
        // The top row has no row above to clash with, so a red left from a shift is cleared.
        if (scaleCount > 0) symbolViews[0].setTextColor(darkMode ? Color.rgb(230, 230, 230) : Color.BLACK);
        for (int i = 1; i < scaleCount; i++) {
            if (!symbols[i].equals("")) {
                // The row's upper bound is the previous row's limit; for example, B at 80 under A
                // at 90 reads "80%  ≤  B  <  90%".
                symbolViews[i].setText(formatNumber(lowerPercents[i]) + "%  \u2264  " + symbols[i] + "  <  " + formatNumber(lowerPercents[i - 1]) + "%");
                // The range is shown in the symbol view, so a limit not below the one above turns
                // that text red.
                double lowerLimit1 = 0;
                double lowerLimit2 = 0;
                try {
                    lowerLimit1 = Double.parseDouble(lowerPercents[i - 1]);
                }
                catch (NumberFormatException e) {
                }
                try {
                    lowerLimit2 = Double.parseDouble(lowerPercents[i]);
                }
                catch (NumberFormatException e) {
                }

                // After sortScales this can only happen with equal limits, since the sort leaves
                // ties side by side; a limit that fails to parse counts as 0 in this check.
                if (lowerLimit2 >= lowerLimit1) {
                    symbolViews[i].setTextColor(Color.RED);
                }
                else {
                    if (darkMode) {
                        symbolViews[i].setTextColor(Color.rgb(230, 230, 230));
                    }
                    else {
                        symbolViews[i].setTextColor(Color.BLACK);
                    }
                }
            }
            else {
                rangeViews[i].setText("");
            }
        }
    }
}
