/*
 * Seeds the "UserDB" preferences with one class, two rubrics and two students, then starts the
 * main screen under Robolectric and checks what it shows. It also checks that each folder in
 * MainActivity.FOLDERS now exists under the external files directory. Finally it taps a rubric and
 * checks that EditRubric is started with the class index, the rubric index and the display extras.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsClassRubricsAndStudentsFromPrefs() {
        Context context = RuntimeEnvironment.getApplication();
        // Lists are comma strings framed by " ," and " ". A "*!" stands for a comma inside a name,
        // so "Essay*!final" must show as "Essay,final". Class students come as first, last, id
        // triples, so the email in the triple slot is treated as an id.
        context.getSharedPreferences("UserDB", 0).edit()
                .putString("classNames", " ,Biology,,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames0", " ,Lab report,Essay*!final, ")
                .putString("classStudentNames0", " ,Ann,Lee,ann@x.org,Bo,Ray,, ")
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = TestViews.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Biology", "Lab report", "Essay,final", "Ann Lee", "Bo Ray")));
        for (String folder : MainActivity.FOLDERS) {
            assertTrue(folder, new File(context.getExternalFilesDir(null), folder).isDirectory());
        }

        TestViews.findText(activity.getWindow().getDecorView(), "Essay,final").performClick();
        // Robolectric records a started activity instead of running it, so the intent is read back
        // from the activity's shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRubric.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("classInt", -1));
        // The tapped rubric is the second entry of rubricNames0, so its index is 1.
        assertEquals(1, started.getIntExtra("rubricInt", -1));
        assertEquals("Google", started.getStringExtra("market"));
        assertEquals("phone", started.getStringExtra("deviceType"));
        assertTrue(started.hasExtra("scale") && started.hasExtra("darkMode"));
    }
}
