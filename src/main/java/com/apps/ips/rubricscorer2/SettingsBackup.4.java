package com.apps.ips.rubricscorer2;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity that restores classes, students, rubrics, scores and comments from a line-based text
 * backup into the keys staged on prefsEditor.
 */
public class SettingsBackup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    Drive driveService;

    /**
     * Number of class sections read by the Version 6 and later layouts. Older layouts always read
     * 10.
     */
    int classCount = 20;
    final HttpTransport httpTransport = new NetHttpTransport();
    SharedPreferences.Editor prefsEditor;

    String backupVersion = "Version 1";
    String backupVersion2 = "Version 2";
    String formatVersion4 = "Version 4";
    String formatVersion5 = "Version 5";
    String formatVersion6 = "Version 6";
    String formatVersion7 = "Version 7";
    String formatVersion8 = "Version 8";
    String formatVersion9 = "Version 9";
    String formatVersion10 = "Version 10";
    String formatVersion11 = "Version 11";
    String formatVersion12 = "Version 12";

    // Restores all classes, students and rubrics from a backup file; each format version has its own line layout.
    public void restoreFromFile(String filePath) {
        File file = new File(filePath);
        // A missing file returns with no alert, unlike a file whose header does not match.
        if (!file.exists()) return;

        int numLines = 0;
        try {
            // The file is read twice: once to count lines, then again to fill an array of exactly
            // that size.
            BufferedReader fIn2 = new BufferedReader(new FileReader(file));
            String temp = "";
            while ((temp = fIn2.readLine()) != null) {
                numLines = numLines + 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            numLines = 0;
        }
        String contents[] = new String[numLines];
        try {
            BufferedReader fIn = new BufferedReader(new FileReader(file));
            String temp = "";
            int i = 0;
            while ((temp = fIn.readLine()) != null) {
                contents[i] = temp;
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (contents[0].equals("Rubric Scorer (v2)")) {
            if (contents[1].equals(formatVersion12)) {
                RubricDataManager rubricDataManager = new RubricDataManager();
                // Data is cleared only after both the header line and the version line match. An
                // unrecognised file shows the alert and leaves existing data in place.
                rubricDataManager.clearAllData(this);

                // An empty settings line leaves that key unset after the clear, rather than
                // storing "".
                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("classClassroomIds", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putString("scoreFormat", contents[4]);
                if (!contents[5].equals(""))
                    prefsEditor.putString("averageCalc", contents[5]);
                if (!contents[6].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[6]));
                if (!contents[7].equals(""))
                    prefsEditor.putString("gradeScale", contents[7]);
                if (!contents[8].equals(""))
                    prefsEditor.putString("pdfHeaderText", contents[8]);

                int numStudents = Integer.parseInt(contents[9]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 10;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    // Fields 1 to 3 are joined without separators, so "AB,C" and "A,BC" give the
                    // same key. The later student line overwrites the earlier one.
                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                // The student list uses the same filler convention as the rosters. Two students
                // A,B,C and D,E,F give " ,A,B,C,D,E,F, ". With no students it is " , ".
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 12 + numStudents;
                // Exactly classCount class sections are read. The file must hold that many
                // sections even when fewer classes are in use, or indexing runs past the end of
                // contents.
                for (int i = 0; i < classCount; i++) {
                    // A class roster line has one filler field at each end and three name fields
                    // per student. " ,A,B,C, " splits into 5 parts, so (5 - 2) / 3 = 1 student. "
                    // , " splits into 2 parts, so 0 students. This count sets how many student
                    // blocks follow every rubric of the class.
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;
                    // A roster of " , " means an empty class. Its key is left absent rather than
                    // set to the filler text.
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + i, contents[cnt]);

                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        // The rubric name line also has one filler field at each end, so " ,R,S, "
                        // splits into 4 parts and gives 4 - 2 = 2 rubrics. An empty line still
                        // counts as one rubric, so one full rubric section is read for it.
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;

                    cnt++;
                    if (!contents[cnt].equals(""))
                        prefsEditor.putString("rubricClassroomIds" + i, contents[cnt]);

                    // A non-empty name line such as " , " gives 0 rubrics. cnt then stays on the
                    // classroom id line, and the else branch jumps three lines to the next roster.
                    if (numRubrics > 0) {
                        cnt = cnt + 1;
                        for (int j = 0; j < numRubrics; j++) {
                            // Rubric keys pack class and rubric index as i * 100 + j, so class 3
                            // rubric 2 becomes 302. A class with 100 or more rubrics would write
                            // into the next class's keys.
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            // Only one value per flag is written: includeComments only when
                            // "false", reverseOrder and customRowWeighting only when "true". Any
                            // other text leaves the key absent. Field 0 of the attribute line is
                            // never read.
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            // percentPoints is optional in this layout. A line with only four
                            // fields skips it, and an empty fifth field also stores nothing.
                            if (rubricAttributes.length > 4)
                                if (!rubricAttributes[4].equals("")) {
                                    prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);
                                }

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                // In this format each student block is five lines: key, score,
                                // score values, comments and general comments. With cnt at 24,
                                // student k = 1 starts at 24 + 5 = 29.
                                int studentLine = cnt + k * 5;
                                // "no grade" and "no comments" mark absent values. Their keys are
                                // left unset after the clear instead of holding the marker text.
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                                if (!contents[studentLine + 4].equals("no comments"))
                                    prefsEditor.putString("generalComments" + rubricID + contents[studentLine], contents[studentLine + 4]);
                            }
                            // This leaves cnt on the last line of the final student block. With no
                            // students it leaves cnt on the quickComments line. Between rubrics,
                            // += 2 skips one separator line and lands on the next rubric's
                            // attribute line.
                            cnt = cnt + classStudentCount * 5 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                // Nothing staged on prefsEditor is persisted until commit, which writes
                // synchronously.
                prefsEditor.commit();
            } else if (contents[1].equals(formatVersion11)) {
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);

                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("classClassroomIds", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putString("scoreFormat", contents[4]);
                if (!contents[5].equals(""))
                    prefsEditor.putString("averageCalc", contents[5]);
                if (!contents[6].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[6]));
                if (!contents[7].equals(""))
                    prefsEditor.putString("gradeScale", contents[7]);
                if (!contents[8].equals(""))
                prefsEditor.putString("pdfHeaderText", contents[8]);

                int numStudents = Integer.parseInt(contents[9]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 10;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 12 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + i, contents[cnt]);

                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;

                    cnt++;
                    if (!contents[cnt].equals(""))
                        prefsEditor.putString("rubricClassroomIds" + i, contents[cnt]);

                    if (numRubrics > 0) {
                        cnt = cnt + 1;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            if (rubricAttributes.length > 4)
                                if (!rubricAttributes[4].equals("")) {
                                    prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);
                                }

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 5;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                                if (!contents[studentLine + 4].equals("no comments"))
                                    prefsEditor.putString("generalComments" + rubricID + contents[studentLine], contents[studentLine + 4]);
                            }
                            cnt = cnt + classStudentCount * 5 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                // The main screen opens only after the commit.
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion10)) {
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("classClassroomIds", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putString("scoreFormat", contents[4]);
                if (!contents[5].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[5]));
                if (!contents[6].equals(""))
                    prefsEditor.putString("gradeScale", contents[6]);

                int numStudents = Integer.parseInt(contents[7]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 8;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 10 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + i, contents[cnt]);

                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;

                    cnt++;
                    if (!contents[cnt].equals(""))
                        prefsEditor.putString("rubricClassroomIds" + i, contents[cnt]);

                    if (numRubrics > 0) {
                        cnt = cnt + 1;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            if (rubricAttributes.length > 4)
                                if (!rubricAttributes[4].equals("")) {
                                    prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);
                                }

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 5;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                                if (!contents[studentLine + 4].equals("no comments"))
                                    prefsEditor.putString("generalComments" + rubricID + contents[studentLine], contents[studentLine + 4]);
                            }
                            cnt = cnt + classStudentCount * 5 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion9)) {
                // Version 9 uses the Version 10 header. Its student blocks are four lines, with no
                // general comments.
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("classClassroomIds", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putString("scoreFormat", contents[4]);
                if (!contents[5].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[5]));
                if (!contents[6].equals(""))
                    prefsEditor.putString("gradeScale", contents[6]);

                int numStudents = Integer.parseInt(contents[7]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 8;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 10 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + i, contents[cnt]);

                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;

                    cnt++;
                    if (!contents[cnt].equals(""))
                        prefsEditor.putString("rubricClassroomIds" + i, contents[cnt]);

                    if (numRubrics > 0) {
                        cnt = cnt + 1;
                        for (int j = 0; j < numRubrics; j++) {
                        int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            if (rubricAttributes.length > 4)
                                if (!rubricAttributes[4].equals("")) {
                                    prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);
                                }

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                // Four-line blocks hold key, score, score values and comments.
                                // With cnt at 24, student k = 2 starts at 32.
                                int studentLine = cnt + k * 4;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                            }
                            // cnt + 4 * count - 1 ends on the last line of the final four-line
                            // block. The separator and class-gap skips match Version 12.
                            cnt = cnt + classStudentCount * 4 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion8)) {
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("classClassroomIds", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putString("scoreFormat", contents[4]);
                if (!contents[5].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[5]));

                int numStudents = Integer.parseInt(contents[6]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 7;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 9 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + (i), contents[cnt]);

                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + (i), contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;

                    cnt++;
                    if (!contents[cnt].equals(""))
                        prefsEditor.putString("rubricClassroomIds" + (i), contents[cnt]);

                    if (numRubrics > 0) {
                        cnt = cnt + 1;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            if (rubricAttributes.length > 4)
                                if (!rubricAttributes[4].equals("")) {
                                    prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);
                                }

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 4;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                            }
                            cnt = cnt + classStudentCount * 4 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion7)) {

                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("scoreFormat", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[4]));

                int numStudents = Integer.parseInt(contents[5]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 6;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 8 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;

                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + (i), contents[cnt]);
                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + (i), contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;



                    // With no classroom id line, the attribute line directly follows the rubric
                    // names. With no rubrics, cnt jumps from the names line straight to the next
                    // roster three lines on.
                    if (numRubrics > 0) {
                        cnt++;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);
                            // In this format the attribute line must carry at least five fields,
                            // because field 4 is read without a length check.
                            if (!rubricAttributes[4].equals(""))
                                prefsEditor.putString("percentPoints" + rubricID, rubricAttributes[4]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 4;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                            }
                            cnt = cnt + classStudentCount * 4 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion6)) {

                // Same layout as Version 7, except attribute lines hold only the three flags and
                // no percentPoints.
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("scoreFormat", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[4]));

                int numStudents = Integer.parseInt(contents[5]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 6;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 8 + numStudents;
                for (int i = 0; i < classCount; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;

                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + (i), contents[cnt]);
                    cnt++;
                    int numRubrics = 0;
                    if (!contents[cnt].equals("")) {
                        prefsEditor.putString("rubricNames" + (i), contents[cnt]);
                        numRubrics = contents[cnt].split(",").length - 2;
                    } else numRubrics = 1;



                    if (numRubrics > 0) {
                        cnt++;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);
                            if (rubricAttributes[3].equals("true"))
                                prefsEditor.putBoolean("customRowWeighting" + rubricID, true);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("customWeightingValues" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 4;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                            }
                            cnt = cnt + classStudentCount * 4 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion5)) {

                // Version 5 reads a fixed 10 class sections. It has no customWeightingValues line,
                // so each rubric has five text lines after its attributes.
                RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);


                if (!contents[2].equals(""))
                    prefsEditor.putString("classNames", contents[2]);
                if (!contents[3].equals(""))
                    prefsEditor.putString("scoreFormat", contents[3]);
                if (!contents[4].equals(""))
                    prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[4]));

                int numStudents = Integer.parseInt(contents[5]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 6;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1] + fullName[2] + fullName[3];
                    prefsEditor.putString(entireName, contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                int cnt = 8 + numStudents;
                // The count is fixed at 10 here and does not follow classCount.
                for (int i = 0; i < 10; i++) {
                    int classStudentCount = (contents[cnt].split(",").length - 2) / 3;

                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("classStudentNames" + i, contents[cnt]);
                    cnt++;
                    // A names line of " , " means no rubrics, and nothing is stored. There is no
                    // empty-line fallback: an empty line gives 1 - 2 = -1 rubrics and also takes
                    // the no-rubric path.
                    if (!contents[cnt].equals(" , "))
                        prefsEditor.putString("rubricNames" + i, contents[cnt]);
                    int numRubrics = contents[cnt].split(",").length - 2;



                    if (numRubrics > 0) {
                        cnt++;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            // Attribute lines in this format carry only includeComments and
                            // reverseOrder.
                            String rubricAttributes[] = contents[cnt].split(",");
                            if (rubricAttributes[1].equals("false"))
                                prefsEditor.putBoolean("includeComments" + rubricID, false);
                            if (rubricAttributes[2].equals("true"))
                                prefsEditor.putBoolean("reverseOrder" + rubricID, true);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            cnt++;
                            if (!contents[cnt].equals(""))
                                prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                            cnt++;

                            for (int k = 0; k < classStudentCount; k++) {
                                int studentLine = cnt + k * 4;
                                if (!contents[studentLine + 1].equals("no grade"))

                                    prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);

                                if (!contents[studentLine + 2].equals("no grade"))
                                    prefsEditor.putString("scoreValues" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                if (!contents[studentLine + 3].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 3]);
                            }
                            cnt = cnt + classStudentCount * 4 - 1;
                            if (j < numRubrics - 1)
                                cnt += 2;
                        }
                        cnt += 3;
                    } else
                        cnt = cnt + 3;
                }
                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);
            } else if (contents[1].equals(formatVersion4)) {

                // Version 4 matches Version 5, except student blocks are three lines: key, score
                // and comments.
                RubricDataManager rubricDataManager = new RubricDataManager();
                    rubricDataManager.clearAllData(this);


                    if (!contents[2].equals(""))
                        prefsEditor.putString("classNames", contents[2]);
                    if (!contents[3].equals(""))
                        prefsEditor.putString("scoreFormat", contents[3]);
                    if (!contents[4].equals(""))
                        prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[4]));

                    int numStudents = Integer.parseInt(contents[5]);
                    String allStudentsColPrefs = " ,";
                    for (int i = 0; i < numStudents; i++) {
                        int line = i + 6;
                        String fullName[] = contents[line].split(",");
                        allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                        allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                        allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                        String entireName = fullName[1]+fullName[2]+fullName[3];
                        prefsEditor.putString(entireName,contents[line]);
                    }
                    allStudentsColPrefs = allStudentsColPrefs + " ";
                    prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                    int cnt = 8 + numStudents;
                    for (int i = 0; i < 10; i++) {
                        int classStudentCount = (contents[cnt].split(",").length - 2) / 3;

                        if (!contents[cnt].equals(" , ")) prefsEditor.putString("classStudentNames" + i, contents[cnt]);
                        cnt++;
                        if (!contents[cnt].equals(" , ")) prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        int numRubrics = contents[cnt].split(",").length - 2;



                        if (numRubrics > 0) {
                            cnt++;
                            for (int j = 0; j < numRubrics; j++) {
                                int rubricID = i * 100 + j;
                                String rubricAttributes[] = contents[cnt].split(",");
                                if (rubricAttributes[1].equals("false"))
                                    prefsEditor.putBoolean("includeComments" + rubricID, false);
                                if (rubricAttributes[2].equals("true"))
                                    prefsEditor.putBoolean("reverseOrder" + rubricID, true);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("columnPoints" + rubricID, contents[cnt]);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                                cnt++;

                                for (int k = 0; k < classStudentCount; k++) {
                                    int studentLine = cnt + k * 3;
                                    if (!contents[studentLine + 1].equals("no grade"))
                                        prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);
                                    if (!contents[studentLine + 2].equals("no comments"))
                                        prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                }
                                // cnt + 3 * count - 1 ends on the last line of the final
                                // three-line block.
                                cnt = cnt + classStudentCount * 3 - 1;
                                if (j < numRubrics - 1) cnt += 2;
                            }
                            cnt += 3;
                        } else
                            cnt = cnt + 3;
                    }
                    prefsEditor.commit();
                    MainScreenOpener mainScreenOpener = new MainScreenOpener();
                    mainScreenOpener.open(this);
            } else if (contents[1].equals(backupVersion2)) {
                // Version 2 reads 10 classes and has no per-rubric attribute, weighting or column
                // point lines. Student blocks are three lines.
                RubricDataManager rubricDataManager = new RubricDataManager();
                    rubricDataManager.clearAllData(this);


                    if (!contents[2].equals(""))
                        prefsEditor.putString("classNames", contents[2]);
                    if (!contents[3].equals(""))
                        prefsEditor.putString("scoreFormat", contents[3]);
                    if (!contents[4].equals(""))
                        prefsEditor.putInt("visibleClasses", Integer.parseInt(contents[4]));

                    int numStudents = Integer.parseInt(contents[5]);
                    String allStudentsColPrefs = " ,";
                    for (int i = 0; i < numStudents; i++) {
                        int line = i + 6;
                        String fullName[] = contents[line].split(",");
                        allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                        allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                        allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                        String entireName = fullName[1]+fullName[2]+fullName[3];
                        prefsEditor.putString(entireName,contents[line]);
                    }
                    allStudentsColPrefs = allStudentsColPrefs + " ";
                    prefsEditor.putString("allStudentsList", allStudentsColPrefs);

                    int cnt = 8 + numStudents;
                    for (int i = 0; i < 10; i++) {
                        int classStudentCount = (contents[cnt].split(",").length - 2) / 3;

                        if (!contents[cnt].equals(" , ")) prefsEditor.putString("classStudentNames" + i, contents[cnt]);
                        cnt++;
                        if (!contents[cnt].equals(" , ")) prefsEditor.putString("rubricNames" + i, contents[cnt]);
                        int numRubrics = contents[cnt].split(",").length - 2;



                        if (numRubrics > 0) {
                            // Skipping two lines passes the rubric names and the line after them,
                            // so cnt starts on rowHeaders.
                            cnt = cnt + 2;
                            for (int j = 0; j < numRubrics; j++) {
                                int rubricID = i * 100 + j;
                                // In this format rowHeaders, columnHeaders and cellDescriptions
                                // are stored even when the line is empty.
                                prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                                cnt++;
                                prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                                cnt++;
                                prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                                cnt++;
                                if (!contents[cnt].equals(""))
                                    prefsEditor.putString("quickComments" + rubricID, contents[cnt]);

                                cnt++;

                                for (int k = 0; k < classStudentCount; k++) {
                                    int studentLine = cnt + k * 3;
                                    if (!contents[studentLine + 1].equals("no grade"))
                                        prefsEditor.putString("score" + rubricID + contents[studentLine], contents[studentLine + 1]);
                                    if (!contents[studentLine + 2].equals("no comments"))
                                        prefsEditor.putString("comments" + rubricID + contents[studentLine], contents[studentLine + 2]);
                                }
                                // Here cnt ends one line past the last student block, not on it.
                                // Example: first block at 20 with 2 students gives 26. Between
                                // rubrics, += 2 reaches the next rowHeaders at 28. After the last
                                // rubric, += 2 reaches the next roster.
                                cnt = cnt + classStudentCount * 3;
                                if (j < numRubrics - 1) cnt += 2;
                            }
                            cnt += 2;
                        } else
                            cnt = cnt + 3;
                    }
                    prefsEditor.commit();
                    MainScreenOpener mainScreenOpener = new MainScreenOpener();
                    mainScreenOpener.open(this);
            } else if (contents[1].equals(backupVersion)) {
            RubricDataManager rubricDataManager = new RubricDataManager();
                rubricDataManager.clearAllData(this);




                prefsEditor.putString("classNames", contents[2]);
                int numStudents = Integer.parseInt(contents[3]);
                String allStudentsColPrefs = " ,";
                for (int i = 0; i < numStudents; i++) {
                    int line = i + 4;
                    String fullName[] = contents[line].split(",");
                    allStudentsColPrefs = allStudentsColPrefs + fullName[1] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[2] + ",";
                    allStudentsColPrefs = allStudentsColPrefs + fullName[3] + ",";

                    String entireName = fullName[1]+fullName[2]+fullName[3];
                    prefsEditor.putString(entireName,contents[line]);
                }
                allStudentsColPrefs = allStudentsColPrefs + " ";
                prefsEditor.putString("allStudentsList",allStudentsColPrefs);

                int cnt = 6 + numStudents;
                for (int i = 0; i < 10; i++) {
                    // The roster is kept split because these student blocks have no key line. Keys
                    // are rebuilt from roster fields in order.
                    String classStudent[] = contents[cnt].split(",");
                    int classStudentCount = (classStudent.length - 2) / 3;

                    if (!contents[cnt].equals(" , ")) prefsEditor.putString("classStudentNames" + i, contents[cnt]);
                    cnt++;
                    if (!contents[cnt].equals(" , ")) prefsEditor.putString("rubricNames" + i, contents[cnt]);
                    int numRubrics = contents[cnt].split(",").length - 2;



                    if (numRubrics > 0) {
                        // As in Version 2, one line after the rubric names is skipped before
                        // rowHeaders.
                        cnt = cnt + 2;
                        for (int j = 0; j < numRubrics; j++) {
                            int rubricID = i * 100 + j;
                            prefsEditor.putString("rowHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            prefsEditor.putString("columnHeaders" + rubricID, contents[cnt]);

                            cnt++;
                            prefsEditor.putString("cellDescriptions" + rubricID, contents[cnt]);

                            for (int k = 0; k < classStudentCount; k++) {
                                // Each student has two lines, score then comments. The first block
                                // starts right after cellDescriptions.
                                int studentLine = cnt + 1 + k * 2;
                                // Student k's key joins roster fields 1 + 3k to 3 + 3k with no
                                // separator, so k = 1 uses fields 4, 5 and 6. This must match the
                                // key built for the student list above.
                                String studentName = classStudent[1 + k * 3] + classStudent[2 + k * 3] + classStudent[3 + k * 3];
                                if (!contents[studentLine].equals("no grade"))
                                    prefsEditor.putString("score" + rubricID + studentName, contents[studentLine]);
                                studentLine++;
                                if (!contents[studentLine].equals("no comments"))
                                    prefsEditor.putString("comments" + rubricID + studentName, contents[studentLine]);
                            }

                            // The cellDescriptions line + 2 * count + 1 is the first line after
                            // the student blocks. With cellDescriptions at 30 and 3 students, that
                            // is 37. Two lines are then skipped to reach either the next rubric
                            // or, after the loop, the next roster.
                            cnt = cnt + classStudentCount * 2 + 1;
                            if (j < numRubrics - 1) cnt += 2;
                        }
                        cnt += 2;
                    } else {
                        // With no rubrics, the next roster is three lines after the rubric names
                        // line.
                        cnt = cnt + 3;
                    }
                }

                prefsEditor.commit();
                MainScreenOpener mainScreenOpener = new MainScreenOpener();
                mainScreenOpener.open(this);

            } else showAlert(getString(R.string.Alert),getString(R.string.NotAValidBackupFile));
        } else showAlert(getString(R.string.Alert),getString(R.string.NotAValidBackupFile));
    }


}
