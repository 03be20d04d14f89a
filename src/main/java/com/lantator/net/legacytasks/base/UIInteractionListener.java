/*
 * Callbacks a UIBackgroundTask uses to show and hide loading bars and dialogs, report errors and
 * messages, and look up text. They also ask for the timeline to be redrawn or updated.
 */
package com.lantator.net.legacytasks.base;

public interface UIInteractionListener {
    void showLoadingBar(int titleId, String msg);

    void updateLoadingBarProgress(int progress);

    void showModalLoadingDialog(int titleId, String msg);

    void hideModalLoadingDialog();

    void hideLoadingBar();

    void showErrorDialog(int titleId, int msgId, String msg);

    void showMessage(int titleId, String msg);

    CharSequence getTxt(int resId);

    void redrawTimeline();

    void updateTimeline();
}
