/*
 * Builds the main settings screen in code: a toolbar over a scrolling list of tappable rows, each
 * a circular tinted icon beside a header and a grey description, that open other settings
 * activities or external pages. onCreate reads the dark-mode preference and the deviceType and
 * market extras, sizes everything from the display density, and builds every row once. It then
 * places the rows either as full-width list items or, on screens wider than 580 dp, as two-column
 * grouped cards. Row taps forward density, device type, market and the dark-mode flag as extras.
 * onStart rebuilds the activity when the stored dark-mode flag no longer matches the one the views
 * were built with, and the permission callback and dialog loop through storage request code 101.
 */
package com.apps.ips.rubricscorer2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Values read in onCreate are kept as fields so the anonymous click listeners and the later
 * lifecycle callbacks (onStart, onRequestPermissionsResult) can reuse them after onCreate has
 * returned.
 */
public class SettingsMain extends AppCompatActivity {


    //Variables for saving UserDB
    SharedPreferences preferences;
    /**
     * 0 is the value of Context.MODE_PRIVATE, the mode used to open the UserDB preferences file.
     */
    int prefsMode=0;

    /**
     * Copied from the launching intent's extras; compared with "phone" and "stablet" to decide the
     * orientation lock, and forwarded to most child screens.
     */
    String deviceType;
    /**
     * Also from the extras; the narrow layout uses it to decide whether the security row is shown,
     * and several child screens receive it unchanged.
     */
    String market;

    /**
     * Snapshot of the stored darkMode preference taken in onCreate; every color below is chosen
     * from it once, so onStart compares it with the stored value to detect a change made while
     * this screen was not visible.
     */
    boolean darkMode;

    /**
     * Default display, used only to read the window size in pixels.
     */
    Display display;
    /**
     * Width in physical pixels; in the wide layout it sets the side padding and the tile width.
     */
    int screenWidth;
    /**
     * screenWidth converted to dp and truncated, e.g. 1080 px at density 2.625 gives 411.43,
     * stored as 411, which is below both the 580 and 720 thresholds, so that screen gets the
     * single-column list.
     */
    int screenWidthDp;
    /**
     * Pixels per dp, e.g. 2.0 on an xhdpi screen; every child screen except the apps screen
     * receives it under the extra key "scale".
     */
    float density;
    /**
     * The 5 dp base unit in pixels; at density 2.0 it is 10 px, and most paddings and icon insets
     * below are multiples of it.
     */
    int spacing;

