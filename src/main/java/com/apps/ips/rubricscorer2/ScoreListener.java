package com.apps.ips.rubricscorer2;

/**
 * Receives the scored row view together with its group, row, child and class indexes.
 */
public interface ScoreListener {
    void onScore(ObservableScrollView currentRow, int groupPosition, int rowPosition, int childPosition, int clss);
}
