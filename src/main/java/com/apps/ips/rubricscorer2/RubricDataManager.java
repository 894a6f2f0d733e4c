/*
 * Wipes or exports the app's rubric data held in the "UserDB" SharedPreferences. Both methods walk
 * the same key layout: global settings, a master student list whose entries name per-student keys,
 * and 20 class slots. Each class slot has a student list and a rubric-name list, and its rubrics
 * are keyed by slot times 100 plus rubric position. clearAllData stages removals on a cached
 * editor and commits them once. exportToFile reads the same keys and writes them as a line-based
 * text file headed by an app line and fileVersion.
 */
package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RubricDataManager {

    /**
     * Opened on the first call of either method and reused afterwards.
     */
    SharedPreferences prefs;
    int mode = Context.MODE_PRIVATE;
    /**
     * Only clearAllData creates and uses this editor, and it keeps it for later calls.
     */
    SharedPreferences.Editor editor;

    /**
     * Number of class slots both methods walk, 0 to 19. Keys for slots at or above this are
     * neither removed nor exported.
     */
    int classCount = 20;

    /**
     * Written as the second line of every export.
     */
    String fileVersion = "Version 12";

    /**
     * Stages removal of the global settings, each master-list student's key, and each class slot's
     * rubric and per-student score keys, then commits. Reads still go through prefs while removals
     * are only staged, so the lists used to find keys stay readable until commit.
     */
    public void clearAllData(Context context){
        if(prefs == null){
            prefs = context.getSharedPreferences("UserDB", mode);
        }
        if(editor == null){
            editor = prefs.edit();
        }

        editor.remove("classNames");
        editor.remove("classClassroomIds");
        editor.remove("scoreFormat");
        editor.remove("averageCalc");
        editor.remove("gradeScale");
        editor.remove("pdfHeaderText");
        editor.remove("visibleClasses");

        // Lists hold one padding entry at each end and three fields per student. For example, "
        // ,A,B,C, " splits into 5 items, giving (5-2)/3 = 1 student with key "ABC". The default "
        // , " splits into 2 items and gives 0 students.
        String allStudents = prefs.getString("allStudentsList", " , ");
        String[] allStudentsItems = allStudents.split(",");
        int studentCount = (allStudentsItems.length - 2) / 3;
        for (int k=0; k< studentCount; k++ ) {
            int count = k * 3;
            // A student's key is its three fields joined with no separator.
            String currentStudent = allStudentsItems[1 + count] + allStudentsItems[2 + count] + allStudentsItems[3 + count];
            editor.remove(currentStudent);
        }

        for(int index = 0; index < classCount; index++){
            String studentList = prefs.getString("classStudentNames" + index, " , ");
            String[] classStudents = studentList.split(",");
            int currentClassStudentCount = (classStudents.length - 2) / 3;
            // The rubric-name list also has one padding entry at each end, so the rubric count is
            // its length minus 2. The default comes from a string resource.
            String rubricNameList = prefs.getString("rubricNames" + index, context.getString(R.string.DefaultRubric1));
            String[] rubricNameListArray = rubricNameList.split(",");
            int rubricCount = rubricNameListArray.length - 2;
            for(int rubricNumber = 0; rubricNumber < rubricCount; rubricNumber++) {
                // For example, class slot 2 and rubric 3 give 203, so the row-header key is
                // "rowHeaders203".
                int realRubricNumber = (index * 100) + rubricNumber;
                editor.remove("includeComments" + realRubricNumber);
                editor.remove("reverseOrder" + realRubricNumber);
                editor.remove("customRowWeighting" + realRubricNumber);
                editor.remove("percentPoints" + realRubricNumber);
                editor.remove("rowHeaders" + realRubricNumber);
                editor.remove("customWeightingValues" + realRubricNumber);
                editor.remove("columnHeaders" + realRubricNumber);
                editor.remove("columnPoints" + realRubricNumber);
                editor.remove("cellDescriptions" + realRubricNumber);
                editor.remove("quickComments" + realRubricNumber);
                for (int x = 0; x < currentClassStudentCount; x++) {
                    int count = x * 3;
                    String currentStudent = classStudents[1 + count] + classStudents[2 + count] + classStudents[3 + count];
                    // Per-student keys append the student key to the rubric number, for example
                    // "score203ABC".
                    editor.remove("score" + realRubricNumber + currentStudent);
                    editor.remove("scoreValues" + realRubricNumber + currentStudent);
                    editor.remove("comments" + realRubricNumber + currentStudent);
                    editor.remove("generalComments" + realRubricNumber + currentStudent);
                }
            }
            editor.remove("classStudentNames" + index);
            editor.remove("rubricNames" + index);
            editor.remove("rubricClassroomIds" + index);
        }
        editor.remove("allStudentsList");
        // commit writes synchronously, so none of the staged removals reach storage before this
        // line.
        editor.commit();
    }

    /**
     * Writes all rubric data to filePath, replacing its contents. IOException is caught and
     * printed, so the caller gets no failure signal.
     */
    public void exportToFile(Context context, String filePath){
        if(prefs == null){
            prefs = context.getSharedPreferences("UserDB", mode);
        }
        try {
            File dataFile = new File(filePath);
            BufferedWriter bw = new BufferedWriter(new FileWriter(dataFile));
            bw.write("Rubric Scorer (v2)");
            bw.newLine();
            bw.write(fileVersion); //Change to change the version number of the data file
            bw.newLine();
            bw.write(prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, "));
            bw.newLine();
            bw.write(prefs.getString("classClassroomIds", ""));
            bw.newLine();
            bw.write(prefs.getString("scoreFormat", ""));
            bw.newLine();
            bw.write(prefs.getString("averageCalc", ""));
            bw.newLine();
            // The count is written only when it is stored; otherwise the line is left blank, so
            // the number of lines is the same either way.
            if(prefs.contains("visibleClasses")){ bw.write(prefs.getInt("visibleClasses", 10)+""); }
            bw.newLine();
            String gradeScaleString = prefs.getString("gradeScale", "");
            bw.write(gradeScaleString);
            bw.newLine();
            String pdfHeaderText = prefs.getString("pdfHeaderText", "");
            bw.write(pdfHeaderText);
            bw.newLine();
            String allStudents = prefs.getString("allStudentsList", " , ");
            String[] allStudentsItems = allStudents.split(",");
            int studentCount = (allStudentsItems.length - 2) / 3;
            // The student count comes before the records, so this line gives the number of
            // per-student lines that follow.
            bw.write(studentCount+"");
            bw.newLine();
            for (int k=0; k< studentCount; k++ ) {
                int count = k * 3;
                String currentStudent = allStudentsItems[1 + count] + allStudentsItems[2 + count] + allStudentsItems[3 + count];
                // Each student's stored record goes on one line; a missing key writes the default
                // placeholder instead.
                bw.write(prefs.getString(currentStudent," ,,,,,,,, "));
                bw.newLine();

            }
            // A blank line separates the student section from the class blocks.
            bw.newLine();
            for(int clss = 0; clss < classCount; clss++){
                String list = prefs.getString("classStudentNames" + clss, " , ");
                String[] classStudents = list.split(",");
                int currentClassStudentCount = (classStudents.length - 2) / 3;
                // Each class block contains a header, the raw student list, the raw rubric-name
                // list, the rubric classroom ids, and then one section per rubric.
                bw.write("Class " + (clss + 1));
                bw.newLine();
                bw.write(list);
                bw.newLine();
                String rubricNameList = prefs.getString("rubricNames" + clss, context.getString(R.string.DefaultRubric1));
                String[] rubricNameListArray = rubricNameList.split(",");
                int rubricCount = rubricNameListArray.length - 2;
                bw.write(rubricNameList);
                bw.newLine();
                bw.write(prefs.getString("rubricClassroomIds" + clss, ""));
                bw.newLine();
                if(rubricCount > 0){
                    for(int rubricNumber = 0; rubricNumber < rubricCount; rubricNumber++) {
                        int realRubricNumber = (clss * 100) + rubricNumber;
                        // Names are read from index rubricNumber + 1 to skip the leading padding
                        // entry.
                        String rubricTitle = "Rubric " + (rubricNumber + 1) + " - " + rubricNameListArray[rubricNumber + 1];
                        boolean includeComments = prefs.getBoolean("includeComments" + realRubricNumber, true);
                        boolean reverseOrder = prefs.getBoolean("reverseOrder" + realRubricNumber, false);
                        boolean customRowWeighting = prefs.getBoolean("customRowWeighting" + realRubricNumber, false);
                        String percentPointsValue = prefs.getString("percentPoints" + realRubricNumber, "");
                        String rowHeaders = prefs.getString("rowHeaders" + realRubricNumber, "");
                        String rowWeighting = prefs.getString("customWeightingValues" + realRubricNumber, "");
                        String columnHeaders = prefs.getString("columnHeaders" + realRubricNumber, "");
                        String columnPoints = prefs.getString("columnPoints" + realRubricNumber, "");
                        String cellDescriptions = prefs.getString("cellDescriptions" + realRubricNumber, "");
                        String quickComments = prefs.getString("quickComments" + realRubricNumber,"");
                        // The rubric header line holds the title, three true/false flags, the
                        // percent-points value and a trailing ", ".
                        bw.write(rubricTitle + "," + includeComments + "," + reverseOrder + "," + customRowWeighting + "," + percentPointsValue + ", ");
                        bw.newLine();
                        bw.write(rowHeaders);
                        bw.newLine();
                        bw.write(rowWeighting);
                        bw.newLine();
                        bw.write(columnHeaders);
                        bw.newLine();
                        bw.write(columnPoints);
                        bw.newLine();
                        bw.write(cellDescriptions);
                        bw.newLine();
                        bw.write(quickComments);
                        bw.newLine();

                        // Each student adds five lines: key, score, score values, comments and
                        // general comments. Missing keys are written as "no grade" or "no
                        // comments".
                        for (int x = 0; x < currentClassStudentCount; x++) {
                            int count = x * 3;
                            String currentStudent = classStudents[1 + count] + classStudents[2 + count] + classStudents[3 + count];
                            bw.write(currentStudent);
                            bw.newLine();
                            String score = "score" + realRubricNumber + currentStudent;
                            String scoreValues = "scoreValues" + realRubricNumber + currentStudent;
                            String comments = "comments" + realRubricNumber + currentStudent;
                            String generalComments = "generalComments" + realRubricNumber + currentStudent;
                            bw.write(prefs.getString(score, "no grade"));
                            bw.newLine();
                            bw.write(prefs.getString(scoreValues, "no grade"));
                            bw.newLine();
                            bw.write(prefs.getString(comments, "no comments"));
                            bw.newLine();
                            bw.write(prefs.getString(generalComments, "no comments"));
                            bw.newLine();
                        }
                        // A blank line closes each rubric section.
                        bw.newLine();
                    }
                } else {
                    // A class with no rubrics still writes one blank line after its ids.
                    bw.newLine();
                }
            }
            // close also flushes, so the explicit flush only makes the order plain.
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