    //Check if user has google play services
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS: a user-recoverable error returns false at once, and any
        // other non-success code also fails the final comparison. Both layouts use it to decide
        // whether the email and classroom rows appear.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
            return false;
        }
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Builds and installs the whole view tree in one pass; views are created, themed, arranged for
     * the screen width and finally handed to setContentView.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load database
        preferences= getSharedPreferences("UserDB", prefsMode);
        preferences.edit();

        //Get system resource for list-like menu selection
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground to a resource id; every row uses it as its
        // background so taps show the platform pressed feedback, which is why each row is also
        // made clickable.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        //Extras
        Bundle extras = getIntent().getExtras();
        // equals is later called on both deviceType and market, so the launching intent must
        // always supply these two strings.
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        // Defaults to light mode when the key has never been written.
        darkMode = preferences.getBoolean("darkMode",false);

        //Set scale
        density  = getResources().getDisplayMetrics().density;
        // Truncated to whole pixels, e.g. density 1.5 gives 7 px rather than 7.5.
        spacing = (int)(5*density);

        //Set screen width
        Point size = new Point();
        display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        // Drives the choice between the list layout and the card layout further down.
        screenWidthDp = (int)(screenWidth/density);

        //Lock activity orientation for handsets
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            //Lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The theme is chosen from the stored flag; the toolbar, backgrounds and text colors below
        // are still colored by hand from the same flag.
        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        }
        else {
            setTheme(R.style.AppTheme);
        }

        //Set toolbar
        Toolbar toolbar = new Toolbar(this);
        // The toolbar is created in code and becomes the support action bar, so
        // getSupportActionBar() below returns a bar wrapping it; it is placed at the top of the
        // root layout a few steps later.
        setSupportActionBar(toolbar);

        //Set ActionBar icon options
        Drawable back_arrow = getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            // A MULTIPLY filter scales each color channel of the arrow by the given color: white
            // leaves the drawable's colors unchanged, while dark gray darkens them.
            back_arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            back_arrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        // Shows the up arrow; onOptionsItemSelected turns its android.R.id.home tap into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(back_arrow);
        toolbar.setTitle(this.getString(R.string.MenuSettings));


        //Create main layout
        LinearLayout ll = new LinearLayout(this);
        // Root vertical container: the toolbar first, then the ScrollView added at the end of
        // onCreate.
        ll.setOrientation(LinearLayout.VERTICAL);
        if (darkMode) {
            ll.setBackgroundColor(Color.BLACK);
        }
        else {
            ll.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        ll.addView(toolbar);




        // The overflow icon may be absent, hence the null check; it is tinted dark gray in both
        // modes, and mutate() gives this wrapped drawable its own state so the tint does not
        // spread to other users of the same drawable.
        Drawable overflowDrawable = toolbar.getOverflowIcon();
        if (overflowDrawable != null) {
            overflowDrawable = DrawableCompat.wrap(overflowDrawable);
            DrawableCompat.setTint(overflowDrawable.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(overflowDrawable);
        }

        //Set status bar color for Marshmallow and up
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The light-status-bar flag asks for dark status icons over the light toolbar color
            // set on the bar below.
            if (!darkMode) {
                // Dark status bar icons
                int flags = this.getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            }
            else {
                // In dark mode the flags are written back exactly as read, and only the bar color
                // changes to black.
                int flags = this.getWindow().getDecorView().getSystemUiVisibility();
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(Color.BLACK);
            }
        }


        //Heights for layout
        int textScaleBig=16;
        int textScaleSmall=14;
        int mainIconSize=(int)(35*density);
        int optionViewHeight = (int)(70*density);

        //Subscription
        LinearLayout subscription = new LinearLayout(this);
        // Every option row follows this pattern: a horizontal, clickable, fixed-height row with
        // the pressed-feedback background, holding a circular icon and a vertical text column.
        // Each row view is built once and, since a view can have only one parent, must end up in
        // exactly one container in whichever layout branch runs below.
        subscription.setOrientation(LinearLayout.HORIZONTAL);
        subscription.setGravity(Gravity.CENTER_VERTICAL);
        subscription.setClickable(true);
        subscription.setBackgroundResource(outValue.resourceId);
        // Full width by default; the card layout later swaps these params for a fixed width on the
        // first tile of each row.
        subscription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));

        //Icon
        Drawable subIcon = getDrawable(R.drawable.vector_money);
        // Icon recipe shared by all rows: the vector is multiplied by white, drawn inset onto a
        // square bitmap flooded with the row's accent color, and the bitmap is wrapped in a
        // RoundedBitmapDrawable.
        subIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap subBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(subBitmap);
        canvas1.drawColor(Color.rgb(30,128,240));
        // This icon is inset by one spacing unit per side, e.g. 10 px inside a 70 px bitmap at
        // density 2.0, leaving a 50 px glyph; the other rows use the larger spacing*3/2 inset.
        subIcon.setBounds(spacing, spacing, mainIconSize-spacing, mainIconSize-spacing);
        subIcon.draw(canvas1);
        RoundedBitmapDrawable roundedSubDrawable;
        roundedSubDrawable = RoundedBitmapDrawableFactory.create(getResources(), subBitmap);
        // Circular mode clips the square bitmap to a disc, so the accent color shows as a colored
        // circle behind the glyph.
        roundedSubDrawable.setCircular(true);

        ImageView subImageView = new ImageView(this);
        subImageView.setImageDrawable(roundedSubDrawable);
        // Six spacing units of left padding indent the icon from the row edge; the ImageView has
        // no explicit layout params, so it wraps the icon plus its padding.
        subImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        //Text layout
        LinearLayout subText = new LinearLayout(this);
        subText.setGravity(Gravity.CENTER_VERTICAL);
        subText.setOrientation(LinearLayout.VERTICAL);
        // Fills the rest of the row; the vertical gravity centers the header and details lines
        // within the fixed row height.
        subText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        TextView subHeader = new TextView(this);
        subHeader.setPadding(spacing * 2, 0, spacing, 0);
        subHeader.setTextSize(textScaleBig);
        subHeader.setText(this.getString(R.string.Subscription));

        TextView subText2 = new TextView(this);
        subText2.setPadding(spacing*2,0,spacing,0);
        // Details lines use this fixed mid gray in both themes; only the headers change with
        // darkMode further down.
        subText2.setTextColor(Color.rgb(120,120,120));
        subText2.setTextSize(textScaleSmall);
        subText2.setText(this.getString(R.string.SettingsSubscriptionDetails));

        //On click
        subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscription screen with all four shared extras; density travels under
                // the key "scale".
                Intent intent = new Intent(SettingsMain.this, SettingsSubscription.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);
            }
        });

        //Build layout
        subText.addView(subHeader);
        subText.addView(subText2);
        subscription.addView(subImageView);
        subscription.addView(subText);

        //Data backup and restore
        LinearLayout backup = new LinearLayout(this);
        backup.setOrientation(LinearLayout.HORIZONTAL);
        backup.setGravity(Gravity.CENTER_VERTICAL);
        backup.setClickable(true);
        backup.setBackgroundResource(outValue.resourceId);
        backup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));

        //Icon
        Drawable backIcon = getDrawable(R.drawable.vector_storage);
        backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap backBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(backBitmap);
        canvas2.drawColor(Color.rgb(97,173,15));
        // Integer arithmetic multiplies before dividing, so with spacing 5 (density 1.0) the inset
        // is 7 px, not 7.5; at density 2.0 it is 15 px, leaving a 40 px glyph in a 70 px bitmap.
        backIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        backIcon.draw(canvas2);
        RoundedBitmapDrawable roundedBackDrawable;
        roundedBackDrawable = RoundedBitmapDrawableFactory.create(getResources(), backBitmap);
        roundedBackDrawable.setCircular(true);

        ImageView backImageView = new ImageView(this);
        backImageView.setImageDrawable(roundedBackDrawable);
        backImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        //Text layout
        LinearLayout backText = new LinearLayout(this);
        backText.setGravity(Gravity.CENTER_VERTICAL);
        backText.setOrientation(LinearLayout.VERTICAL);
        backText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        TextView backHeader = new TextView(this);
        backHeader.setPadding(spacing * 2, 0, spacing, 0);
        backHeader.setTextSize(textScaleBig);
        backHeader.setText(this.getString(R.string.BackupRestore));

        TextView backText2 = new TextView(this);
        backText2.setPadding(spacing*2,0,spacing,0);
        backText2.setTextColor(Color.rgb(120,120,120));
        backText2.setTextSize(textScaleSmall);
        backText2.setText(this.getString(R.string.SettingsBackupDetails));

        //On click
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target and extras as the permission-granted path in
                // onRequestPermissionsResult, which also opens this screen.
                Intent intent = new Intent(SettingsMain.this, SettingsBackup.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);
            }
        });

        //Build layout
        backText.addView(backHeader);
        backText.addView(backText2);
        backup.addView(backImageView);
        backup.addView(backText);

        //Main Display
        LinearLayout ll3 = new LinearLayout(this);
        ll3.setOrientation(LinearLayout.HORIZONTAL);
        ll3.setGravity(Gravity.CENTER_VERTICAL);
        ll3.setClickable(true);
        ll3.setBackgroundResource(outValue.resourceId);
        ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));
        ll3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display screen receives scale, deviceType and darkMode but no market extra.
                Intent intent = new Intent(SettingsMain.this, SettingsMainDisplay.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            }
        });

        //Text layout
        LinearLayout ll3b = new LinearLayout(this);
        ll3b.setGravity(Gravity.CENTER_VERTICAL);
        ll3b.setOrientation(LinearLayout.VERTICAL);
        ll3b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable mainIcon = getDrawable(R.drawable.l_action_display);
        mainIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap mainBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas3 = new Canvas(mainBitmap);
        canvas3.drawColor(Color.rgb(253,150,31));
        mainIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        mainIcon.draw(canvas3);
        RoundedBitmapDrawable roundedMainDrawable;
        roundedMainDrawable = RoundedBitmapDrawableFactory.create(getResources(), mainBitmap);
        roundedMainDrawable.setCircular(true);

        ImageView mainImageView = new ImageView(this);
        mainImageView.setImageDrawable(roundedMainDrawable);
        mainImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        TextView displayHeader = new TextView(this);
        displayHeader.setPadding(spacing * 2, 0, spacing, 0);
        displayHeader.setTextSize(textScaleBig);
        displayHeader.setText(this.getString(R.string.MainDisplay));

        //Text
        TextView displayText2 = new TextView(this);
        displayText2.setPadding(spacing*2,0,spacing,0);
        displayText2.setTextColor(Color.rgb(120,120,120));
        displayText2.setTextSize(textScaleSmall);
        displayText2.setText(this.getString(R.string.SettingsDisplayDetails));

        //Build Layout
        ll3b.addView(displayHeader);
        ll3b.addView(displayText2);
        ll3.addView(mainImageView);
        ll3.addView(ll3b);

        //PDF header
        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll2.setGravity(Gravity.CENTER_VERTICAL);
        ll2.setClickable(true);
        ll2.setBackgroundResource(outValue.resourceId);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));
        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF header screen receives only scale and darkMode.
                Intent intent = new Intent(SettingsMain.this, SettingsPDFHeader.class);
                intent.putExtra("scale", density);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            }
        });

        //Text layout
        LinearLayout ll2b = new LinearLayout(this);
        ll2b.setGravity(Gravity.CENTER_VERTICAL);
        ll2b.setOrientation(LinearLayout.VERTICAL);
        ll2b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable pdfIcon = getDrawable(R.drawable.l_action_pdf);
        pdfIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap pdfBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(pdfBitmap);
        canvas4.drawColor(Color.rgb(117,42,224));
        pdfIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        pdfIcon.draw(canvas4);
        RoundedBitmapDrawable roundedPDFDrawable;
        roundedPDFDrawable = RoundedBitmapDrawableFactory.create(getResources(), pdfBitmap);
        roundedPDFDrawable.setCircular(true);

        ImageView pdfImageView = new ImageView(this);
        pdfImageView.setImageDrawable(roundedPDFDrawable);
        pdfImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        TextView pdfHeader2 = new TextView(this);
        pdfHeader2.setPadding(spacing * 2, 0, spacing, 0);
        // This gray is replaced by the dark-mode color block before the screen is shown, as is the
        // security header's.
        pdfHeader2.setTextColor(Color.rgb(60,60,60));
        pdfHeader2.setTextSize(textScaleBig);
        pdfHeader2.setText(this.getString(R.string.PDFHeader));

        //Text
        TextView pdfText = new TextView(this);
        pdfText.setPadding(spacing*2,0,spacing,0);
        pdfText.setTextColor(Color.rgb(120,120,120));
        pdfText.setTextSize(textScaleSmall);
        pdfText.setText(this.getString(R.string.SettingsPDFHeaderDetails));

        //Build Layout
        ll2b.addView(pdfHeader2);
        ll2b.addView(pdfText);
        ll2.addView(pdfImageView);
        ll2.addView(ll2b);




        //Security
        LinearLayout security = new LinearLayout(this);
        security.setOrientation(LinearLayout.HORIZONTAL);
        security.setGravity(Gravity.CENTER_VERTICAL);
        security.setClickable(true);
        security.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,optionViewHeight));
        security.setBackgroundResource(outValue.resourceId);

        //Text layout
        LinearLayout sc = new LinearLayout(this);
        sc.setGravity(Gravity.CENTER_VERTICAL);
        sc.setOrientation(LinearLayout.VERTICAL);
        sc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable pinIcon = this.getDrawable(R.drawable.vector_key);
        pinIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap iconBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas5 = new Canvas(iconBitmap);
        canvas5.drawColor(Color.rgb(234,64,122));
        pinIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        pinIcon.draw(canvas5);
        RoundedBitmapDrawable roundedPINDrawable;
        roundedPINDrawable = RoundedBitmapDrawableFactory.create(getResources(), iconBitmap);
        roundedPINDrawable.setCircular(true);

        ImageView pinImageView = new ImageView(this);
        pinImageView.setImageDrawable(roundedPINDrawable);
        pinImageView.setPadding(spacing*6,spacing, spacing*2,spacing);

        TextView securityHeader = new TextView(this);
        securityHeader.setPadding(spacing * 2, 0, spacing, 0);
        securityHeader.setTextColor(Color.rgb(60,60,60));
        securityHeader.setTextSize(textScaleBig);
        securityHeader.setText(this.getString(R.string.Security));

        //Text 1
        TextView securityText = new TextView(this);
        securityText.setPadding(spacing*2,0,spacing,0);
        securityText.setTextColor(Color.rgb(120,120,120));
        securityText.setTextSize(textScaleSmall);
        securityText.setText(this.getString(R.string.SettingsSecurityDetails));

        //On click
        security.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Security row target; in the narrow list this row is left out when market equals
                // the one store string checked there, while the card layout always includes it.
                Intent intent = new Intent(SettingsMain.this, SettingsSecurity.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            }
        });

        //Build Layout
        sc.addView(securityHeader);
        sc.addView(securityText);
        security.addView(pinImageView);
        security.addView(sc);

        //Cloud
        LinearLayout cloud = new LinearLayout(this);
        cloud.setOrientation(LinearLayout.HORIZONTAL);
        cloud.setGravity(Gravity.CENTER_VERTICAL);
        cloud.setClickable(true);
        cloud.setBackgroundResource(outValue.resourceId);
        cloud.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));

        //Cloud Layout
        LinearLayout cl = new LinearLayout(this);
        cl.setGravity(Gravity.CENTER_VERTICAL);
        cl.setOrientation(LinearLayout.VERTICAL);
        cl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        TextView cloudHeader = new TextView(this);
        cloudHeader.setPadding(spacing*2,0,spacing,0);
        cloudHeader.setTextSize(textScaleBig);
        cloudHeader.setText(this.getString(R.string.CloudOptions));

        //Text 1
        TextView cloudText2 = new TextView(this);
        cloudText2.setPadding(spacing*2,0,spacing,0);
        cloudText2.setTextColor(Color.rgb(120,120,120));
        cloudText2.setTextSize(textScaleSmall);
        cloudText2.setText(this.getString(R.string.SettingsCloudDetails));

        //Icon
        Drawable cloudIcon = getDrawable(R.drawable.vector_cloud);
        cloudIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap cloudBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas6 = new Canvas(cloudBitmap);
        canvas6.drawColor(Color.rgb(140,140,140));
        cloudIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        cloudIcon.draw(canvas6);
        RoundedBitmapDrawable roundedCloudDrawable;
        roundedCloudDrawable = RoundedBitmapDrawableFactory.create(getResources(), cloudBitmap);
        roundedCloudDrawable.setCircular(true);

        ImageView cloudImageView = new ImageView(this);
        cloudImageView.setImageDrawable(roundedCloudDrawable);
        cloudImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        //On Click
        cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cloud account screen with all four shared extras; in both layouts this
                // row is shown regardless of Play services.
                Intent intent = new Intent(SettingsMain.this, SettingsCloudAccount.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);
            }
        });

        //Build Layout
        cl.addView(cloudHeader);
        cl.addView(cloudText2);
        cloud.addView(cloudImageView);
        cloud.addView(cl);

        //Bulk Email
        LinearLayout email = new LinearLayout(this);
        email.setOrientation(LinearLayout.HORIZONTAL);
        email.setGravity(Gravity.CENTER_VERTICAL);
        email.setClickable(true);
        email.setBackgroundResource(outValue.resourceId);
        email.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));

        //Email Layout
        LinearLayout el = new LinearLayout(this);
        el.setGravity(Gravity.CENTER_VERTICAL);
        el.setOrientation(LinearLayout.VERTICAL);
        el.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Headers
        TextView emailHeader = new TextView(this);
        emailHeader.setPadding(spacing*2,0,spacing,0);
        emailHeader.setTextSize(textScaleBig);
        emailHeader.setText(this.getString(R.string.BulkEmail));

        TextView emailText2 = new TextView(this);
        emailText2.setPadding(spacing*2,0,spacing,0);
        emailText2.setTextColor(Color.rgb(120,120,120));
        emailText2.setTextSize(textScaleSmall);
        emailText2.setText(this.getString(R.string.SettingsMessagingDetails));

        //Icon
        Drawable emailIcon = getDrawable(R.drawable.vector_email);
        emailIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap emailBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas7 = new Canvas(emailBitmap);
        canvas7.drawColor(Color.rgb(23,90,226));
        emailIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        emailIcon.draw(canvas7);
        RoundedBitmapDrawable roundedEmailDrawable;
        roundedEmailDrawable = RoundedBitmapDrawableFactory.create(getResources(), emailBitmap);
        roundedEmailDrawable.setCircular(true);

        ImageView emailImageView = new ImageView(this);
        emailImageView.setImageDrawable(roundedEmailDrawable);
        emailImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        //On Click
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and classroom rows appear only when checkPlayServices() returns true, in
                // both layouts.
                Intent intent = new Intent(SettingsMain.this, SettingsBulkEmailOptions.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            }
        });
        //Build Layout
        el.addView(emailHeader);
        el.addView(emailText2);
        email.addView(emailImageView);
        email.addView(el);

        //Google Classroom
        LinearLayout classroom = new LinearLayout(this);
        classroom.setOrientation(LinearLayout.HORIZONTAL);
        classroom.setGravity(Gravity.CENTER_VERTICAL);
        classroom.setClickable(true);
        classroom.setBackgroundResource(outValue.resourceId);
        classroom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));

        //Classroom Layout
        LinearLayout cll = new LinearLayout(this);
        cll.setGravity(Gravity.CENTER_VERTICAL);
        cll.setOrientation(LinearLayout.VERTICAL);
        cll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Headers
        TextView classroomHeader = new TextView(this);
        classroomHeader.setPadding(spacing*2,0,spacing,0);
        classroomHeader.setTextSize(textScaleBig);
        // Unlike the other headers, this one is a literal string rather than a string resource.
        classroomHeader.setText("Google Classroom");

        TextView classroomText2 = new TextView(this);
        classroomText2.setPadding(spacing*2,0,spacing,0);
        classroomText2.setTextSize(textScaleSmall);
        classroomText2.setText(this.getString(R.string.SettingsClassroomDetails));
        classroomText2.setTextColor(Color.rgb(120,120,120));

        //Icon
        Drawable classroomIcon = getDrawable(R.drawable.vector_classroom);
        classroomIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap classroomBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas8 = new Canvas(classroomBitmap);
        canvas8.drawColor(Color.rgb(26,193,66));
        classroomIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        classroomIcon.draw(canvas8);
        RoundedBitmapDrawable roundedClassroomDrawable;
        roundedClassroomDrawable = RoundedBitmapDrawableFactory.create(getResources(), classroomBitmap);
        roundedClassroomDrawable.setCircular(true);

        ImageView classroomImageView = new ImageView(this);
        classroomImageView.setImageDrawable(roundedClassroomDrawable);
        classroomImageView.setPadding(spacing*6,spacing,spacing*2,spacing);

        //On Click
        classroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsGoogleClassroom.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);
            }
        });
        //Build Layout
        cll.addView(classroomHeader);
        cll.addView(classroomText2);
        classroom.addView(classroomImageView);
        classroom.addView(cll);

        //Apps
        LinearLayout apps = new LinearLayout(this);
        apps.setOrientation(LinearLayout.HORIZONTAL);
        apps.setGravity(Gravity.CENTER_VERTICAL);
        apps.setClickable(true);
        apps.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));
        apps.setBackgroundResource(outValue.resourceId);

        //Text Layout
        LinearLayout appsTextLayout = new LinearLayout(this);
        appsTextLayout.setGravity(Gravity.CENTER_VERTICAL);
        appsTextLayout.setOrientation(LinearLayout.VERTICAL);
        appsTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable appsIcon = this.getDrawable(R.drawable.vector_apps);
        appsIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap appsBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas9 = new Canvas(appsBitmap);
        canvas9.drawColor(Color.rgb(177,42,224));
        appsIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        appsIcon.draw(canvas9);
        RoundedBitmapDrawable roundedAppsDrawable;
        roundedAppsDrawable = RoundedBitmapDrawableFactory.create(getResources(), appsBitmap);
        roundedAppsDrawable.setCircular(true);

        ImageView appsImageView = new ImageView(this);
        appsImageView.setImageDrawable(roundedAppsDrawable);
        appsImageView.setPadding(spacing*6,spacing, spacing*2,spacing);


        TextView appsText = new TextView(this);
        appsText.setPadding(spacing*2,0,spacing,0);
        appsText.setTextSize(textScaleBig);
        appsText.setText(this.getString(R.string.MenuOtherApps));

        TextView appsText2 = new TextView(this);
        appsText2.setPadding(spacing*2,0,spacing,0);
        appsText2.setTextColor(Color.rgb(120,120,120));
        appsText2.setTextSize(textScaleSmall);
        appsText2.setText(this.getString(R.string.SettingsAppsDetails));


        //On Click
        apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The apps screen gets market, deviceType and darkMode but no scale extra.
                Intent intent = new Intent(SettingsMain.this, OtherApps.class);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            }
        });

        //Build Layout
        appsTextLayout.addView(appsText);
        appsTextLayout.addView(appsText2);
        apps.addView(appsImageView);
        apps.addView(appsTextLayout);

        //Facebook
        LinearLayout facebook = new LinearLayout(this);
        facebook.setOrientation(LinearLayout.HORIZONTAL);
        facebook.setGravity(Gravity.CENTER_VERTICAL);
        facebook.setClickable(true);
        facebook.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));
        facebook.setBackgroundResource(outValue.resourceId);

        //Text Layout
        LinearLayout fb = new LinearLayout(this);
        fb.setGravity(Gravity.CENTER_VERTICAL);
        fb.setOrientation(LinearLayout.VERTICAL);
        fb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable fbIcon = this.getDrawable(R.drawable.vector_facebook);
        fbIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap fbBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas10 = new Canvas(fbBitmap);
        canvas10.drawColor(Color.rgb(29,49,138));
        fbIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        fbIcon.draw(canvas10);
        RoundedBitmapDrawable roundedFBDrawable;
        roundedFBDrawable = RoundedBitmapDrawableFactory.create(getResources(), fbBitmap);
        roundedFBDrawable.setCircular(true);

        ImageView fbImageView = new ImageView(this);
        fbImageView.setImageDrawable(roundedFBDrawable);
        fbImageView.setPadding(spacing*6,spacing, spacing*2,spacing);


        //Header Text
        TextView fbText = new TextView(this);
        fbText.setPadding(spacing*2,0,spacing,0);
        fbText.setTextSize(textScaleBig);
        fbText.setText(this.getString(R.string.FollowOnFacebook));

        //Body Text
        TextView fbText2 = new TextView(this);
        fbText2.setPadding(spacing*2,0,spacing,0);
        fbText2.setTextColor(Color.rgb(120,120,120));
        fbText2.setTextSize(textScaleSmall);
        fbText2.setText(this.getString(R.string.SettingsFacebookDetails));


        //On Click
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                Intent intent;
                boolean installed;
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed, so reaching the next line means it is present; flags 0 asks for
                    // no extra metadata.
                    getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }

                // With the app installed the page opens through the app's own URI scheme;
                // otherwise ACTION_VIEW hands the web address to whatever app handles it.
                if(installed){
                    uri = Uri.parse("fb://page/100000000000001");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                else {
                    uri = Uri.parse("http://www.facebook.com/ExampleAppPage");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        //Build layout
        fb.addView(fbText);
        fb.addView(fbText2);
        facebook.addView(fbImageView);
        facebook.addView(fb);

        //YouTube tutorials
        LinearLayout youtube = new LinearLayout(this);
        youtube.setOrientation(LinearLayout.HORIZONTAL);
        youtube.setGravity(Gravity.CENTER_VERTICAL);
        youtube.setClickable(true);
        youtube.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionViewHeight));
        youtube.setBackgroundResource(outValue.resourceId);

        //Text layout
        LinearLayout yt = new LinearLayout(this);
        yt.setGravity(Gravity.CENTER_VERTICAL);
        yt.setOrientation(LinearLayout.VERTICAL);
        yt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //Icon
        Drawable ytIcon = this.getDrawable(R.drawable.vector_youtube);
        ytIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap ytBitmap = Bitmap.createBitmap(mainIconSize, mainIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas11 = new Canvas(ytBitmap);
        canvas11.drawColor(Color.rgb(117,42,224));
        ytIcon.setBounds(spacing*3/2, spacing*3/2, mainIconSize-(spacing*3/2), mainIconSize-(spacing*3/2));
        ytIcon.draw(canvas11);
        RoundedBitmapDrawable roundedYTDrawable;
        roundedYTDrawable = RoundedBitmapDrawableFactory.create(getResources(), ytBitmap);
        roundedYTDrawable.setCircular(true);

        ImageView ytImageView = new ImageView(this);
        ytImageView.setImageDrawable(roundedYTDrawable);
        ytImageView.setPadding(spacing*6,spacing, spacing*2,spacing);


        TextView ytText = new TextView(this);
        ytText.setPadding(spacing*2,0,spacing,0);
        ytText.setTextSize(textScaleBig);
        ytText.setText(this.getString(R.string.YouTubeTutorials));

        TextView ytText2 = new TextView(this);
        ytText2.setPadding(spacing*2,0,spacing,0);
        ytText2.setTextColor(Color.rgb(120,120,120));
        ytText2.setTextSize(textScaleSmall);
        ytText2.setText(this.getString(R.string.SettingsYoutubeDetails));


        //On Click
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system pick the app that handles the playlist URL.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=PLexamplePlaylist000000000000000000"));
                startActivity(i);
            }
        });

        //Build Layout
        yt.addView(ytText);
        yt.addView(ytText2);
        youtube.addView(ytImageView);
        youtube.addView(yt);


        // All eleven row headers are colored here in one place, after every row exists: near white
        // on the dark theme, near black on the light one.
        if (darkMode) {
            subHeader.setTextColor(Color.rgb(230,230,230));
            backHeader.setTextColor(Color.rgb(230,230,230));
            displayHeader.setTextColor(Color.rgb(230,230,230));
            pdfHeader2.setTextColor(Color.rgb(230,230,230));
            securityHeader.setTextColor(Color.rgb(230,230,230));
            cloudHeader.setTextColor(Color.rgb(230,230,230));
            emailHeader.setTextColor(Color.rgb(230,230,230));
            classroomHeader.setTextColor(Color.rgb(230,230,230));
            appsText.setTextColor(Color.rgb(230,230,230));
            fbText.setTextColor(Color.rgb(230,230,230));
            ytText.setTextColor(Color.rgb(230,230,230));
        }
        else {
            subHeader.setTextColor(Color.rgb(30,30,30));
            backHeader.setTextColor(Color.rgb(30,30,30));
            displayHeader.setTextColor(Color.rgb(30,30,30));
            pdfHeader2.setTextColor(Color.rgb(30,30,30));
            securityHeader.setTextColor(Color.rgb(30,30,30));
            cloudHeader.setTextColor(Color.rgb(30,30,30));
            emailHeader.setTextColor(Color.rgb(30,30,30));
            classroomHeader.setTextColor(Color.rgb(30,30,30));
            appsText.setTextColor(Color.rgb(30,30,30));
            fbText.setTextColor(Color.rgb(30,30,30));
            ytText.setTextColor(Color.rgb(30,30,30));
        }

        //Set content view
        ScrollView sv = new ScrollView(this);
        // ScrollView takes a single direct child, so this vertical wrapper receives either the
        // grouped cards or the plain rows.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Above 720 dp a tenth of the pixel width pads each side, e.g. 1600 px gives 160 px
        // margins; disabling clipping lets the cards' elevation shadows draw past their bounds
        // instead of being cut at the padding.
        if (screenWidthDp > 720) {
            layout.setPadding(screenWidth/10,0,screenWidth/10,0);
            layout.setClipToPadding(false);
            layout.setClipChildren(false);
        }

        // Card layout for screens wider than 580 dp. WIDTH is the pixel width of the first tile in
        // each row: half the screen by default, 8/20 above 720 dp so two tiles exactly fill the
        // padded width, e.g. 1600 px gives 640 px tiles beside 2x160 px padding. The second tile
        // in a row keeps MATCH_PARENT and takes the remaining space.
        if (screenWidthDp > 580) {
            int WIDTH = screenWidth/2;

            if (screenWidthDp > 720) {
                WIDTH = screenWidth*8/20;
            }

            //Subscription section
            LinearLayout subscriptionLayout = new LinearLayout(this);
            subscriptionLayout.setOrientation(LinearLayout.VERTICAL);
            // Every card uses this rounded white background; in dark mode a MULTIPLY filter with
            // 30,30,30 turns white into that dark gray, since white times a color yields the
            // color.
            subscriptionLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                subscriptionLayout.getBackground().setColorFilter(Color.rgb(30,30,30),PorterDuff.Mode.MULTIPLY);
            }
            // setElevation takes pixels, so 10 here is not scaled by density.
            subscriptionLayout.setElevation(10);

            //Header
            TextView subscriptionHeaderView = new TextView(this);
            subscriptionHeaderView.setText(this.getString(R.string.Subscription));
            subscriptionHeaderView.setTypeface(null, Typeface.BOLD);
            subscriptionHeaderView.setTextSize(textScaleSmall);
            if (darkMode) {
                subscriptionHeaderView.setTextColor(Color.WHITE);
            }
            else {
                subscriptionHeaderView.setTextColor(Color.rgb(30,30,30));
            }
            // Same six-unit left indent as the row icons, so the card title lines up with the
            // icons below it.
            subscriptionHeaderView.setPadding(spacing*6,spacing*2,spacing,spacing*2);

            //Build subscriptionLayout
            subscriptionLayout.addView(subscriptionHeaderView);
            subscriptionLayout.addView(subscription);
            // Replaces the full-width params from creation so this lone tile matches the
            // first-column width used in the other cards.
            subscription.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));

            //Data section
            LinearLayout dataLayout = new LinearLayout(this);
            dataLayout.setOrientation(LinearLayout.VERTICAL);
            dataLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                dataLayout.getBackground().setColorFilter(Color.rgb(30,30,30),PorterDuff.Mode.MULTIPLY);
            }
            dataLayout.setElevation(10);

            //Header
            TextView dataHeaderView = new TextView(this);
            dataHeaderView.setText(this.getString(R.string.AppData));
            dataHeaderView.setTypeface(null, Typeface.BOLD);
            dataHeaderView.setTextSize(textScaleSmall);
            if (darkMode) {
                dataHeaderView.setTextColor(Color.WHITE);
            }
            else {
                dataHeaderView.setTextColor(Color.rgb(30,30,30));
            }
            dataHeaderView.setPadding(spacing*6,spacing*2,spacing,spacing*2);

            //First row
            LinearLayout dataChunkOne = new LinearLayout(this);
            dataChunkOne.setOrientation(LinearLayout.HORIZONTAL);
            // backup becomes the fixed-width left tile and security fills the rest of the row.
            backup.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));
            dataChunkOne.addView(backup);
            dataChunkOne.addView(security);


            //Build dataLayout
            dataLayout.addView(dataHeaderView);
            dataLayout.addView(dataChunkOne);


            //Personalize section
            LinearLayout personalizeLayout = new LinearLayout(this);
            personalizeLayout.setOrientation(LinearLayout.VERTICAL);
            personalizeLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                personalizeLayout.getBackground().setColorFilter(Color.rgb(30,30,30),PorterDuff.Mode.MULTIPLY);
            }
            personalizeLayout.setElevation(10);

            //Header
            TextView personalizeHeaderView = new TextView(this);
            personalizeHeaderView.setText(this.getString(R.string.PersonalizeOptions));
            personalizeHeaderView.setTypeface(null, Typeface.BOLD);
            personalizeHeaderView.setTextSize(textScaleSmall);
            if (darkMode) {
                personalizeHeaderView.setTextColor(Color.WHITE);
            }
            else {
                personalizeHeaderView.setTextColor(Color.rgb(30,30,30));
            }
            personalizeHeaderView.setPadding(spacing*6,spacing*2,spacing,spacing*2);

            //First row
            LinearLayout dataChunkTwo = new LinearLayout(this);
            dataChunkTwo.setOrientation(LinearLayout.HORIZONTAL);
            // Display settings on the left at WIDTH, PDF header filling the right.
            ll3.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));
            dataChunkTwo.addView(ll3);
            dataChunkTwo.addView(ll2);

            //Build Layout
            personalizeLayout.addView(personalizeHeaderView);
            personalizeLayout.addView(dataChunkTwo);


            //Linked accounts section
            LinearLayout accountsLayout = new LinearLayout(this);
            accountsLayout.setOrientation(LinearLayout.VERTICAL);
            accountsLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                accountsLayout.getBackground().setColorFilter(Color.rgb(30,30,30),PorterDuff.Mode.MULTIPLY);
            }
            accountsLayout.setElevation(10);

            //Header
            TextView accountsHeaderView = new TextView(this);
            accountsHeaderView.setText(this.getString(R.string.Linkedaccounts));
            accountsHeaderView.setTypeface(null, Typeface.BOLD);
            accountsHeaderView.setTextSize(textScaleSmall);
            if (darkMode) {
                accountsHeaderView.setTextColor(Color.WHITE);
            }
            else {
                accountsHeaderView.setTextColor(Color.rgb(30,30,30));
            }
            accountsHeaderView.setPadding(spacing*6,spacing*2,spacing,spacing*2);

            //First row
            LinearLayout dataChunkThree = new LinearLayout(this);
            dataChunkThree.setOrientation(LinearLayout.HORIZONTAL);
            // email takes the left column and classroom fills the rest of the row.
            email.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));
            dataChunkThree.addView(email);
            dataChunkThree.addView(classroom);

            //Second row
            LinearLayout dataChunkFour = new LinearLayout(this);
            dataChunkFour.setOrientation(LinearLayout.HORIZONTAL);
            // cloud sits alone in a second row at first-column width.
            cloud.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));
            dataChunkFour.addView(cloud);

            //Build Layout
            accountsLayout.addView(accountsHeaderView);
            // The email and classroom row is added only when checkPlayServices() reports success;
            // the cloud row below is always added.
            if (checkPlayServices()) {
                accountsLayout.addView(dataChunkThree);
            }
            accountsLayout.addView(dataChunkFour);


            //Misc section
            LinearLayout miscLayout = new LinearLayout(this);
            miscLayout.setOrientation(LinearLayout.VERTICAL);
            miscLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                miscLayout.getBackground().setColorFilter(Color.rgb(30,30,30),PorterDuff.Mode.MULTIPLY);
            }
            miscLayout.setElevation(10);

            //Header
            TextView miscHeaderView = new TextView(this);
            miscHeaderView.setText(this.getString(R.string.Miscellaneous));
            miscHeaderView.setTypeface(null, Typeface.BOLD);
            miscHeaderView.setTextSize(textScaleSmall);
            if (darkMode) {
                miscHeaderView.setTextColor(Color.WHITE);
            }
            else {
                miscHeaderView.setTextColor(Color.rgb(30,30,30));
            }
            miscHeaderView.setPadding(spacing*6,spacing*2,spacing,spacing*2);

            //First row
            LinearLayout dataChunkFive = new LinearLayout(this);
            dataChunkFive.setOrientation(LinearLayout.HORIZONTAL);
            facebook.setLayoutParams(new LinearLayout.LayoutParams(WIDTH,optionViewHeight));
            dataChunkFive.addView(facebook);
            // The apps tile joins this row only on API 24 (N) and later; the narrow list adds it
            // on every API level.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                dataChunkFive.addView(apps);
            }

            //Second row
            LinearLayout dataChunkSix = new LinearLayout(this);
            dataChunkSix.setOrientation(LinearLayout.HORIZONTAL);
            // youtube keeps its full-width params, so it spans the whole card on its own row.
            dataChunkSix.addView(youtube);

            //Build Layout
            miscLayout.addView(miscHeaderView);
            miscLayout.addView(dataChunkFive);
            miscLayout.addView(dataChunkSix);

            //add to main
            TextView header0 = new TextView(this);
            // Empty TextViews act as vertical spacers: size-6 text still takes one line height
            // between cards, and the size-20 footer leaves more room after the last card.
            header0.setText("");
            header0.setTextSize(6);
            layout.addView(header0);
            layout.addView(subscriptionLayout);

            TextView header02 = new TextView(this);
            header02.setText("");
            header02.setTextSize(6);
            layout.addView(header02);

            layout.addView(dataLayout);

            TextView header03 = new TextView(this);
            header03.setText("");
            header03.setTextSize(6);
            layout.addView(header03);
            layout.addView(personalizeLayout);

            TextView header04 = new TextView(this);
            header04.setText("");
            header04.setTextSize(6);
            layout.addView(header04);
            layout.addView(accountsLayout);

            TextView header05 = new TextView(this);
            header05.setText("");
            header05.setTextSize(6);
            layout.addView(header05);
            layout.addView(miscLayout);

            TextView footer = new TextView(this);
            footer.setText("");
            footer.setTextSize(20);
            layout.addView(footer);
        }
        else {
            // Narrow list: each row keeps its full width and is stacked in this order; security is
            // left out for the one market value checked, and classroom then email appear only when
            // Play services report success.
            layout.addView(subscription);
            layout.addView(backup);
            layout.addView(ll3);
            layout.addView(ll2);
            if (!market.equals("Amazon")) {
                layout.addView(security);
            }
            if (checkPlayServices()) {
                layout.addView(classroom);
                layout.addView(email);
            }
            layout.addView(cloud);
            layout.addView(apps);
            layout.addView(facebook);
            layout.addView(youtube);
        }


        // The wrapper goes into the ScrollView, the ScrollView under the toolbar in the root, and
        // setContentView installs the finished tree.
        sv.addView(layout);


        //Add main view
        ll.addView(sv);

        setContentView(ll);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        // Returning true makes the inflated menu_blank menu show on the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow arrives as android.R.id.home; finish() closes this screen, and every item,
        // the arrow included, is still passed on to super.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only request code 101, the code the storage dialog's Retry button sends; any other
     * code falls through the switch and is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Granted: open the backup screen with the same four extras the backup row
                    // sends.
                    Intent intent = new Intent(this, SettingsBackup.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("darkMode", darkMode);
                    startActivity(intent);
                }

                else {
                    // Denied or cancelled: explain and offer another request, whose answer comes
                    // back here with code 101 again.
                    showStoragePermissionDialog();
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //
        // Recreate if the dark mode preference changed
        //
        boolean storedDarkMode = preferences.getBoolean("darkMode", false);
        // onStart also runs when this screen returns to the foreground, so a darkMode value
        // changed meanwhile triggers recreate(), which reruns onCreate and rebuilds every view
        // with the new flag.
        if (storedDarkMode != darkMode) recreate();
    }

    /**
     * Explains a refused storage permission and offers to ask again; the flow can repeat as many
     * times as the user picks Retry.
     */
    public void showStoragePermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.PermissionDenied));
        // The first paragraph is fixed text and the second a string resource; setCancelable(true)
        // lets back or an outside tap close the dialog without a new request.
        builder.setMessage("The storage permission is needed to save and restore backup files.\n\n"+this.getString(R.string.AreYouSureDenyPermission))
                .setCancelable(true)
                .setPositiveButton(SettingsMain.this.getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry requests WRITE_EXTERNAL_STORAGE again with code 101, so the result
                        // returns to onRequestPermissionsResult and may show this dialog once
                        // more.
                        ActivityCompat.requestPermissions(SettingsMain.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                    }
                })
                .setNegativeButton(SettingsMain.this.getString(R.string.ImSure), new DialogInterface.OnClickListener() {
                    // The negative button only closes the dialog; no permission request and no
                    // navigation follow.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
