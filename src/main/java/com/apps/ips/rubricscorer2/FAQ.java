/*
 * Shows six question-and-answer cards from string resources under a toolbar with a white up arrow,
 * all built in code on a light grey background. onCreate measures the screen to choose side
 * padding, stacks a spacer and the cards in a vertical column inside a centred horizontal layout,
 * and puts that in a scroll view below the toolbar. The up arrow and the back button both just
 * finish the activity; nothing is saved or returned.
 */
package com.apps.ips.rubricscorer2;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class FAQ extends AppCompatActivity {


	float density;
	int screenWidth;
	int screenHeight;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// Converts the dp values used below into pixels for margins and padding.
		density = getResources().getDisplayMetrics().density;

		/*========================================================================================*/
		/* Setup orientation and design */
		/*========================================================================================*/
		// Get the size of the screen
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		// Width and height are only compared with each other to choose portrait or landscape
		// padding.
		screenHeight = size.y;

		/*========================================================================================*/
		/* Main Body design */
		/*========================================================================================*/

		// Scrollview on top level for scrolling content
		ScrollView mainScroll = new ScrollView(this);
		// Keeps the scrollbar visible instead of letting it fade out after scrolling stops.
		mainScroll.setScrollbarFadingEnabled(false);
		mainScroll.setBackgroundColor(Color.rgb(240, 240, 240));
		// 20 dp in pixels; for example, density 3 gives 60 px.
		int margin20 = (int) (20 * density);

		// Content of main scroll is a linear layout that will shift position based on screen size
		LinearLayout scrollContent = new LinearLayout(this);
		scrollContent.setOrientation(LinearLayout.HORIZONTAL);
		scrollContent.setGravity(Gravity.CENTER_HORIZONTAL);
		scrollContent.setBackgroundColor(Color.rgb(240, 240, 240));
		// Portrait (width less than height) uses 40 dp sides and 20 dp top and bottom; a square
		// screen takes the landscape branch.
		if (screenWidth < screenHeight) {
			// Portrait, use fixed margins
			scrollContent.setPadding(2 * margin20, margin20, 2 * margin20, margin20);
		} else {
			// Landscape pads each side by a sixth of the width; for example, 1800 px pads 300 px
			// per side and leaves a 1200 px column.
			scrollContent.setPadding(screenWidth / 6, margin20, screenWidth / 6, margin20);
		}

		LinearLayout textContent = new LinearLayout(this);
		textContent.setOrientation(LinearLayout.VERTICAL);
		textContent.setBackgroundColor(Color.rgb(240, 240, 240));

		// Page layout is linear layout vertical to split options menu at top and everything else
		LinearLayout pageContent = new LinearLayout(this);
		pageContent.setOrientation(LinearLayout.VERTICAL);
		pageContent.setBackgroundColor(Color.rgb(240, 240, 240));

		// Setup toolbar
		Toolbar toolbar = new Toolbar(this);
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// SRC_ATOP paints white only over the arrow's opaque pixels, turning it white whatever its
		// original colour.
		Drawable upArrow = getResources().getDrawable(R.drawable.vector_arrow_back);
		upArrow.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		toolbar.setTitleTextColor(Color.WHITE);

		// Add toolbar to pageContent
		pageContent.addView(toolbar);

		/*========================================================================================*/
		/* Create FAQ Cards */
		/*========================================================================================*/
		TextView spacer = new TextView(this);
		spacer.setTextSize(12);
		spacer.setText(" ");
		// An empty 12 sp line gives some space above the first card.
		textContent.addView(spacer);

		// nFaq sizes every array and drives the loop, but the texts are filled by hand for indices
		// 0 to 5, so adding a card means raising nFaq and adding both its strings.
		int nFaq = 6;
		LinearLayout faq[] = new LinearLayout[nFaq];
		LinearLayout faqText[] = new LinearLayout[nFaq];
		TextView faqQuestion[] = new TextView[nFaq];
		TextView faqAnswer[] = new TextView[nFaq];
		String faqQuestionText[] = new String[nFaq];
		String faqAnswerText[] = new String[nFaq];

		// Questions are numbered in code and answers are not.
		faqQuestionText[0] = "1. " + getString(R.string.Question1);
		faqQuestionText[1] = "2. " + getString(R.string.Question2);
		faqQuestionText[2] = "3. " + getString(R.string.Question3);
		faqQuestionText[3] = "4. " + getString(R.string.Question4);
		faqQuestionText[4] = "5. " + getString(R.string.Question5);
		faqQuestionText[5] = "6. " + getString(R.string.Question6);
		faqAnswerText[0] = getString(R.string.Answer1);
		faqAnswerText[1] = getString(R.string.Answer2);
		faqAnswerText[2] = getString(R.string.Answer3);
		faqAnswerText[3] = getString(R.string.Answer4);
		faqAnswerText[4] = getString(R.string.Answer5);
		faqAnswerText[5] = getString(R.string.Answer6);

		int faqPadding = (int) (10 * density);
		for (int n = 0; n < nFaq; n++){
			faq[n] = new LinearLayout(this);
			faq[n].setOrientation(LinearLayout.HORIZONTAL);
			faq[n].setGravity(Gravity.CENTER_VERTICAL);
			// Each card is a horizontal layout with a shadowed white background that holds a
			// padded vertical column of question and answer.
			faq[n].setBackgroundResource(R.drawable.background_white_square_with_shadow);

			faqText[n] = new LinearLayout(this);
			faqText[n].setOrientation(LinearLayout.VERTICAL);
			faqText[n].setGravity(Gravity.CENTER_VERTICAL);
			faqText[n].setPadding(faqPadding, faqPadding, faqPadding, faqPadding);

			faqQuestion[n] = new TextView(this);
			faqQuestion[n].setTextSize(20);
			faqQuestion[n].setTextColor(Color.rgb(50, 50, 50));
			faqQuestion[n].setText(faqQuestionText[n]);
			faqAnswer[n]= new TextView(this);
			faqAnswer[n].setTextSize(16);
			faqAnswer[n].setTextColor(Color.rgb(100, 100, 100));
			faqAnswer[n].setText(faqAnswerText[n]);

			faq[n].addView(faqText[n]);
			faqText[n].addView(faqQuestion[n]);
			faqText[n].addView(faqAnswer[n]);

			textContent.addView(faq[n]);
		}

		int divWidth = (int) (10 * density);
		LinearLayout left = new LinearLayout(this);
		left.setOrientation(LinearLayout.VERTICAL);
		left.setPadding(divWidth, divWidth, divWidth, divWidth);
		LinearLayout right = new LinearLayout(this);
		right.setOrientation(LinearLayout.VERTICAL);
		right.setPadding( 2 * divWidth,  divWidth,  divWidth,  2 * divWidth);
		LinearLayout leftRightView = new LinearLayout(this);
		leftRightView.setOrientation(LinearLayout.HORIZONTAL);
		leftRightView.addView(left);
		leftRightView.addView(right);


		// Assemble each column
		scrollContent.addView(textContent);
		mainScroll.addView(scrollContent);
		pageContent.addView(mainScroll);
		setContentView(pageContent);
	}


	/*========================================================================================*/
	/* Content and methods for menu in Toolbar*/
	/*========================================================================================*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The blank menu gives the toolbar a menu with nothing beyond the up arrow.
		inflater.inflate(R.menu.menu_blank, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back simply closes the screen, the same as the up arrow.
		finish();
	}

}
