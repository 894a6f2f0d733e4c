/*
 * Lets the user write free-form general comments for one student on one rubric, and keeps them in
 * the "UserDB" shared preferences. onCreate reads the student, rubric and theme from the launching
 * intent and builds the whole screen in code: a toolbar, a centred scrollable column, name and
 * rubric headers, and a multi-line input. It then fills the input from the rotation bundle if
 * there is one, otherwise from preferences. Leaving by the toolbar's up arrow or by the back
 * button runs saveComments before finish, so either exit writes the text. Commas and line breaks
 * are stored encoded as "*!" and "#!" and decoded on load.
 */
package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

public class EditGeneralComments extends AppCompatActivity {

	SharedPreferences prefs;
	/**
	 * Created once in onCreate and reused by saveComments, which commits it.
	 */
	SharedPreferences.Editor editor;
	int privateMode = MODE_PRIVATE;

	float density;
	int spacing;
	String deviceType;
	boolean darkMode;
	int screenWidth;
	int screenHeight;
	int screenWidthDp;
	TextInputLayout commentLayout;
	EditText commentInput;
	String savedComments;
	String studentName;
	String rubricName;
	String studentIdString;
	int rubricIdInt;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("UserDB", privateMode);
		editor = prefs.edit();

		Bundle bundle = getIntent().getExtras();
		deviceType = bundle.getString("deviceType");
		darkMode = bundle.getBoolean("darkMode");
		studentName = bundle.getString("studentName");
		// Rubric names arrive with commas encoded as "*!", the same marker the stored comments
		// use, so they are decoded before display.
		rubricName = bundle.getString("rubricName").replace("*!",",");
		studentIdString = bundle.getString("studentIdString");
		rubricIdInt = bundle.getInt("rubricIdInt");

		density = getResources().getDisplayMetrics().density;
		// Base spacing unit of 5 dp in pixels; for example, density 2 gives 10 px, so
		// contentLayout gets 20 px side padding and 10 px top and bottom.
		spacing = (int) (5 * density);

		/*========================================================================================*/
/* Setup orientation and design */
/*========================================================================================*/
		if (deviceType.equals("phone") || deviceType.equals("stablet")) {
			// The "phone" and "stablet" device types are locked to portrait, and any other type
			// can rotate, which is why the rotation bundle is handled further down.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if (darkMode){
			setTheme(R.style.AppThemeDark);
		} else {
			setTheme(R.style.AppTheme);
		}

// Get the size of the screen
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// The width in dp decides the content column width below; for example, 1600 px at density
		// 2 is 800 dp.
		screenWidthDp = (int) (screenWidth / density);

		Toolbar toolbar = new Toolbar(this);
		setSupportActionBar(toolbar);
		// The back arrow is tinted by multiplying it with white or dark grey to match the chosen
		// theme.
		Drawable originalIcon = this.getDrawable(R.drawable.vector_arrow_back);
		if(darkMode) {
			toolbar.setBackgroundColor(Color.BLACK);
			toolbar.setTitleTextColor(Color.WHITE);
			originalIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		} else {
			toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
			toolbar.setTitleTextColor(Color.DKGRAY);
			originalIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(originalIcon);

		// The overflow icon is tinted dark grey only when the toolbar supplies one; wrap and
		// mutate keep the tint off the shared drawable state.
		Drawable drawable = toolbar.getOverflowIcon();
		if(drawable != null) {
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable.mutate(), Color.DKGRAY);
			toolbar.setOverflowIcon(drawable);
		}

		// Status bar colouring needs API 23; in light mode the light-status-bar flag is OR-ed into
		// the existing flags so the status icons draw dark on the light toolbar colour.
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M){
			if(!darkMode)
			{
				View decorView = getWindow().getDecorView();
				int uiOptions;
				uiOptions = getWindow().getDecorView().getSystemUiVisibility();
				uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				decorView.setSystemUiVisibility(uiOptions);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
			} else {
				int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
				getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				getWindow().setStatusBarColor(Color.BLACK);
			}
		}


