/*
 * Shows the premium subscription screen and runs the purchase, restore and status check through
 * one of three billing back ends, chosen by the "market" extra. "Google" goes through the
 * RevenueCat Purchases singleton. "Amazon" goes through PurchasingService with this activity as
 * its listener. "SS" goes through billingManager, with this activity receiving the callbacks c, d
 * and f. onCreate reads the launch extras, builds every view in code and starts the price lookup,
 * onStart shows the current status, and the button handlers start a purchase or a restore whose
 * callbacks update the same shared views. A confirmed subscription hides the purchase controls and
 * calls app.setSaved(true); the Amazon and SS paths also store a future day count under
 * "nextLicenseCheckInDays" in the "UserDB" preferences.
 */
package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the listener for every back end at once, and its callbacks write to views that
 * onCreate creates, so no request may be started before the fields they touch are assigned.
 */
public class SettingsSubscription extends AppCompatActivity implements PurchasingListener, c.b.a.b.a.a.e.b_2,
        c.b.a.b.a.a.e.c_2, c.b.a.b.a.a.e.a_2
{
    /**
     * Preferences file "UserDB", opened in onCreate; prefsEditor is its single editor, and
     * commit() writes synchronously before returning.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor ;
    /**
     * 0 is Context.MODE_PRIVATE.
     */
    int prefsMode = 0;

    /**
     * Screen width in pixels; screenWidthDp divides it by scale, and both pick the layout widths
     * and text size in onCreate.
     */
    int screenWidth;
    int screenWidthDp;
    /**
     * Base padding unit in pixels (5 * scale); most paddings below are multiples of it.
     */
    int spacing;
    int textSize;
    float scale;
    String deviceType;
    String market;
    boolean darkMode;

    /**
     * The only SKU premiumReceipt accepts on an Amazon receipt; the Amazon price lookup and
     * purchase use monthlySku instead.
     */
    static final String premiumFeaturesSku = "com.apps.ips.rubricscorer2.premiumfeatures";
    /**
     * Amazon SKU used for getProductData in onStart, the price lookup in onProductDataResponse and
     * PurchasingService.purchase.
     */
    String monthlySku = "rubricscorer2.premiumfeatures.monthly1";
    /**
     * Day number (whole days since the Unix epoch plus trialDays) stored in preferences when the
     * Amazon or SS path confirms a subscription.
     */
    int nextLicenseCheckDays;
    /**
     * Added to today's day count to form nextLicenseCheckDays; for example, day 10000 gives 10010.
     */
    int trialDays = 10;
    TextView priceText;
    TextView subscribeButton;
    TextView restoreButton;
    TextView statusText;
    /**
     * RevenueCat package whose price is shown; it stays null until the offerings callback in
     * onCreate runs, and the subscribe button passes it to purchasePackage.
     */
    com.revenuecat.purchases.Package selectedPackage;
    /**
     * Application object cast in onCreate; its saved flag is set here when a subscription is
     * confirmed and read in onStart for markets other than Google.
     */
    GlobalVar app;

    /**
     * Assigned only when market is "SS"; the subscribe and restore handlers call it for that
     * market.
     */
    private c.b.a.b.a.a.d.d_2 billingManager = null;
    /**
     * ownedSubscription accepts any of these three SKUs, while f accepts only monthlySku3, the SKU
     * given to billingManager in onCreate and by the subscribe button.
     */
    static final String monthlySku1 = "rubricscorer2.premiumfeatures.monthly1";
    static final String monthlySku2 = "rubricscorer2.premiumfeatures.monthly2";
    static final String monthlySku3 = "rubricscorer2.premiumfeatures.monthly3";
    /**
     * Passed with the SS purchase request; ownedSubscription compares it with purchase.u() and f
     * compares it with purchase.w(), and both comparisons are exact.
     */
    private static final String payloadTag = "Rubric_PT_Parameter" ;

    /** Google (RevenueCat): the entitlement "Premium" is active. */
    static boolean premiumActive(PurchaserInfo purchaserInfo)
    {
        // get is called twice: the null check comes first so that a never-granted entitlement
        // returns false instead of throwing, and isActive then rejects an expired one.
        return purchaserInfo.getEntitlements().get("Premium") != null && purchaserInfo.getEntitlements().get("Premium").isActive();
    }

    /** Amazon: a subscription receipt of the premium SKU that is not cancelled. */
    static boolean premiumReceipt(Receipt receipt)
    {
        // Called only from grantSubscription, which has already turned away cancelled receipts, so
        // the cancel test here repeats that rule; the SKU must equal premiumFeaturesSku exactly.
        return receipt.getProductType() == ProductType.SUBSCRIPTION && !receipt.isCanceled()
                && receipt.getSku().equals(premiumFeaturesSku);
    }

    /** Samsung: an owned monthly subscription bought with this app's pass-through tag. */
    static boolean ownedSubscription(c.b.a.b.a.a.g.c_2 purchase)
    {
        // Both conditions must hold: a purchase with one of the three SKUs but a different tag
        // returns false, and so does a tagged purchase with any other SKU.
        return (purchase.g().equals(monthlySku1) || purchase.g().equals(monthlySku2) || purchase.g().equals(monthlySku3) ) &&
                purchase.u().equals(payloadTag);
    }

    /**
     * SS callback with item details. A null response code, or b() other than 0, leaves priceText
     * unchanged. Otherwise each item's j() value plus "/" and the month string is written to
     * priceText.
     */
    @Override
    public void c(c.b.a.b.a.a.g.b_2 responseCode, ArrayList<c.b.a.b.a.a.g.d_2> productDatas) {
        new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

        // Null is tested before b() is called, so a missing code returns early instead of
        // throwing.
        if(responseCode == null || responseCode.b() != 0)
        {
            return;// if problem getting item details
        }
        else
        {
            // Each iteration overwrites priceText, so with several entries only the last one stays
            // visible; an empty list leaves the text as it was.
            for (c.b.a.b.a.a.g.d_2 productData: productDatas)
            {
                priceText.setText( productData.j() + "/" + getString(R.string.Month)  );
            }
        }
    }

    /**
     * SS callback with a purchase list, reached after the restore button calls billingManager.n
     * with "all". responseCode is not examined. Every purchase that passes ownedSubscription marks
     * the status active, hides the three purchase controls, commits the next check day and sets
     * the app flag. A list with no match changes nothing, so onStart's status stays.
     */
    @Override
    public void d(c.b.a.b.a.a.g.b_2 responseCode, ArrayList<c.b.a.b.a.a.g.c_2> purchases) {

        for (c.b.a.b.a.a.g.c_2 purchase : purchases)
        {
            if (ownedSubscription(purchase))
            {
                // 86400000 is milliseconds per day, so integer division gives whole days since the
                // epoch; for example, 864000000000 ms is day 10000, and with trialDays 10 the
                // stored value is 10010.
                long daysSinceEpoch = System.currentTimeMillis() / 86400000;
                long sevenDays = daysSinceEpoch + trialDays;
                // Current day counts are far below Integer.MAX_VALUE, so the int cast keeps the
                // value intact.
                nextLicenseCheckDays = (int) sevenDays;

                statusText.setText(getString(R.string.ActiveText));
                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                subscribeButton.setVisibility(View.INVISIBLE);
                priceText.setVisibility(View.INVISIBLE);
                restoreButton.setVisibility(View.INVISIBLE);

                // commit() finishes writing before setSaved(true) runs, so the stored day and the
                // app flag change together.
                prefsEditor.putInt("nextLicenseCheckInDays", nextLicenseCheckDays);
                prefsEditor.commit();
                app.setSaved(true);
            }
        }
    }


    /**
     * SS purchase result. A purchase counts only if b() is 0, the purchase is non-null, its w()
     * equals payloadTag and its g() equals monthlySku3; it is then recorded exactly as in d. Every
     * non-null response code is also logged with its a() text, on success as well as failure.
     */
    @Override
    public void f(c.b.a.b.a.a.g.b_2 responseCode, c.b.a.b.a.a.g.e_2 purchase) {
        if(responseCode != null && responseCode.b() == 0)// if purchase is successful
        {
            // The order of the && terms matters: purchase is tested for null before any of its
            // methods are called, and w() is tested before the comparison.
            if(purchase != null && payloadTag != null && purchase.w() != null && payloadTag.equals(purchase.w())
                    && purchase.g().equals(monthlySku3))
            {
                long daysSinceEpoch = System.currentTimeMillis() / 86400000;
                long sevenDays = daysSinceEpoch + trialDays;
                nextLicenseCheckDays = (int) sevenDays;

                statusText.setText(getString(R.string.ActiveText));
                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                subscribeButton.setVisibility(View.INVISIBLE);
                priceText.setVisibility(View.INVISIBLE);
                restoreButton.setVisibility(View.INVISIBLE);

                prefsEditor.putInt("nextLicenseCheckInDays", nextLicenseCheckDays);
                prefsEditor.commit();
                app.setSaved(true);
            }
        }

        // Runs after the success branch too, so each SS purchase result with a code leaves an
        // error-level log line.
        if(responseCode != null)
        {
            String stuff = responseCode.a();
            Log.e("RubricScorer2", stuff);
        }
    }

    /**
     * Requires extras "scale", "deviceType", "market" and "darkMode" on the launching Intent; null
     * extras, or a missing deviceType or market, throw at the first call on them. The method
     * builds the whole view tree in code: a toolbar, then a ScrollView holding the explanation, a
     * card with price, status and buttons, and the restore explanation.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (GlobalVar) getApplicationContext();
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectable-item background; its resourceId later gives manageText
        // and restoreButton the standard touch feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground,typedValue,true);

        prefs =getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Intent mainIntent = getIntent();
        Bundle extras = mainIntent.getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        darkMode = extras.getBoolean("darkMode");
        // For example, scale 2.0 gives 10 px.
        spacing = (int) (5 * scale);

        // Phones and "stablet" devices are locked to portrait; any other deviceType leaves the
        // orientation unchanged.
        if (deviceType.equals("phone") || deviceType.equals("stablet"))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // setTheme runs before any view here is created, so every view built below takes the
        // chosen theme.
        if (darkMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);



        // priceText is created before the Google offerings request below because that callback
        // writes to it.
        priceText = new TextView(this);
        priceText.setPadding(4 * spacing, 0, 2*spacing, spacing);

        if (darkMode)
            priceText.setTextColor(Color.rgb(200, 200, 200));
        else
            priceText.setTextColor(Color.rgb(80, 80, 80));


        // Google: the first package of the current offering becomes selectedPackage, and its
        // price, currency code and "/" plus the month string fill priceText. With no current
        // offering nothing is set and selectedPackage stays null.
        if(market.equals("Google"))
        {
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
                @Override
                public void onReceived(Offerings offerings) {

                    if (offerings.getCurrent() != null)
                    {
                        List<com.revenuecat.purchases.Package> availablePackages =
                                offerings.getCurrent().getAvailablePackages();
                        // Requires at least one package in the current offering; get(0) on an
                        // empty list throws IndexOutOfBoundsException.
                        selectedPackage = availablePackages.get(0);
                        String price = selectedPackage.getProduct().getPrice() + selectedPackage.getProduct().getPriceCurrencyCode() + "/" + getString(R.string.Month);
                        priceText.setText(price);
                    }

                }

                @Override
                public void onError(PurchasesError error) {
                    Log.e("TAPRO33", error.toString());
                }
            });
        }

        if(market.equals("Amazon"))
        {
            // Registration must come before onStart calls getProductData, since Amazon delivers
            // every response to the registered listener, which is this activity.
            PurchasingService.registerListener(this, this);
        }

        if(market.equals("SS"))
        {
            // Only this branch assigns billingManager: it is obtained from m(this), u sets
            // production mode, and o is given monthlySku3 and this activity.
            billingManager = c.b.a.b.a.a.d.d_2.m(this);
            billingManager.u(c.b.a.b.a.a.d.a_2.a_3.OPERATION_MODE_PRODUCTION);
            billingManager.o(monthlySku3, this);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // For example, 1440 px at scale 3.5 gives 411 dp, which selects textSize 16 and the
        // narrow-screen padding below.
        screenWidthDp = (int) (screenWidth/scale);

        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setGravity(Gravity.CENTER_HORIZONTAL);

        if (darkMode)
            mainView.setBackgroundColor(Color.BLACK);
        else
            mainView.setBackgroundColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor2));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Below 350 dp the text is 14 sp, otherwise 16 sp; the other text sizes are offsets from
        // this value.
        if (screenWidthDp < 350)
            textSize = 14;
        else
            textSize = 16;
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize - 2);

        // Wider than 600 dp, the content sits in a centred 450 dp column. For example, 1600 px at
        // scale 2.0 is 800 dp, the column is 900 px, and each side gets (1600 - 900) / 2 = 350 px.
        if (screenWidthDp > 600)
        {
            int width = (int) (450 * scale);
            int sidePadding = (screenWidth-width)/2;
            layout.setPadding(sidePadding, spacing, sidePadding, spacing);
        }
        else
            layout.setPadding(4*spacing, 0, 4*spacing, 0);

        // With clipping off, the card's elevation shadow can draw into the padding.
        layout.setClipToPadding(false);

        final Toolbar toolbar = new Toolbar(this);
        // setSupportActionBar must come before the getSupportActionBar calls below, which would
        // otherwise return null.
        setSupportActionBar(toolbar);
        Drawable backArrow = getDrawable(R.drawable.vector_arrow_back);

        if (darkMode)
        {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            backArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            toolbar.setBackgroundColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor2));
            toolbar.setTitleTextColor(Color.DKGRAY);
            backArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setTitle(getString(R.string.Subscription));

        mainView.addView(toolbar);

        // The icon is wrapped and mutated before tinting, so the tint changes only this toolbar's
        // copy and not a drawable shared with others.
        Drawable wrapDrawable = toolbar.getOverflowIcon();
        if (wrapDrawable != null)
        {
            Drawable drawable = DrawableCompat.wrap(wrapDrawable);
            DrawableCompat.setTint(drawable.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(drawable);
        }

        if (!darkMode)
        {
            // In light mode the light-status-bar flag is OR-ed in so the icons turn dark on the
            // light bar; dark mode keeps the current flags and only sets a black bar.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor2));
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            getWindow().setStatusBarColor(Color.BLACK);
        }

        final TextView explanation = new TextView(this);
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize - 1);
        if (darkMode)
            explanation.setTextColor(Color.WHITE);
        else
            explanation.setTextColor(Color.rgb(30, 30, 30));

        // Google and SS share one explanation string; every other market gets the Amazon text.
        if (market.equals("Google") || market.equals("SS"))
            explanation.setText(getString(R.string.SubscriptionExplanation));
        else
            explanation.setText(getString(R.string.SubscriptionExplanationAmazon));

        explanation.setPadding(3*spacing, 2*spacing, 3*spacing, spacing);

        TextView freeTrial = new TextView(this);
        freeTrial.setText("   " + getString(R.string.FreeTrial) + "   ");
        Typeface typeface =  Typeface.create("sans-serif", Typeface.NORMAL);
        freeTrial.setTypeface(typeface);
        freeTrial.setTextColor(Color.WHITE);
        freeTrial.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize - 1);
        freeTrial.setBackgroundResource(R.drawable.background_with_corners);
        // Masking off alpha and formatting as #RRGGBB makes parseColor return an opaque version of
        // the color for the MULTIPLY filter; for example, 0x80336699 becomes "#336699".
        String hex = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor)));
        freeTrial.getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

        // Card width: full width minus 4 spacing by default, half the screen above 900 dp, and 80
        // percent above 600 dp. For example, 1600 px at 800 dp gives 1280 - 40 = 1240 px, and the
        // buttons column below gets half of that, 620 px.
        int sWidth = screenWidth - 4*spacing;

        if (screenWidthDp > 900)
        {
            sWidth = screenWidth/2;
            sWidth = sWidth - 4*spacing;
        }
        else if (screenWidthDp > 600)
        {
            sWidth = screenWidth *8/10;
            sWidth = sWidth - 4*spacing;
        }

        LinearLayout unitLayout = new LinearLayout(this);
        unitLayout.setOrientation(LinearLayout.HORIZONTAL);
        unitLayout.setGravity(Gravity.CENTER);

        LinearLayout priceLayout = new LinearLayout(this);
        priceLayout.setOrientation(LinearLayout.VERTICAL);
        priceLayout.setGravity(Gravity.CENTER_VERTICAL);
        priceLayout.setPadding(3 * spacing, 2 * spacing, spacing, spacing);

        statusText = new TextView(this);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize + 2);

        priceLayout.addView(priceText);
        priceLayout.addView(statusText);


        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonsLayout.setLayoutParams(layoutParams);

        subscribeButton = new TextView(SettingsSubscription.this);
        subscribeButton.setText("  " + getString(R.string.Subscribe) + " ");
        subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        subscribeButton.setTypeface(null, Typeface.BOLD);
        subscribeButton.setTextColor(Color.WHITE);
        subscribeButton.setBackgroundResource(R.drawable.background_with_corners);
        String hex2 = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(SettingsSubscription.this, R.color.PColor)));
        subscribeButton.getBackground().setColorFilter( Color.parseColor(hex2), PorterDuff.Mode.MULTIPLY );
        subscribeButton.setPadding(2*spacing, 2*spacing, 2*spacing, 2*spacing);
        // Subscribe needs a network connection. Google then checks billing support and purchases
        // selectedPackage. Amazon purchases monthlySku, and the result comes back through
        // onPurchaseResponse. Any other market calls billingManager.w with monthlySku3 and
        // payloadTag, the same pair that f requires before it records a purchase.
        subscribeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                if (isOnline())
                {
                    if(market.equals("Google"))
                    {
                        Purchases.isBillingSupported(SettingsSubscription.this, new Callback<Boolean>() {
                            @Override
                            public void onReceived(Boolean isSupported) {

                                if (isSupported)
                                {
                                    Purchases.getSharedInstance().purchasePackage(SettingsSubscription.this, selectedPackage, new MakePurchaseListener() {
                                        @Override
                                        public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo purchaserInfo) {

                                            // Only an active "Premium" entitlement updates the
                                            // screen; a completed purchase without it leaves the
                                            // views and the app flag untouched.
                                            if (premiumActive(purchaserInfo))
                                            {
                                                statusText.setText(getString(R.string.ActiveText));
                                                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                                                subscribeButton.setVisibility(View.INVISIBLE);
                                                priceText.setVisibility(View.INVISIBLE);
                                                restoreButton.setVisibility(View.INVISIBLE);

                                                app.setSaved(true);
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull PurchasesError error, boolean userCancelled) {

                                            Log.e("TAPRO33", error.toString());
                                        }
                                    });
                                }
                                else
                                    showAlert(getString(R.string.Alert),getString(R.string.InAppNotSupported));
                            }
                        });
                    }
                    else if(market.equals("Amazon"))
                    {
                        PurchasingService.purchase(monthlySku);
                    }
                    else
                    {
                        billingManager.w(monthlySku3, payloadTag, true, SettingsSubscription.this);
                    }
                }
                else
                    showAlert(getString(R.string.Alert),getString(R.string.InternetNeededToGetSubscriptionStatus));
            }
        });
        buttonsLayout.addView(subscribeButton);

        unitLayout.addView(priceLayout);
        unitLayout.addView(buttonsLayout);


        TextView manageText = new TextView(this);
        manageText.setText(getString(R.string.Manage).toUpperCase(java.util.Locale.getDefault()));
        manageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        manageText.setTypeface(null, Typeface.BOLD);

        if (darkMode)
            manageText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColorDark));
        else
            manageText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor));
        manageText.setPadding(2 * spacing, spacing, 2 * spacing, 2 * spacing);
        manageText.setBackgroundResource(typedValue.resourceId);
        // Opens the store's subscription management page for Google or Amazon and does nothing for
        // other markets; the view is added to the layout only for Google.
        manageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(market.equals("Google"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.apps.ips.rubricscorer2"));
                    startActivity(browserIntent);
                }
                if(market.equals("Amazon"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
                    startActivity(browserIntent);
                }
            }
        });

        LinearLayout restoreLayout = new LinearLayout(this);
        restoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        restoreLayout.setPadding(4 * spacing, spacing, spacing, spacing);
        restoreLayout.setGravity(Gravity.CENTER);

        restoreButton = new TextView(this);
        restoreButton.setText(getString(R.string.Restore).toUpperCase(java.util.Locale.getDefault()));
        restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        restoreButton.setTypeface(null, Typeface.BOLD);
        restoreButton.setBackgroundResource(typedValue.resourceId);

        if (darkMode)
            restoreButton.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColorDark));
        else
            restoreButton.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.ToolBarColor));


        restoreButton.setPadding(2 * spacing, spacing, 2 * spacing, 2 * spacing);
        // Restore needs a network connection. Google restores through RevenueCat and reports
        // either success or "no subscription" in a dialog. Amazon asks for the full purchase
        // history (reset true), which comes back through onPurchaseUpdatesResponse. SS calls
        // billingManager.n with "all".
        restoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isOnline())
                {
                    if(market.equals("Google"))
                    {

                        Purchases.isBillingSupported(SettingsSubscription.this, new Callback<Boolean>() {
                            @Override
                            public void onReceived(Boolean isSupported) {

                                if (isSupported)
                                {
                                    Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
                                        @Override
                                        public void onReceived(PurchaserInfo purchaserInfo) {

                                            if (premiumActive(purchaserInfo))
                                            {
                                                statusText.setText(getString(R.string.ActiveText));
                                                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                                                subscribeButton.setVisibility(View.INVISIBLE);
                                                priceText.setVisibility(View.INVISIBLE);
                                                restoreButton.setVisibility(View.INVISIBLE);

                                                app.setSaved(true);

                                                showAlert(getString(R.string.Alert),getString(R.string.SubscriptionRestored));
                                            }
                                            else
                                                showAlert(getString(R.string.Alert), getString(R.string.NoSubscriptionToRestore));
                                        }

                                        @Override
                                        public void onError(@NonNull PurchasesError error) {

                                        }
                                    });
                                }
                                else
                                    showAlert(getString(R.string.Alert),getString(R.string.InAppNotSupported));
                            }
                        });
                    }
                    else if(market.equals("Amazon"))
                    {
                        PurchasingService.getPurchaseUpdates(true);
                    }
                    else if(market.equals("SS"))
                    {
                        billingManager.n("all", SettingsSubscription.this);
                    }
                }
                else
                    showAlert(getString(R.string.Alert), getString(R.string.DeviceNeedsInternet));
            }
        });


        // Only the Google row shows the manage link; the Amazon and SS rows show the restore
        // button alone.
        if (market.equals("Google"))
            restoreLayout.addView(manageText);
        restoreLayout.addView(restoreButton);

        final TextView restoreExplanation = new TextView(this);
        restoreExplanation.setText(getString(R.string.RestoreSubscriptionExplanation));
        restoreExplanation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        if (darkMode)
            restoreExplanation.setTextColor(Color.WHITE);
        else
            restoreExplanation.setTextColor(Color.rgb(30, 30, 30));

        restoreExplanation.setPadding(spacing, spacing, spacing, 2*spacing);



        LinearLayout explainAndButtons = new LinearLayout(SettingsSubscription.this);
        explainAndButtons.setOrientation(LinearLayout.VERTICAL);

        explainAndButtons.addView(explanation);

        final TextView space1 = new TextView(this);
        space1.setText(" ");
        space1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);


        final LinearLayout orderButtonsLayout = new LinearLayout(this);
        orderButtonsLayout.setOrientation(LinearLayout.VERTICAL);
        orderButtonsLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);

        // The white card shape multiplied by rgb(50,50,50) becomes that dark grey, because white
        // times any color yields that color.
        if (darkMode)
            orderButtonsLayout.getBackground().setColorFilter(Color.rgb(50,50,50), PorterDuff.Mode.MULTIPLY);

        // setElevation takes pixels, so this shadow depth does not scale with screen density.
        orderButtonsLayout.setElevation(10);

        orderButtonsLayout.addView(unitLayout);
        orderButtonsLayout.addView(restoreLayout);

        layout.addView(explainAndButtons);
        layout.addView(space1);
        layout.addView(orderButtonsLayout);
        layout.addView(restoreExplanation);

        // Only the content under the toolbar scrolls; the toolbar stays fixed on short screens.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        mainView.addView(scrollView);

        setContentView(mainView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow arrives as android.R.id.home; finish() closes this screen, and the event is
        // still passed to super.
        int id = item.getItemId();

        if (id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Amazon answer to the getProductData call in onStart. On success, the price of monthlySku, if
     * present, is written with "/" and the month string; unavailable SKUs are only counted in the
     * log. FAILED and NOT_SUPPORTED leave priceText empty, and no new request is sent.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        final ProductDataResponse.RequestStatus status = response
                .getRequestStatus();
        Log.d("RubricScorer2","onProductDataResponse: RequestStatus ("
                + status + ")");

        switch (status)
        {
            case SUCCESSFUL:
            {
                Log.d("RubricScorer2","onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                final Map<String, Product> productData = response
                        .getProductData();
                final Set<String> unavailableSkus = response
                        .getUnavailableSkus();
                Log.d("RubricScorer2","onProductDataResponse: " + unavailableSkus.size()
                        + " unavailable skus");

                // The containsKey check guards the get; a SKU missing from the map leaves the
                // price blank.
                if(productData.containsKey(monthlySku))
                {
                    priceText.setText( productData.get(monthlySku).getPrice() + "/" + getString(R.string.Month));
                }

                break;
            }
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("RubricScorer2","onProductDataResponse: failed, should retry request");
                break;
        }

    }

    /**
     * Amazon answer to PurchasingService.purchase. Only SUCCESSFUL passes the receipt to
     * handleReceipt. ALREADY_PURCHASED and the failure statuses change nothing, so an existing
     * subscriber has to use Restore to update this screen.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response)
    {
        // The request id and user data are read for logging before the status is checked, so they
        // are dereferenced on every status.
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response
                .getRequestStatus();
        Log.d("RubricScorer2","onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId + ") purchaseRequestStatus ("
                + status + ")");

        switch (status)
        {
            case SUCCESSFUL:

                final Receipt receipt = response.getReceipt();

                this.handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                break;
            case FAILED:
            case ALREADY_PURCHASED:
            case INVALID_SKU:
            case NOT_SUPPORTED:
                break;
        }

    }


    /**
     * Amazon answer to getPurchaseUpdates. Each receipt goes through handleReceipt, and while
     * hasMore is true the next page is requested with reset false, so this method runs once per
     * page until the history is exhausted.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {

        final PurchaseUpdatesResponse.RequestStatus status = response
                .getRequestStatus();
        switch (status)
        {
            case SUCCESSFUL:
                Log.d("RubricScorer2","successful purchase updates");
                for (final Receipt receipt : response.getReceipts())
                    this.handleReceipt(response.getRequestId().toString(), receipt,response.getUserData());
                if (response.hasMore())
                    PurchasingService.getPurchaseUpdates(false);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("RubricScorer2","not supported purchase updates");
                break;
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Refreshes the shown status each time the screen becomes visible; this relies on onCreate
     * having built the views and set market. Amazon also asks for monthlySku product data here.
     * Google re-reads the entitlement and sets the app flag either way. Other markets show the
     * cached app.getSaved() value and, when it is false, show either "not subscribed" or "no
     * network".
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if(market.equals("Amazon"))
        {
            final Set<String> productSkus = new HashSet<String>();
            productSkus.add(monthlySku);
            PurchasingService.getProductData(productSkus);
            Log.v("RubricScorer2","Validating SKUs with Amazon");
        }

        if(market.equals("Google"))
        {
            Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
                @Override
                public void onReceived(PurchaserInfo purchaserInfo) {

                    if (premiumActive(purchaserInfo))
                    {
                        statusText.setText(getString(R.string.ActiveText));
                        statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                        subscribeButton.setVisibility(View.INVISIBLE);
                        priceText.setVisibility(View.INVISIBLE);

                        // The Google path writes the flag in both directions, so an expired
                        // entitlement clears it on the next start.
                        app.setSaved(true);
                    }
                    else
                    {
                        statusText.setText(getString(R.string.NotSubscribed));
                        statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.UAColor));

                        app.setSaved(false);
                    }
                }

                // On error nothing changes, and statusText keeps whatever it last showed, which is
                // empty on the first start.
                @Override
                public void onError(@NonNull PurchasesError error) {

                }
            });
        }
        else
        {
            if (app.getSaved())
            {
                statusText.setText(getString(R.string.ActiveText));
                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                subscribeButton.setVisibility(View.INVISIBLE);
                priceText.setVisibility(View.INVISIBLE);
            }
            else
            {
                statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.UAColor));

                if(isOnline())
                    statusText.setText(getString(R.string.NotSubscribed));
                else
                    statusText.setText(getString(R.string.NoNetworkAccess));

                // Made visible again whenever the cached flag is false, since the success paths
                // may have hidden these views earlier.
                subscribeButton.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.VISIBLE);
                restoreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every status falls through to break, so no user data is kept.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response)
    {
        final UserDataResponse.RequestStatus status = response
                .getRequestStatus();
        switch (status)
        {
            case FAILED:
            case SUCCESSFUL:
                break;
            case NOT_SUPPORTED:
                break;
        }

    }


    /**
     * Only SUBSCRIPTION receipts reach grantSubscription; other product types are ignored. The
     * SUBSCRIPTION case has no break and falls into default, which only breaks.
     */
    public void handleReceipt(String requestId, Receipt receipt , UserData data)
    {
        switch (receipt.getProductType())
        {
            case SUBSCRIPTION:
                Log.d("RubricScorer2","handle subscription receipt: ");
                this.grantSubscription(receipt, data);
            default:
                break;
        }
    }

    /**
     * Cancelled receipts are only logged. A receipt passing premiumReceipt stores the next check
     * day, reports the receipt as FULFILLED, marks the status active and sets the app flag. Any
     * Throwable is swallowed, so a failure part-way leaves whatever steps had already run.
     */
    public void grantSubscription(Receipt receipt, UserData data)
    {
        try {
            if (receipt.isCanceled())
            {
                Log.d("RubricScorer2", "receipt is cancelled" + receipt.getCancelDate());
            } else {
                if (premiumReceipt(receipt))
                {
                    String receiptId = receipt.getReceiptId();
                    long daysSinceEpoch = System.currentTimeMillis() / 86400000;
                    long sevenDays = daysSinceEpoch + trialDays;
                    nextLicenseCheckDays = (int) sevenDays;

                    prefsEditor.putInt("nextLicenseCheckInDays", nextLicenseCheckDays);
                    prefsEditor.commit();
                    Log.d("RubricScorer2","Subscription is valid");

                    final FulfillmentResult result = FulfillmentResult.FULFILLED;
                    // Fulfillment is reported only after the day count has been committed.
                    PurchasingService.notifyFulfillment(receiptId, result);

                    statusText.setText(getString(R.string.ActiveText));
                    statusText.setTextColor(ContextCompat.getColor(SettingsSubscription.this, R.color.PColor));

                    subscribeButton.setVisibility(View.INVISIBLE);
                    priceText.setVisibility(View.INVISIBLE);

                    app.setSaved(true);
                }
                // Runs even when the receipt is rejected, and then writes only edits that are
                // still pending.
                prefsEditor.commit();
            }
        }
        catch(Throwable t)
        {

        }
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline
     * here, as does a network that exists but is not connected.
     */
    public boolean isOnline()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Builds and shows a one-button dialog; the button's listener is empty because AlertDialog
     * dismisses itself when a button is pressed.
     */
    public void showAlert(String headLine, String message)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsSubscription.this);

        dialog.setTitle(headLine);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.Dismiss) , new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialoginterface, int i)
            {

            }
        });

        dialog.show();
    }

}
