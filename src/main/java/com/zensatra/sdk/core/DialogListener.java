/*
 * Exactly one of these runs for each bridge answer, on the main thread, through CenterDialogClass.
 */
package com.zensatra.sdk.core;

/**
 * 网页对话框的回调
 */
public interface DialogListener {
    void onSuccess(String msg);

    void onFail(String msg);

    void onCancel(String msg);
}