/*========================================================================================*/
/* Main Content Layout */
/*========================================================================================*/
// View containing the full page content of this activity
// Page layout background colours
		LinearLayout pageContent = new LinearLayout(this);
		pageContent.setOrientation(LinearLayout.VERTICAL);
		if(darkMode){
			pageContent.setBackgroundColor(Color.BLACK);
		} else {
			pageContent.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
		}
// Page content
// Page Layout: LinearLayout, Vertical Orientation
// Toolbar at top
		pageContent.addView(toolbar);
// Main content in scrollable section
		ScrollView scrollContent = new ScrollView(this);
		pageContent.addView(scrollContent);
// Horizontal element to shape edges of content layout
		LinearLayout centeringLayout = new LinearLayout(this);
		centeringLayout.setOrientation(LinearLayout.HORIZONTAL);
		centeringLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
// Make width have a maximum if possible
		if (screenWidthDp > 700) {
			// Screens wider than 700 dp cap the column at 600 dp (1200 px at density 2), and
			// centeringLayout centres it; narrower screens use the full pixel width.
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * density),
															   LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
															   LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		centeringLayout.addView(contentLayout);
		scrollContent.addView(centeringLayout);

// Name Header
		TextView name = new TextView(this);
		name.setGravity(Gravity.CENTER);
		name.setTextSize(18);
		name.setText(studentName);
// Rubric Name header
		TextView rubric = new TextView(this);
		rubric.setGravity(Gravity.CENTER);
		rubric.setTextSize(16);
		rubric.setText(rubricName);
		rubric.setPadding(0, 0, 0, 3 * spacing);
		if(darkMode) {
			name.setTextColor(Color.rgb(245, 245, 245));
			rubric.setTextColor(Color.rgb(230, 230, 230));
		} else {
			name.setTextColor(Color.rgb(30, 30, 30));
			rubric.setTextColor(Color.rgb(60, 60, 60));
		}
// Comments Title with textLayout to make editable box
		commentLayout = new TextInputLayout(this);
		commentLayout.setHint(getString(R.string.AddComments));
		commentLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
		commentInput = new EditText(this);
		commentInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// setSingleLine(false) must come after setInputType, because setInputType without the
		// multi-line flag turns the field single-line again.
		commentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		commentInput.setSingleLine(false);
		commentLayout.addView(commentInput);

// Add elements to content layout
		contentLayout.addView(name);
		contentLayout.addView(rubric);
		contentLayout.addView(commentLayout);

// Check for saved comments
		savedComments = prefs.getString("generalComments" + rubricIdInt + studentIdString, "");
// If screen was rotated use the saved state, else use the stored comments
		if(savedInstanceState != null){
			// After a rotation the bundle holds the live, unencoded text from onSaveInstanceState,
			// so it is shown as is and unsaved edits survive even though nothing was written to
			// preferences.
			commentInput.setText(savedInstanceState.getString("comments"));
		} else {
			// Decoding reverses saveComments; for example, the stored "Good*! neat#!Late" shows as
			// "Good, neat" with "Late" on a new line.
			commentInput.setText(savedComments.replace("*!", ",").replace("#!", "\n"));
		}

		setContentView(pageContent);
	}


	/*========================================================================================*/
/* Content and methods for menu in Toolbar*/
/*========================================================================================*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// menu_blank only gives the toolbar a menu; the up arrow is handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu_blank, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
// Handle action bar item clicks here.
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				InputMethodManager imm =
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard from whichever view has focus before closing; when
				// nothing has focus there is no keyboard to hide.
				View view = EditGeneralComments.this.getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// Saving before finish writes the text while commentInput still holds it.
				saveComments();
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
// Save the current comments
		outState.putString("comments", commentInput.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// Back also saves, so both exit paths store the text; the default back handling is
		// replaced by an explicit finish.
		saveComments();
		finish();
	}

	public void saveComments(){
		// Commas become "*!" and newlines "#!"; for example, "Good, neat\nLate" is stored as
		// "Good*! neat#!Late".
		final String finalComments = commentInput.getText().toString().replace(",", "*!").replace("\n","#!");
		editor.putString("generalComments"+ rubricIdInt + studentIdString, finalComments);
		// commit writes synchronously, so the value is stored before the caller runs finish.
		editor.commit();
	}
}
