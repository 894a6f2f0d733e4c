/*
 * Builds a settings screen entirely in code and keeps its choices in the "UserDB" shared
 * preferences. onCreate reads the stored values and builds rows for dark mode, score format,
 * minimum percent, PDF output and score colour ranges, then calls loadSettings to set the switches
 * from the comma-separated "scoreFormat" string. Choices are saved in two ways. The average method
 * and the colour limits are committed as soon as their popup or dialog confirms them. The switch
 * states, the minimum percent and the PDF options stay in memory until saveScoreFormat runs on
 * back, on the toolbar up arrow, or before the dark mode restart, and saveScoreFormat and
 * loadSettings share one field order.
 */
package com.apps.ips.rubricscorer2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class SettingsMainDisplay extends AppCompatActivity {
    /**
     * Read from the launching intent; "phone" and "stablet" lock the screen to portrait, and the
     * value is passed on unchanged to the grade scale screen.
     */
    String deviceType;
    /**
     * Display density from the intent extras, used to turn dp sizes into pixels; for example 180
     * dp times a scale of 2.0 gives a 360 px label width.
     */
    float scale;
    int screenWidthPx,screenWidthDp;
    /**
     * Mode argument for getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    int privateMode = 0;
    /**
     * Five dp converted to pixels in onCreate; most paddings and swatch sizes on this screen are
     * multiples of it.
     */
    int unitPx;
    android.content.SharedPreferences prefs;
    android.content.SharedPreferences.Editor prefsEditor;
    /**
     * Kept as fields because loadSettings sets these switches and saveScoreFormat reads them after
     * onCreate has returned.
     */
    SwitchCompat averageSwitch, percentSwitch, totalSwitch, gradeScaleSwitch, minPercentSwitch, darkModeSwitch,
        pdfColorSwitch, pdfIncludePhotoSwitch;
    /**
     * Guards the dark mode listener. It is false while loadSettings sets the switch from
     * preferences, so that programmatic change neither saves nor restarts the activity.
     */
    boolean listenerEnabled = false;
    /**
     * Split in loadSettings. Field 0 is a placeholder space, and fields 1 to 6 hold average,
     * percent, total, grade scale, the minimum percent switch and the minimum percent value.
     */
    String scoreFormat;
    /**
     * Changed by editMinPercent and reaches preferences only inside the scoreFormat string written
     * by saveScoreFormat.
     */
    int minPercent = 50;
    TextView averageValueView, minPercentView, upperRangeView, lowerRangeView, belowRangeView;
    /**
     * Either "mean" or "power"; onCreate shows any stored value other than "mean" as power law.
     */
    String averageCalc = "mean";
    /**
     * Colour range bounds as whole percents; editLimit only accepts an upper limit strictly above
     * the lower one and a lower limit strictly below the upper one.
     */
    int upperLimit = 70;
    int lowerLimit = 50;
    boolean darkMode;
    /**
     * Both PDF flags are overwritten from preferences in onCreate before their switches are built,
     * so these initial values are not what the screen shows.
     */
    boolean pdfColor = true;
    boolean pdfIncludePhoto = true;

    @Override
    public void onBackPressed(){
        // Back must save first, because the switch states and minimum percent are not committed
        // when they change.
        saveScoreFormat();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme's selectable item background so clickable text and icons show
        // standard touch feedback; outValue.resourceId is reused for every such view.
        TypedValue outValue = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        // Both extras come from the starting intent; the dark mode restart reuses that same
        // intent, so they survive it.
        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        scale = extras.getFloat("scale");
        //noinspection SourceLockedOrientationActivity
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // For example, a scale of 2.0 gives 10 px per unit.
        unitPx = (int)(5.0f*scale);   //unit of 5 dp in px

        // The default holds eight comma fields: average, percent and total on, grade scale and
        // minimum percent off, and a minimum of 50. The trailing space keeps String.split from
        // dropping the last field, which loadSettings needs in order to see a length above 7.
        scoreFormat = prefs.getString("scoreFormat"," ,true,true,true,false,false,50, ");
        darkMode = prefs.getBoolean("darkMode",false);
        averageCalc = prefs.getString("averageCalc","mean");

        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        screenWidthPx = p.x;
        // For example, 1080 px at a scale of 2.625 gives 411 dp, which falls in the narrowest
        // padding case below.
        screenWidthDp = (int)(screenWidthPx/scale);

        LinearLayout mainWrapper = new LinearLayout(this);
        mainWrapper.setOrientation(LinearLayout.VERTICAL);

        // The theme comes from the stored flag; toggling the dark mode switch restarts the
        // activity so that this branch runs again with the new value.
        if (darkMode == true){
            setTheme(R.style.AppThemeDark);
            mainWrapper.setBackgroundColor(Color.BLACK); //Black background
        } else {
            setTheme(R.style.AppTheme);
            mainWrapper.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2)); //Background of layout
        }

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Side padding narrows the content on wide screens. Above 720 dp each side gets a quarter
        // of the width, so 1600 px at scale 2.0 (800 dp) gets 400 px per side. Above 480 dp each
        // side gets a tenth, and otherwise each side gets a fixed 10 dp.
        if (screenWidthDp > 720) {
            mainLayout.setPadding(screenWidthPx / 4, unitPx * 2, screenWidthPx / 4, unitPx);
        } else if (screenWidthDp > 480) {
            mainLayout.setPadding(screenWidthPx / 10, unitPx * 2, screenWidthPx / 10, unitPx);
        } else {
            mainLayout.setPadding(unitPx * 2, unitPx * 2, unitPx * 2, unitPx);
        }
        // With clip-to-padding off, the elevated inner layout's shadow can draw into this padding
        // instead of being cut at its edge.
        mainLayout.setClipToPadding(false);

        ScrollView scrollView = new ScrollView(this);

        final LinearLayout mainLayout2 = new LinearLayout(this);
        mainLayout2.setOrientation(LinearLayout.VERTICAL);
        mainLayout2.setPadding(unitPx, unitPx, unitPx, unitPx);
        mainLayout2.setClipToPadding(false);
        // Elevation lifts the scrolling content above the wrapper background so it casts a shadow.
        mainLayout2.setElevation(5.0f);

        scrollView.addView(mainLayout2);
        mainLayout.addView(scrollView);

        Toolbar toolbar = new Toolbar(this);
        // setSupportActionBar must run before the getSupportActionBar calls below, which configure
        // the action bar it installs.
        setSupportActionBar(toolbar);

        // The back arrow is tinted to match the toolbar title colour of the active theme.
        Drawable upArrow = getDrawable( R.drawable.vector_arrow_back );
        if (darkMode == true){
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mainWrapper.addView(toolbar);

        //Changing overflow (three dot) menu color
        final Drawable overflowDrawable = toolbar.getOverflowIcon();
        if(overflowDrawable != null){
            final Drawable wrapped = DrawableCompat.wrap(overflowDrawable);
            // Wrapping and mutating give this toolbar its own tintable copy, so the tint does not
            // spread to other users of the same drawable.
            DrawableCompat.setTint(wrapped.mutate(),Color.DKGRAY);

            toolbar.setOverflowIcon(wrapped);
        }

        //Status bar color and font
        if (darkMode == false) {
            int flags;
            flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            // A light status bar makes the system draw dark icons, which stay readable on the
            // light toolbar colour set just below.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2)); // make status bar lighter gray
        } else {
            int flags;
            flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            getWindow().getDecorView().setSystemUiVisibility(flags);

            getWindow().setStatusBarColor(Color.BLACK);
        }

        // paddingUnit equals unitPx; displaySwitchWidth is a fixed 180 dp label width, so the
        // switches after the labels line up in one column.
        final int paddingUnit = (int)(5.0f*scale);
        int displaySwitchWidth = (int)(180.0f*scale);

        //Layout for whole row is horizontal
        LinearLayout darkModeLayout = new LinearLayout(this);
        darkModeLayout.setOrientation(LinearLayout.HORIZONTAL);
        darkModeLayout.setPadding(unitPx,unitPx,unitPx,unitPx);

        //Label on left
        TextView darkModeLabel = new TextView(this);
        darkModeLabel.setWidth(displaySwitchWidth);
        darkModeLabel.setText(getString(R.string.DarkMode));
        darkModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        darkModeLabel.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        if (darkMode == true){
            darkModeLabel.setTextColor(Color.WHITE);
        } else {
            darkModeLabel.setTextColor(Color.rgb(30,30,30));
        }

        darkModeSwitch = new SwitchCompat(this);

        // A user toggle commits the new flag and saves the other pending settings. It then
        // relaunches this screen with its own intent, so that onCreate builds every view in the
        // new theme.
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listenerEnabled == true) {
                    darkMode = isChecked;
                    prefsEditor.putBoolean("darkMode",darkMode);
                    // commit writes synchronously, so the restarted activity reads the new dark
                    // mode value.
                    prefsEditor.commit();
                    saveScoreFormat();

                    //Restarts the activity so the theme is applied again
                    Intent mainSettings = getIntent();
                    finish();
                    startActivity(mainSettings);
                }
            }
        });

        darkModeLayout.addView(darkModeLabel);
        darkModeLayout.addView(darkModeSwitch);

        mainLayout2.addView(darkModeLayout);

        //Layout for multiple sub content rows
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView headerScoreFormat = new TextView(this);
        headerScoreFormat.setWidth(displaySwitchWidth);
        headerScoreFormat.setText(getString(R.string.ScoreFormat));
        headerScoreFormat.setTypeface(null, Typeface.BOLD);
        headerScoreFormat.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        headerScoreFormat.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);

        if (darkMode == true){
            headerScoreFormat.setTextColor(Color.WHITE);
        } else {
            headerScoreFormat.setTextColor(Color.rgb(30,30,30));
        }

        //Sub layout for row
        LinearLayout gradeScaleRow = new LinearLayout(this);
        gradeScaleRow.setOrientation(LinearLayout.HORIZONTAL);
        gradeScaleRow.setPadding(unitPx,0,unitPx,0);

        //Label on left
        TextView gradeScaleLabel = new TextView(this);
        gradeScaleLabel.setWidth(displaySwitchWidth);
        gradeScaleLabel.setText(getString(R.string.GradeScale));
        gradeScaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        gradeScaleLabel.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        if (darkMode == true){
            gradeScaleLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            gradeScaleLabel.setTextColor(Color.rgb(30,30,30));
        }

        // Its state is set by loadSettings and written by saveScoreFormat as the fourth true/false
        // field.
        gradeScaleSwitch = new SwitchCompat(this);

        TextView editButton = new TextView(this);
        editButton.setText(getString(R.string.Edit));
        editButton.setBackgroundResource(outValue.resourceId);
        editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        if (darkMode == true){
            editButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else{
            editButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        editButton.setPadding(unitPx*3,0,unitPx*3,0);

        // Opens the grade scale screen, passing the same scale and device type this screen
        // received plus the current dark mode flag.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent gradeScale = new Intent(SettingsMainDisplay.this, SettingsGradeScale.class);
                gradeScale.putExtra("scale", scale);
                gradeScale.putExtra("deviceType", deviceType);
                gradeScale.putExtra("darkMode", darkMode);
                startActivity(gradeScale);
            }
        });

        gradeScaleRow.addView(gradeScaleLabel);
        gradeScaleRow.addView(gradeScaleSwitch);
        gradeScaleRow.addView(editButton);

        LinearLayout averageRow = new LinearLayout(this);
        averageRow.setOrientation(LinearLayout.HORIZONTAL);
        averageRow.setPadding(unitPx,0,unitPx,0);

        //Label on left
        TextView averageLabel = new TextView(this);
        averageLabel.setWidth(displaySwitchWidth);
        averageLabel.setText(getString(R.string.Average));
        averageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        averageLabel.setPadding(unitPx*3,0,unitPx,0);
        averageLabel.setTextColor(Color.rgb(30,30,30));
        if (darkMode == true){
            averageLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            averageLabel.setTextColor(Color.rgb(30,30,30));
        }

        // Written by saveScoreFormat as the first true/false field.
        averageSwitch = new SwitchCompat(this);

        // Shows the current average method; tapping it opens selectAveragePopup anchored to this
        // view.
        averageValueView = new TextView(this);
        averageValueView.setWidth((int)(90.0f * scale));
        if (averageCalc.equals("mean")) {
            averageValueView.setText(getString(R.string.Mean));
        } else {
            averageValueView.setText(getString(R.string.PowerLaw));
        }
        averageValueView.setPadding(0,unitPx,0,unitPx);

        averageValueView.setBackgroundResource(outValue.resourceId);
        averageValueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        if (darkMode == true){
            averageValueView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else {
            averageValueView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        // This replaces the padding set a few lines above, so only horizontal padding applies.
        averageValueView.setPadding(unitPx*3,0,unitPx*3,0);

        averageValueView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectAveragePopup(averageValueView);
            }
        });

        //View info button for average
        ImageView viewInfoButton = new ImageView(this);
        viewInfoButton.setImageResource(R.drawable.vector_info);
        viewInfoButton.setBackgroundResource(outValue.resourceId);
        if (darkMode == true){
            viewInfoButton.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            viewInfoButton.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        viewInfoButton.setPadding(paddingUnit,paddingUnit*3,paddingUnit,paddingUnit*3);

        // Opens the power law explanation dialog next to the average method choice.
        viewInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPowerLawInfo();
            }
        });

        averageRow.addView(averageLabel);
        averageRow.addView(averageSwitch);
        averageRow.addView(averageValueView);
        averageRow.addView(viewInfoButton);

        LinearLayout percentRow = new LinearLayout(this);
        percentRow.setOrientation(LinearLayout.HORIZONTAL);
        percentRow.setPadding(unitPx,0,unitPx,0);

        //Label on left
        TextView percentLabel = new TextView(this);
        percentLabel.setWidth(displaySwitchWidth);
        percentLabel.setText(getString(R.string.Percent));
        percentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        percentLabel.setPadding(unitPx*3,0,unitPx,0);
        if (darkMode == true){
            percentLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            percentLabel.setTextColor(Color.rgb(30,30,30));
        }

        // Written by saveScoreFormat as the second true/false field.
        percentSwitch = new SwitchCompat(this);

        percentRow.addView(percentLabel);
        percentRow.addView(percentSwitch);

        LinearLayout totalRow = new LinearLayout(this);
        totalRow.setOrientation(LinearLayout.HORIZONTAL);
        totalRow.setPadding(unitPx,0,unitPx,0);

        //Label on left
        TextView totalLabel = new TextView(this);
        totalLabel.setWidth(displaySwitchWidth);
        totalLabel.setText(getString(R.string.Total));
        totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        totalLabel.setPadding(unitPx*3,0,unitPx,0);
        if (darkMode == true){
            totalLabel.setTextColor(Color.rgb(230,230,230));
        } else {
            totalLabel.setTextColor(Color.rgb(30,30,30));
        }

        // Written by saveScoreFormat as the third true/false field.
        totalSwitch = new SwitchCompat(this);

        totalRow.addView(totalLabel);
        totalRow.addView(totalSwitch);

        // Header, then grade scale, average, percent and total rows, stacked vertically in that
        // order.
        linearLayout.addView(headerScoreFormat);
        linearLayout.addView(gradeScaleRow);
        linearLayout.addView(averageRow);
        linearLayout.addView(percentRow);
        linearLayout.addView(totalRow);

        mainLayout2.addView(linearLayout);

        // Minimum Percent
        LinearLayout minPercentLayout = new LinearLayout(this);
        minPercentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView headerMinPercent = new TextView(this);
        headerMinPercent.setWidth(displaySwitchWidth);
        headerMinPercent.setText(getString(R.string.MinimumPercent));
        headerMinPercent.setTypeface(null, Typeface.BOLD);
        headerMinPercent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        headerMinPercent.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);
        if (darkMode == true){
            headerMinPercent.setTextColor(Color.WHITE);
        } else{
            headerMinPercent.setTextColor(Color.rgb(30,30,30));
        }

        //Sub layout for row
        LinearLayout minPercentRow = new LinearLayout(this);
        minPercentRow.setGravity(Gravity.CENTER_VERTICAL);
        minPercentRow.setOrientation(LinearLayout.HORIZONTAL);
        minPercentRow.setPadding(unitPx,unitPx,unitPx,unitPx);

        // loadSettings sets its text to the minimum percent, such as "50%"; tapping it opens
        // editMinPercent.
        minPercentView = new TextView(this);
        minPercentView.setWidth(displaySwitchWidth);
        minPercentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        minPercentView.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        if (darkMode == true){
            minPercentView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else{
            minPercentView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        }

        minPercentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editMinPercent();
            }
        });

        // Written by saveScoreFormat as the fifth true/false field, just before the percent value.
        minPercentSwitch = new SwitchCompat(this);

        ImageView viewInfo = new ImageView(this);
        viewInfo.setImageResource(R.drawable.vector_info);
        viewInfo.setBackgroundResource(outValue.resourceId);
        if (darkMode == true){
            viewInfo.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            viewInfo.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        viewInfo.setPadding(paddingUnit,paddingUnit*3,paddingUnit,paddingUnit*3);

        viewInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMinPercentInfo();
            }
        });

        minPercentRow.addView(minPercentView);
        minPercentRow.addView(minPercentSwitch);
        minPercentRow.addView(viewInfo);

        minPercentLayout.addView(headerMinPercent);
        minPercentLayout.addView(minPercentRow);

        mainLayout2.addView(minPercentLayout);

        // Must run here, after darkModeSwitch, the four score format switches, minPercentSwitch
        // and minPercentView exist, because loadSettings sets every one of them.
        loadSettings();

        // PDF FORMAT
        pdfColor = prefs.getBoolean("pdfColor",true);

        LinearLayout pdfLayout = new LinearLayout(this);
        pdfLayout.setOrientation(LinearLayout.VERTICAL);
        pdfLayout.setPadding(0,unitPx*2,0,0);

        TextView headerPdfFormat = new TextView(this);
        headerPdfFormat.setWidth(displaySwitchWidth);
        headerPdfFormat.setTypeface(null, Typeface.BOLD);
        headerPdfFormat.setText(getString(R.string.PDFFormat));
        headerPdfFormat.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

        if (darkMode == true){
            headerPdfFormat.setTextColor(Color.WHITE);
        } else{
            headerPdfFormat.setTextColor(Color.rgb(30,30,30));
        }
        headerPdfFormat.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);

        LinearLayout colorLayout = new LinearLayout(this);
        colorLayout.setOrientation(LinearLayout.HORIZONTAL);
        colorLayout.setPadding(unitPx,unitPx,unitPx,unitPx);

        //Label on left
        TextView colorLabel = new TextView(this);
        colorLabel.setWidth(displaySwitchWidth);
        colorLabel.setText(getString(R.string.Color));
        colorLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        colorLabel.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        if (darkMode == true){
            colorLabel.setTextColor(Color.WHITE);
        } else{
            colorLabel.setTextColor(Color.rgb(30,30,30));
        }

        pdfColorSwitch = new SwitchCompat(this);
        // The switch shows the stored value; its new state is read only when saveScoreFormat runs.
        pdfColorSwitch.setChecked(pdfColor);

        colorLayout.addView(colorLabel);
        colorLayout.addView(pdfColorSwitch);

        pdfLayout.addView(headerPdfFormat);
        pdfLayout.addView(colorLayout);

        // Unlike the colour option, including a photo defaults to off when it has never been
        // saved.
        pdfIncludePhoto = prefs.getBoolean("pdfIncludePhoto",false);

        LinearLayout pdfPhotoLayout = new LinearLayout(this);
        pdfPhotoLayout.setOrientation(LinearLayout.VERTICAL);
        pdfPhotoLayout.setPadding(0,unitPx*2,0,0);

        LinearLayout pdfPhotoRow = new LinearLayout(this);
        pdfPhotoRow.setOrientation(LinearLayout.HORIZONTAL);
        pdfPhotoRow.setPadding(unitPx,unitPx,unitPx,unitPx);

        TextView pdfPhotoLabel = new TextView(this);
        pdfPhotoLabel.setWidth(displaySwitchWidth);
        pdfPhotoLabel.setText(getString(R.string.IncludePhoto));
        pdfPhotoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        pdfPhotoLabel.setPadding(unitPx*3,unitPx,unitPx,unitPx);
        if (darkMode == true) {
            pdfPhotoLabel.setTextColor(Color.WHITE);
        } else {
            pdfPhotoLabel.setTextColor(Color.rgb(30,30,30));
        }

        pdfIncludePhotoSwitch = new SwitchCompat(this);
        pdfIncludePhotoSwitch.setChecked(pdfIncludePhoto);

        pdfPhotoRow.addView(pdfPhotoLabel);
        pdfPhotoRow.addView(pdfIncludePhotoSwitch);

        pdfLayout.addView(pdfPhotoRow);
        mainLayout2.addView(pdfLayout);

        // COLOR RANGES...
        String scoreLimits = prefs.getString("scoreLimits"," ,70,50,");
        String[] scoreLimitsArray = scoreLimits.split(",");
        upperLimit = Integer.parseInt(scoreLimitsArray[1]);
        lowerLimit = Integer.parseInt(scoreLimitsArray[2]);

        LinearLayout scoreLayout = new LinearLayout(this);
        scoreLayout.setOrientation(LinearLayout.VERTICAL);
        scoreLayout.setPadding(0,unitPx*2,0,0);

        TextView headerRanges = new TextView(this);
        headerRanges.setWidth(displaySwitchWidth);
        headerRanges.setText(getString(R.string.ScoreColorRanges));
        headerRanges.setTypeface(null, Typeface.BOLD);
        headerRanges.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        headerRanges.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);

        if (darkMode == true){
            headerRanges.setTextColor(Color.WHITE);
        } else{
            headerRanges.setTextColor(Color.rgb(30,30,30));
        }

        //Upper value range row
        LinearLayout upper = new LinearLayout(this);
        upper.setOrientation(LinearLayout.HORIZONTAL);
        upper.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        TextView upperColor = new TextView(this);
        // Each range row starts with a square swatch six units wide and high that shows the colour
        // for scores in that range.
        upperColor.setWidth(unitPx*6);
        upperColor.setHeight(unitPx*6);
        upperColor.setBackgroundColor(Color.rgb(71,176,69));
        upperColor.setPadding(unitPx,unitPx,unitPx,unitPx);

        upperRangeView = new TextView(this);
        upperRangeView.setPadding(unitPx*3,unitPx,unitPx*2,unitPx);
        upperRangeView.setWidth(displaySwitchWidth);
        upperRangeView.setBackgroundResource(outValue.resourceId);
        upperRangeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

        if (darkMode == true){
            upperRangeView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else {
            upperRangeView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        // Tapping opens editLimit for the upper bound; the below row has no listener because its
        // bound is the lower limit edited here in the middle row.
        upperRangeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editLimit("upper");
            }
        });

        upper.addView(upperColor);
        upper.addView(upperRangeView);

        //Lower Value range row
        LinearLayout lower = new LinearLayout(this);
        lower.setOrientation(LinearLayout.HORIZONTAL);
        lower.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        TextView lowerColor = new TextView(this);
        lowerColor.setWidth(unitPx*6);
        lowerColor.setHeight(unitPx*6);
        lowerColor.setBackgroundColor(Color.rgb(225,211,46));
        lowerColor.setPadding(unitPx,unitPx,unitPx,unitPx);

        lowerRangeView = new TextView(this);
        lowerRangeView.setPadding(unitPx*3,unitPx,unitPx*2,unitPx);
        lowerRangeView.setWidth(displaySwitchWidth);
        lowerRangeView.setBackgroundResource(outValue.resourceId);
        lowerRangeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

        if (darkMode == true){
            lowerRangeView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else{
            lowerRangeView.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        }

        lowerRangeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editLimit("lower");
            }
        });

        lower.addView(lowerColor);
        lower.addView(lowerRangeView);

        //Below lower range row
        LinearLayout below = new LinearLayout(this);
        below.setOrientation(LinearLayout.HORIZONTAL);
        below.setPadding(unitPx*3,unitPx,unitPx,unitPx);

        TextView belowColor = new TextView(this);
        belowColor.setWidth(unitPx*6);
        belowColor.setHeight(unitPx*6);
        belowColor.setBackgroundColor(Color.rgb(232,41,30));
        belowColor.setPadding(unitPx,unitPx,unitPx,unitPx);

        belowRangeView = new TextView(this);
        // This label is not clickable; updateRangeLabels keeps its text in step with lowerLimit.
        belowRangeView.setPadding(unitPx*3,unitPx,unitPx*2,unitPx);
        belowRangeView.setWidth(displaySwitchWidth);
        belowRangeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        if (darkMode == true){
            belowRangeView.setTextColor(Color.WHITE);
        } else{
            belowRangeView.setTextColor(Color.rgb(60,60,60));
        }

        below.addView(belowColor);
        below.addView(belowRangeView);

        //Add all the rows together
        scoreLayout.addView(headerRanges);
        scoreLayout.addView(upper);
        scoreLayout.addView(lower);
        scoreLayout.addView(below);

        // Must come after all three range views are created, since it sets the text of each one.
        updateRangeLabels();

        mainLayout2.addView(scoreLayout);

        //Adding everything to main display
        mainWrapper.addView(mainLayout);
        // The wrapper holds the toolbar above the padded scrolling content.
        setContentView(mainWrapper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        // Returning true lets the toolbar display the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            saveScoreFormat();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Explains the power law average. The positive and neutral buttons each send an ACTION_VIEW
     * intent for a web link to whatever app handles it, and the negative button only closes the
     * dialog.
     */
    public void showPowerLawInfo(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.PowerLawExplanation))
                .setMessage(getString(R.string.PowerLawMessage))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.LearnMore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = "https://help.powerschool.com/t5/Learning-Standards-Based-Grading/What-is-the-Power-Law/ta-p/455";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .setNeutralButton(getString(R.string.Tutorial), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = "https://www.youtube.com/watch?v=9eb1u6U7LKc";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog.create().show();
    }

    /**
     * Shows a numeric field prefilled with the current minimum percent. Save parses the text into
     * minPercent and refreshes minPercentView, but nothing is committed here; the value reaches
     * preferences only through saveScoreFormat. Text that is not an integer, including empty text,
     * keeps the old value and shows an alert.
     */
    public void editMinPercent(){
        AlertDialog.Builder set = new AlertDialog.Builder(this);

        //Creating edit texts for user input
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(unitPx*3,unitPx,unitPx,unitPx*3);

        // The field is half of 230 dp, for example 230 px at a scale of 2.0.
        int inputWidth = (int)(230.0f*scale);

        final EditText input = new EditText(this);
        input.setHint(getString(R.string.Percent));
        input.setText("" + minPercent);
        input.setWidth(inputWidth/2);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);

        set.setTitle(getString(R.string.EditMinPercent));

        linearLayout.addView(input);

        //Automatically bring up keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the keyboard open as the dialog appears; both dialog buttons hide it again
        // through the input's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

        set.setView(linearLayout);

        set.setPositiveButton(getString(R.string.Save), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog,int id) {
                try {
                    minPercent = Integer.parseInt(input.getText().toString());
                    minPercentView.setText( minPercent + "%");
                } catch (NumberFormatException e){
                    showAlert(getString(R.string.Alert), getString(R.string.ValueNotValidInteger));
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });

        set.setNegativeButton(getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog,int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });

        set.create().show();
        // Focus is requested after show so that typed digits go into the field.
        input.requestFocus();
    }

    /**
     * Offers the two average methods in a popup anchored to the tapped view. Item ids 0 and 1 map
     * to "mean" and "power", and the choice is committed to preferences at once, unlike the switch
     * states.
     */
    public void selectAveragePopup(View v){
        PopupMenu popupMenu = new PopupMenu(this, v);

        // Add menu items without using xml
        String[] displayOptions = new String[2];
        displayOptions[0] = getString(R.string.Mean);
        displayOptions[1] = getString(R.string.PowerLaw);
        popupMenu.getMenu().add(0, 0, 0, displayOptions[0]);
        popupMenu.getMenu().add(0, 1, 0, displayOptions[1]);

        // Handle menu selection
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    averageCalc = "mean";
                    averageValueView.setText(getString(R.string.Mean));
                }
                if (item.getItemId() == 1) {
                    averageCalc = "power";
                    averageValueView.setText(getString(R.string.PowerLaw));
                }
                prefsEditor.putString("averageCalc", averageCalc);
                prefsEditor.commit();
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Edits either colour limit in one dialog; "upper" selects the upper limit and any other value
     * the lower one.
     */
    public void editLimit(final String whichLimit){
        AlertDialog.Builder set = new AlertDialog.Builder(this);

        //Creating edit texts for user input
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(unitPx*3,unitPx,unitPx,unitPx*3);

        int inputWidth = (int)(230.0f*scale);

        final EditText input = new EditText(this);
        input.setHint(getString(R.string.Percent));
        // The same dialog edits either limit. whichLimit selects which field is prefilled and which
        // rule applies on save.
        if (whichLimit.equals("upper")) {
            input.setText("" + upperLimit);
        } else {
            input.setText("" + lowerLimit);
        }
        input.setWidth(inputWidth/2);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);

        // The title follows the same choice as the prefilled value above.
        set.setTitle(getString(whichLimit.equals("upper") ? R.string.UpperLimitValue : R.string.LowerPercentLimit));

        linearLayout.addView(input);

        //Automatically bring up keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

        set.setView(linearLayout);

        set.setPositiveButton(getString(R.string.Save), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog,int id) {
                // returnInt stays at -100 when parsing fails, and that value leads to the
                // invalid-integer alert at the end.
                int returnInt = -100;
                try {
                    returnInt = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e){

                }
                // A parsed value is checked against the other limit. With limits 70 and 50, an
                // upper value of 50 is refused and 51 is accepted, while a lower value of 70 is
                // refused and 69 is accepted. Accepted values are committed at once and the three
                // labels are redrawn.
                if (returnInt != -100) {
                    if (whichLimit.equals("upper")) {
                        if (returnInt > lowerLimit) {
                            upperLimit = returnInt;
                            saveScoreLimits();
                            updateRangeLabels();
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.UpperLimitTooLow));
                        }
                    } else {
                        if (returnInt < upperLimit) {
                            lowerLimit = returnInt;
                            saveScoreLimits();
                            updateRangeLabels();
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.LowerLimitTooHigh));
                        }
                    }
                } else {
                    showAlert( getString(R.string.Alert), getString(R.string.ValueNotValidInteger));
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });

        set.setNegativeButton(getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog,int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });

        set.create().show();
        input.requestFocus();
    }

    /**
     * Explains the minimum percent option; the positive button opens a web link through an
     * ACTION_VIEW intent and the negative button only closes the dialog.
     */
    public void showMinPercentInfo(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.MinimumPercentExplanation))
                .setMessage(getString(R.string.MinimumPercentMessage))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.LearnMoreRoobix), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = "https://rubricapp.example/learn.html";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog.create().show();
    }

    /**
     * Builds " ," followed by five true/false fields for average, percent, total, grade scale and
     * the minimum percent switch, then minPercent and ", ". The result looks like "
     * ,true,true,true,false,false,50, ". This order must match the indices loadSettings reads.
     * Both PDF switches are saved in the same commit.
     */
    public void saveScoreFormat(){
        String content = " ,";

        if (averageSwitch.isChecked()){
            content = content + "true,";
        } else {
            content = content + "false,";
        }
        if (percentSwitch.isChecked()){
            content = content  + "true,";
        } else {
            content = content + "false,";
        }
        if (totalSwitch.isChecked()){
            content = content + "true,";
        } else {
            content = content + "false,";
        }
        if (gradeScaleSwitch.isChecked()){
            content = content + "true,";
        } else {
            content = content + "false,";
        }

        if (minPercentSwitch.isChecked()){
            content = content + "true,";
        } else {
            content = content + "false,";
        }

        // The trailing ", " keeps the last field non-empty, so split still yields eight fields
        // when loadSettings reads the string.
        content = content + minPercent + ", ";

        prefsEditor.putString("scoreFormat",content);

        prefsEditor.putBoolean("pdfColor",pdfColorSwitch.isChecked());
        prefsEditor.putBoolean("pdfIncludePhoto",pdfIncludePhotoSwitch.isChecked());
        prefsEditor.commit();
    }

    /**
     * Writes " ,upper,lower, ", for example " ,70,50, ", matching the indices 1 and 2 that
     * onCreate parses; it is called only after editLimit accepts a value.
     */
    public void saveScoreLimits(){
        String scoreLimits = " ,";
        scoreLimits = scoreLimits + upperLimit + ",";
        scoreLimits = scoreLimits + lowerLimit + ", ";
        prefsEditor.putString("scoreLimits",scoreLimits);

        prefsEditor.commit();
    }

    /**
     * Shows a cancelable message with a single dismiss button; the edit dialogs use it for
     * rejected input.
     */
    public void showAlert(String title, String message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Dismiss), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int id) {
                    }
                });
        dialog.create().show();
    }

    /**
     * With limits 70 and 50 the labels read ">= 70%", "50% - 70%" and "< 50%".
     */
    public void updateRangeLabels(){
        upperRangeView.setText(">= " + (upperLimit) + "%");
        lowerRangeView.setText( lowerLimit + "% - " + (upperLimit) + "%");
        belowRangeView.setText("< " + lowerLimit + "%");
    }

    /**
     * Sets the dark mode switch and the score format controls from preferences and from the
     * scoreFormat field read in onCreate, and ends by writing the minimum percent label.
     */
    public void loadSettings(){
        darkMode = prefs.getBoolean("darkMode",false);
        // The guard is lowered around setChecked so that the listener ignores this programmatic
        // change rather than restarting the activity.
        listenerEnabled = false;
        darkModeSwitch.setChecked(darkMode);
        listenerEnabled = true;

        // The default string splits into eight fields: a space, five true/false values, "50" and a
        // space.
        String[] scoreFormatArray = scoreFormat.split(",");
        if (scoreFormatArray[1].equals("true")){
            averageSwitch.setChecked(true);
        } else {
            averageSwitch.setChecked(false);
        }
        if (scoreFormatArray[2].equals("true")){
            percentSwitch.setChecked(true);
        } else {
            percentSwitch.setChecked(false);
        }
        if (scoreFormatArray[3].equals("true")){
            totalSwitch.setChecked(true);
        } else {
            totalSwitch.setChecked(false);
        }
        // Each length check lets a shorter string load. " ,true,true,true, " splits into five
        // fields, so the grade scale and minimum percent switches stay off and minPercent falls
        // back to 50.
        if (scoreFormatArray.length > 5) {
            if (scoreFormatArray[4].equals("true")) {
                gradeScaleSwitch.setChecked(true);
            } else {
                gradeScaleSwitch.setChecked(false);
            }
        } else{
            gradeScaleSwitch.setChecked(false);
        }

        if(scoreFormatArray.length > 6) {
            if (scoreFormatArray[5].equals("true")) {
                minPercentSwitch.setChecked(true);
            } else {
                minPercentSwitch.setChecked(false);
            }
        } else {
            minPercentSwitch.setChecked(false);
        }
        if (scoreFormatArray.length > 7) {
            // Field 6 is the percent written by saveScoreFormat, "50" in the default string.
            minPercent = Integer.parseInt(scoreFormatArray[6]);
        } else {
            minPercent = 50;
        }
        // The label shows the value with a percent sign; editMinPercent later refreshes it the
        // same way.
        minPercentView.setText(minPercent + "%");
    }
}
