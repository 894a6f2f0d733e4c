/*
 * Robolectric tests of the backup text format, run against the "UserDB" preferences and a
 * backup.txt file in the external files folder. The round-trip test fills every exported key, then
 * exports, clears, seeds unrelated data and restores. It expects the preferences to match the
 * snapshot exactly and a second export to be identical. A second test checks that optional keys
 * absent from the file are removed, and a third writes a file in each older layout and checks
 * which keys every version restores.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** RubricDataManager's export read back by SettingsBackup.restoreFromFile, and the older layouts. */
@RunWith(RobolectricTestRunner.class)
public class BackupFormatTest {
    /**
     * Two named classes followed by empty slots between the blank end elements.
     */
    static final String CLASSES = " ,Biology,Art,,,,,,,,,,,,,,,,,, ";
    /**
     * Student records hold first name, last name, number and email, then empty fields; each record
     * is stored under its first three fields joined, as in "AnnLee7".
     */
    static final String ANN = " ,Ann,Lee,7,ann@x.org,,,, ";
    static final String BO = " ,Bo,Ray,8,,,,, ";
    Context context;
    SharedPreferences prefs;
    SettingsBackup screen;
    File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UserDB", 0);
        Intent intent = new Intent(context, SettingsBackup.class).putExtra("deviceType", "phone")
                .putExtra("market", "Google").putExtra("darkMode", false);
        // setup() takes the activity through create, start and resume, so restoreFromFile runs on
        // a fully built screen.
        screen = Robolectric.buildActivity(SettingsBackup.class, intent).setup().get();
        // Export writes this file, legacyFile content is written to it, and every restore reads
        // from it.
        file = new File(context.getExternalFilesDir(null), "backup.txt");
    }

    String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Data in every key the export carries, none of it at its default. */
    void makeData() {
        SharedPreferences.Editor e = prefs.edit()
                .putString("classNames", CLASSES).putString("classClassroomIds", " ,c1,c2, ")
                .putString("scoreFormat", "percent").putString("averageCalc", "points").putInt("visibleClasses", 3)
                .putString("gradeScale", " ,A,90,B,80, ").putString("pdfHeaderText", "Mr. Smith#!Room 4")
                .putString("allStudentsList", " ,Ann,Lee,7,Bo,Ray,8, ").putString("AnnLee7", ANN).putString("BoRay8", BO)
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,8, ").putString("classStudentNames1", " ,Bo,Ray,8, ")
                .putString("rubricNames0", " ,Essay,Lab*! part 2, ").putString("rubricNames1", " ,Quiz, ")
                .putString("rubricClassroomIds0", " ,r1,r2, ");
        // Classes 2 to 19 get empty rubric lists, so all 20 class slots exist and must come back
        // with the same value.
        for (int c = 2; c < 20; c++) e.putString("rubricNames" + c, " , ");
        // Ids are class index times 100 plus rubric position: 0 and 1 are Essay and Lab in class
        // 0, and 100 is Quiz in class 1. Each id gets its own values, such as "50", "51" and
        // "5100", so a mix-up between rubrics fails the comparison.
        for (int id : new int[]{0, 1, 100}) {
            e.putBoolean("includeComments" + id, false).putBoolean("reverseOrder" + id, true)
                    .putBoolean("customRowWeighting" + id, true).putString("percentPoints" + id, "5" + id)
                    .putString("rowHeaders" + id, " ,Row" + id + ", ").putString("customWeightingValues" + id, " ,2, ")
                    .putString("columnHeaders" + id, " ,Good,Poor, ").putString("columnPoints" + id, " ,4,1, ")
                    .putString("cellDescriptions" + id, " ,a,b, ").putString("quickComments" + id, " ,Nice, ")
                    .putString("score" + id + "BoRay8", " ,0,1, ").putString("scoreValues" + id + "BoRay8", " ,4, ")
                    .putString("comments" + id + "BoRay8", " ,ok" + id + ", ").putString("generalComments" + id + "BoRay8", "gen" + id);
        }
        // Ann has a score only in rubric 1 and no comments, so the format must carry a student who
        // lacks data in some rubrics.
        e.putString("score1AnnLee7", " ,0,0, ").commit();
    }

    @Test
    public void exportReadBackRestoresEveryKeyAndDropsWhatWasThere() throws Exception {
        makeData();
        // Snapshot of every key before export; after the restore, the map must equal it with no
        // extra or missing keys.
        Map<String, ?> made = prefs.getAll();
        new RubricDataManager().exportToFile(context, file.getPath());
        String exported = read();
        // Pins the order in the head of the file: visible classes 3, grade scale, PDF header, then
        // the student count 2 followed by Ann's record.
        assertTrue(exported, exported.contains("\n3\n ,A,90,B,80, \nMr. Smith#!Room 4\n2\n" + ANN + "\n"));

        new RubricDataManager().clearAllData(context);
        // Data is written and cleared again so the next assert can check that clearAllData also
        // removes per-student comment keys.
        prefs.edit().putString("classNames", " ,Other, ").putString("classStudentNames0", " ,Bo,Ray,8, ")
                .putString("rubricNames0", " ,Essay, ").putString("comments0BoRay8", " ,stale, ")
                .putString("generalComments0BoRay8", "stale").commit();
        new RubricDataManager().clearAllData(context);
        assertFalse(prefs.contains("comments0BoRay8") || prefs.contains("generalComments0BoRay8"));
        // These keys are not in the snapshot, so the exact map comparison proves the restore
        // removes them instead of merging.
        prefs.edit().putString("classStudentNames0", " ,Ann,Lee,7, ").putString("score0AnnLee7", " ,1,1, ").commit();

        assertTrue(screen.restoreFromFile(file.getPath()));
        assertEquals(made, prefs.getAll());
        new RubricDataManager().exportToFile(context, file.getPath());
        // The second export must match the first byte for byte, so the round trip neither loses
        // nor reformats anything.
        assertEquals(exported, read());
    }

    @Test
    public void restoringAFileWithoutHeaderOrAverageDropsTheCurrentOnes() throws Exception {
        makeData();
        // The export is made without these two keys; the values put in afterwards must be removed
        // by the restore, not kept.
        prefs.edit().remove("pdfHeaderText").remove("averageCalc").commit();
        Map<String, ?> made = prefs.getAll();
        new RubricDataManager().exportToFile(context, file.getPath());
        prefs.edit().putString("pdfHeaderText", "Other#!Room 9").putString("averageCalc", "power").commit();

        assertTrue(screen.restoreFromFile(file.getPath()));
        assertEquals(made, prefs.getAll());
    }

    /**
     * A file in the layout of an older version: 2 students, class 1 with rubrics Essay (id 0) and
     * Lab (id 1) for both, class 2 with Quiz (id 100) for Bo, the other classes empty.
     */
    static List<String> legacyFile(int v) {
        // Every version starts with the title line, the version line and the class names.
        List<String> f = new ArrayList<>(List.of("Rubric Scorer (v2)", "Version " + v, CLASSES));
        // Each field is added only from the version that carries it: Classroom ids from 8, score
        // format and visible classes from 2, grade scale from 9, and average and header from 11.
        if (v >= 8) f.add(" ,c1,c2, ");
        if (v >= 2) f.addAll(List.of("percent"));
        if (v >= 11) f.add("points");
        if (v >= 2) f.add("3");
        if (v >= 9) f.add(" ,A,90, ");
        if (v >= 11) f.add("Header");
        // The student count, the two records, and an empty separator line.
        f.addAll(List.of("2", ANN, BO, ""));
        // Versions before 6 carry 10 class blocks, later ones 20.
        for (int c = 0; c < (v >= 6 ? 20 : 10); c++) {
            f.add("Class " + (c + 1));
            String[] students = c == 0 ? new String[]{"AnnLee7", "BoRay8"} : c == 1 ? new String[]{"BoRay8"} : new String[0];
            String[] rubrics = c == 0 ? new String[]{"Essay", "Lab"} : c == 1 ? new String[]{"Quiz"} : new String[0];
            f.add(c == 0 ? " ,Ann,Lee,7,Bo,Ray,8, " : c == 1 ? " ,Bo,Ray,8, " : " , ");
            // For example, class 0 gives " ,Essay,Lab, " and an empty class gives " , ".
            f.add(" ," + String.join(",", rubrics) + (rubrics.length > 0 ? ", " : " "));
            // From version 8 each class has a Classroom id line, empty except in class 0.
            if (v >= 8) f.add(c == 0 ? " ,r1,r2, " : "");
            // A class with no rubrics gets one empty line in place of rubric blocks.
            if (rubrics.length == 0) f.add("");
            for (int j = 0; j < rubrics.length; j++) {
                int id = c * 100 + j;
                // Flags are appended to the title line: two booleans from version 4, a third from
                // 6, and percent points from 7. For example, id 1 at version 7 gives "Rubric 2 -
                // Lab,false,true,true,51, ".
                String flags = v >= 7 ? ",false,true,true,5" + id + ", " : v == 6 ? ",false,true,true, " : ",false,true, ";
                f.add("Rubric " + (j + 1) + " - " + rubrics[j] + (v >= 4 ? flags : ""));
                f.add(" ,Row" + id + ", ");
                if (v >= 6) f.add(" ,2, ");
                f.add(" ,Good,Poor, ");
                if (v >= 4) f.add(" ,4,1, ");
                f.add(" ,a,b, ");
                if (v >= 2) f.add(" ,Nice, ");
                for (String key : students) {
                    // From version 2 each student block starts with the student's key; version 1
                    // blocks carry no key.
                    if (v >= 2) f.add(key);
                    // Ann's blocks use the "no grade" and "no comments" markers, which must
                    // restore to no keys at all, as the contains check below shows.
                    f.add(key.startsWith("Ann") ? "no grade" : " ,0," + id + ", ");
                    if (v >= 5) f.add(" ,4, ");
                    f.add(key.startsWith("Ann") ? "no comments" : " ,ok" + id + ", ");
                    if (v >= 10) f.add("gen" + id);
                }
                f.add("");
            }
        }
        return f;
    }

    @Test
    public void everyOlderVersionIsReadIntoTheCurrentKeys() throws Exception {
        for (int v : new int[]{1, 2, 4, 5, 6, 7, 8, 9, 10, 11}) {
            // Stale class 5 data and an old Ann comment are seeded before every version, so each
            // restore must replace the data rather than merge into it.
            prefs.edit().putString("classStudentNames5", " ,X,Y,Z, ").putString("classStudentNames0", " ,Ann,Lee,7, ")
                    .putString("comments0AnnLee7", "old").commit();
            Files.write(file.toPath(), String.join("\n", legacyFile(v)).getBytes(StandardCharsets.UTF_8));
            assertTrue("Version " + v, screen.restoreFromFile(file.getPath()));
            String at = "Version " + v + ": ";
            assertEquals(at, CLASSES, prefs.getString("classNames", null));
            assertEquals(at, " ,Ann,Lee,7,Bo,Ray,8, ", prefs.getString("allStudentsList", null));
            assertEquals(at, BO, prefs.getString("BoRay8", null));
            assertEquals(at, " ,Bo,Ray,8, ", prefs.getString("classStudentNames1", null));
            assertFalse(at, prefs.contains("classStudentNames5") || prefs.contains("comments0AnnLee7"));
            assertEquals(at, " ,Essay,Lab, ", prefs.getString("rubricNames0", null));
            assertEquals(at, " ,Quiz, ", prefs.getString("rubricNames1", null));
            for (int id : new int[]{0, 1, 100}) {
                assertEquals(at + id, " ,Row" + id + ", ", prefs.getString("rowHeaders" + id, null));
                assertEquals(at + id, " ,a,b, ", prefs.getString("cellDescriptions" + id, null));
                assertEquals(at + id, " ,0," + id + ", ", prefs.getString("score" + id + "BoRay8", null));
                assertEquals(at + id, " ,ok" + id + ", ", prefs.getString("comments" + id + "BoRay8", null));
                assertFalse(at + id, prefs.contains("score" + id + "AnnLee7"));
                // A key that a version cannot carry must stay absent rather than take a default;
                // for example, version 1 restores no quickComments, columnPoints or reverseOrder.
                assertEquals(at + id, v >= 2 ? " ,Nice, " : null, prefs.getString("quickComments" + id, null));
                assertEquals(at + id, v >= 4 ? " ,4,1, " : null, prefs.getString("columnPoints" + id, null));
                assertEquals(at + id, v >= 4, prefs.getBoolean("reverseOrder" + id, false));
                assertEquals(at + id, v >= 5 ? " ,4, " : null, prefs.getString("scoreValues" + id + "BoRay8", null));
                assertEquals(at + id, v >= 6 ? " ,2, " : null, prefs.getString("customWeightingValues" + id, null));
                assertEquals(at + id, v >= 7 ? "5" + id : null, prefs.getString("percentPoints" + id, null));
                assertEquals(at + id, v >= 10 ? "gen" + id : null, prefs.getString("generalComments" + id + "BoRay8", null));
            }
            // The default of -1 shows that version 1 leaves the key absent.
            assertEquals(at, v >= 2 ? 3 : -1, prefs.getInt("visibleClasses", -1));
            assertEquals(at, v >= 8 ? " ,r1,r2, " : null, prefs.getString("rubricClassroomIds0", null));
            assertEquals(at, v >= 9 ? " ,A,90, " : null, prefs.getString("gradeScale", null));
            assertEquals(at, v >= 11 ? "Header" : null, prefs.getString("pdfHeaderText", null));
        }
    }
}
