package com.apps.ips.rubricscorer2;

/**
 * Receives each scroll of an ObservableScrollView with its new and old scroll position.
 */
public interface ScoreListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
