/*
 * Builds a scrollable screen of up to five cards entirely in code, each card showing another app's
 * icon, title and description, and opens that app's store page when a card is tapped. onCreate
 * reads the market, device type and dark-mode flag from the launching intent, chooses the theme
 * and colors, and fills parallel view arrays indexed 0 to 4. It then places the cards in one
 * column, or in two columns when the screen is wider than 900 dp. The market field is set once in
 * onCreate and is read later by every click listener to pick a URI scheme. The toolbar's up arrow
 * closes the activity through onOptionsItemSelected.
 */
package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class OtherApps extends AppCompatActivity {

    /**
     * screenWidth is in pixels, and screenWidthDp is that width divided by density and truncated:
     * 1080 px at density 2.625 gives 411 dp.
     */
    int screenWidth,screenWidthDp;
    /**
     * Set in onCreate to 5 dp in pixels; it is the base unit for most of the padding on this
     * screen.
     */
    int spacing;
    float density;
    /**
     * Store key compared with "Google", "Amazon" and "SS" in the click listeners and the layout
     * code; any other value makes each listener build an empty URI.
     */
    String market;
    /**
     * Only "phone" and "stablet" are checked, and both lock the screen to portrait; any other
     * value leaves rotation free.
     */
    String deviceType;
    /**
     * Replaced by the intent extra in onCreate, so the false default only holds before that.
     */
    boolean darkMode=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resolved resource id becomes each card row's background inside the loop, so it has
        // to be resolved before the loop runs.
        TypedValue typedValue = new TypedValue(); // Used to get ripple effect when clicking
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        // The intent must carry extras that include "market" and "deviceType". A missing
        // "darkMode" reads as false.
        Bundle thisBundle = this.getIntent().getExtras();
        market=thisBundle.getString("market");
        deviceType=thisBundle.getString("deviceType");
        darkMode=thisBundle.getBoolean("darkMode");

        density=getResources().getDisplayMetrics().density;

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // keep small screens in portrait
        }

        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        Point size = new Point();
        // The size is in pixels and is read once, so a later rotation does not change the card
        // widths chosen here.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenWidthDp = (int) (screenWidth / density);

        // At density 2 this is 10 px, so the 2*spacing padding below is 20 px.
        spacing= (int) (5 * density);

        ScrollView scrollView=new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);

        // This horizontal, centered row is the only child of the scroll view. It holds the single
        // column, or a spacer and the two-column block followed by scrollMainLayout1.
        LinearLayout bigLayoutWide=new LinearLayout(this);
        bigLayoutWide.setOrientation(LinearLayout.HORIZONTAL);
        bigLayoutWide.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout scrollMainLayout1=new LinearLayout(this);
        scrollMainLayout1.setOrientation(LinearLayout.VERTICAL);
        scrollMainLayout1.setPadding(2*spacing,2*spacing,2*spacing,2*spacing);
        // Turning off clipping lets the cards' elevation shadows draw into the padding instead of
        // being cut off.
        scrollMainLayout1.setClipToPadding(false);

        LinearLayout bigLayout=new LinearLayout(this);
        bigLayout.setOrientation(LinearLayout.VERTICAL);

        if (darkMode) {
            bigLayout.setBackgroundColor(Color.BLACK);
        } else {
            bigLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
        }

        Toolbar toolbar=new Toolbar(this);
        // Once the toolbar is the action bar, getSupportActionBar returns it and its menu and home
        // taps reach onCreateOptionsMenu and onOptionsItemSelected.
        setSupportActionBar(toolbar);

        Drawable upArrow=getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        toolbar.setTitle(getString(R.string.MenuOtherApps));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow); //your drawable recource icon
        bigLayout.addView(toolbar);

        // The overflow icon is tinted dark gray in both themes. Wrapping and mutating it keeps the
        // tint from changing the drawable shared with other users.
        Drawable overflow= toolbar.getOverflowIcon();
        if(overflow != null) {
            overflow = DrawableCompat.wrap(overflow);
            DrawableCompat.setTint(overflow.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(overflow);
        }

        // The light-status-bar flag switches the status bar icons to dark so they stay visible on
        // the light toolbar color. In dark mode the flags are written back unchanged.
        if (!darkMode) {
            int flags=getWindow().getDecorView().getSystemUiVisibility();
            flags|=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;//SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is LightStatusBar
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
        } else {
            int flags=getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(Color.BLACK);
        }

        int iconPadding=(int) (10 * density);
        // Cards are 300 dp wide, or 400 dp when the screen is wider than 500 dp: at density 2 and
        // 540 dp the card is 800 px.
        int cardWidth=(int) (300 * density);
        if (screenWidthDp>500) {
            cardWidth=(int) (400 * density);
        }

        // A blank 12 dp line gives a gap above the first card and stays in scrollMainLayout1 in
        // both layouts.
        TextView space=new TextView(this);
        space.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        space.setText(" ");
        scrollMainLayout1.addView(space);

        // These are parallel arrays: index k refers to the same card in each one. The listeners
        // and texts below are wired by these fixed indices, 0 to 4.
        LinearLayout[] cardLinearLayout=new LinearLayout[5];
        LinearLayout[] linearLayout1=new LinearLayout[5];
        LinearLayout[] linearLayout2=new LinearLayout[5];
        TextView[] appTitleTxt=new TextView[5];
        TextView[] appDescriptionTxt=new TextView[5];
        ImageView[] imageView=new ImageView[5];
        TextView[] textView=new TextView[5];

        for (int k = 0; k < 5; k++) {
            cardLinearLayout[k]=new LinearLayout(this);
            cardLinearLayout[k].setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams cardLinearParams = new LinearLayout.LayoutParams(
                    cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cardLinearLayout[k].setLayoutParams(cardLinearParams);
            // This is a rounded background. In dark mode it is multiplied by rgb(50,50,50) to
            // darken it.
            cardLinearLayout[k].setBackgroundResource(R.drawable.white_rectangle_with_corners);
            if (darkMode) {
                cardLinearLayout[k].getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
            }
            cardLinearLayout[k].setElevation(5f);

            linearLayout1[k] = new LinearLayout(this);
            linearLayout1[k].setOrientation(LinearLayout.HORIZONTAL);
            linearLayout1[k].setGravity(Gravity.CENTER_VERTICAL);
            linearLayout1[k].setBackgroundColor(Color.WHITE);
            linearLayout1[k].setPadding(spacing, 2 * spacing, spacing, 2 * spacing);

            // Click listeners go on this inner row, not on the card, so the ripple background
            // fills the tapped area.
            linearLayout1[k].setClickable(true);
            linearLayout1[k].setBackgroundResource(typedValue.resourceId);

            linearLayout2[k] = new LinearLayout(this);
            linearLayout2[k].setOrientation(LinearLayout.VERTICAL);
            linearLayout2[k].setGravity(Gravity.CENTER_VERTICAL);

            // Each textView[k] holds a single space at 14 dp and is used only as a vertical gap
            // between cards when the layout is built.
            textView[k] = new TextView(this);
            textView[k].setText(" ");
            textView[k].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            appTitleTxt[k]=new TextView(this);
            appTitleTxt[k].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            if (darkMode) {
                appTitleTxt[k].setTextColor(Color.WHITE);
            } else {
                appTitleTxt[k].setTextColor(Color.rgb(50,50,50));
            }

            appDescriptionTxt[k]=new TextView(this);
            appDescriptionTxt[k].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            if (darkMode) {
                appDescriptionTxt[k].setTextColor(Color.rgb(220,220,220));
            } else {
                appDescriptionTxt[k].setTextColor(Color.rgb(100,100,100));
            }

            imageView[k]=new ImageView(this);
            imageView[k].setPadding(iconPadding,iconPadding,iconPadding,iconPadding);

            // Each row puts the padded icon on the left and a vertical stack of title and
            // description on the right.
            linearLayout1[k].addView(imageView[k]);
            linearLayout1[k].addView(linearLayout2[k]);

            linearLayout2[k].addView(appTitleTxt[k]);
            linearLayout2[k].addView(appDescriptionTxt[k]);

            cardLinearLayout[k].addView(linearLayout1[k]);
        }

        // TeacherAide
        linearLayout1[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // TeacherAideDemo
                Uri uri;
                // Each listener builds a store URI for its own package from market and opens it
                // with ACTION_VIEW. An unmatched market gives an empty URI.
                if (market.equals("Google")) {
                    uri = Uri.parse("market://details?id=com.apps.ips.teacheraidepro3");
                } else if (market.equals("Amazon")) {
                    uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teacheraidepro3");
                } else if (market.equals("SS")) {
                    uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.teacheraidepro3");
                } else {
                    uri = Uri.parse("");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // ClassCalendar
        linearLayout1[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri;
                // ClassCalendar
                if (market.equals("Google")) {
                    uri = Uri.parse("market://details?id=com.apps.ips.classplanner2");
                } else if (market.equals("Amazon")) {
                    uri = Uri.parse("amzn://apps/android?p=com.apps.ips.classplanner2");
                } else if (market.equals("SS")) {
                    uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.classplanner2");
                } else {
                    uri = Uri.parse("");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // RandomStudentDemo (RS2D)
        linearLayout1[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // RandomStudentDemo (RS2D)
                Uri uri;
                if (market.equals("Google")) {
                    uri = Uri.parse("market://details?id=com.apps.ips.randomstudent3");
                } else if (market.equals("Amazon")) {
                    uri = Uri.parse("amzn://apps/android?p=com.apps.ips.randomstudent3");
                } else if (market.equals("SS")) {
                    uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.randomstudent3");
                } else {
                    uri = Uri.parse("");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // StudentLogsDemo
        linearLayout1[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // StudentLogsDemo
                Uri uri;
                if (market.equals("Google")) {
                    uri = Uri.parse("market://details?id=com.apps.ips.teachernotes3");
                } else if (market.equals("Amazon")) {
                    uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teachernotes3");
                } else if (market.equals("SS")) {
                    uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.teachernotes3");
                } else {
                    uri = Uri.parse("");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // DailyTaskTracker
        linearLayout1[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // DailyTaskTracker
                Uri uri;
                // A switch on a String compares values with equals, so the branches match the same
                // market values as the if chains in the other listeners.
                switch (market) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.dailytasktracker3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teachernotes3");
                        break;
                    case "SS":
                        uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.teachernotes3");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        imageView[0].setImageResource(R.drawable.icon_teacheraide);
        // The two leading spaces push the title away from the icon.
        appTitleTxt[0].setText("  "+getString(R.string.TeacherAideDemo));
        appDescriptionTxt[0].setText(getString(R.string.TAdescription));

        imageView[1].setImageResource(R.drawable.icon_classplanner2);
        appTitleTxt[1].setText("  "+getString(R.string.ClassCalendar));
        appDescriptionTxt[1].setText(getString(R.string.CCDescription));

        imageView[2].setImageResource(R.drawable.icon_randomstudent2);
        appTitleTxt[2].setText("  "+getString(R.string.RandomStudentDemo));
        appDescriptionTxt[2].setText(getString(R.string.RS2description));

        imageView[3].setImageResource(R.drawable.icon_teachernotes3);
        appTitleTxt[3].setText("  "+getString(R.string.StudentLogsDemo));
        appDescriptionTxt[3].setText(getString(R.string.SLdescription));

        imageView[4].setImageResource(R.drawable.icon_dailytasktracker2);
        appTitleTxt[4].setText("  "+getString(R.string.DailyTaskTracker));
        appDescriptionTxt[4].setText(getString(R.string.DTTdescription));

        int cardWideSpacing=(int) (10 * density);
        // Two columns are used only above 900 dp, for example on a 1280 dp tablet. Narrower
        // screens take the single-column branch.
        if (screenWidthDp>900) {
            LinearLayout wideColumn1=new LinearLayout(this);
            wideColumn1.setOrientation(LinearLayout.VERTICAL);
            wideColumn1.setPadding(cardWideSpacing,cardWideSpacing,cardWideSpacing,cardWideSpacing);
            wideColumn1.setClipToPadding(false);

            LinearLayout wideColumn2=new LinearLayout(this);
            wideColumn2.setOrientation(LinearLayout.VERTICAL);
            // The extra left padding on the second column widens the gap between the two columns.
            wideColumn2.setPadding(2*cardWideSpacing,cardWideSpacing,cardWideSpacing,2*cardWideSpacing);
            wideColumn2.setClipToPadding(false);

            LinearLayout bigLayout2=new LinearLayout(this);
            bigLayout2.setOrientation(LinearLayout.HORIZONTAL);
            bigLayout2.setClipToPadding(false);

            bigLayout2.addView(wideColumn1);
            bigLayout2.addView(wideColumn2);

            // The one-space textView[0] sits in the horizontal row ahead of the columns.
            bigLayoutWide.addView(textView[0]);

            // Below SDK 24 no cards are added in either layout, so only the toolbar and the blank
            // line show.
            if (Build.VERSION.SDK_INT>=24) {
                // With market "Google" and SDK 26 or later, all five cards show: three on the left
                // and two on the right. Otherwise cards 0 to 3 show, two per column, and card 4 is
                // left out.
                if (market.equals("Google") && Build.VERSION.SDK_INT>=26) {
                    wideColumn1.addView(cardLinearLayout[0]);
                    wideColumn1.addView(textView[1]);
                    wideColumn1.addView(cardLinearLayout[1]);
                    wideColumn1.addView(textView[2]);
                    wideColumn1.addView(cardLinearLayout[2]);

                    wideColumn2.addView(cardLinearLayout[3]);
                    wideColumn2.addView(textView[3]);
                    wideColumn2.addView(cardLinearLayout[4]);
                } else {
                    wideColumn1.addView(cardLinearLayout[0]);
                    wideColumn1.addView(textView[1]);
                    wideColumn1.addView(cardLinearLayout[1]);

                    wideColumn2.addView(cardLinearLayout[2]);
                    wideColumn2.addView(textView[2]);
                    wideColumn2.addView(cardLinearLayout[3]);
                }
            }

            // scrollMainLayout1 is still appended after this block, but in wide mode it holds only
            // the blank top line.
            bigLayoutWide.addView(bigLayout2);
        } else {
            if (Build.VERSION.SDK_INT>=24) {
                scrollMainLayout1.addView(textView[0]);
                scrollMainLayout1.addView(cardLinearLayout[0]);
                scrollMainLayout1.addView(textView[1]);
                scrollMainLayout1.addView(cardLinearLayout[1]);
                scrollMainLayout1.addView(textView[2]);
                scrollMainLayout1.addView(cardLinearLayout[2]);
                scrollMainLayout1.addView(textView[3]);
                scrollMainLayout1.addView(cardLinearLayout[3]);
                // In the single column, the fifth card and its gap are added only when SDK is 26
                // or later and the market is "Google".
                if (Build.VERSION.SDK_INT >= 26) {
                    if (market.equals("Google")) {
                        scrollMainLayout1.addView(textView[4]);
                        scrollMainLayout1.addView(cardLinearLayout[4]);
                    }
                }
            }
        }

        bigLayoutWide.addView(scrollMainLayout1);

        // The final tree is bigLayout, which holds the toolbar and then the scroll view, which
        // wraps bigLayoutWide.
        scrollView.addView(bigLayoutWide);
        bigLayout.addView(scrollView);
        setContentView(bigLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        // Returning true makes the inflated menu appear in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate sends android.R.id.home. finish closes the screen and
        // returns to the caller, and super still gets the item afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
