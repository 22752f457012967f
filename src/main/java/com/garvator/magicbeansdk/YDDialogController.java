/*
 * Wraps one Dialog built from the given context. setView must come before show so the dialog has
 * content.
 */
package com.garvator.magicbeansdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 初始化弹窗
 */
final class YDDialogController {

    private final Dialog dialog;

    YDDialogController(Context context) {
        dialog = new Dialog(context);
    }

    void setView(View view) {
        dialog.setContentView(view);
    }

    void show() {
        dialog.show();
    }
}
