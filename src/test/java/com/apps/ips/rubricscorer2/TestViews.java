/*
 * Walks a view tree depth first in pre-order, each view before its children and children in index
 * order, so results follow layout order rather than where views sit on screen. texts gathers every
 * TextView's text, while findText and findEditText stop at the first match. The three methods
 * recurse separately and share no state.
 */
package com.apps.ips.rubricscorer2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds what a screen shows, as a user reads it. */
public final class TestViews {
    private TestViews() {
    }

    /** Every TextView's text under view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // EditText extends TextView, so text typed into fields is listed along with labels; a view
        // that is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first TextView under view whose text is text, or null. */
    public static TextView findText(View view, String text) {
        // The match is exact and case-sensitive on the whole text, and an EditText holding that
        // text also counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first EditText under view, or null. */
    public static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
