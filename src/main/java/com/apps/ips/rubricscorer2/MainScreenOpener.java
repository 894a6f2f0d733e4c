/*
 * Computes a student's result on one rubric from the "UserDB" preferences, turns its percent into
 * a grade-scale symbol, renders the scored rubric as an HTML page, and returns to the main screen.
 * All rubric data lives in padded comma lists (" ,a,b, ") under keys built from classIndex * 100 +
 * rubricIndex, with a student key appended for per-student entries. In such a list item i sits at
 * index i + 1 and the item count is length - 2. buildScoreHtml calls computeScores and formatScore
 * for its score line, and ManageClassroom reuses computeScores for grades. Nothing is cached, so
 * every call rereads the preferences.
 */
package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The score rules shared by the main screen and StudentSummary: a student's score on one rubric
 * from the stored "scoreValues", its grade-scale symbol, the scored rubric as an HTML page, and
 * the way back to the main screen.
 *
 * A rubric's points run in ascending column order, as EditRubric warns, so a row's maximum is the
 * last column's points; "reverseOrder" only shows the columns the other way round.
 */
public class MainScreenOpener {

    /**
     * Holds no state, so callers create one wherever they need it.
     */
    public MainScreenOpener() {
    }

    /**
     * Returns {average earned per row, percent, cumulative earned, possible per row, cumulative
     * possible}, all -100 when no row of the rubric is scored.
     * The average is the (row-weighted) mean of the scored rows, or with "averageCalc" "power"
     * the power-law trend of the scored rows in row order. Percent is the average over the
     * row maximum, raised to the minimum percent when "scoreFormat" turns it on. The cumulative
     * pair is that percent of the rubric's total points ("percentPoints", else the row maximum
     * times the row count).
     */
    public double[] computeScores(Context ctx, String studentKey, int classIndex, int rubricIndex) {
        SharedPreferences prefs = ctx.getSharedPreferences("UserDB", 0);
        // Class 2, rubric 5 gives id 205, so the keys read are "columnHeaders205" and, for a
        // student, "scoreValues205" followed by the student key.
        int id = classIndex * 100 + rubricIndex;
        double[] none = {-100, -100, -100, -100, -100};
        // The padded default " ,,, " splits into four items and so stands for two columns; the row
        // count below follows the same rule.
        int columnCount = prefs.getString("columnHeaders" + id, " ,,, ").split(",").length - 2;
        int rowCount = prefs.getString("rowHeaders" + id, " ,,, ").split(",").length - 2;
        String[] points = prefs.getString("columnPoints" + id, " ,1,2,3,4,5,6,7,8,9,10, ").split(",");
        // Column c's points sit at index c + 1, so index columnCount holds the last column's
        // points, which is the row maximum; with the default points and two columns that is 2.
        double rowMax = Double.parseDouble(points[columnCount]);
        // Row r's value is at values[r + 1]. The loop requires r + 2 < values.length, so the
        // trailing pad is never parsed and a shorter list leaves the remaining rows unscored.
        String[] values = prefs.getString("scoreValues" + id + studentKey, " , ").split(",");
        double[] weights = rowWeights(prefs, id, rowCount);

        double[] scored = new double[rowCount];
        double[] scoredWeights = new double[rowCount];
        int n = 0;
        for (int r = 0; r < rowCount && r + 2 < values.length; r++) {
            double value;
            try {
                // A value that is blank or not a number counts as unscored, the same as the -100
                // marker.
                value = Double.parseDouble(values[r + 1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (value == -100) continue;
            // Scored rows are packed to the front together with their weights, so the power fit
            // sees them in row order with no gaps; n counts them.
            scored[n] = value;
            scoredWeights[n] = weights[r];
            n++;
        }
        // A row maximum of zero or below would make the percent a division by zero, so it reports
        // no score, the same as an unscored rubric.
        if (n == 0 || rowMax <= 0) return none;

        double average;
        // With a single scored row the fit's denominator n * sxx - sx * sx is zero, so one row
        // always takes the mean.
        if (prefs.getString("averageCalc", "mean").equals("power") && n > 1) {
            average = powerLaw(scored, n, rowMax);
        } else {
            double sum = 0, weightSum = 0;
            for (int i = 0; i < n; i++) {
                sum += scored[i] * scoredWeights[i];
                weightSum += scoredWeights[i];
            }
            // Weights only count relative to their sum; when every scored row has custom weight 0
            // the average is 0.
            average = weightSum > 0 ? sum / weightSum : 0;
        }
        // With a row maximum of 4 and scores 3 and 4 at equal weight, the average is 3.5 and the
        // percent 87.5.
        double percent = average / rowMax * 100;
        String[] format = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ").split(",");
        // The default format splits into eight items. Item 5 turns the minimum on and item 6 is
        // the minimum, so with "true" and "50" a 30 percent becomes 50.
        if (format.length > 7 && format[5].equals("true")) {
            percent = Math.max(percent, Double.parseDouble(format[6].trim()));
        }
        double totalPossible = rowMax * rowCount;
        try {
            // A stored whole number replaces the default total. With a row maximum of 4 and five
            // rows the default is 20, and 87.5 percent then earns 17.5.
            totalPossible = Integer.parseInt(prefs.getString("percentPoints" + id, ""));
        } catch (NumberFormatException e) {
            // "" means the default maximum
        }
        // The first value is recomputed from the percent, so it equals the average unless the
        // minimum percent raised it.
        return new double[]{percent / 100 * rowMax, percent, percent / 100 * totalPossible, rowMax, totalPossible};
    }

    /** Row weights: the custom percentages when "customRowWeighting" is on, else all equal. */
    private double[] rowWeights(SharedPreferences prefs, int id, int rowCount) {
        double[] weights = new double[rowCount];
        String[] custom = prefs.getString("customWeightingValues" + id, "").split(",");
        boolean useCustom = prefs.getBoolean("customRowWeighting" + id, false);
        for (int r = 0; r < rowCount; r++) {
            // Every row weighs 1 whenever custom weighting is off, whatever the custom list holds.
            weights[r] = 1;
            if (useCustom) {
                try {
                    // A custom list such as " ,50,30,20, " gives three rows the weights 50, 30 and
                    // 20. A row past the list's end, or with a non-integer entry, weighs 0 and so
                    // drops out of the mean.
                    weights[r] = custom.length > r + 2 ? Integer.parseInt(custom[r + 1].trim()) : 0;
                } catch (NumberFormatException e) {
                    weights[r] = 0;
                }
            }
        }
        return weights;
    }

    /**
     * Least-squares fit of value = a * x^b over x = 1..n (log-log), evaluated at the last row;
     * kept within 0..rowMax. A zero value has no logarithm, so it is counted as 0.01 points.
     */
    private double powerLaw(double[] values, int n, double rowMax) {
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            // x is the log of the scored row's position, 1 to n.
            double x = Math.log(i + 1), y = Math.log(Math.max(values[i], 0.01));
            sx += x;
            sy += y;
            sxx += x * x;
            sxy += x * y;
        }
        double b = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        double lnA = (sy - b * sx) / n;
        // Scores 2 and 4 give x = 0 and ln 2 and y = ln 2 and ln 4, so b = 1 and ln a = ln 2. At x
        // = ln 2 the prediction is 4, which is then clamped to the row maximum.
        double predicted = Math.exp(lnA + b * Math.log(n));
        return Math.min(rowMax, Math.max(0, predicted));
    }

    /**
     * The grade-scale symbol of a percent when the score format shows symbols, else "". The
     * symbol is the one with the highest lower percent that the score reaches.
     */
    public String formatScore(Context ctx, double percent) {
        SharedPreferences prefs = ctx.getSharedPreferences("UserDB", 0);
        String[] format = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ").split(",");
        // The default format has "false" at item 4, so symbols stay off unless the settings turn
        // them on; an unscored percent of -100 always gets "".
        if (percent == -100 || format.length <= 5 || !format[4].equals("true")) return "";
        String[] scale = prefs.getString("gradeScale", defaultGradeScale()).split(",");
        String symbol = "";
        double best = -Double.MAX_VALUE;
        // The scale holds symbol and lower-percent pairs, with the symbol at 2i + 1 and the lower
        // percent at 2i + 2. Their order does not matter, because only the highest lower percent
        // that is reached wins.
        for (int i = 0; i < (scale.length - 2) / 2; i++) {
            try {
                double lower = Double.parseDouble(scale[2 * i + 2].trim());
                // With the default scale, 88 reaches B+ (87), B (83) and everything lower, and B+
                // is kept; a percent below every lower bound gives "".
                if (percent >= lower && lower > best) {
                    best = lower;
                    symbol = scale[2 * i + 1];
                }
            } catch (NumberFormatException e) {
                // a scale entry without a number matches nothing
            }
        }
        return symbol;
    }

    /** The same defaults as SettingsGradeScale.loadScales. */
    private String defaultGradeScale() {
        // Locale.toString gives language and country, such as "es_MX"; every other locale gets the
        // letter scale.
        String s = Locale.getDefault().toString();
        if (s.equals("es_MX")) return " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ";
        if (s.equals("pt_BR")) return " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ";
        return " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";
    }

    private static String text(String stored) {
        // Stored text writes a comma as "*!" so that it cannot split a list, and a line break as
        // "#!", which is shown here as an HTML break.
        return stored.replace("*!", ",").replace("#!", "<BR>");
    }

    /**
     * One student's scored rubric as an HTML page: the PDF header (Logo.png and "pdfHeaderText"),
     * student, class and rubric, the grid with the chosen cells marked, the row comments when the
     * rubric includes comments, the general comments and the score. "pdfColor" picks coloured or
     * grey marking. The watermark shows when neither the trial nor a subscription is on.
     * The student key is firstName + lastName + studentId, the roster's three fields in order.
     */
    public String buildScoreHtml(Context ctx, int classIndex, String className, int rubricIndex,
                                 String rubricName, String firstName, String lastName,
                                 String studentId, boolean ready, boolean saved) {
        SharedPreferences prefs = ctx.getSharedPreferences("UserDB", 0);
        int id = classIndex * 100 + rubricIndex;
        String key = firstName + lastName + studentId;
        boolean color = prefs.getBoolean("pdfColor", true);
        boolean reverse = prefs.getBoolean("reverseOrder" + id, false);
        boolean includeComments = prefs.getBoolean("includeComments" + id, true);
        String headColor = color ? "#303AA6" : "#606060";
        String markColor = color ? "#A5D6A7" : "#C0C0C0";
        String[] columns = prefs.getString("columnHeaders" + id, " ,,, ").split(",");
        String[] points = prefs.getString("columnPoints" + id, " ,1,2,3,4,5,6,7,8,9,10, ").split(",");
        String[] rows = prefs.getString("rowHeaders" + id, " ,,, ").split(",");
        String[] cells = prefs.getString("cellDescriptions" + id, " ,,,,, ").split(",");
        // "score" keeps the chosen cells as row, column pairs after the pad, at 2i + 1 and 2i + 2.
        // The loop needs 2i + 3 to lie inside the list, so the trailing pad is never read as a
        // column.
        String[] pairs = prefs.getString("score" + id + key, " , ").split(",");
        String[] comments = prefs.getString("comments" + id + key, " , ").split(",");
        int columnCount = columns.length - 2, rowCount = rows.length - 2;
        int[] chosen = new int[rowCount];
        java.util.Arrays.fill(chosen, -1);
        for (int i = 0; 2 * i + 3 < pairs.length; i++) {
            try {
                int r = Integer.parseInt(pairs[2 * i + 1].trim()), c = Integer.parseInt(pairs[2 * i + 2].trim());
                // Out-of-range rows are dropped, a later pair for the same row overwrites an
                // earlier one, and a row with no pair stays -1, so none of its cells is marked.
                if (r >= 0 && r < rowCount) chosen[r] = c;
            } catch (NumberFormatException e) {
                // not a pair
            }
        }
        DecimalFormat df = new DecimalFormat("#.##");

        StringBuilder html = new StringBuilder("<html><head><style>\n"
                + "table.grid {border-collapse:collapse;}\n"
                + "table.grid td, table.grid th {border:1px solid #A0A0A0; padding:6px; vertical-align:top; font-size:12px;}\n"
                + "th {color:#FFFFFF; background-color:" + headColor + ";}\n"
                + ".watermark {position:absolute; color:#929292; opacity:0.25; font-size:130; width:100%;"
                + " transform:rotate(-15deg); height:70%; top:10%; text-align:center; z-index:0;}\n"
                + "</style></head><body style='margin:20;'>");
        File logo = new File(ctx.getExternalFilesDir(null), "Logo.png");
        String headerText = prefs.getString("pdfHeaderText", "");
        // A file that does not decode as an image gives null and is treated as no logo.
        Bitmap bitmap = logo.exists() ? BitmapFactory.decodeFile(logo.getPath()) : null;
        if (bitmap != null || !headerText.equals("")) {
            html.append("<TABLE BORDER=\"0\"><TR>");
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The logo is drawn 50 pixels high with its width scaled to keep the aspect ratio,
                // so a 200 by 100 bitmap is 100 wide; Math.max guards against a zero height.
                html.append("<TD><img src=\"data:image/png;base64,").append(BaseEncoding.base64().encode(stream.toByteArray()))
                        .append("\" width=\"").append(50 * bitmap.getWidth() / Math.max(1, bitmap.getHeight())).append("\" height=\"50\"></TD>");
            }
            html.append("<TD><I><FONT SIZE=2>");
            // Each "#!"-separated part of the header text becomes its own line.
            for (String line : headerText.split("#!")) html.append(line.replace("*!", ",")).append("<BR>");
            html.append("</FONT></I></TD></TR></TABLE><BR>");
        }
        if (!ready && !saved) {
            html.append("<div class=\"watermark\"><I>").append(ctx.getString(R.string.WaterMarkText)).append("</I></div>");
        }
        html.append("<B>").append(firstName).append(" ").append(lastName).append("</B><BR>")
                .append(className.replace("*!", ",")).append("<BR>")
                .append(rubricName.replace("*!", ",")).append("<BR><BR>");

        html.append("<TABLE class=\"grid\"><TR><TH></TH>");
        for (int k = 0; k < columnCount; k++) {
            // k is the display position and c the stored column. With four columns and reverse on,
            // k = 0 shows column 3, so headers, points and cells all reverse together.
            int c = reverse ? columnCount - 1 - k : k;
            html.append("<TH><B>").append(text(columns[c + 1])).append("</B><BR>")
                    .append(df.format(Double.parseDouble(points[c + 1]))).append("</TH>");
        }
        if (includeComments) html.append("<TH>").append(ctx.getString(R.string.CommentsTitle)).append("</TH>");
        html.append("</TR>");
        for (int r = 0; r < rowCount; r++) {
            html.append("<TR><TD><B>").append(text(rows[r + 1])).append("</B></TD>");
            for (int k = 0; k < columnCount; k++) {
                int c = reverse ? columnCount - 1 - k : k;
                // Cell descriptions run row by row after the pad, so with four columns row 1,
                // column 2 is index 7. An index at or past the trailing pad shows an empty cell.
                int index = r * columnCount + c + 1;
                String cell = index < cells.length - 1 ? text(cells[index]) : "";
                // chosen holds a stored column, so the same cell stays marked when the display is
                // reversed.
                if (chosen[r] == c) html.append("<TD class=\"chosen\" style=\"background-color:").append(markColor)
                        .append("; border:3px solid #000000;\">");
                else html.append("<TD>");
                html.append(cell).append("</TD>");
            }
            if (includeComments) {
                // Row r's comment sits at comments[r + 1]; rows past the stored list get an empty
                // cell.
                html.append("<TD>").append(r + 2 < comments.length ? text(comments[r + 1]) : "").append("</TD>");
            }
            html.append("</TR>");
        }
        html.append("</TABLE><BR>");

        String general = prefs.getString("generalComments" + id + key, "");
        if (!general.equals("")) {
            html.append("<B>").append(ctx.getString(R.string.GeneralComments)).append("</B><BR>").append(text(general)).append("<BR><BR>");
        }
        // The score uses the same class, rubric and student key as the grid, so it matches the
        // marked rubric.
        double[] score = computeScores(ctx, key, classIndex, rubricIndex);
        html.append("<B>").append(ctx.getString(R.string.Score)).append(":</B>&nbsp;");
        // -100 is the marker computeScores returns when no row is scored.
        if (score[1] == -100) {
            html.append(ctx.getString(R.string.NotGraded));
        } else {
            String symbol = formatScore(ctx, score[1]);
            if (!symbol.equals("")) html.append(symbol).append("&nbsp;&nbsp;");
            // Prints earned/possible per row, the percent to one decimal, then cumulative
            // earned/possible, for example "3.5/4 87.5% 17.5/20".
            html.append(df.format(score[0])).append("/").append(df.format(score[3])).append("&nbsp;&nbsp;")
                    .append(new DecimalFormat("#.#").format(score[1])).append("%&nbsp;&nbsp;")
                    .append(df.format(score[2])).append("/").append(df.format(score[4]));
        }
        html.append("</body></html>");
        return html.toString();
    }

    /** Back to the main screen, which reloads everything from "UserDB" as it starts. */
    public void open(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP closes any screens above an existing main screen in the task, and finish
        // closes this one as well, so back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
