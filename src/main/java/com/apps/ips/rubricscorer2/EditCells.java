/*
 * Edits one part of a stored rubric, chosen by the "type" extra: a column header with its points,
 * a row header with its weighting, one cell description, or one row's five positive or negative
 * quick comments. onCreate reads the rubric's comma-joined strings from the "UserDB" preferences,
 * keyed by list name plus rubricId, splits them into the field arrays, and builds only the editors
 * that type needs. Each stored list wraps its entries in a leading " ," and a trailing " ", and
 * commas inside text are stored as "*!". On back or the toolbar home button, saveChanges writes
 * the edited value into its array slot, rebuilds the whole list string and commits it, while
 * onSaveInstanceState keeps unsaved field text so a recreated activity shows it instead of the
 * stored value.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;

public class EditCells extends AppCompatActivity 
{
    /**
     * Holds "columnHeader", "rowHeader", "cells" or "comments"; onSaveInstanceState treats any
     * other value the same as "comments".
     */
    String type = "";
    
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = MODE_PRIVATE;
    
    /**
     * Density factor taken from the extras and used to turn dp into pixels; for example, the 5 dp
     * padding becomes 10 px at a scale of 2.0.
     */
    float scale;
    int screenWidth, padding, screenWidthDp;
    boolean darkMode = false;
    String deviceType;
    
    /**
     * Suffix on every preference key, so each rubric's lists are separate strings, such as
     * "rowHeaders3" for rubric 3.
     */
    int rubricId = 0;
    
    /**
     * The row arrays below are sized from this value when the object is built, so changing it
     * later does not resize them.
     */
    int maxRows = 20;
    
    /**
     * Set from the number of entries in the stored strings, and saveChanges writes exactly this
     * many entries back.
     */
    int rowCount = 0;
    int columnCount = 0;
    
    /**
     * Zero-based position of the header, cell or comment row being edited, read from the
     * "columnInt" and "rowInt" extras.
     */
    int columnIndex, rowIndex;
    
    TextInputLayout titleLayout, pointsLayout, weightingLayout;
    EditText titleEditText, pointsEditText, weightingEditText;
    String[] rowHeaders = new String[maxRows];
    String[] columnHeaders = new String[10];
    /**
     * Always ten values whatever the column count, and all ten are read and written back.
     */
    double[] columnPoints = new double[10];
    int[] rowWeights = new int[maxRows];
    boolean useRowWeighting = false;
    
    /**
     * Row-major grid that mirrors the flat stored cell list.
     */
    String[][] cellDescriptions = new String[maxRows][10];
    
    /**
     * Ten slots per row: saveChanges writes positive comments to slots 0 to 4 and negative
     * comments to slots 5 to 9.
     */
    String[][] quickComments = new String[maxRows][10];
    String commentType;
    
    TextInputLayout[] commentLayouts = new TextInputLayout[5];
    EditText[] commentEditTexts = new EditText[5];
    
    /**
     * Saving happens before finish, so leaving by back always keeps the edits; no path discards
     * them.
     */
    @Override
    public void onBackPressed() {
        saveChanges();
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        // Every setting comes from the launching intent; type, rubricID and the two indexes decide
        // what is loaded and where it is written.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale");
        rubricId = bundle.getInt("rubricID");
        deviceType = bundle.getString("deviceType");
        darkMode = bundle.getBoolean("darkMode");
        type = bundle.getString("type");
        columnIndex = bundle.getInt("columnInt");
        rowIndex = bundle.getInt("rowInt");
        useRowWeighting = bundle.getBoolean("useRowWeighting");
        commentType = bundle.getString("commentType");
        // The theme is applied before any view is created, so the views built below pick up its
        // attributes.
        if(darkMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }
        // Phones and "stablet" devices are held in portrait, with the sensor choosing which way
        // up.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // For example, 1440 px at a scale of 3.0 gives 480 dp, which selects the full-width layout
        // further down.
        screenWidthDp = (int) (screenWidth / scale);
        padding = (int)(5 * scale);
        
        Toolbar toolbar = new Toolbar(this);
   		// The getSupportActionBar calls below configure this toolbar only because it is installed
   		// as the action bar first.
   		setSupportActionBar(toolbar);
   		Drawable toolbarDrawable = getDrawable(R.drawable.vector_arrow_back);
    	if(darkMode) {
    	    toolbar.setBackgroundColor(Color.BLACK);
    		toolbar.setTitleTextColor(Color.WHITE);
    		toolbarDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    	} else {
    	    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
    		toolbar.setTitleTextColor(Color.DKGRAY);
    		toolbarDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    	}
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
    	getSupportActionBar().setHomeAsUpIndicator(toolbarDrawable);
    	Drawable overflowIcon = toolbar.getOverflowIcon();
    	if (overflowIcon != null) {
    		overflowIcon = DrawableCompat.wrap(overflowIcon);
    		// The icon is wrapped and mutated so that the tint applies only to this copy; it is
    		// tinted dark gray in both modes.
    		DrawableCompat.setTint(overflowIcon.mutate(), Color.DKGRAY);
    		toolbar.setOverflowIcon(overflowIcon);
    	}
   		
        // Set the Android colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        
 		   	// The light-status-bar flag gives dark icons against the light toolbar color; the dark
 		   	// branch writes the flags back unchanged.
 		   	if(!darkMode) {
 		       	int flags = getWindow().getDecorView().getSystemUiVisibility();
 		   		flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
 		   		getWindow().getDecorView().setSystemUiVisibility(flags);
     			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
 		   	} else {
 		       	int flags = getWindow().getDecorView().getSystemUiVisibility();
 		   		getWindow().getDecorView().setSystemUiVisibility(flags);
     			getWindow().setStatusBarColor(Color.BLACK);
 		   	}
   		
  		}   		

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        if(darkMode) {
            mainLayout.setBackgroundColor(Color.BLACK);
        } else {
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        mainLayout.addView(toolbar);
        
        // A ScrollView takes one child, so the centering row holds all of the content.
        ScrollView scrollView = new ScrollView(this);
        mainLayout.addView(scrollView);
        
        LinearLayout centeringLayout = new LinearLayout(this);
        centeringLayout.setOrientation(LinearLayout.HORIZONTAL);
        centeringLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(centeringLayout);
        
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(padding * 2, padding, padding * 2, padding);
        // On screens wider than 700 dp, the content is a 600 dp column centered by its parent;
        // otherwise it spans the full screen width.
        if(screenWidthDp > 700) {
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(600 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));  
        } else {
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));  
        }
        centeringLayout.addView(contentLayout);
        
        if (type.equals("columnHeader")) {
            
            // For example, " ,Good,Fair, " splits into " ", "Good", "Fair", " "; that is a length
            // of 4, so there are 2 columns at indexes 1 and 2. The default " ,,, " yields two
            // empty columns.
            String colSave = prefs.getString("columnHeaders" + rubricId, " ,,, ");
            String colPoint = prefs.getString("columnPoints" + rubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
            String[] columnSave = colSave.split(",");
            String[] columnPoint = colPoint.split(",");
            columnCount = columnSave.length - 2;
            
            Log.e("RUBBB", colSave);
            
            for (int i = 0 ; i < columnCount ; i++) {
                columnHeaders[i] = columnSave[i + 1];
            }
            // Exactly ten points are parsed whatever the column count; the default string supplies
            // 1 through 10.
            for (int i = 0 ; i < 10 ; i++) {
                columnPoints[i] = Double.parseDouble(columnPoint[i + 1]);
            }
            // At most two decimals with no trailing zeros: 3.0 shows as "3", 2.5 as "2.5" and
            // 1.256 as "1.26".
            final DecimalFormat pointsFormat = new DecimalFormat("#.##");
            pointsFormat.setMinimumFractionDigits(0);
            pointsFormat.setMaximumFractionDigits(2);
            
            titleLayout = new TextInputLayout(this);
            titleLayout.setHint(getString(R.string.TitleAndDescription));
            // Mode 0 is the no-box style of TextInputLayout.
            titleLayout.setBoxBackgroundMode(0);
            
            titleEditText = new EditText(this);
            titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            titleEditText.setSingleLine(false);
            // After recreation, the unsaved text comes from the bundle; otherwise the stored value
            // is decoded, with "*!" back to a comma and "#!" back to a line break.
            if(savedInstanceState != null) {
                titleEditText.setText(savedInstanceState.getString("columnHeader"));
            } else {
                titleEditText.setText(columnHeaders[columnIndex].replace("*!", ",").replace("#!", "\n"));
            }
            
            pointsLayout = new TextInputLayout(this);
            pointsLayout.setHint(getString(R.string.Points));
            pointsLayout.setBoxBackgroundMode(0);
            
            pointsEditText = new EditText(this);
            pointsEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pointsEditText.setSingleLine(true);
            if(savedInstanceState != null) {
                pointsEditText.setText(savedInstanceState.getString("columnPoints"));
            } else {
                pointsEditText.setText(pointsFormat.format(columnPoints[columnIndex]));
            }
            // Allows digits and a decimal point.
            pointsEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            
            titleLayout.addView(titleEditText);
            pointsLayout.addView(pointsEditText);
            
            contentLayout.addView(titleLayout);
            contentLayout.addView(pointsLayout);
            
        }
        
        if (type.equals("rowHeader")) {
            
            String rowSave = prefs.getString("rowHeaders" + rubricId, " ,,, ");
            // The default "" splits into one empty element, so the length check below fails and
            // every weight is 0.
            String rowWeighting = prefs.getString("customWeightingValues" + rubricId, "");
            String[] rowSaveArray = rowSave.split(",");
            String[] rowWeightingArray = rowWeighting.split(",");
            rowCount = rowSaveArray.length - 2;
            for (int i = 0 ; i < rowCount ; i++) {
                rowHeaders[i] = rowSaveArray[i + 1];
                // Requiring length > i + 2 means entry i + 1 exists before the trailing sentinel;
                // for example, " ,10,20, " has length 4 and yields weights for rows 0 and 1, and
                // any non-numeric entry becomes 0.
                if (rowWeightingArray.length > i + 2) {
                    try {
                        rowWeights[i] = Integer.parseInt(rowWeightingArray[i + 1]);
                    } catch (NumberFormatException nfe) {
                        rowWeights[i] = 0;
                    }
                } else {
                    rowWeights[i] = 0;
                }
            }
            
            titleLayout = new TextInputLayout(this);
            titleLayout.setHint(getString(R.string.TitleAndDescription));
            titleLayout.setBoxBackgroundMode(0);
            
            titleEditText = new EditText(this);
            titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            titleEditText.setSingleLine(false);
            if(savedInstanceState != null) {
                titleEditText.setText(savedInstanceState.getString("rowHeader"));
            } else {
                titleEditText.setText(rowHeaders[rowIndex].replace("*!", ",").replace("#!", "\n"));
            }
            
            weightingLayout = new TextInputLayout(this);
            weightingLayout.setHint(getString(R.string.WeightingPercent));
            weightingLayout.setBoxBackgroundMode(0);
            
            // Built even when weighting is off, because saveChanges reads this field in every
            // case.
            weightingEditText = new EditText(this);
            weightingEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            weightingEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            weightingEditText.setSingleLine(true);
            if(savedInstanceState != null) {
                weightingEditText.setText(savedInstanceState.getString("rowWeighting"));
            } else {
                weightingEditText.setText(rowWeights[rowIndex] + "");
            }
            
            titleLayout.addView(titleEditText);
            weightingLayout.addView(weightingEditText);
            
            contentLayout.addView(titleLayout);
            // The field is shown only when row weighting is enabled.
            if(useRowWeighting) {
                contentLayout.addView(weightingLayout);
            }
            
        }
        
        if (type.equals("cells")) {
            
            // Only the entry counts of the headers are needed here, to locate cells in the flat
            // list.
            columnCount = (prefs.getString("columnHeaders" + rubricId, " ,,, ")).split(",").length - 2;
            rowCount = (prefs.getString("rowHeaders" + rubricId, " ,,, ")).split(",").length - 2;
            String[] cellSave = prefs.getString("cellDescriptions" + rubricId, " ,,,,, ").split(",");
            for (int i = 0 ; i < rowCount ; i++) {
                for (int j = 0 ; j < columnCount ; j++) {
                    // Row-major index plus one to skip the leading sentinel; for example, row 1,
                    // column 2 with 3 columns reads entry 1*3+2+1 = 6. The default " ,,,,, " gives
                    // four empty cells for the default two-by-two grid.
                    cellDescriptions[i][j] = cellSave[i * columnCount + j + 1];
                }
            }
            
            titleLayout = new TextInputLayout(this);
            titleLayout.setHint(getString(R.string.CellDescription));
            titleLayout.setBoxBackgroundMode(0);
            
            titleEditText = new EditText(this);
            titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            titleEditText.setSingleLine(false);
            if(savedInstanceState != null) {
                titleEditText.setText(savedInstanceState.getString("cells"));
            } else {
                titleEditText.setText(cellDescriptions[rowIndex][columnIndex].replace("*!", ",").replace("#!", "\n"));
            }
            
            titleLayout.addView(titleEditText);
            
            contentLayout.addView(titleLayout);
            
        }
        
        if (type.equals("comments")) {
            
            // Every slot starts as "", so rows beyond the saved data still give setText a string
            // below.
            for(int i = 0; i < maxRows; i++) {
                for(int j = 0; j < 10; j++) {
                    quickComments[i][j] = "";
                }
            }
            rowCount = (prefs.getString("rowHeaders" + rubricId, " ,,, ")).split(",").length - 2;
            String[] quickCommentsSet = prefs.getString("quickComments" + rubricId, " , ").split(",");
            int entryCount = quickCommentsSet.length - 2;
            // Integer division keeps whole rows only: 25 entries load 2 rows and ignore the last
            // 5. The default " , " has 0 entries.
            int savedRowCount = entryCount / 10;
            for(int i = 0; i < savedRowCount; i++) {
                for(int j = 0; j < 10; j++) {
                    quickComments[i][j] = quickCommentsSet[i*10+j+1];
                }
            }
    
            // The watcher on each field removes typed line breaks and shows every field up to the
            // last filled one plus one blank field.
            for (int i = 0; i < 5; i++) {
                commentLayouts[i] = new TextInputLayout(this);
                commentLayouts[i].setHint(getString(R.string.CommentsTitle) + " " + (i + 1));
                commentLayouts[i].setBoxBackgroundMode(0);
    
                commentEditTexts[i] = new EditText(this);
                commentEditTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                commentEditTexts[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                commentEditTexts[i].setSingleLine(false);
                commentEditTexts[i].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
    
                    }
    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
                    }
    
                    @Override
                    public void afterTextChanged(Editable s) {
                        // This walks backwards so that deleting a newline never shifts characters
                        // that have not yet been checked. Editing s here fires this watcher again,
                        // and that nested pass removes the earlier newlines too, so the index is
                        // kept within the shortened text.
                        int slength = s.length();
                        for (int i = slength; i > 0; i = Math.min(i - 1, s.length())) {
                            String testChar = s.subSequence(i - 1, i).toString();
                            if (testChar.equals("\n")) {
                                s.replace(i - 1, i, "");
                            }
                        }
    
                        // This finds one past the last non-empty field. For example, if fields 1
                        // and 3 are filled, lastFilled is 3 and the first four fields are shown,
                        // which leaves one blank field open for the next comment.
                        int lastFilled = 0;
                        for (int i = 0; i < 5; i++) {
                            if (!(commentEditTexts[i].getText().toString().equals(""))) {
                                lastFilled = i + 1;
                            }
                        }
                        // When all five are filled, capping at 4 keeps lastFilled + 1 within the
                        // five fields.
                        if (lastFilled == 5) {
                            lastFilled = 4;
                        }
                        for (int i = 0; i < lastFilled + 1; i++) {
                            commentEditTexts[i].setVisibility(View.VISIBLE);
                        }
                        for (int i = lastFilled + 1; i < 5; i++) {
                            commentEditTexts[i].setVisibility(View.GONE);
                        }
                    }
                });
    
                commentLayouts[i].addView(commentEditTexts[i]);
    
                contentLayout.addView(commentLayouts[i]);
            }
            // Counts the fields filled while loading, so the visibility set below matches the
            // final text.
            int lastFilled = 0;
            if(savedInstanceState != null) {
                for (int i = 0; i < 5; i++) {
                    commentEditTexts[i].setText(savedInstanceState.getString("comments" + i));
                    if(!(commentEditTexts[i].getText().toString().equals(""))) {
                        lastFilled = i + 1;
                    }
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    // "positive" loads slots 0 to 4 and any other value loads slots 5 to 9; only
                    // "*!" is decoded, because comment line breaks are stored as spaces.
                    if(commentType.equals("positive")) {
                        commentEditTexts[i].setText(quickComments[rowIndex][i].replace("*!", ","));
                    } else {
                        commentEditTexts[i].setText(quickComments[rowIndex][i + 5].replace("*!", ","));
                    }
                    if(!(commentEditTexts[i].getText().toString().equals(""))) {
                        lastFilled = i + 1;
                    }
                }
            }
            // Setting the text above runs each watcher while later fields are still empty, so
            // visibility is recomputed here from the final lastFilled.
            for(int i = 0; i < 5; i++) {
                commentEditTexts[i].setVisibility(View.GONE);
            }
            if(lastFilled == 5) {
                lastFilled = 4;
            }
            for(int i = 0; i < lastFilled + 1; i++) {
                commentEditTexts[i].setVisibility(View.VISIBLE);
            }
            
        }
        
        // The content is attached only after the whole tree for the chosen type is built.
        setContentView(mainLayout);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // The keyboard is hidden using the focused view's window token, so it does not stay
            // open after the activity finishes.
            View v = EditCells.this.getCurrentFocus();
            if (v != null) {
              InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            saveChanges();
            finish();
            
        }
        // The home case has already been handled above; the superclass result is still returned
        // for every item.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onSaveInstanceState (Bundle outState) {
     	// These keys match the ones onCreate reads from savedInstanceState.
     	super.onSaveInstanceState(outState);
     	
     	if(type.equals("columnHeader")) {
            outState.putString("columnHeader", titleEditText.getText().toString());
            outState.putString("columnPoints", pointsEditText.getText().toString());
        } else if(type.equals("rowHeader")) {
            outState.putString("rowHeader", titleEditText.getText().toString());
            // The weighting is stored only when its field is shown, so on restore this key is
            // otherwise absent.
            if(useRowWeighting) {
                outState.putString("rowWeighting", weightingEditText.getText().toString());
            }
        } else if(type.equals("cells")) {
    	    outState.putString("cells", titleEditText.getText().toString());
   	    } else {
   	        for(int i = 0; i < 5; i++) {
   	            outState.putString("comments" + i, commentEditTexts[i].getText().toString());
   	        }
   	    }
 	}
    
    /**
     * Updates only the edited slot, then rebuilds the entire list from the arrays loaded in
     * onCreate and commits it synchronously before the caller finishes.
     */
    public void saveChanges() {
        if(type.equals("columnHeader")) {
            // Whitespace-only text is stored as empty. "\r\n" is replaced before a lone "\n" or
            // "\r", so the pair becomes a single "#!".
            if(titleEditText.getText().toString().trim().equals("")) {
               columnHeaders[columnIndex] = "";
            } else {
               columnHeaders[columnIndex] = (titleEditText.getText().toString()).replace(",", "*!").replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!");
            }
            // Empty or unparsable points fall back to columnIndex + 1, so the third column gets 3;
            // a comma decimal such as "2,5" is read as 2.5.
            if(pointsEditText.getText().toString().equals("")) {
               columnPoints[columnIndex] = columnIndex + 1;
            } else {
                try {
                    columnPoints[columnIndex] = Double.parseDouble(pointsEditText.getText().toString().trim().replace(",", "."));
                } catch (NumberFormatException nfe) {
                    columnPoints[columnIndex] = columnIndex + 1;
                }
            }
            // For example, headers "Good" and "Fair" produce " ,Good,Fair, ", the same shape that
            // onCreate splits.
            String toSave = " ,";
            for(int i = 0; i < columnCount; i++) {
                toSave = toSave + columnHeaders[i] + ",";
            }
            toSave = toSave + " ";
            prefsEditor.putString("columnHeaders" + rubricId, toSave);
            toSave = " ,";
            // All ten points are written using Double's string form, such as "1.0", which
            // Double.parseDouble reads back in onCreate.
            for(int i = 0; i < 10; i++) {
                toSave = toSave + columnPoints[i] + ",";
            }
            toSave = toSave + " ";
            prefsEditor.putString("columnPoints" + rubricId, toSave);
            prefsEditor.commit();
        }
        if(type.equals("rowHeader")) {
            if(titleEditText.getText().toString().trim().equals("")) {
               rowHeaders[rowIndex] = "";
            } else {
               rowHeaders[rowIndex] = (titleEditText.getText().toString()).replace(",", "*!").replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!");
            }
            // An empty or unparsable weight is saved as 0.
            if(!(weightingEditText.getText().toString().equals(""))) {
                try {
                    rowWeights[rowIndex] = Integer.parseInt(weightingEditText.getText().toString());
                } catch (NumberFormatException nfe) {
                    rowWeights[rowIndex] = 0;
                }
            } else {
               rowWeights[rowIndex] = 0;
            }
            String toSave = " ,";
            for(int i = 0; i < rowCount; i++) {
                toSave = toSave + rowHeaders[i] + ",";
            }
            toSave = toSave + " ";
            prefsEditor.putString("rowHeaders" + rubricId, toSave);
            // Weights are written only when weighting is in use; otherwise the stored weighting
            // string is left as it was.
            if(useRowWeighting) {
                toSave = " ,";
                for(int i = 0; i < rowCount; i++) {
                    toSave = toSave + rowWeights[i] + ",";
                }
                toSave = toSave + " ";
                prefsEditor.putString("customWeightingValues" + rubricId, toSave);
            }
            prefsEditor.commit();
        }
        if(type.equals("cells")) {
            // The cell text is not trimmed, so a whitespace-only description is kept as it is.
            cellDescriptions[rowIndex][columnIndex] = (titleEditText.getText().toString()).replace(",", "*!").replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!");
            String toSave = " ,";
            for(int i = 0; i < rowCount; i++) {
                for(int j = 0; j < columnCount; j++) {
                    toSave = toSave + cellDescriptions[i][j] + ",";
                }
            }
            toSave = toSave + " ";
            prefsEditor.putString("cellDescriptions" + rubricId, toSave);
            prefsEditor.commit();
        }
        if(type.equals("comments")) {
            // "negative" writes slots 5 to 9 and any other value writes slots 0 to 4; line breaks
            // become spaces rather than "#!".
            int firstSlot = 0;
            if(commentType.equals("negative")) {
                firstSlot = 5;
            }
            for(int i = 0; i < 5; i++) {
                quickComments[rowIndex][i + firstSlot] = commentEditTexts[i].getText().toString().replace(",", "*!").replace("\r\n", "  ").replace("\n", "    ").replace("\r", "  ");
            }
            
            String toSave = " ,";
            // Only rowCount rows are written, each with all ten slots, so the saved entry count is
            // rowCount * 10, which onCreate divides by 10 on reload.
            for(int i = 0; i < rowCount; i++) {
                for(int j = 0; j < 10; j++) {
                    toSave = toSave + quickComments[i][j] + ",";
                }
            }
            toSave = toSave + " ";
            prefsEditor.putString("quickComments" + rubricId, toSave);
            prefsEditor.commit();
        }
    }
 	
}
