/*
 * Callbacks for driving the screen from background work: a loading bar with progress, a modal
 * loading dialog, error and message display, resource text lookup, and runOnUI.
 */
package com.lantator.net.legacytasks.base;

public interface IUIInteractionListener {
    void showLoadingBar(int titleId, String msg);

    void updateLoadingBarProgress(int progress);

    void showModalLoadingDialog(int titleId, String msg);

    void hideModalLoadingDialog();

    void hideLoadingBar();

    void showErrorDialog(int titleId, int msgId, String msg);

    void showMessage(int titleId, String msg);

    CharSequence getText(int resId);

    public void runOnUI(Runnable r);

}
