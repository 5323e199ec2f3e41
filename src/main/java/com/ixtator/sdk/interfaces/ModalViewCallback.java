package com.ixtator.sdk.interfaces;

/**
 * Answer of a yes/no dialog.
 */
public interface ModalViewCallback {

    void onConfirm();

    void onCancel();
}
